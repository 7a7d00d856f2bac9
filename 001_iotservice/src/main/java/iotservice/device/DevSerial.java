/*
 * Maps device model names to product families, where each array is one family and its first entry
 * is the family name. getSerialType goes from a model to its family, and addList goes from a
 * family to the other models in it. A separate list names the models checked by isInVnetSerial.
 */
package iotservice.device;

import java.util.ArrayList;

public class DevSerial {
	private static String EP10_Serial[] = {
		"EP10",
		"EP20",
		"EP40",
		"HF5111A",
		"HF5142A",
	};

	private static String  EE10_Serial[] = {
		"EE10",
		"PE10",
		"PE11",
	};

	private static String EW10_Serial[] = {
		"EW10",
		"PW10",
		"PW11",
	};
	
	private static String EG10_Serial[] = {
		"EG10",
		"EG11",
		"PG10",
		"PG11",
		"G10",
		"G11",
		"G12",
	};

	private static String EG41_Serial[] = {
		"EG41",
		"PG41",
		"PG40",
	};
	
	private static String EG46_Serial[] = {
		"EG46",
		"PG46",
		"PG45",
	};
	
	private static String HF2211_Serial[] = {
		"HF2211",
		"PW20",
		"PW21",
		"HF2211S",
	};
	private static String HF2421_Serial[] = {
		"HF2421",
		"HF8102",
		"HF8104",
		"HF8104W",
		"HF2421G",
		"HF9624",
		"HF8104G",
		"HF9606",
		"HF9606W",
		"EG49",
	};
	
	/**
	 * Row order decides the result only if a name appeared in two rows. The first entry of each
	 * row is the family key used by both methods.
	 */
	private static String serialArray[][] = {
		EP10_Serial,
		 EE10_Serial, 
		 EW10_Serial, 
		 EG10_Serial, 
		 EG41_Serial, 
		 EG46_Serial, 
		 HF2211_Serial, 
		 HF2421_Serial};
    /**
     * The match ignores case, so "pg41" returns "EG41". An unknown name returns an empty string.
     */
    public static String getSerialType(String devType) {    	
    	for (int i = 0; i < serialArray.length; i++) {
    		for (int j=0;j<serialArray[i].length;j++) {
    			if (devType.equalsIgnoreCase(serialArray[i][j])) return serialArray[i][0];
    		}
    	}
    	return "";
    }
         
    /**
     * Appends the members after the family head, so "EG41" adds PG41 and PG40 but not EG41 itself.
     * An unknown family adds nothing.
     */
    public static void addList(ArrayList<String> list,String serialType) {
    	for (int i = 0; i < serialArray.length; i++) {
    		if(serialArray[i][0].equalsIgnoreCase(serialType)){
    			for (int j=1;j<serialArray[i].length;j++) {
    				list.add(serialArray[i][j]);
    			}
    		}
    	}
    }
    
    private static String VNetSerial[] = {
		"HF9624",		
		"HF9606",
		"HF9606W",
	};
    
    /**
     * Unlike getSerialType, this match is case-sensitive.
     */
    public static boolean isInVnetSerial(String type) {
    	for(int i=0;i<VNetSerial.length;i++){
    		if(type.equals(VNetSerial[i])){
    			return true;
    		}
    	}
    	return false;
    }
}
