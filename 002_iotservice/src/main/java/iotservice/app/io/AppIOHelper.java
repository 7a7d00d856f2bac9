/*
 * Launches AppIOMain.jar as a separate Java process with a 125 MB initial and 512 MB maximum heap.
 * The no-argument form opens it empty, and the MAC form passes a device MAC. The MAC-plus-socket
 * form looks up the virtual path and passes its connection details. Launch errors are printed, not
 * rethrown.
 */
package iotservice.app.io;

import iotservice.app.io.dev.DevIO;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;

import java.io.IOException;
import java.util.HashMap;

public class AppIOHelper {
	
	/**
	 * DevIO objects keyed by device MAC; findDevIO returns null for a MAC not in the map.
	 */
	private static HashMap<String,DevIO> devIOList = new HashMap<String,DevIO>();
	
	public static void StartAppIOMain(){
		System.out.println("java -Xms125m -Xmx512m -jar AppIOMain.jar");
		try {
			// inheritIO makes the child share this process's standard input, output and error.
			new ProcessBuilder("java", "-Xms125m", "-Xmx512m", "-jar", "AppIOMain.jar").inheritIO().start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public static void StartAppIOMain(String mac){		
		
		System.out.println("java -Xms125m -Xmx512m -jar AppIOMain.jar "+mac);
		try {
			new ProcessBuilder("java", "-Xms125m", "-Xmx512m", "-jar", "AppIOMain.jar", mac).inheritIO().start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public static void StartAppIOMain(String mac,String sockName){		
		DevIO devIO = findDevIO(mac);
		if(devIO==null)
			devIO = new DevIO();	
			
		VPathManager vcomMan = VPathManager.sharedInstance();
		// When no virtual path matches the MAC and socket name, nothing is launched.
		VPath vp = vcomMan.find(mac, sockName);
		if(vp!=null){
			/*1: through path, 0: virtual com*/
			if(vp.type==1)
			{
				VThrough vth = (VThrough)vp;
				if(vth.connType == 0){
					System.out.println("java -Xms125m -Xmx512m -jar AppIOMain.jar TCPC 127.0.0.1 "+vth.servPort+" "+vth.localPort);
					try {
						new ProcessBuilder("java", "-Xms125m", "-Xmx512m", "-jar", "AppIOMain.jar", "TCPC", "127.0.0.1", ""+vth.servPort, ""+vth.localPort).inheritIO().start();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				else if(vth.connType==1){					
					System.out.println("java -Xms125m -Xmx512m -jar AppIOMain.jar TCPS "+ vth.servPort);
					try {
						new ProcessBuilder("java", "-Xms125m", "-Xmx512m", "-jar", "AppIOMain.jar", "TCPS", ""+vth.servPort).inheritIO().start();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} 
			else if(vp.type==0){
				VCom vcom = (VCom)vp;
				// The COM number is prefixed with "COM", so comNo 3 becomes "COM3".
				String port = "COM"+vcom.comNo;
				System.out.println("java -Xms125m -Xmx512m -jar AppIOMain.jar UART "+port);
				try {
					new ProcessBuilder("java", "-Xms125m", "-Xmx512m", "-jar", "AppIOMain.jar", "UART", port).inheritIO().start();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	private static DevIO findDevIO(String mac){
		DevIO devIO = devIOList.get(mac);
		return devIO;
	}
}
