/*
 * Manual check that records seven remote-device number entries under 265 through ItfManager and
 * prints the remaining device indexes it then reports.
 */
package test;

import iotservice.itf.ItfManager;

public class DevRemainTest {

	public static void main(String[] args) {
		ItfManager itfMan = ItfManager.sharedInstance();
		itfMan.setRemoteDevNumbers(265, 1, 3);
		itfMan.setRemoteDevNumbers(265, 7, 3);
		itfMan.setRemoteDevNumbers(265, 31, 3);
		itfMan.setRemoteDevNumbers(265, 10, 3);
		itfMan.setRemoteDevNumbers(265, 13, 1);
		itfMan.setRemoteDevNumbers(265, 37, 1);
		itfMan.setRemoteDevNumbers(265, 34, 3);
		System.out.println(itfMan.getRemainDevIdx().toString());
	}
}
