/*
 * Tracks one device through a firmware upgrade and drives it by sending JSON commands and file
 * data to the device's IP on port 48899 through the shared UpgradeSock. The doXxx methods start a
 * step, and most of them set updateType. A one-second timer started by startTimer resends the
 * reload, polls the running step, and fails it 30 s after upgradeTime. recvRsp takes the device's
 * replies, returns status to idle and sets that step's finished flag. Once the flags match the
 * actions the shared UpDeviceList asked for, the device is either reported finished or reset for
 * another loop pass.
 */
package upgrade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class UpDevice {

	public boolean reachable;
	public String strIp;
	public String devType;
	public String customerId;
	public String devMac;
	public String version;
	/**
	 * Uptime text in the form cvtUptime parses, such as "2 Day 03:04:05"; a drop between reports
	 * is treated as a restart in copy.
	 */
	public String upTime;
	/**
	 * Millisecond timestamp refreshed by the constructor, copy and statusInit.
	 */
	public long   time;
	public int    status;
	/**
	 * Name of the step being polled, such as "web", "cfg" or "script"; the timer only polls and
	 * times out while it is non-empty.
	 */
	public String updateType;
	public long   upgradeTime;	
	public String CustID;
	/**
	 * Positive values mark the step in progress; setFailed stores the negative of the same value,
	 * e.g. 3 becomes -3, which geStringtStatus reports as "CFG Update Failed".
	 */
	public static final int STATE_IDLE          = 0;
	public static final int STATE_UPDATING_APP  = 1;
	public static final int STATE_UPDATING_WEB  = 2;
	public static final int STATE_UPDATING_CFG  = 3;
	public static final int STATE_UPDATING_Reload = 4;
	public static final int STATE_UPDATING_Script = 5;
	public static final int STATE_FINISHED      = 6;
	
	/**
	 * Per-pass completion flags, compared in recvRsp against the list's act* flags; statusInit
	 * clears them before the next loop pass.
	 */
	public boolean webFinished = false;
	public boolean cfgFinished = false;
	public boolean reloadFinished = false;
	public boolean appFinished = false; 
	public boolean scriptFinished = false;
	
	/**
	 * Remaining upgrade passes, seeded from ProfProd; while above zero, any app reply also counts
	 * as success without a version check.
	 */
	public int looptimes=0;
	
	public UpDevice(boolean reach, String type, String custId, String mac, String ip, String ver, String upt){
		reachable = reach;
		devType   = type;
		devMac    = mac;
		strIp     = ip;
		version   = ver;
		upTime    = upt;
		time = EUtil.getNowMillis();
		// A customer id equal to the device type is treated as none, so checkVersion adds no
		// customer suffix for this device.
		if(type.equals(custId)){
			customerId = "";
			CustID   = "";
		}else{
			customerId = custId;
			CustID = custId;
		}
		ProfProd prof = ProfProd.sharedInstance();
		looptimes = prof.looptimes;
	}
	
	public void startTimer(){
		checkTimer();
	}
	
	/**
	 * Callers check status > 0 first, because a second call would flip the sign back and add
	 * another failure to the list.
	 */
	public void setFailed(){
		status *= -1;
		UpDeviceList list = UpDeviceList.sharedInstance();
		list.addFailed();
	}
	
	public String geStringtStatus(){		
		if(status == STATE_FINISHED){
			return "Success";
		}else if(status == STATE_UPDATING_Reload){
			return "Reloading";
		}else if(status == STATE_UPDATING_WEB){
			return "Web Updating";
		}else if(status == STATE_UPDATING_CFG){
			return "CFG Updating";
		}else if(status == STATE_UPDATING_APP){
			return "App Updating";
		}else if(status == STATE_UPDATING_Script){
			return "Script Updating";
		}else if(status == STATE_IDLE){
			return "";
		}else if(status == -STATE_UPDATING_APP){
			return "App Update Failed";
		}else if(status == -STATE_UPDATING_CFG){
			return "CFG Update Failed";
		}else if(status == -STATE_UPDATING_WEB){
			return "Web Update Failed";
		}else if(status == -STATE_UPDATING_Reload){
			return "Reload Failed";
		}else if(status == -STATE_UPDATING_Script){
			return "Script Failed";
		}
		
		return "";
	}
	
	/**
	 * Merges a fresh report of the same device and returns true if any compared field changed;
	 * CustID is only taken along with a version change, and time is refreshed either way.
	 */
	public boolean copy(UpDevice src){
		System.out.println("copy!!");
		boolean ret = false;
		if(reachable != src.reachable){
			reachable = src.reachable;
			ret = true;
		}
		
		if(devType.equals(src.devType) == false){
			devType = src.devType;
			ret = true;
		}
		if(customerId.equals(src.customerId) == false){
			customerId = src.customerId;
			ret = true;
		}
		
		if(devMac.equals(src.devMac) == false){
			devMac = src.devMac;
			ret = true;
		}
		
		if(version.equals(src.version) == false){
			version = src.version;
			CustID = src.CustID;
			ret = true;
		}
		
		// A smaller uptime than before means the device rebooted, so the step status drops back to
		// idle.
		if(reStarted(upTime, src.upTime)){		
			status = 0;			
			upTime = src.upTime; //restart
			ret = true;
		}else{			
			upTime = src.upTime;
		}
		time = EUtil.getNowMillis();
		return ret;
	}

	private void checkTimer(){
		Timer timer = new Timer();
		timer.schedule(
				new TimerTask(){
					public void run(){
						// While reloading, the reload command is resent on each tick until recvRsp
						// sees the reload reply.
						if(status == STATE_UPDATING_Reload){
							doReload();
						}else if((updateType!= null)&&(updateType.equals("") == false)) {
							if(status > 0){
								doCheckFinish(updateType);
								// After 30 s without a completing reply the step fails; the lock
								// keeps this from interleaving with recvRsp, which synchronizes on
								// the same object.
								if((EUtil.getNowMillis() - upgradeTime) > (30 * 1000)){
									synchronized(UpDevice.this){
										updateType =""; //fail timeout
										if(status > 0)
											setFailed();
									}
								}
							}
						}
					}
				}
				,1000 /* 1s */
				,1000 /* 1s */
				);
	}
	
	private void statusInit(){
		webFinished = false;
		cfgFinished = false;
		reloadFinished = false;
		scriptFinished = false;
		appFinished = false;
		updateType  = "";
		status      = 0;
		time        = EUtil.getNowMillis();
	}
	
	/**
	 * A reply only counts when its type matches the running step; web, cfg and script also need rc
	 * >= 0, while a reload reply with any rc completes the reload.
	 */
	public synchronized void recvRsp(int cid, String type, int rc){
		if((status == STATE_UPDATING_WEB) && (type.equalsIgnoreCase("web"))){
			if(rc >= 0){
				updateType = "";
				status = 0;
				webFinished = true;
			}
		}else if((status == STATE_UPDATING_CFG) && (type.equalsIgnoreCase("cfg"))){
			if(rc >= 0){
				// The 5 s wait happens while the lock is held, so the timer's timeout block also
				// waits.
				EUtil.sleep(5*1000);
				updateType = "";
				status = 0;
				cfgFinished = true;
			}
		}else if((status == STATE_UPDATING_Reload) && (type.equalsIgnoreCase("reload"))){	
				updateType = "";
				status = 0;
				reloadFinished = true;
		}else if((status == STATE_UPDATING_Script) && (type.equalsIgnoreCase("script"))){	
			if(rc >= 0){
				updateType = "";
				status = 0;
				scriptFinished = true;
			}
		}else if((status == STATE_UPDATING_APP) && (type.equalsIgnoreCase("app"))){
			// In loop mode any app reply completes the step; otherwise checkVersion must find that
			// the device reports the target type, version and customer.
			if(this.looptimes > 0){ //Loop mode
				updateType = "";
				status = 0;
				appFinished = true;
				System.out.println("App Finished!!!LoopTimes=" + looptimes);
			}else if(checkVersion()){
				updateType = "";
				status = 0;
				appFinished = true;
				System.out.println("App Finished!!!");
			}
		}
		//check all finish
		UpDeviceList list = UpDeviceList.sharedInstance();
		if(list.autoUpgrade){
			// Each flag must equal the list's requested action, so a step that was not requested
			// must not have finished, and no step may still be running.
			if((list.actAppUpgrade == appFinished) &&
				(list.actCfgUpgrade == cfgFinished) &&
				(list.actWebUpgrade == webFinished) &&
				(list.actReload == reloadFinished) &&
				(list.actScript == scriptFinished) &&
					(status == STATE_IDLE)){
				
				// Example: with looptimes 2, the first full pass drops it to 1, resets through
				// statusInit and waits 3 s; the next full pass drops it to 0 and reports the
				// device finished.
				looptimes--;
				if(looptimes <= 0){
					System.out.println("set finished:" + this.devMac);
					status = STATE_FINISHED;
					list.addFinished(this);
				}else{
					System.out.println("one-time finished::looptimes="+looptimes);
					statusInit();
					EUtil.sleep(3000);
				}
			}
		}
	}
	
	private boolean reStarted(String oldUT, String newUT){
		// A missing uptime on either side never counts as a restart.
		if((oldUT == null)||(oldUT.equals(""))) return false;
		if((newUT == null)||(newUT.equals(""))) return false;
		
		long o = cvtUptime(oldUT);
		long n = cvtUptime(newUT);
		if(o > n) return true; //restart
		else 
			return false;
	}
	
	private long cvtUptime(String ut){
		// Example: "2 Day 03:04:05" gives idx 2 and day 2 from the text before the space, then
		// "03:04:05" from idx + 4, so 2*86400 + 3*3600 + 4*60 + 5 = 183845; a clock part without
		// exactly three fields yields 0.
		int idx = ut.indexOf("Day");
		String sub = ut.substring(0, idx-1).trim();
		int day = EUtil.strToInt(sub);
		
		//H:M:S		
		sub = ut.substring(idx + 4, ut.length()).trim();
		String[] splits = sub.split(":");
		if(splits.length == 3){
			int h = EUtil.strToInt(splits[0]);
			int m = EUtil.strToInt(splits[1]);
			int s = EUtil.strToInt(splits[2]);
			return (day*24*3600) + (h *3600) + (m * 60) + s;
		}
		
		return 0;
	}
	
	/**
	 * Builds "type:version" plus "_customer" when a customer is set, for both the target and this
	 * device, e.g. "A:1.0_X", and requires the types and the whole strings to be equal.
	 */
	public boolean checkVersion(){
		 //ver1
        UpDeviceList list = UpDeviceList.sharedInstance();
		String desV = "" + list.destType + ":" + list.destVersion;
		if(EUtil.isBlank(list.destCustId) == false){
			desV += "_" + list.destCustId;
		}
		
		//ver2
		String srcV = "" + devType + ":" + version;
		if(EUtil.isBlank(CustID) == false){
			srcV += "_" + CustID;
		}
		
		System.out.println("checkVersion:" + desV
			+ "<->" + srcV);
		
		//check
		if(devType.equals(list.destType) == false){
			return false;
		}
		
		if(desV.equals(srcV) == false){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Asks the device (CID 20005, Type APP) to download the image from this server's port 8080
	 * under FWUpgrade/type[/customer]/file, with the server address chosen from the device IP by
	 * EUtil.getServerIp.
	 */
	public void doAppUpgrade(){
		UpDeviceList list = UpDeviceList.sharedInstance();
		String file = DBFirmware.getFile(list.destType, list.destCustId, "app");
		String servIp = EUtil.getServerIp(strIp);
		//url
		String url = "http://" + servIp + ":8080/FWUpgrade/" + list.destType;
		if(EUtil.isBlank(list.destCustId) == false){
			url += "/" + list.destCustId;
		}
		url += "/" + file;
		
		System.out.println("doAppUpgrade::url=" + url + ",to=" + strIp);
		
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("CID", 20005);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("URL", url);
			jsonPL.put("Type", "APP");
			jsonCmd.put("PL", jsonPL);
			jsonCmd.put("JCMD", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), this.strIp, 48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same download command as the app path with Type Web, but sets updateType first so
	 * the timer polls for completion.
	 */
	public void doWebUpgrade(){
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "web";
		String file = DBFirmware.getFile(list.destType, list.destCustId, "web");
		String servIp = EUtil.getServerIp(strIp);
		//url
		String url = "http://" + servIp + ":8080/FWUpgrade/" + list.destType;
		if(EUtil.isBlank(list.destCustId) == false){
			url += "/" + list.destCustId;
		}
		url += "/" + file;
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
			sock.send(jsonCmd.toString(), this.strIp, 48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void doCfgUpgrade(){
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "cfg";
		System.out.println("cfg upgrade");
		String file = DBFirmware.getFile(list.destType, list.destCustId, "cfg");
		
		//path
		String path = EUtil.getWorkHome() + "/ews/webRoot/FWUpgrade/" + list.destType;
		
		if(EUtil.isBlank(list.destCustId) == false){
			path += "/" + list.destCustId;
		}
		path += "/" + file;
		
		if((file == null) || (file.equals(""))){
			System.out.println("No Cfg file!!");
			return; 
		}
		
		JSONObject jsonCmd = new JSONObject();
		try {
			// CID 10009 goes out first; the file content follows 0.5 s later from waitForSendCfg.
			jsonCmd.put("CID", 10009);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 1);
			jsonCmd.put("Fsetting", 1);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
			
			waitForSendCfg(path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the script file twice: here to total its length and 32-bit checksum over 512-byte
	 * chunks for the CID 10015 header, then in waitForSendScript to stream the same bytes.
	 */
	public void doScriptUpload(){
		UpDeviceList list = UpDeviceList.sharedInstance();
		updateType = "script";
		System.out.println("script upgrade");
		String file = DBFirmware.getFile(list.destType, list.destCustId, "script");
		
		//path
		String path = EUtil.getWorkHome() + "/ews/webRoot/FWUpgrade/" + list.destType;
		
		path += "/" + file;
		
		if((path == null) || (path.equals(""))){
			return; 
		}
		
		JSONObject jsonCmd = new JSONObject();
		FileInputStream in = null;	
		boolean state = true;
		long    checkSum = 0;
		int     fileLen  = 0;
		try {
			in = new FileInputStream(path);			
			while(state == true){
				byte[] b = new byte[512];
				Arrays.fill(b, (byte) 0);
				int readn = in.read(b);
				if(readn <= 0) break;
				// Only the readn bytes actually read are summed, so a short final chunk adds
				// nothing extra.
				checkSum = EUtil.checkSum32(b, readn, checkSum);
				fileLen += readn;
			}
			in.close();
			
			//send cmd
			jsonCmd.put("CID", 10015);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 0);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("Length", fileLen);
			System.out.println("***CheckSum:"+checkSum);
			jsonPL.put("CheckSum", checkSum);
			jsonCmd.put("PL", jsonPL);
			
			UpgradeSock sock = UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(), strIp, 48899);
			
			waitForSendScript(path);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if(in != null){
				try { in.close(); } catch (IOException e2) { }
			}
		}
	}
	
	/**
	 * One-shot task: cancelling its own timer first lets the timer thread end after this run.
	 */
	private void waitForSendScript(final String file){
		final Timer timer = new Timer();
		timer.schedule(
				new TimerTask(){
					public void run(){
						timer.cancel();
						FileInputStream in = null;	
						boolean state = true;
						try {
							in = new FileInputStream(file);
							while(state == true){
								byte[] b = new byte[512];
								int readn = in.read(b);
								if(readn <= 0) break;
								
								// Copying into an exact-length array keeps the last partial chunk
								// from carrying leftover buffer bytes.
								byte[] sendb = new byte[readn];
								System.arraycopy(b, 0, sendb, 0, readn);
								
								UpgradeSock sock = UpgradeSock.sharedInstance();
								sock.send(sendb, strIp, 48899);
							}
							in.close();
							return;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// Reached only when opening or reading the file failed; clearing
						// updateType stops the timer from polling.
						updateType = "";
						//fail
						if(status > 0)
							setFailed();
					}
				},
				500 /* 0.5s */
			);
	}
	
	private void waitForSendCfg(final String file){
		final Timer timer = new Timer();
		timer.schedule(
				new TimerTask(){
					public void run(){
						timer.cancel();
						// The file bytes are framed between an "xml start" line and "xml end".
						String str = "xml start\r\n";
						
						UpgradeSock sock = UpgradeSock.sharedInstance();
						boolean state = sock.send(str, strIp, 48899);
						
						FileInputStream in = null;						
						try {
							System.out.println("FileName:" + file);
							in = new FileInputStream(file);
							
							byte[] data = null;
							
							// Sending stops as soon as any send returns false, but "xml end" is
							// still sent afterwards.
							while(state == true){
								byte[] b = new byte[1024];
								int readn = in.read(b);
								if(readn <= 0) break;
								
								data = new byte[readn];
								System.arraycopy(b, 0, data, 0, readn);
								
								state = sock.send(data, strIp, 48899);
							}
							in.close();
							
							str = "xml end";
							state = sock.send(str, strIp, 48899);
							
							return;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// Reached only on a file error: polling stops, a running step is failed,
						// and the frame is still closed with "xml end".
						updateType = "";
						//fail
						if(status > 0)
							setFailed();
						
						if(in != null){
							try { in.close(); } catch (IOException e) { }
						}
						
						str = "xml end";
						state = sock.send(str, strIp, 48899);
					}
				},500);
	}
	
	/**
	 * Sends CID 20001 with SYS, UART and SOCK in the payload; the timer repeats it every second
	 * while status is the reload state.
	 */
	public void doReload(){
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
	 * Sends CID 20007 naming the step; the timer sends it every second while updateType is set and
	 * status is positive.
	 */
	public void doCheckFinish(String type){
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
