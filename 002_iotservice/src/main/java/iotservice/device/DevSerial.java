/*
 * Groups device model names into series in static tables, where the first name in each array is
 * the series name. getSerialType maps a model to its series case-insensitively and returns "" when
 * the model is unknown. addList appends the other members of a series to a list. isInVnetSerial
 * checks a model against a separate, case-sensitive table.
 */
package iotservice.device;

import java.util.ArrayList;

public class DevSerial {
	private static String[] EP10_Serial = {"EP10", "EP20", "EP40", "HF5111A", "HF5142A"};
	private static String[] EE10_Serial = {"EE10", "PE10", "PE11"};
	private static String[] EW10_Serial = {"EW10", "PW10", "PW11", "PW31"};
	private static String[] EG10_Serial = {"EG10", "EG11", "PG10", "PG11","G10","G11","G12"};
	private static String[] EG41_Serial = {"EG41", "PG41", "PG40", "EG42", "HF2411B"};
	private static String[] EG46_Serial = {"EG46", "PG46", "PG45", "EG46B", "PG46B"};
	private static String[] HF2211_Serial = {"HF2211", "PW20", "PW21","HF2211S","HF2211A"};
	private static String[] HF2421_Serial = {"HF2421", "HF8102", "HF8104", "HF8104W","HF2421G","HF9624", "HF8104G","HF9606","HF9606W","EG49"};
	
	/**
	 * Index 0 of each row is the series key used by both getSerialType and addList.
	 */
	private static String[][] serialArray = {
												EP10_Serial, EE10_Serial, EW10_Serial, EG10_Serial,
												EG41_Serial, EG46_Serial, HF2211_Serial, HF2421_Serial,
											};
	
	private static String[] VNetSerial = {"HF9624","HF9606","HF9606W"};

	/**
	 * Example: "pg46b" matches EG46_Serial and returns "EG46"; a name found in no row returns "".
	 */
	public static String getSerialType(String devType){
		for(int i=0;i<serialArray.length;i++){
			for(int j=0;j<serialArray[i].length;j++){
				if(devType.equalsIgnoreCase(serialArray[i][j])){
					return serialArray[i][0];
				}
			}
		}
		
		return "";
	}
	
	/**
	 * The series head is skipped: "EE10" appends "PE10" and "PE11"; an unknown series appends
	 * nothing, and duplicates already in the list are not checked.
	 */
	public static void addList(ArrayList<String> list, String serialType){
		for(int i=0;i<serialArray.length;i++){
			if(serialArray[i][0].equalsIgnoreCase(serialType)){
				for(int j=1;j<serialArray[i].length;j++){
					list.add(serialArray[i][j]);
				}
			}
		}
	}

	/**
	 * Unlike getSerialType this is case-sensitive, so "hf9624" returns false.
	 */
	public static boolean isInVnetSerial(String type) {
		for(int i=0;i<VNetSerial.length;i++) {
			if(type.equals(VNetSerial[i])) {
				return true;
			}
		}
		return false;
	}
}
