/*
 * Builds a device-to-device virtual path by configuring UDP-CLIENT sockets on one master device
 * and on slave devices looked up through DevManager. doVPathAdd picks a port the master accepts,
 * points each slave at that port, then configures the master with the slave MAC list and the
 * caller's callback. addClient adds more slaves on a given port and rewrites the master's list.
 * The inherited connection and data hooks do nothing here.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;

import util.EUtil;

public class VPathD2D extends VPath{
	/**
	 * Slave MACs; addClient replaces the array with the old entries followed by the new ones.
	 */
	public String[] desMacList;
	public VPathD2D(String devMac, String sockName, String[] desMacList, String rout){
		this.type = 2;
		this.devMac = devMac;
		this.vpTag = "";
		this.sockName = sockName;
		this.desMacList = desMacList;
		this.rout = rout;
	}
	public VPathD2D(String devMac, String vpTag, String sockName, String[] desMacList, String rout){
		this.type = 2;
		this.devMac = devMac;
		this.vpTag = vpTag;
		this.sockName = sockName;
		this.desMacList = desMacList;
		this.rout = rout;
	}
	@Override
	public void setCallback(VPathCB cb) {
	}
	@Override
	public void doConnect() {
	}
	@Override
	public void doSend(byte[] buf) {
	}
	@Override
	public void doStop() {
	}
	@Override
	public void didConfirmed() {
	}
	@Override
	public void didConnected() {
	}
	@Override
	public void didDisconnect() {
	}
	@Override
	public void didRecv(byte[] data, int sn) {
	}
	@Override
	public void checkTimeout() {
	}
	@Override
	public void doVPathAdd(Device dev, String sockName, JcmdCB cb){
		//找一个随机端口
		int devPort = EUtil.random(2000, 65500);
		while(!dev.isPortValid(devPort)){
			devPort = EUtil.random(20000, 65500);
		}
		// Slaves are set up before the master, 500 ms apart; an empty list only reports code 1 to
		// the callback.
		if(desMacList.length > 0){
			//先设置从设备
			for(int i = 0; i < desMacList.length; i++){
				doAddSlave(desMacList[i], sockName, vpTag, devPort, null);
				EUtil.sleep(500);
			}
			//设置主设备
			doAddMaster(devMac, sockName, vpTag, devPort, desMacList, cb);
		}else{
			if(cb != null)
				cb.cb(1);
		}
	}
	
	public void addClient(String[] addMacList, int servPort, JcmdCB cb){
		//检查虚拟通道
		if(sockName.lastIndexOf("-") > 0){
			int idx = sockName.lastIndexOf("-");
			String[] splits = new String[2];
			splits[0] = sockName.substring(0, idx);
			splits[1] = sockName.substring(idx + 1);
			if(splits[0].equals("A") || splits[0].equals("B") || splits[0].equals("C")){
				sockName = splits[0];
				vpTag = splits[1];
			}
		}

		if(addMacList != null && addMacList.length > 0){
			//先设置从设备
			for(int i = 0; i < addMacList.length; i++){
				doAddSlave(addMacList[i], sockName, vpTag, servPort, null);
				EUtil.sleep(500);
			}
			//设置主设备
			String[] newMacList = new String[addMacList.length + desMacList.length];
			System.arraycopy(desMacList, 0, newMacList, 0, desMacList.length);
			System.arraycopy(addMacList, 0, newMacList, desMacList.length, addMacList.length);

			desMacList = newMacList;
			doAddMaster(devMac, sockName, vpTag, servPort, newMacList, cb);
		}
	}
	//设置从属设备的虚拟通道
	private void doAddSlave(String desMac, String sockName, String vpTag, int masterPort, JcmdCB cb){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(desMac);
		if(dev == null) return;
		//设置虚拟通道
		if(!DevType.isGPort(dev.status.productID)){
			if(!EUtil.isBlank(vpTag))
				sockName = sockName + "-" + vpTag;
		}
		int vpIdx = dev.getVPathIndex();
		// Slaves with a virtual path index outside 1 to 6 are skipped; the index becomes vcomEn.
		if(vpIdx < 1 || vpIdx > 6)
			return;
		
		SockSetup sock = dev.findSockSetup(sockName);
		if(sock == null)
			sock = new SockSetup(sockName, dev.status.productID);
		String servIp = "0.0.0.0";
		sock.protocol = "UDP-CLIENT";
		sock.servAddress = servIp;
		sock.servPort = masterPort;
		sock.bufSize = 1400;
		sock.vcomEn = vpIdx;
		sock.vpTag = vpTag;
		//找一个随机端口
		int port = EUtil.random(2000, 65500);
		while(!dev.isPortValid(port)){
			port = EUtil.random(20000, 65500);
		}
		sock.localPort = port;
		int uartNum = DevType.getUartNumber(dev.status.productID);
		// Single-UART products route to "uart", others to "uart1".
		if(uartNum == 1)
			sock.rout = "uart";
		else
			sock.rout = "uart1";
		dev.doAddSock(5000, cb, sock);
	}
	//设置主设备的虚拟通道
	private void doAddMaster(String devMac, String sockName, String vpTag, int devPort, String[] macList, JcmdCB cb){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if(dev != null){
			if(!DevType.isGPort(dev.status.productID)){
				if(!EUtil.isBlank(vpTag))
					sockName = sockName + "-" + vpTag;
			}
			SockSetup sock = dev.findSockSetup(sockName);
			if(sock == null)
				sock = new SockSetup(sockName, dev.status.productID);
			String servIp = "0.0.0.0";
			sock.protocol = "UDP-CLIENT";
			sock.servAddress = servIp;
			// The master has no server port, vcomEn 7, and this path's rout plus the MAC list.
			sock.servPort = 0;
			sock.bufSize = 1400;
			sock.vcomEn = 7;
			sock.vpTag = vpTag;
			sock.localPort = devPort;
			sock.rout = rout;
			
			sock.vpMacList = macList;
			
			dev.doAddSock(5000, cb, sock);
		}else{
			// A missing master reports 1 to the callback; slaves already configured stay as they
			// are.
			if(cb != null)
				cb.cb(1);
		}		
	}
}
