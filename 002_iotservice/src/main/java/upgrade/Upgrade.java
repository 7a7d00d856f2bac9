/*
 * Starts the upgrade tool: loads resources and profiles, creates the firmware and result tables,
 * runs IotStart with the Jetty paths on its own thread, opens the main window, then starts the
 * device socket. The socket callback moves each known, reachable device through its enabled stages
 * in the order app, web, script, config, reload. It starts at most one stage per call, and only
 * while the device is idle. UpDevice's timer and recvRsp then return the device to idle for the
 * next call.
 */
package upgrade;

import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.main.ScanListProf;

import java.awt.Rectangle;
import java.awt.Toolkit;

import upgrade.web.IotStart;

import util.EUtil;
import util.Lang;

public class Upgrade {
	private static MFUpgrade mainFrame;
	
	/**
	 * Relative paths, so they resolve against the working directory the program is started in.
	 */
	public final static String  					Jetty_Xml_Path   			= "./ews/etc/jetty.xml";
	public final static String 						Jetty_Web_Root_Path 			= "./ews/webRoot";
	public final static String 						Jetty_Web_Xml_Path 			= "./ews/webRoot/WEB-INF/web.xml";
	public final static String 						Jetty_Webdefault_Xml_Path 	= "./ews/etc/webdefault.xml";
	
	public static void main(String[] args) {
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		Rectangle screenBound = new Rectangle(0,0,screenWidth,screenHeight);
		
		//Resource Proc
		Resource.resFold = EUtil.getWorkHome() + "/res/";
        
		Prof prof = Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		
		ProfProd pp = ProfProd.sharedInstance();
		pp.init();
		
		//ScanList
		ScanListProf scanProf = ScanListProf.sharedInstance();
		scanProf.init();
		
		DBFirmware.createTable();
		DBResult.createTable();
		
		IotStart iot = IotStart.sharedInstance();
		iot.setConfig(Jetty_Xml_Path, Jetty_Web_Root_Path, Jetty_Web_Xml_Path, Jetty_Webdefault_Xml_Path);
		new Thread(iot).start();
		
		mainFrame = new MFUpgrade(screenBound);
		mainFrame.setVisible(true);
        
		mainFrame.updateTimerStart();
		
		UpDeviceList list = UpDeviceList.sharedInstance();
		list.setMainFrame(mainFrame);
		
		// Started once the window exists: the callbacks update it.
		UpgradeSock sock = UpgradeSock.sharedInstance();
		sock.init(sockCallback);
	}
	
	/**
	 * Called by UpgradeSock with a device MAC; unknown or unreachable devices are ignored.
	 */
	private static UpgradeSockCB sockCallback = new UpgradeSockCB() {
		@Override
		public void cb(int state, String mac) {
			UpDeviceList list = UpDeviceList.sharedInstance();
			UpDevice dev = list.findDevice(mac);
			if(dev != null && dev.reachable){
				System.out.println("Find Dev:" + mac);
								
				if(!list.isInFinished(dev)) {
					System.out.println("Dev:" + mac + ",not finished");
					String servIp = EUtil.getServerIp(dev.strIp);
					// Without a server address no download URL can be built, so the device is
					// skipped on this call.
					if(servIp == null || servIp.equals("")) {
						System.out.println("Dev:" + mac + ",IP not ready");
						return;
					}
					
					// If the device already runs the target version, the app stage counts as done
					// and the checks go on to web.
					if(list.actAppUpgrade) {
						if(dev.status == UpDevice.STATE_IDLE
								&& !dev.checkVersion()
								&& list.actAppUpgrade) {
							// With rounds pending, appFinished keeps the app stage from running
							// twice in one round; with none, the version check alone decides.
							if(dev.looptimes > 0) {
								if(!dev.appFinished) {
									System.out.println("Dev:" + mac + ",do upgrade");																		
									dev.doAppUpgrade();
									dev.status = UpDevice.STATE_UPDATING_APP;
									dev.upgradeTime = EUtil.getNowMillis(); 
									mainFrame.needUpdate(true);
								}
							} else {
								System.out.println("Dev:" + mac + ",do upgrade");
								dev.doAppUpgrade();
								dev.status = UpDevice.STATE_UPDATING_APP;
								dev.upgradeTime = EUtil.getNowMillis(); 
								mainFrame.needUpdate(true);
							}
							
							return;
						} else if(dev.status == UpDevice.STATE_IDLE
								&& dev.checkVersion()
								&& list.actAppUpgrade) {
							dev.appFinished = true;
						}
					}
					
					// Each later stage needs the device idle and that stage unfinished, and
					// returning after the first match starts only one stage per call.
					if(list.actWebUpgrade && dev.status == UpDevice.STATE_IDLE 
							&& !dev.webFinished
							&& list.actWebUpgrade) {							
						EUtil.sleep(1000);

						dev.doWebUpgrade();
						dev.status = UpDevice.STATE_UPDATING_WEB;
						dev.upgradeTime = EUtil.getNowMillis(); 
						mainFrame.needUpdate(true);
						
						return;
					} 
					
					if(list.actScript && dev.status == UpDevice.STATE_IDLE
							&& !dev.scriptFinished
							&& list.actScript) {
						EUtil.sleep(1000);

						dev.doScriptUpload();
						dev.status = UpDevice.STATE_UPDATING_Script;
						dev.upgradeTime = EUtil.getNowMillis(); 
						mainFrame.needUpdate(true);
						
						return;
					} 
					
					if(list.actCfgUpgrade && dev.status == UpDevice.STATE_IDLE
							&& !dev.cfgFinished
							&& list.actCfgUpgrade) {
						EUtil.sleep(1000);
						
						dev.doCfgUpgrade();
						dev.status = UpDevice.STATE_UPDATING_CFG;
						dev.upgradeTime = EUtil.getNowMillis(); 
						mainFrame.needUpdate(true);
						
						return;
					} 
	
					if(list.actReload && dev.status == UpDevice.STATE_IDLE
							&& !dev.reloadFinished
							&& list.actReload) {
						dev.status = UpDevice.STATE_UPDATING_Reload;
						EUtil.sleep(1000);

						dev.doReload();
						// Placeholder uptime of 36610 s (10:10:10); once the rebooted device
						// reports a smaller uptime, copy's restart check returns it to idle.
						dev.upTime = "0-Day 10:10:10";
						dev.upgradeTime = EUtil.getNowMillis(); 
						mainFrame.needUpdate(true);
						
						return;
					}
					
					int status = dev.status;
				} else {

					// A device already in the finished list only has its status forced to
					// finished, and the window is refreshed once.
					if(dev.status != UpDevice.STATE_FINISHED) {
						dev.status = UpDevice.STATE_FINISHED;
						mainFrame.needUpdate(true);
					}
				}
			}
		}
	};	
}
