/*
 * Starts the IOT service from main and wires its singleton modules together in a fixed order.
 * Screen bounds, the resource folder, driver info and the profile come first, so language and the
 * service IP are set from the profile. The interface manager and the virtual COM driver must
 * initialize, or the process exits before any later module starts. Path and device managers, the
 * main window, the tray, the TCP server and history parameters follow. startConsole toggles scan
 * logging from a console, and iotExit ends the process.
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
    public static String version ="3.0.03";
    public static final String title_pic ="iot_title.png";
    public static final String iotServiceSid="IOTService";//SID号
	private static Logger logger = Logger.getLogger(IOTService.class);
	/**
	 * Whole screen measured at startup with origin 0,0; passed to the main frame as its bound.
	 */
	public static Rectangle screenBound;
	public static boolean toolShowing =false;
	
	//设备编辑 密码
	public static String  devEditKey="admin";
	
	public static void main(String[] args) {
		//初始化
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width; 
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height; 
		screenBound =new Rectangle(0,0,screenWidth,screenHeight);
		
		logger.info("***************************");
        logger.info ("***IOT Service V " + version + " Start...****");
        logger.info("***************************");
        
        // Set before any init step below runs, under the work home returned by EUtil.
        Resource.resFold=EUtil.getWorkHome()+"/res/";
		DriverInfo di=DriverInfo.sharedInstance();
		di.init();
        //读取配置文件
		Prof prof=Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		/*加载模块*/
		//判断IOTService的ip
		if(EUtil.isBlank(prof.iotServiceIp)){//没配置 就自动获取
			prof.iotServiceIp=EUtil.getServerIp(null);
			System.out.println("ServiceIp:"+prof.iotServiceIp);
		}
		logger.info("To init properties...OK");
		ItfManager itfMan =ItfManager.sharedInstance();
		// A failed init ends the process here, so none of the modules after it are created.
		if(itfMan.init()==false){
			logger.error("To init ItfManager...Failed!");
			System.exit(0);
		}
		logger.info("To init ItfManager...OK");
		
		VComDriverService  vcomDriver=VComDriverService.sharedInstance();
		if(vcomDriver.init()==false){
			logger.error("To init VComDriverService...Failed!");
			System.exit(0);
		}
		// The driver service runs on its own thread, so main goes on to create the remaining
		// modules.
		Thread th = new Thread(vcomDriver);
		th.start();
		logger.info("To init VComDriverService...OK");
		//初始化PATH
		VPathManager vPathManager=VPathManager.sharedInstance();
		logger.info("To init VPathManager...OK");
		//设备管理
		DevManager devManager=DevManager.sharedInstance();
		logger.info("To init DevManager...OK");
		//控制台 窗口
		FrameMain frame =new  FrameMain(screenBound);
		// With closeToTray set, the frame is still built but left hidden.
		if(prof.closeToTray==false){
			frame.setVisible(true);
		}
		//托盘
		Tray tray =Tray.sharedInstance(frame);
		VComTcpServer vcomTcp=VComTcpServer.sharedInstance();
		vcomTcp.Init();

		HisParaManager.sharedInstance();
	}
	
	public static void startConsole(){
    	// Needs an interactive console, since System.console() returns null without one. Only
    	// "log" toggles scan logging; other input is ignored and the loop returns only at end of input.
    	Console c = System.console();
		for(;;){
		    String cmd = c.readLine( "IOTSevice>" );
		    if(cmd == null){
		    	return;
		    }
		    if(cmd.equalsIgnoreCase("log")){
		    	ItfManager.logScan=!ItfManager.logScan;
		    }
		}
	}
	/**
	 * Logs and ends the JVM with status 0.
	 */
	public static void iotExit(){
		logger.info("IOTManager Exit!!!");
		System.exit(0);
	}
}
