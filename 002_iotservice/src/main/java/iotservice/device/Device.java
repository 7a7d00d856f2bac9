/*
 * Models one managed device as the server sees it and runs the JSON command exchange with it. Each
 * do* method asks a Jcmd packer for a command string, registers the callback on the shared
 * jcmdWaiting under the reply id (request cid + 1), and hands the string to ItfManager for
 * sending. Replies come back through didRecvJcmd, which parses them into this object's setup and
 * status fields and releases the waiter once a final reply arrives. Multi-part transfers (config
 * XML, config script, network log) collect their byte chunks in a semaphore-guarded temp buffer
 * that exists from the request until the matching didGet* call. The object also tracks upgrade
 * state with a timer and keeps user-set locations in a properties file.
 */
package iotservice.device;

import iotservice.device.firmware.FirmwareInfo;
import iotservice.device.firmware.FirmwareInfoManag;
import iotservice.device.jcmd.Jcmd;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.jcmd.JcmdConfigScript;
import iotservice.device.jcmd.JcmdConfigXml;
import iotservice.device.jcmd.JcmdFlashPara;
import iotservice.device.jcmd.JcmdGetConfig;
import iotservice.device.jcmd.JcmdGetNlog;
import iotservice.device.jcmd.JcmdGetStatus;
import iotservice.device.jcmd.JcmdInfo;
import iotservice.device.jcmd.JcmdModbus;
import iotservice.device.jcmd.JcmdOther;
import iotservice.device.jcmd.JcmdSetConfig;
import iotservice.device.jcmd.JcmdWaiting;
import iotservice.device.jcmd.JcmdWifiScan;
import iotservice.device.setup.QosSetup;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.Status;
import iotservice.device.setup.SysSetup;
import iotservice.device.setup.UartSetup;
import iotservice.device.setup.UartStatus;
import iotservice.device.setup.VpnSetup;
import iotservice.device.setup.WifiScanItem;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.itf.ItfManager;
import iotservice.protocol.BridgeProto;
import iotservice.ui.DlgHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class Device {
	
	/**
	 * Number of sockets a GPort product is given when its socket list is reset; with 3 the names
	 * come out as A, B and C, the same names isSockLegel accepts.
	 */
	private static final int GPORT_SOCK_NUMBER = 3;
	
	public boolean isLocal=false;
	public boolean isOnline=false;
	public  String localIp ="";
	public  String wanIp="";

	/**
	 * Set to the current time by the no-arg constructor and carried over by copy.
	 */
	public long lastLocalTime=0;

	public Status status = new Status();
	public SysSetup sysSetup = new SysSetup();
	public QosSetup qosSetup = new QosSetup();
	public VpnSetup vpnSetup = new VpnSetup();
	/**
	 * One entry per UART; its length comes from DevType.getUartNumber and always matches
	 * status.uartStatus. The no-arg constructor leaves it null until copy fills it.
	 */
	public UartSetup uartSetup[];
	public ArrayList<SockSetup> sockSetupList=new ArrayList<SockSetup>();
	public ArrayList<ModbusDev> modbusDevList=new ArrayList<ModbusDev>();
	

	/**
	 * One waiter per device, shared by every do* method: setWaiting registers the reply id and
	 * callback, and reset or updateWaiting from the receive path settles it.
	 */
	private JcmdWaiting jcmdWaiting = new JcmdWaiting();
	/**
	 * Chunks of a multi-part reply; null means no transfer is open, and putTempBuffer then drops
	 * incoming data.
	 */
	private ArrayList<byte[]> remainTempBuf=null;
	/**
	 * Single-permit semaphore taken through EUtil.lock/unlock around every read or write of
	 * remainTempBuf, since chunks and readers can run on different threads.
	 */
	private Semaphore semaphore = new Semaphore(1);
	
	public String xmlFileName = "";
	public String scriptFileName = "";
	public String nlogFileName = "";

	public String location_en="";
	public String location_cn="";
	public boolean upgrading=false;
	public boolean upgradingWeb=false;
	public boolean upgrading4G=false;
	public String flashPara="";
	
	public String devNatType="";
	public boolean devNatCanScan=false;
	
	public long groupId;
	
	public ArrayList<WifiScanItem> wifiScanList=new ArrayList<WifiScanItem>();
	
	/**
	 * Clone linked by updateDevIndex: WiFi scan replies reaching this device go to it, so the
	 * clone's own pending scan is answered.
	 */
	private Device scanClone = null;
	
	
	/**
	 * Blank device used as the target of clone; uartSetup stays null and groupId 0 until copy
	 * overwrites them.
	 */
	public Device(){
		lastLocalTime=EUtil.getNowMillis();
		groupId=0;
	}
	
	/**
	 * Builds a device from a listing: UART arrays sized for the product, locations taken from the
	 * caller, then possibly replaced by the user's saved ones, and sockets reset.
	 */
	public Device(String devMac, String hostName, String moduleType, String custId,
				String version, boolean online, String wanIp, String location_en, String location_cn, long groupId) {
		status.mac = devMac;
		status.hostName = hostName;
		status.productID = moduleType;
		status.custID = custId;
		// Both status.uartStatus and uartSetup get this length, so index i refers to the same UART
		// in both.
		int uartNo = DevType.getUartNumber(moduleType);
		status.uartStatus = new UartStatus[uartNo];
		uartSetup = new UartSetup[uartNo];
		for(int i = 0; i < uartNo; i++) {
			status.uartStatus[i] = new UartStatus();
			uartSetup[i] = new UartSetup();
		}
		status.swVer = version;
		this.isOnline = online;
		this.isLocal = false;
		this.location_en = location_en;
		this.location_cn = location_cn;
		// For NB serial products the Chinese location keeps only the text before its first dot,
		// e.g. "Room.3" becomes "Room"; a dot at index 0 or no dot leaves it unchanged.
		if(DevType.isNBSerial(moduleType)){
			int idx1=location_cn.indexOf(".");
			if(idx1>0)
				this.location_cn = location_cn.substring(0,idx1);
		}
		this.wanIp = wanIp;
		this.groupId = groupId;
		// Runs after mac and both locations are set, so a saved location for this MAC overrides
		// the values passed in, and the passed values remain as defaults.
		loadLocation();
		
		// Starts with empty socket setup and status lists, or the fixed A/B/C sockets for GPort
		// products.
		deleteSocket();
	}
	
	/**
	 * The new device first gets the current time and groupId 0, then copy replaces them with the
	 * source's values.
	 */
	public static Device clone(Device dev) {
		Device cln = new Device();
		cln.copy(dev);
		return cln;
	}

	/**
	 * Copies identity, status, system, UART, socket, Modbus and VPN data from dev; qosSetup,
	 * upgrade flags, file names, wifiScanList, the waiter and the temp buffer stay as they are.
	 * dev.uartSetup must not be null, because its length is read.
	 */
	public void copy(Device dev) {
		this.isLocal = dev.isLocal;
		this.isOnline = dev.isOnline;
		this.localIp = dev.localIp;
		this.wanIp = dev.wanIp;

		this.lastLocalTime = dev.lastLocalTime;
		this.groupId = dev.groupId;
		// An empty location in the source keeps this device's own value instead of blanking it.
		if (!dev.location_en.equals(""))
			this.location_en = dev.location_en;
		if (!dev.location_cn.equals(""))
			this.location_cn = dev.location_cn;

		// When the product changes (or none is set yet) the UART arrays are rebuilt empty at the
		// source's size, so the element copy below finds arrays of equal length.
		if (this.status.productID == null || !this.status.productID.equals(dev.status.productID)) {
			this.status.productID = dev.status.productID;
			this.status.uartStatus = new UartStatus[dev.uartSetup.length];
			this.uartSetup = new UartSetup[dev.uartSetup.length];
			for (int i = 0; i < dev.uartSetup.length; i++) {
				this.status.uartStatus[i] = new UartStatus();
				this.uartSetup[i] = new UartSetup();
			}
		}

		this.status.custID = dev.status.custID;
		// Runs after productID and the UART arrays are in place, so the status copy lands in
		// arrays of the right size.
		this.status.copy(dev.status);

		
		this.sysSetup.copy(dev.sysSetup);
		// Element-wise copy only happens when both arrays have the same length; otherwise the UART
		// setups are left untouched.
		if(this.uartSetup != null && this.uartSetup.length == dev.uartSetup.length) {
			for(int i = 0; i < dev.uartSetup.length; i++) {
				this.uartSetup[i].copy(dev.uartSetup[i]);
			}	
		}

		
		// Sockets are cloned one by one with the source's product id, so later edits to this list
		// do not reach the source's SockSetup objects.
		this.sockSetupList = new ArrayList<SockSetup>();
		int num = dev.sockSetupList.size();
		for (int i = 0; i < num; i++) {
			SockSetup sock = dev.sockSetupList.get(i);
			SockSetup cln = SockSetup.clone(sock, dev.status.productID);
			this.sockSetupList.add(cln);
		}
		
		// The list is new but its ModbusDev elements are the same objects as in dev, so editing an
		// element changes both devices. A null source list makes this one null.
		if (dev.modbusDevList != null) {
			this.modbusDevList = new ArrayList<ModbusDev>();
			for (int i = 0; i < dev.modbusDevList.size(); i++) {
				ModbusDev md = dev.modbusDevList.get(i);
				this.modbusDevList.add(md);
			}
		}
		else this.modbusDevList=null;

		// A null source VPN setup nulls this one; otherwise the values are copied into the
		// existing VpnSetup object.
		if(dev.vpnSetup==null)
			this.vpnSetup=null;
		else
			this.vpnSetup.copy(dev.vpnSetup);
	}


	/**
	 * Returns false as soon as any socket already uses the port as its localPort; an empty socket
	 * list accepts every port.
	 */
	public boolean isPortValid(int port) {
		for (int i = 0; i < sockSetupList.size(); i++) {
			SockSetup ss = sockSetupList.get(i);
			if (ss.localPort == port)
				return false;
		}
		return true;
	}
	
	/**
	 * Checks a new or edited Modbus device against the others, skipping except by identity. Each
	 * device is checked for a name clash before an id clash, so the first device in the list that
	 * clashes in either way decides the result: -1 for a name, -2 for an id, and 1 when nothing
	 * clashes or the list is null or empty.
	 */
	public int checkModbusDev(String name, int devId, ModbusDev except) {
		if(modbusDevList!=null && modbusDevList.size()>0) {
			for (int i = 0; i < modbusDevList.size(); i++) {
				ModbusDev md = modbusDevList.get(i);
				if(except!=md){
					if (md.name.equals(name))
						return -1;
					if (md.devId == devId)
						return -2;
				}
			}
			return 1;
		}
		else
			return 1;
	}
	
	/**
	 * Returns the last character, lower-cased, when it is not a digit, or char 0 when it is; "5b"
	 * gives 'b', "15" gives 0. ver must not be empty.
	 */
	private char versuffix(String ver){
		int len=ver.length();
		char suf=ver.toLowerCase().charAt(len-1);
		if(suf>='0' && suf<='9')
			return 0;
		return suf;
	}
	
	
	/**
	 * Returns false only when a newer gver exists for a GUart product. The text after the first
	 * dot of each version is compared as integers. For example, new "V1.12" against the device's
	 * "V1.10" compares 12 with 10 and returns false. Non-GUart products, blank gver or no newer
	 * gver all return true.
	 */
	public boolean checkGver(){
		if(DevType.isGUart(status.productID)){
			if(!EUtil.isBlank(status.gver)){
				String newGver=DevType.getNewGver(status.productID, status.gver);
				if(!EUtil.isBlank(newGver)){
					// With no dot, indexOf gives -1 and substring(0) keeps the whole string.
					int idx=newGver.indexOf(".");
					newGver=newGver.substring(idx+1);
					idx=status.gver.indexOf(".");
					String nowGver=status.gver.substring(idx+1);
					int inewGver=EUtil.strToi(newGver);
					int inowGver=EUtil.strToi(nowGver);
					if(inewGver>inowGver)
						return false; // newer gver available
					else
						return true;
				}
				else
					return true;
			}
			else
				return true;
		}
		else
			return true;
	}
	
	/**
	 * Returns false when the current app version for the product is newer than the device's swVer,
	 * and true in every other or unclear case (blank or unknown version, not three parts,
	 * unparsable part).
	 */
	public boolean checkVersion() {
		if (status.swVer != null && !status.swVer.equals("")) {
			String nowVer=DevType.getNowAppVer(status.productID);
			if(nowVer!=null){
				String nvarg[] = nowVer.split("\\.");
				String dvarg[] = status.swVer.split("\\.");
			
				// Both versions must split into exactly three dot-separated parts, e.g. "4.1.5b".
				if (nvarg.length != 3 || dvarg.length != 3)
					return true;

				// A trailing letter on the third part is removed before the numeric compare and
				// kept as the suffix for the tie-break.
				char nvsuf = versuffix(nvarg[2]);
				if(nvsuf!=0)
					nvarg[2] = nvarg[2].substring(0, nvarg[2].length() - 1);
				char dvsuf = versuffix(dvarg[2]);
				if(dvsuf!=0)
					dvarg[2] = dvarg[2].substring(0, dvarg[2].length() - 1);
				
				int len = (nvarg.length > dvarg.length) ? dvarg.length : nvarg.length;
				// Parts are compared from major to minor. The first part that differs decides: a
				// larger current part means the device is older.
				for (int i = 0; i < len; i++) {
					int inv = EUtil.strTopi(nvarg[i]);
					int idv = EUtil.strTopi(dvarg[i]);
					if (inv < 0 || idv < 0)
						return true;
					if (inv > idv)
						return false;
					if (inv < idv)
						return true;
				}
				// Used only when all numbers are equal. Current "4.1.5b" against device "4.1.5a"
				// returns false, and so does current "4.1.5a" against device "4.1.5". A current
				// version with no letter suffix returns true.
				if(nvsuf>='a' && nvsuf<='z')
				{
					if(dvsuf>='a' && dvsuf<='z')
					{
						if(nvsuf>dvsuf)
							return false;
						else
							return true;
					}
					else
						return false;
				}
				return true;
			}
			else
				return true;			
		}
		return true;
	}
	
	/**
	 * Returns the first socket with vcomEn 7 that has a vpMacList, or null if none.
	 */
	public SockSetup findSockVPMaster(){
		for (int i = 0; i < sockSetupList.size(); i++) {
			SockSetup ss = sockSetupList.get(i);
			if(ss.vcomEn==7 && ss.vpMacList!=null)
				return ss;
		}
		return null;
	}

	/**
	 * First Modbus device whose name matches exactly, or null when none matches or the list is
	 * null or empty.
	 */
	public ModbusDev findModbusDev(String mdName) {
		if (modbusDevList != null && modbusDevList.size() > 0) {
			for (int i = 0; i < modbusDevList.size(); i++) {
				ModbusDev md = modbusDevList.get(i);
				if (md.name.equals(mdName))
					return md;
			}
			return null;
		} else
			return null;
	}
	
	/**
	 * Returns the lowest vcomEn value from 1 to 6 not used by any socket, or 0 when all six are
	 * taken. Sockets using 1 and 3 give 2. Values outside 1 to 6, such as 7, are ignored.
	 */
	public int getVPathIndex(){
		boolean idxList[]=new boolean[6];
		for(int i=0;i<6;i++)
			idxList[i]=false; // 1-6
		for (int i = 0; i < sockSetupList.size(); i++) {
			SockSetup ss = sockSetupList.get(i);
			if (ss.vcomEn >= 1 && ss.vcomEn <= 6)
				idxList[ss.vcomEn - 1] = true;
		}
		for (int i = 0; i < 6; i++) {
			if (idxList[i] == false)
				return i+1;
		}
		return 0;
	}
	
	/**
	 * false clears only the socket status list; true resets only the socket setup list, refilled
	 * with the fixed sockets for GPort products.
	 */
	public void deleteSocket(boolean bSetup) {
		if(bSetup==false)
			status.sockStatusList=new ArrayList<SockStatus>();
		else{
			sockSetupList=new ArrayList<SockSetup>();
			// GPort products always hold their fixed sockets, so a reset recreates them rather
			// than leaving the list empty.
			if(DevType.isGPort(status.productID)){
				for(int i=0;i<GPORT_SOCK_NUMBER;i++){
					String sockName="A";
					if (i==1)
						sockName="B";
					else if(i==2)
						sockName="C";
					else if(i==3)
						sockName="D";
					else if(i==4)
						sockName="E";
					else
						sockName="A";
					SockSetup setup=new SockSetup(sockName, status.productID);
					sockSetupList.add(setup);
				}
			}
		}
	}
	
	/**
	 * Resets both socket lists together; GPort products get the fixed sockets back.
	 */
	public void deleteSocket() {
		sockSetupList=new ArrayList<SockSetup>();
		status.sockStatusList=new ArrayList<SockStatus>();
		if(DevType.isGPort(status.productID)){
			// With GPORT_SOCK_NUMBER at 3, i takes 0, 1 and 2, which gives the names A, B and C.
			for(int i=0;i<GPORT_SOCK_NUMBER;i++){
				String sockName="A";
				if (i==1)
					sockName="B";
				else if(i==2)
					sockName="C";
				else if(i==3)
					sockName="D";
				else if(i==4)
					sockName="E";
				else
					sockName="A";
				SockSetup setup=new SockSetup(sockName, status.productID);
				sockSetupList.add(setup);
			}
		}
	}

	/**
	 * Opens a fresh, empty chunk list for a multi-part reply. Any chunks left from an earlier
	 * transfer are discarded. size only serves as a guard: zero or less opens nothing.
	 */
	public void createTempBuffer(int size){
		if(size<=0)
			return;
		EUtil.lock(semaphore);
		if (remainTempBuf == null)
			remainTempBuf = new ArrayList<byte[]>();
		else
			remainTempBuf = new ArrayList<byte[]>();
		EUtil.unlock(semaphore);
	}
	
	/**
	 * Appends a chunk only while a transfer is open; otherwise the data is dropped. b must not be
	 * null when a buffer exists.
	 */
	public void putTempBuffer(byte[] b){
		System.out.println("putTempBuffer 1");
		EUtil.lock(semaphore);
		if (remainTempBuf != null) {
			// Stores a copy, so the caller may reuse its array after this returns.
			byte[] bb = b.clone();
			remainTempBuf.add(bb);
			System.out.println("putTempBuffer 2::"+bb.length+","+EUtil.byteToString(bb,"utf-8"));
		}
		EUtil.unlock(semaphore);
	}
	
	/**
	 * Hands over everything gathered so far and leaves an empty list in place, so later chunks
	 * keep collecting. Returns null when no transfer is open.
	 */
	public ArrayList<byte[]> getTempBuffer(){
		ArrayList<byte[]> tmp=null;
		EUtil.lock(semaphore);
		if (remainTempBuf != null) {
			tmp = remainTempBuf;
			// The swap happens under the lock, so a chunk goes either into the returned list or
			// into the new one, never into both or neither.
			remainTempBuf = new ArrayList<byte[]>();
		}
		EUtil.unlock(semaphore);
		return tmp;
	}
	
	/**
	 * Counts chunks rather than bytes; 0 both when the buffer is empty and when none is open.
	 */
	public int getTempBufferLen(){
		int ret=0;
		EUtil.lock(semaphore);
		if (remainTempBuf != null) 
			ret = remainTempBuf.size();
		EUtil.unlock(semaphore);
		return ret;
	}

	/**
	 * Closes the transfer; chunks that arrive after this are dropped by putTempBuffer.
	 */
	private void destroyTempBuffer(){
		EUtil.lock(semaphore);
		remainTempBuf = null;
		EUtil.unlock(semaphore);
	}
	
	/**
	 * Handles one text reply. It returns false when Jcmd.parse cannot read it and true otherwise,
	 * after sending any follow-up command the parser produced.
	 */
	public boolean didRecvJcmd(String cmd){
		Device scanDev = scanClone;
		// A WiFi scan reply is forwarded to the linked clone, whose own waiter expects it. A
		// self-link or a null link is ignored, and text that is not valid JSON falls through to
		// normal parsing.
		if (scanDev != null && scanDev != this && cmd.indexOf("\"CID\"") >= 0) {
			try {
				if (new JSONObject(cmd).optInt("CID") == Jcmd.JCMD_WIFISCAN_RSP)
					return scanDev.didRecvJcmd(cmd);
			} catch (JSONException e) {
			}
		}
		// Parsing writes the reply's data into this device's fields.
		JcmdInfo info=Jcmd.parse(cmd, this);
		
		// Only final replies with an id above 10000 settle the waiter. A reply with hasRemain set
		// leaves it open for the parts still to come.
		if(info!=null && info.cid>10000 && info.hasRemain==false)
			jcmdWaiting.reset(info.cid,info.errCode);
		else if(info==null){
			// An unreadable reply does not settle the waiter; it only calls updateWaiting.
			jcmdWaiting.updateWaiting();
			return false;
		}
		
		// A reply that needs another request, for example for the next part, carries it in strCmd,
		// and it goes straight back to the device.
		if(info!=null && EUtil.isBlank(info.strCmd)==false){
			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendJcmd(info.strCmd,this);		
		}
		return true;
	}
	
	/**
	 * Binary replies are not parsed here; they are only added to the open temp buffer.
	 */
	public void didRecvJcmd(byte[] bcmd){
		System.out.println("putTempBuffer"); 
		putTempBuffer(bcmd);
	}
	
	/**
	 * Ends an XML transfer: the buffer is closed first so no late chunk is kept, then the waiter
	 * for reply id 10008 is settled with state.
	 */
	public void didGetCongifXml(int state){
		destroyTempBuffer();
		jcmdWaiting.reset(10008, state);
	}
	
	/**
	 * Same as the XML case, for the config script with reply id 10014.
	 */
	public void didGetConfigScript(int state){
		destroyTempBuffer();
		jcmdWaiting.reset(10014, state);
	}
	
	/**
	 * Same as the XML case, for the network log with reply id 10024.
	 */
	public void didGetNLog(int state){
		destroyTempBuffer();
		jcmdWaiting.reset(10024, state);
	}

	
	/**
	 * Every do* method follows this pattern. A packer error or a blank command calls cb at once
	 * with the error code, or 1 when nothing was packed; otherwise the waiter is set and the
	 * command sent. cb must not be null except in doUpgrade with a url.
	 */
	public void doGetStatus(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdGetStatus.pack(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				// The waiter is keyed on cid + 1, the id of the expected reply, and the wait
				// length comes from DevType.getConfigTimeout for the product.
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}

	/**
	 * Requests the full configuration; the reply is parsed into this device's setup fields.
	 */
	public void doGetConfig(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdGetConfig.pack(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Requests only the QoS part of the configuration.
	 */
	public void doGetQosConfig(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdGetConfig.packQos(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Sends this device's QoS settings as packed by JcmdSetConfig.packSetQos.
	 */
	public void doSetQos(JcmdCB cb) {
		JcmdInfo info = JcmdSetConfig.packSetQos(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * A null value returns without calling the callback. The value array type must match ma.type
	 * as JcmdModbus.parseRead stores it (int[] for SHORT, CHAR and LONG), or the cast throws. Any
	 * type not listed is treated as boolean.
	 */
	public void doModbusAttrWrite(ModbusDev md,ModbusAttr ma,int timeout, JcmdCB cb) {
		if(ma.value==null)
			return;
		JcmdInfo info=null;
		// The casts below need the value array type that matches ma.type, as the Javadoc above
		// describes.
		if(ma.type==ModbusAttr.TYPE_SHORT || ma.type==ModbusAttr.TYPE_CHAR || ma.type==ModbusAttr.TYPE_LONG) {
			int[] value=(int[])ma.value;
			info = JcmdModbus.packWrite(md,ma,value,status.swVer);
		}
		else if(ma.type==ModbusAttr.TYPE_FLOAT) {
			double[] value=(double[])ma.value;
			info = JcmdModbus.packWrite(md,ma,value,status.swVer);
		}
		else if(ma.type==ModbusAttr.TYPE_ULONG) {
			long[] value=(long[])ma.value;
			info = JcmdModbus.packWrite(md,ma,value,status.swVer);
		}
		else {
			boolean[] value=(boolean[])ma.value;
			info = JcmdModbus.packWrite(md, ma, value, status.swVer);
		}
		
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
		
	/**
	 * Reads one Modbus attribute; the device's swVer goes to the packer with md and ma.
	 */
	public void doModbusAttrRead(ModbusDev md,ModbusAttr ma,int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdModbus.packRead(md,ma,status.swVer);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Requests Modbus runtime status, packed by JcmdGetStatus.packModbus.
	 */
	public void doGetModbusStatus(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdGetStatus.packModbus(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Requests the Modbus device configuration, packed by JcmdGetConfig.packModbus.
	 */
	public void doGetModbusConfig(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdGetConfig.packModbus(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * isDel picks the delete packer instead of the set packer for the named Modbus device.
	 */
	public void doSetModbusConfig(int timeout, JcmdCB cb, String modbusDevName, boolean isDel) {
		JcmdInfo info = null;
		if (isDel == false)
			info = JcmdSetConfig.packSetModbus(this, modbusDevName);
		else
			info = JcmdSetConfig.packDelModbus(this, modbusDevName);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * Deletes the named socket on the device.
	 */
	public void doDelSock(int timeout, JcmdCB cb, String sockName) {
		JcmdInfo info = JcmdSetConfig.packDelSock(this,sockName);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Adds the given socket on the device; the packer gets both this device and sock.
	 */
	public void doAddSock(int timeout, JcmdCB cb, SockSetup sock) {
		JcmdInfo info = JcmdSetConfig.packAddSock(this,sock);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}

	
	/**
	 * The packer gets both the current device and newDev, which holds the wanted settings.
	 */
	public void doSetConfig(int timeout, JcmdCB cb, Device newDev) {
		JcmdInfo info = JcmdSetConfig.packSetConfig(this,newDev);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}

	/**
	 * Reload command; same send-and-wait pattern as the others.
	 */
	public void doReload(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdOther.packReload(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}	
	
	/**
	 * Unlike the other do* methods, cb may be null here, because doUpgrade(String) calls this
	 * without a callback; a failure then just returns.
	 */
	public void doUpgrade(int timeout,JcmdCB cb, String url) {
		JcmdInfo info = JcmdOther.packUpgrade(this, "APP", url);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else if (cb != null)
				cb.cb(info.errCode);
		} else if (cb != null)
			cb.cb(1);
	}
	
	/**
	 * Restart command; cb must not be null.
	 */
	public void doRestart(int timeout,JcmdCB cb) {
		JcmdInfo info = JcmdOther.packRestart(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * The file name is stored before packing, since later steps use xmlFileName.
	 */
	public void doGetConfigXml(int timeout, JcmdCB cb, String fileName) {
		xmlFileName = fileName;
		JcmdInfo info = JcmdConfigXml.packGet(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				// XML transfers get four times the normal config timeout because they arrive in
				// several parts.
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID)*4, cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				// The buffer is opened before sending, so the first chunk cannot arrive while no
				// buffer exists and be dropped.
				createTempBuffer(20480);
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}

	/**
	 * Stores the file name before packing, so JcmdConfigXml.packSet gets this device with
	 * xmlFileName already set.
	 */
	public void doSetConfigXml(int timeout, JcmdCB cb, String fileName) {
		xmlFileName = fileName;
		JcmdInfo info = JcmdConfigXml.packSet(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * Like doGetConfigXml, but with the normal timeout, nlogFileName, and a result settled by
	 * didGetNLog.
	 */
	public void doGetNLog(int timeout, JcmdCB cb, String fileName) {
		nlogFileName = fileName;
		JcmdInfo info = JcmdGetNlog.pack(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { 
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				createTempBuffer(20480);
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}

	/**
	 * Like doGetConfigXml, but with the normal timeout and scriptFileName; the result is settled
	 * by didGetConfigScript.
	 */
	public void doGetConfigScript(int timeout, JcmdCB cb, String fileName) {
		scriptFileName = fileName;
		JcmdInfo info = JcmdConfigScript.packGet(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				createTempBuffer(20480);
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}

	/**
	 * Stores the file name before packing, so JcmdConfigScript.packSet gets this device with
	 * scriptFileName already set.
	 */
	public void doSetConfigScript(int timeout, JcmdCB cb, String fileName) {
		scriptFileName = fileName;
		JcmdInfo info = JcmdConfigScript.packSet(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * Requests the device's flash parameters.
	 */
	public void doGetFlashPara(int timeout, JcmdCB cb) {
		JcmdInfo info = JcmdFlashPara.packGet(this);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * Writes the given flash parameter list to the device.
	 */
	public void doSetFlashPara(int timeout, JcmdCB cb, JSONArray paraList) {
		JcmdInfo info = JcmdFlashPara.packSet(this, paraList);
		if (info != null) {
			if (info.errCode == 0 && EUtil.isBlank(info.strCmd) == false) { // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd, this);
			} else
				cb.cb(info.errCode);
		} else
			cb.cb(1);
	}
	
	/**
	 * Sends the output rules, packed from this device and newDev.
	 */
	public void doUpdateOutRules(int timeout, Device newDev, JcmdCB cb) {
		JcmdInfo info = JcmdSetConfig.packSetOutRules(this,newDev);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	public void doUpdatePortForward(int timeout, Device newDev, JcmdCB cb) {
		JcmdInfo info = JcmdSetConfig.packSetPortForward(this,newDev);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}

	/**
	 * The command is packed from newDev alone, but it is sent to this device and waits on this
	 * device's waiter.
	 */
	public void doUpdateVpnConfig(int timeout, Device newDev, JcmdCB cb) {
		JcmdInfo info = JcmdSetConfig.packSetVpn(newDev);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}
	
	/**
	 * Starts a WiFi scan; a scan answered through a linked clone is routed in didRecvJcmd.
	 */
	public void doWifiScan(int timeout, JcmdCB cb){
		JcmdInfo info = JcmdWifiScan.pack(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}
	
	/**
	 * Sends the DI/DO (GPIO) framing of every GPIO-enabled socket of newDev in full.
	 */
	public void doUpdateGPIO(int timeout, Device newDev, JcmdCB cb) {
		JcmdInfo info = JcmdSetConfig.packSetGPIO(newDev);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);
	}
	
	/**
	 * Links a clone of this device (see scanClone) so the WiFi scan it sends is answered to it.
	 */
	public void updateDevIndex(Device dev) {
		// Passing null removes the link; passing this device has no effect, because didRecvJcmd
		// skips a self-link.
		scanClone = dev;
	}
	
	/**
	 * isSet is passed to JcmdOther.packFSetting to choose the command packed.
	 */
	public void doFsetting(boolean isSet, int timeout, JcmdCB cb){
		JcmdInfo info = JcmdOther.packFSetting(this,isSet);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}
	

	/**
	 * Requests STUN information from the device.
	 */
	public void doStunInfo(int timeout, JcmdCB cb){
		JcmdInfo info = JcmdOther.packStunInfo(this);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}

	public void doStunConn(boolean conn, int timeout, JcmdCB cb){
		// Clears the previous NAT result before the new attempt, so the fields never show the old
		// result while this one is pending.
		devNatType="";
		devNatCanScan=false;
		JcmdInfo info = JcmdOther.packStunConnect(this,conn);
		if(info!=null){
			if(info.errCode==0 &&  EUtil.isBlank(info.strCmd)==false){ // must has strCmd
				jcmdWaiting.setWaiting(info.cid + 1, DevType.getConfigTimeout(status.productID), cb);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendJcmd(info.strCmd,this);
				System.out.println("conn_3");
			}
			else
				cb.cb(info.errCode);
		}
		else
			cb.cb(1);		
	}
	
	/**
	 * Starts one upgrade of the given kind. Direct firmware download applies only to APP upgrades
	 * when firmware info exists for the product; every other case asks the server to push the
	 * upgrade.
	 */
	public void doUpgrade(String fileType){
		// Only one upgrade of any kind may run at a time; a call during one returns without doing
		// anything.
		if(upgrading==true || upgradingWeb==true || upgrading4G==true)
			return;
		
		// "APP" and "Web" must match exactly, "GUART" in any case; any other type returns without
		// setting a flag or timer.
		if (fileType.equals("APP"))
			upgrading = true;
		else if (fileType.equals("Web"))
			upgradingWeb = true;
		else if(fileType.equalsIgnoreCase("GUART"))
			upgrading4G=true;
		else
			return;
		
		// The timer starts before the request goes out, so the flag is cleared even if no reply
		// ever comes.
		startUpgradeTimer(fileType);
		FirmwareInfoManag fiMan = FirmwareInfoManag.sharedIntance();
		FirmwareInfo fi = fiMan.findByDevType(status.productID);
		// A Web or GUART upgrade goes to the server even when firmware info exists.
		if (fi != null && fileType.equals("APP")) {
			doUpgrade(20000, null, fi.url);
		} else {
			ArrayList<String> macList = new ArrayList<String>();
			macList.add(status.mac);
			String subType="";
			// GUart modules whose gver contains "V1." or starts with "1." are sent with sub type
			// "HZ"; all others send an empty sub type.
			if(DevType.isGUart(status.productID) && !EUtil.isBlank(status.gver) && (status.gver.indexOf("V1.")>=0 || status.gver.indexOf("1.")==0))
				subType="HZ"; // tells the server the module sub type
			String cmd = BridgeProto.packIndModuleUpgrade(macList, fileType, subType);

			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendServ(cmd);
		}
	}
	
	/**
	 * Created on first use and reused; a daemon timer, so it does not keep the JVM alive.
	 */
	private Timer upgradeTimer = null;
	
	/**
	 * Schedules clearing of the upgrade flags after the product's upgrade time for fileType, in
	 * milliseconds.
	 */
	private void startUpgradeTimer(String fileType){
		int upgradeTime = DevType.getUpgradeTime(status.productID, fileType);
		if (upgradeTimer == null)
			upgradeTimer = new Timer(true);
		upgradeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// All three flags are cleared whichever kind started the timer.
				Device.this.upgrading = false;
				Device.this.upgradingWeb = false;
				// The dialog is updated while upgrading4G is still true; the flag is cleared only
				// afterwards.
				if(Device.this.upgrading4G==true){
					DlgHelper.udpateDlgStatus(Device.this);
					Device.this.upgrading4G=false;					
				}
			}
		}, upgradeTime);
	}
	
	/**
	 * Upsert by name: a new name stores the passed object itself, while a known name copies its
	 * values into the existing entry.
	 */
	public void updateSockStatus(SockStatus sock) {
		SockStatus tmp = findSockStatus(sock.name);
		if (tmp == null)
			status.sockStatusList.add(sock);
		else
			tmp.copy(sock);
	}

	/**
	 * Same upsert for setups: a new socket is stored by reference and an existing one is updated
	 * in place.
	 */
	public void updateSockSetup(SockSetup sock) {
		SockSetup tmp = findSockSetup(sock.name);
		if (tmp == null)
			sockSetupList.add(sock);
		else
			tmp.copy(sock);
	}

	/**
	 * Copies a socket's settings into the live socket of the same name, if there is one.
	 */
	public void copySockCfg(SockSetup sock) {
		SockSetup tmp = findSockSetup(sock.name);
		if (tmp != null && tmp != sock)
			tmp.copy(sock);
	}

	/**
	 * Exact, case-sensitive name match; the first hit wins, and null means none.
	 */
	public SockSetup findSockSetup(String sockName) {
		for (int i = 0; i < sockSetupList.size(); i++) {
			SockSetup sock = sockSetupList.get(i);
			if (sock.name.equals(sockName))
				return sock;
		}
		return null;
	}
	

	public SockStatus findSockStatus(String sockName) {
		for (int i = 0; i < status.sockStatusList.size(); i++) {
			SockStatus sock = status.sockStatusList.get(i);
			if (sock.name.equals(sockName))
				return sock;
		}
		return null;
	}
	
	/**
	 * Non-GPort products count as full at five sockets; GPort products never do.
	 */
	public boolean isSocketFull(){
		if(DevType.isGPort(status.productID))
			return false; // do not check gport
		else{
			if(sockSetupList.size()<5)
				return false;
			else
				return true;
		}			
	}
	
	/**
	 * GPort products accept only the names A, B and C; every other product accepts any name.
	 */
	public boolean isSockLegel(String sockName){
		if(DevType.isGPort(status.productID)){
			if(sockName.equals("A") || sockName.equals("B") || sockName.equals("C"))
				return true;
			else
				return false;
		}
		else
			return true;
	}
	

	/**
	 * True when any socket other than exceptName uses WEBSOCKET, MQTT or ALI-IOT, ignoring case. A
	 * blank exceptName excludes none. Each socket's protocol must not be null.
	 */
	public boolean hasNewSockType(String exceptName){
		if(sockSetupList!=null){
			for(int i=0;i<sockSetupList.size();i++){
				SockSetup ss=sockSetupList.get(i);
				if( ! (EUtil.isBlank(exceptName)==false && ss.name.equals(exceptName)) && 
					(ss.protocol.equalsIgnoreCase("WEBSOCKET") || ss.protocol.equalsIgnoreCase("MQTT") || ss.protocol.equalsIgnoreCase("ALI-IOT"))
					)
					return true;
			}
			return false;
		}
		else
			return false;
	}
	
	/**
	 * Returns the SSID of the first scan result with this MAC, or null if none.
	 */
	public String getWiFiSSID(String mac){
		for(int i=0;i<wifiScanList.size();i++){
			if(wifiScanList.get(i).mac.equals(mac))
				return wifiScanList.get(i).ssid;
		}
		return null;
	}
	
	/**
	 * Relative to EUtil.getWorkHome(); keys are the MAC plus ".en" or ".cn".
	 */
	private static final String LOCATION_FILE = "/data/location.properties";

	/**
	 * Keeps the location the user set for this MAC in data/location.properties; it then wins over
	 * the bridge's location when the device is listed again.
	 */
	public void saveLocation(){
		Properties p = new Properties();
		String file = EUtil.getWorkHome() + LOCATION_FILE;
		try {
			// Existing entries are loaded first, so saving one device keeps the locations of all
			// others.
			if (EUtil.fileExist(file)) {
				FileInputStream in = new FileInputStream(file);
				p.load(new InputStreamReader(in, "utf-8"));
				in.close();
			}
			p.setProperty(status.mac + ".en", location_en);
			p.setProperty(status.mac + ".cn", location_cn);
			// Makes sure the data folder exists before the file is written.
			EUtil.createDocumentPath(EUtil.getWorkHome() + "/data");
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
			p.store(out, "device locations set by the user");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads this MAC's saved locations; a null MAC, a missing file or a read error leaves the
	 * current values.
	 */
	private void loadLocation(){
		String file = EUtil.getWorkHome() + LOCATION_FILE;
		if (status.mac == null || !EUtil.fileExist(file))
			return;
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			p.load(new InputStreamReader(in, "utf-8"));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The current values serve as defaults, so a MAC with no saved entry keeps what the
		// listing supplied.
		location_en = p.getProperty(status.mac + ".en", location_en);
		location_cn = p.getProperty(status.mac + ".cn", location_cn);
	}
	
	/**
	 * Returns true for every device.
	 */
	public boolean canVcomAccess(){
		return true;
	}
	
	
}
