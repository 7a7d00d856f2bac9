/*
 * Tracks one device through a staged upgrade (app, web, script, config, reload) and sends it the
 * JSON commands and file data for each stage through UpgradeSock on port 48899. A caller starts a
 * stage with a do... method and then sets status and upgradeTime. The timer started by startTimer
 * polls for completion and fails a stage after 90 seconds, while recvRsp returns the device to
 * idle and sets that stage's finished flag. When the flags match the stages enabled in
 * UpDeviceList, one round ends, and looptimes rounds run before the device is marked finished.
 */
package upgrade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class UpDevice {
	private static Logger logger = Logger.getLogger(UpDevice.class);
	
	/**
	 * Stage codes held in status; setFailed stores a failed stage as its negated code, so 3
	 * becomes -3.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_UPDATING_APP = 1;
	public static final int STATE_UPDATING_WEB = 2;
	public static final int STATE_UPDATING_CFG = 3;
	public static final int STATE_UPDATING_Reload = 4;
	public static final int STATE_UPDATING_Script = 5;
	public static final int STATE_FINISHED = 6;
	
	public boolean reachable;
	public String devType;
	public String customerId;
	public String devMac;
	public String strIp;
	public String version;
	public String upTime;
	
	/**
	 * Second copy of the customer id, used in checkVersion's strings; copy refreshes it only when
	 * the version changes.
	 */
	public String CustID;
	
	/**
	 * Millisecond time at which this entry was created or last refreshed by copy, also reset by
	 * statusInit.
	 */
	public long time;
	
	public int status;
	/**
	 * Name of the running stage ("app", "web", "cfg" or "script"); while it is blank or null the
	 * timer sends no finish checks.
	 */
	public String updateType;
	
	/**
	 * Start of the current stage, set by the caller after a do... method; the timer fails the
	 * stage 90 seconds later if it is still running.
	 */
	public long upgradeTime;
	
	/**
	 * Per-stage completion flags for the current round, compared in recvRsp with UpDeviceList's
	 * act... switches.
	 */
	public boolean webFinished = false;
	public boolean cfgFinished = false;
	public boolean reloadFinished = false;
	public boolean appFinished = false;
	public boolean scriptFinished = false;
	
	/**
	 * Rounds left to run, taken from ProfProd; recvRsp counts it down after each complete round.
	 */
	public int looptimes = 0;
	
	/**
	 * True while a script or config file is being streamed, so the timer sends no finish checks;
	 * the timer and transfer threads both use it, hence the synchronized accessors.
	 */
	private boolean stop_check = false;
	
	private synchronized void setStopCheck(boolean sp) {
		stop_check = sp;
	}
	
	private synchronized boolean getStopCheck() {
		return stop_check;
	}
	
	public UpDevice(
			boolean reachable,
			String devType,
			String customerId,
			String devMac,
			String strIp,
			String version,
			String upTime){
		
		this.reachable = reachable;
		this.devType = devType;
		this.devMac = devMac;
		this.strIp = strIp;
		this.version = version;
		this.upTime = upTime;
		this.time = EUtil.getNowMillis();
		
		//Upgrade Proc
		if(devType.equals(customerId)) {
			this.customerId = "";
			this.CustID = "";
		} else {
			this.customerId = customerId;
			this.CustID = customerId;
		}

		ProfProd prof = ProfProd.sharedInstance();
		this.looptimes = prof.looptimes;
	}
	
	/**
	 * Each call creates its own Timer thread, so calling it twice gives two polling timers.
	 */
	public void startTimer() {
		checkTimer();
	}
	
	public void setFailed() {
		// Negating the code keeps the failed stage visible, e.g. STATE_UPDATING_CFG (3) becomes
		// -3, which geStringtStatus shows as "CFG Update Failed"; UpDeviceList also counts the
		// failure.
		status *= -1;
		
		UpDeviceList list = UpDeviceList.sharedInstance();
		list.addFailed();
	}
	
	public String geStringtStatus() {
		if(status == STATE_FINISHED)
			return "Success";
		else if(status == STATE_UPDATING_Reload)
			return "Reloading";
		else if(status == STATE_UPDATING_WEB)
			return "Web Updating";
		else if(status == STATE_UPDATING_CFG)
			return "CFG Updating";
		else if(status == STATE_UPDATING_APP)
			return "App Updating";
		else if(status == STATE_UPDATING_Script)
			return "Script Updating";
		else if(status == STATE_IDLE)
			return "";
		else if(status == -STATE_UPDATING_APP)
			return "App Update Failed";
		else if(status == -STATE_UPDATING_CFG)
			return "CFG Update Failed";
		else if(status == -STATE_UPDATING_WEB)
			return "Web Update Failed";
		else if(status == -STATE_UPDATING_Reload)
			return "Reload Failed";
		else if(status == -STATE_UPDATING_Script)
			return "Script Failed";
		
		return "";
	}
	
	/**
	 * Merges a newer report of the same device and returns true if a compared field changed or a
	 * restart was seen; equals is called on this object's fields, so they must be non-null.
	 */
	public boolean copy(UpDevice src) {
		System.out.println("copy!!");
		boolean ret = false;
		if(reachable != src.reachable) {
			reachable = src.reachable;
			ret = true;
		}
		if(!devType.equals(src.devType)) {
			devType = src.devType;
			ret = true;
		}
		if(!customerId.equals(src.customerId)) {
			customerId = src.customerId;
			ret = true;
		}
		if(!devMac.equals(src.devMac)) {
			devMac = src.devMac;
			ret = true;
		}
		// CustID is taken only with a new version, since both go into the string checkVersion
		// compares.
		if(!version.equals(src.version)) {
			version = src.version;
			CustID = src.CustID;
			ret = true;
		}
		
		// A drop in uptime means the device rebooted, which ends any running stage by setting
		// idle; the new uptime is stored either way.
		if(reStarted(upTime, src.upTime)) {
			status = STATE_IDLE;
			upTime = src.upTime;
			ret = true;
		} else {
			upTime = src.upTime;
		}
		
		this.time = EUtil.getNowMillis();
		return ret;
	}
	
	private void checkTimer() {
		// Polls every 2 seconds after a 1-second delay; nothing in this class cancels it.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// While reloading, the reload command is resent on every tick until recvRsp or
				// copy moves the device out of that state.
				if(status == STATE_UPDATING_Reload) {
					doReload();
				} else if(updateType != null && !updateType.equals("") && status > STATE_IDLE) {
					if(!getStopCheck())
						doCheckFinish(updateType);
										
					if(EUtil.getNowMillis() - upgradeTime > 90*1000) {
						// The lock keeps recvRsp from changing status between the 90-second check
						// and setFailed.
						synchronized(UpDevice.this) {
							updateType = "";
							if(status > STATE_IDLE) {
								setFailed();
							}
						}
					}				
				}
			}
		}, 1000, 2*1000);
	}
	
	/**
	 * Clears stage and flags for the next round; looptimes is left as it is.
	 */
	private void statusInit() {
		webFinished = false;
		cfgFinished = false;
		reloadFinished = false;
		scriptFinished = false;
		appFinished = false;
		
		updateType = "";
		status = STATE_IDLE;
		time = EUtil.getNowMillis();
	}
	
	/**
	 * A reply counts only if its type matches the running stage, and for web, cfg and script only
	 * when rc is non-negative, so a negative reply leaves the stage running until the 90-second
	 * timeout; reload replies count whatever rc is.
	 */
	public synchronized void recvRsp(int cid, String type, int rc) {
		if(status == STATE_UPDATING_WEB && type.equalsIgnoreCase("web")) {
			if(rc >= 0)
			{
				updateType = "";
				status = STATE_IDLE;
				webFinished = true;
			}
		} else if(status == STATE_UPDATING_CFG && type.equalsIgnoreCase("cfg")) {
			if(rc >= 0)
			{
				//Force Cfg Uploader wait
				EUtil.sleep(5000);
				
				updateType = "";
				status = STATE_IDLE;
				cfgFinished = true;
			}
		} else if(status == STATE_UPDATING_Reload && type.equalsIgnoreCase("reload")) {
			updateType = "";
			status = STATE_IDLE;
			reloadFinished = true;
		} else if(status == STATE_UPDATING_Script && type.equalsIgnoreCase("script")) {
			if(rc >= 0)
			{
				updateType = "";
				status = STATE_IDLE;
				scriptFinished = true;
			}
		} else if(status == STATE_UPDATING_APP && type.equalsIgnoreCase("app")) {
			// With rounds still pending, the reply alone completes the app stage; otherwise the
			// device must also report the target version.
			if(looptimes > 0){
				updateType = "";
				status = STATE_IDLE;
				appFinished = true;
				System.out.println("App Finished!!!LoopTimes=" + looptimes);
			} else {
				if(checkVersion()) {
					updateType = "";
					status = STATE_IDLE;
					appFinished = true;
					System.out.println("App Finished!!!");
				}			
			}
		}

		//Whether finished
		UpDeviceList list = UpDeviceList.sharedInstance();
		// A round ends when auto-upgrade is on, no stage is running and each finished flag equals
		// its act... switch. Example: looptimes 2 gives statusInit and a 3-second pause after
		// round one, then finished after round two; looptimes 0 finishes after one round, dropping
		// to -1.
		if(list.autoUpgrade && list.actAppUpgrade == appFinished
				&& list.actCfgUpgrade == cfgFinished
				&& list.actWebUpgrade == webFinished
				&& list.actReload == reloadFinished
				&& list.actScript == scriptFinished
				&& status == STATE_IDLE) {

			looptimes--;
			if(looptimes <= 0) {
				System.out.println("set finished:" + devMac);
				status = STATE_FINISHED;
				list.addFinished(this);
			} else {
				System.out.println("one-time finished::looptimes=" + looptimes);
				statusInit();
				EUtil.sleep(3000);
			}
		}
	}

	/**
	 * Only a smaller new uptime counts as a restart; a blank or null value on either side never
	 * does.
	 */
	private boolean reStarted(String oldUT, String newUT) {
		if(oldUT == null || oldUT.equals("") || newUT == null || newUT.equals(""))
			return false;
		
		long o = cvtUptime(oldUT);
		long n = cvtUptime(newUT);
		if(o > n) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Parses text such as "1-Day 02:03:04" into seconds: the day count before the character in
	 * front of "Day", then h:m:s after "Day ". That example gives 86400 + 7200 + 180 + 4 = 93784;
	 * a time part without exactly three fields gives 0.
	 */
	private long cvtUptime(String ut) {
		int idx = ut.indexOf("Day");
		String sub = ut.substring(0, idx-1).trim();
		int day = EUtil.strToInt(sub);
		
		sub = ut.substring(idx+4, ut.length()).trim();
		String[] splits = sub.split(":");
		if(splits.length == 3) {
			int h = EUtil.strToInt(splits[0]);
			int m = EUtil.strToInt(splits[1]);
			int s = EUtil.strToInt(splits[2]);
			
			return (day*24*3600 + 3600*h + 60*m + s);
		}
		
		return 0;		
	}
	
	/**
	 * Builds "type:version", plus "_custId" when set, for the target in UpDeviceList and for this
	 * device. Example: target A, 1.2, C gives "A:1.2_C", which matches a device of type A at
	 * version 1.2 with CustID C.
	 */
	public boolean checkVersion() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		String desV = list.destType + ":" + list.destVersion;
		if(!EUtil.isBlank(list.destCustId))
			desV += "_" + list.destCustId;
		
		String srcV = this.devType + ":" + this.version;
		if(!EUtil.isBlank(this.CustID))
			srcV += "_" + this.CustID;
		System.out.println("checkVersion:" + desV + "<->" + srcV);
		
		if(this.devType.equals(list.destType)
				&& desV.equals(srcV))
			return true;
		
		return false;
	}
	
	/**
	 * Tells the device (CID 20005) to fetch the app image over HTTP on port 8080, from the server
	 * address EUtil picks for reaching strIp; DBFirmware names the file for the target type and
	 * customer.
	 */
	public void doAppUpgrade() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "app";
		String file = DBFirmware.getFile(list.destType, list.destCustId, "app");
		String servIp = EUtil.getServerIp(strIp);
		String url = "http://" + servIp + ":8080/FWUpgrade/" + list.destType;
		if(!EUtil.isBlank(list.destCustId))
			url += ("/" + list.destCustId);
		url += ("/" + file);
		
		System.out.println("doAppUpgrade::url=" + url
				+ ",to=" + strIp);
		
		JSONObject jsonCmd = new JSONObject();
		try{
			jsonCmd.put("CID", 20005);
			
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("URL", url);
			jsonPL.put("Type", "APP");
			jsonCmd.put("PL", jsonPL);
			
			jsonCmd.put("JCMD", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same command as doAppUpgrade, with payload Type "Web" and the web file.
	 */
	public void doWebUpgrade() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "web";
		
		String file = DBFirmware.getFile(list.destType, list.destCustId, "web");
		String servIp = EUtil.getServerIp(strIp);
		String url = "http://" + servIp + ":8080/FWUpgrade/" + list.destType;
		if(!EUtil.isBlank(list.destCustId))
			url += ("/" + list.destCustId);
		url += ("/" + file);
		
		System.out.println("doWebUpgrade::url=" + url);
		
		JSONObject jsonCmd = new JSONObject();
		
		try {
			jsonCmd.put("CID", 20005);
			
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("URL", url);
			jsonPL.put("Type", "Web");
			jsonCmd.put("PL", jsonPL);
			
			jsonCmd.put("JCMD", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a CID 10009 command with Restart and Fsetting set, then streams the config file from
	 * the local FWUpgrade folder on a separate timer thread; with no cfg file in DBFirmware
	 * nothing is sent.
	 */
	public void doCfgUpgrade() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		
		updateType = "cfg";
		System.out.println("cfg upgrade");
		
		String file = DBFirmware.getFile(list.destType, list.destCustId, "cfg");
		
		String path = EUtil.getWorkHome() + "/ews/webRoot/FWUpgrade/" + list.destType;
		if(!EUtil.isBlank(list.destCustId))
			path += ("/" + list.destCustId);
		path += ("/" + file);
		
		if(EUtil.isBlank(file)) {
			System.out.println("No Cfg file!!");
			return;
		}
		
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", 10009);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 1);
			jsonCmd.put("Fsetting", 1);
			
			//Pause auto scan and finish checks while the config is sent
			logger.info("autoScan=false");
			UpgradeSock.sharedInstance().setAutoScan(false);
			// Only the transfer thread in waitForSendCfg turns these back on, on its success and
			// error paths alike.
			setStopCheck(true);
			//Force auto scan stop wait
			EUtil.sleep(1*1000);
			logger.info("Start to Send Config!!");
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
			
			waitForSendCfg(path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("resource")
	public void doScriptUpload() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "script";
		System.out.println("script upgrade");
		
		String file = DBFirmware.getFile(list.destType, list.destCustId, "script");
		String path = EUtil.getWorkHome() + "/ews/webRoot/FWUpgrade/" + list.destType;
		if(!EUtil.isBlank(list.destCustId))
			path += ("/" + list.destCustId);
		path += ("/" + file);
		
		if(path == null || path.equals("")) {
			return;
		}
		
		JSONObject jsonCmd = new JSONObject();
		
		int bufSize = 1024>>1;
		FileInputStream in = null;
		boolean state = true;
		long checkSum = 0;
		int fileLen = 0;
		
		try{
			in = new FileInputStream(path);
			while(state) {
				byte[] b = new byte[bufSize];
				Arrays.fill(b, (byte)0);
				int readn = in.read(b);
				if(readn <= 0)
					break;
				
				// Each call folds the next readn bytes into the running checksum passed in.
				checkSum = EUtil.checkSum32(b, readn, checkSum);
				fileLen += readn;
			}
			in.close();
			
			//Pause auto scan and finish checks while the script is sent
			logger.info("autoScan=false");
			UpgradeSock.sharedInstance().setAutoScan(false);
			setStopCheck(true);
			//Force auto scan stop wait
			EUtil.sleep(1*1000);
			logger.info("Start to Send Script!!");
			
			jsonCmd.put("CID", 10015);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 0);
			
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("Length", fileLen);
			System.out.println("***CheckSum:" + checkSum);
			jsonPL.put("CheckSum", checkSum);
			jsonCmd.put("PL", jsonPL);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
			
			waitForSendScript(path);	
			
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
			if(in != null) {
				try { in.close(); } catch(IOException e2) { }
			}
		}		
	}
	
	private void waitForSendScript(final String file) {
		// Runs once, 500 ms later, on its own Timer, which it cancels first so that thread ends
		// after this run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				int bufSize = 1024>>1;
				FileInputStream in = null;
				boolean state = true;
				
				try{
					in = new FileInputStream(file);
					while(state) {
						byte[] b = new byte[bufSize];
						int readn = in.read(b);
						if(readn <= 0)
							break;
						
						byte[] sendb = new byte[readn];
						System.arraycopy(b, 0, sendb, 0, readn);
						UpgradeSock sock = UpgradeSock.sharedInstance();
						// Chunks go out 500 ms apart; a false return from send stops the loop, and
						// the end path below still runs.
						state = sock.send(sendb, strIp, 48899);
						
						EUtil.sleep(500);
					}
					
					in.close();
					logger.info("Send Script End!!");
					UpgradeSock.sharedInstance().setAutoScan(true);
					setStopCheck(false);
					logger.info("autoScan=true");
					return;
					
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
				
				// Reached only after a file error: a running stage is marked failed, and scanning
				// and checks resume as on success.
				updateType = "";
				if(status > STATE_IDLE) {
					setFailed();
				}
				
				logger.info("Send Script End_1!!");
				UpgradeSock.sharedInstance().setAutoScan(true);
				setStopCheck(false);
				logger.info("autoScan=true");
			}
		}, 500);
	}
	
	/**
	 * Works like waitForSendScript but in 1024-byte chunks framed by "xml start" and "xml end"; if
	 * the start line fails to send, no file data is sent and only the end line follows.
	 */
	private void waitForSendCfg(final String file) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				int bufSize = 1024;
				FileInputStream in = null;
				boolean state = true;
				
				String str = "xml start\r\n";
				UpgradeSock sock = UpgradeSock.sharedInstance();
				state = sock.send(str, strIp, 48899);
				
				try{
					System.out.println("FileName:" + file);
					in = new FileInputStream(file);
					while(state) {
						byte[] b = new byte[bufSize];
						int readn = in.read(b);
						if(readn <= 0)
							break;
						
						byte[] data = new byte[readn];
						System.arraycopy(b, 0, data, 0, readn);
						state = sock.send(data, strIp, 48899);
						EUtil.sleep(500);
					}
					
					in.close();
					
					str = "xml end";
					state = sock.send(str, strIp, 48899);
					logger.info("Send Config End!!");
					UpgradeSock.sharedInstance().setAutoScan(true);
					setStopCheck(false);
					logger.info("autoScan=true");
					return;
					
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
				
				updateType = "";
				if(status > STATE_IDLE) {
					setFailed();
				}
				
				if(in != null) {
					try { in.close(); } catch(IOException e) { }
				}
				
				// The end marker is sent on the error path as well.
				str = "xml end";
				state = sock.send(str, strIp, 48899);
				logger.info("Send Config End_1!!");
				UpgradeSock.sharedInstance().setAutoScan(true);
				setStopCheck(false);
				logger.info("autoScan=true");
			}
		}, 500);
	}
	
	/**
	 * Asks the device (CID 20001) to reload SYS, UART and SOCK; the timer repeats this every 2
	 * seconds while status is the reload stage.
	 */
	public void doReload() {
		System.out.println("doReload");
		JSONArray jsonPL = new JSONArray();
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonPL.put("SYS");
			jsonPL.put("UART");
			jsonPL.put("SOCK");
			
			jsonCmd.put("CID", 20001);
			jsonCmd.put("PL", jsonPL);
			jsonCmd.put("JCMD", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent by the timer every 2 seconds for the running stage, except while a file transfer has
	 * paused checks.
	 */
	public void doCheckFinish(String type) {
		System.out.println("CheckFinish");
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", 20007);
			jsonCmd.put("Type", type);
			jsonCmd.put("JCMD", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
