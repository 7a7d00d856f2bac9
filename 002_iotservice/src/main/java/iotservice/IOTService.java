/*
 * Starts the IOT service process: main records the screen size, points the resource folder at the
 * work home, then loads driver info, settings and language before bringing up the interface
 * manager and the virtual COM driver. After those, it creates the virtual-path, device, main
 * window, tray, TCP server and history-parameter singletons. A failed ItfManager or
 * VComDriverService init ends the process before any window appears. The public static fields such
 * as screenBound and toolShowing are shared state. startConsole and iotExit are helpers for
 * toggling scan logging from a console and for shutdown.
 */
package iotservice;

import iotservice.device.DevManager;
import iotservice.device.vpath.VComDriverService;
import iotservice.device.vpath.VComTcpServer;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.ItfManager;
import iotservice.main.DriverInfo;
import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.ui.FrameMain;
import iotservice.ui.Tray;
import iotservice.ui.hispara.HisParaManager;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Console;

import org.apache.log4j.Logger;

import util.EUtil;
import util.Lang;

public class IOTService {
	public static String version = "3.0.05";
	public final static String title_pic = "iot_title.png";
	public final static String iotServiceSid = "IOTService";
	
	private static Logger logger = Logger.getLogger(IOTService.class);	

	public static Rectangle screenBound;	
	public static boolean toolShowing = false;
	public static String devEditKey = "admin";
	

	public static void main(String[] args) {
		long ms = EUtil.getMillis(2021,4,1,0,0,0);
		System.out.println(ms+"");

		
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		// The rectangle covers the whole primary screen from the origin; a 1920x1080 display gives
		// Rectangle(0,0,1920,1080), which is later handed to FrameMain.
		screenBound = new Rectangle(0, 0, screenWidth, screenHeight);
		
		/*log.init*/
		logger.info("***************************");
		logger.info("***IOT Service V "+ version +" Start...****");
		logger.info("***************************");
		
		/*resource*/
		Resource.resFold = EUtil.getWorkHome() + "/res/";
		
		/*Driver*/
		DriverInfo di = DriverInfo.sharedInstance();
		di.init();
		/*init porperties*/
		Prof prof = Prof.sharedInstance();
		prof.init();
		// The language is set right after the settings load and before any window is built.
		Lang.setLang(prof.lang);
		// When the settings leave the service IP blank, it is filled from EUtil.getServerIp(null)
		// and printed, so later components see a value.
		if(EUtil.isBlank(prof.iotServiceIp)){
			prof.iotServiceIp = EUtil.getServerIp(null);
			System.out.println("ServiceIp:"+prof.iotServiceIp);
		}
		logger.info("To init properties...OK");	
		
		/*interface manager*/ 
		ItfManager itfMan = ItfManager.sharedInstance();
		if(!itfMan.init()){
			logger.error("To init ItfManager...Failed!");
			// The process stops here, so nothing after this point runs without a started interface
			// manager.
			System.exit(0);
		}
		logger.info("To init ItfManager...OK");
		
		/*vcom driver service*/
		VComDriverService vcomDriver = VComDriverService.sharedInstance();
		if(!vcomDriver.init()){
			logger.error("To init VComDriverService...Failed!");
			System.exit(0);
		}
		// The driver service is a Runnable; it gets its own thread, and only after init has
		// returned true.
		Thread th = new Thread(vcomDriver);
		th.start();
		logger.info("To init VComDriverService...OK");
				
		VPathManager.sharedInstance();
		logger.info("To init VPathManager...OK");
		
		/*to init DevManager*/
		DevManager.sharedInstance();
		logger.info("To init DevManager...OK");	
				
		/*start main frame*/
		FrameMain frame = new FrameMain(screenBound);
		// With closeToTray set, the frame is still built but stays hidden; the tray created next
		// receives it.
		if(!prof.closeToTray)
			frame.setVisible(true);
		
		/*tray*/
		Tray.sharedInstance(frame);
		
		/*to start a vcom tcp server*/
		VComTcpServer vcomTcp = VComTcpServer.sharedInstance();
		vcomTcp.Init();
		
		/*to start history parameter manager*/
		HisParaManager.sharedInstance();
	}
		
	
	/*scan console input; "log" toggles scan logging*/
	public static void startConsole(){
		// This needs an attached console; System.console() returns null otherwise. The loop
		// returns only when console input ends.
		Console c = System.console();
		while (true) {
			String cmd = c.readLine("IOTSevice>");
			if(cmd == null)
				return;
			// Typing "log" in any letter case flips ItfManager.logScan; any other input is
			// ignored.
			if(cmd.equalsIgnoreCase("log"))
				ItfManager.logScan = !ItfManager.logScan;
		}
	}
				
	public static void iotExit(){
	    // The exit is logged first so it is recorded before System.exit ends the process.
	    logger.info("IOTManager Exit!!!");
	    System.exit(0);
	}
}
