/*
 * Drives one I/O device with 8 DI, 8 DO, 8 AI and 8 pulse counters over a UART, TCP server or TCP
 * client adapter using Modbus frames. Each command sets cmdWait, sends, then polls until the
 * status leaves 0: didReceive sets 1 when a matching reply arrives, and a 300 ms timer sets -1
 * once the deadline passes. Only one command is in flight, so callers wait out any pending cmdWait
 * before sending. initData reads setup, counters, AI, DO and DI once, startRefresh then re-reads
 * counters periodically, and doSearch scans baud rates while both hold off.
 */
package iotservice.app.io.dev;

import common.Callback;

import iotservice.app.io.AppIOProf;
import iotservice.app.io.adapt.ItfAdapt;
import iotservice.app.io.adapt.ItfCB;
import iotservice.app.io.adapt.TcpClient;
import iotservice.app.io.adapt.TcpServer;
import iotservice.app.io.adapt.Uart;
import iotservice.app.io.database.DBDevIOSet;
import iotservice.app.io.dev.ui.FMAppIO;

import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

//设备输入输出
public class DevIO {
	
	/**
	 * Default reply timeout in ms; the constructor replaces it with AppIOProf's cmdTimeout.
	 */
	private static final int CMD_TIMEOUT = 10000;
	private String devMac="";//设备的MAC地址
	public ItfAdapt adapt;
	public boolean[] DIList = new boolean[8];
	public boolean[] DOList = new boolean[8];
	public int[] AIList = new int[8];
	//脉冲
	public int[] DICountList = new int[8];//脉冲的设备寄存器计数值
	/**
	 * One entry per DI counter; null where that counter's save interval is 0.
	 */
	public CountSave[] CountSaveList ;//脉冲累计保存对象
	public DevIOSetup devIoSetup;//设备参数
	//---设备参数---
	public CmdWait cmdWait;//当前命令
	public int baudrate;//当前波特率，读取设备时，可以知道
	public boolean diReportEn;//DI上报使能
	public int version;//固件版本
	public long lastRefresh=0;//最后刷新成功时间
	private FMAppIO fmAppIO;
	public boolean autoRefresh=true;

	public String protocol;
	public int modbusDevId=1;//设备ID
	/**
	 * Incremented before every TCP frame, so the first frame carries 1; only the low 16 bits are
	 * sent.
	 */
	private int modbusSN=0;//ModbusTCP协议sn号
	public int reportAddr=0;
	
	public int ai1ReportInterval=0;
	public int ai2ReportInterval=0;
	/**
	 * Set only after initData finishes all five reads; doRefresh does nothing until then.
	 */
	private boolean inited=false;
	private int cmdTimeout=CMD_TIMEOUT;
	
	public DevIO(){
		// Setup must exist first because updateCountSaveList reads its intervals.
		devIoSetup=new DevIOSetup();
		this.updateCountSaveList();
		checkWaitTimeout();//超时计时器
		AppIOProf ioProf=AppIOProf.sharedInstance();
		this.cmdTimeout=ioProf.cmdTimeout;
	}
	
	public void updateCountSaveList() {
		CountSaveList =new CountSave[8];
		for(int i=0;i<8;i++){
			if(devIoSetup.DICountIntervalList[i]!=0){
				// Window length in refresh periods, by integer division: an interval of 60 with
				// refreshTimer 5 gives 12.
				CountSaveList[i]=new CountSave(devIoSetup.DICountIntervalList[i]/devIoSetup.refreshTimer);
			}else{
				CountSaveList[i]=null;
			}
		}
		
	}
	public void setDevMac(String devMac) {
		// A blank or malformed MAC is ignored; a stored setup for a valid MAC replaces the
		// defaults.
		if(EUtil.isBlank(devMac)||EUtil.isMac(devMac)==false){
			return;
		}
		this.devMac=devMac;
		//自动导入参数
		DevIOSetup setup=DBDevIOSet.getDevIOSetupByMac(devMac);
		if(setup!=null){
			this.devIoSetup=setup;
		}
		
	}
	public String getDevMac() {
		return devMac;
	}
	public void close(){
	}
	public void setFMAppIO(FMAppIO fm){
		this.fmAppIO=fm;
	}
	public boolean isConnect(){
		if(adapt!=null){
			return adapt.isConnect();
		}else{
			return false;
		}
	}

	public void setAdaptTCPServer(int localPort) {
		// Adapter callback states: 0 means connected and notifies the window, 1 is ignored, 2
		// carries received bytes to didReceive.
		TcpServer tcpServer=new  TcpServer(1,new ItfCB(){
			@Override
			public void cb(int state,byte[] buf) {
				if(state==0){
					if(fmAppIO!=null){
						fmAppIO.connectOK();
					}
				}else if(state==1){
				}else if(state==2){
					didReceive(buf);
				}
			}
		});
		tcpServer.SetPara(localPort);
		tcpServer.doConnect();//重连
		adapt=tcpServer;
	}
	public void setAdaptTCPClient(String servAddr, int servPort, int localPort) {
		TcpClient tcpClient=new  TcpClient(2,new ItfCB(){
			@Override
			public void cb(int state,byte[] buf) {
				if(state==0){
					if(fmAppIO!=null){
						fmAppIO.connectOK();
					}
				}else if(state==1){
				}else if(state==2){
					didReceive(buf);
				}
			}
		});
		tcpClient.SetPara(servAddr,servPort,localPort);
		tcpClient.doConnect();//重连
		adapt=tcpClient;
	}
	
	public void setAdaptUART(String port, int baud, int databits, int stopbits,
			String parity) {
		this.baudrate=baud;
		Uart uart=new Uart(0, new ItfCB(){
			@Override
			public void cb(int state, byte[] buf) {
				if(state==0){
					if(fmAppIO!=null){
						fmAppIO.connectOK();
					}
				}else if(state==1){
				}else if(state==2){
					didReceive(buf);
				}
			}
		});
		uart.SetPara(port, baud, databits, stopbits,parity);
		uart.doConnect();//重连
		adapt=uart;
	}
	
	/**
	 * Uses fixed 115200 8N1, does not connect, and leaves baudrate unchanged, unlike setAdaptUART.
	 */
	public void setAdaptUart(String port) {
		
		Uart uart=new Uart(0, new ItfCB(){
			@Override
			public void cb(int state, byte[] buf) {
				if(state==0){
					if(fmAppIO!=null){
						fmAppIO.connectOK();
					}
				}else if(state==1){
				}else if(state==2){
					didReceive(buf);
				}
			}
		});
		uart.SetPara(port,115200,8,1,"None");
		adapt=uart;
	}
	/**
	 * Runs once on a timer thread after 100 ms. Steps 0 to 4 map through sendWait to setup,
	 * counters, AI, DO and DI. While a search runs, i-- repeats the same step after 3 s. A failed
	 * step returns early, so inited stays false.
	 */
	public void initData() {
		Timer timer = new Timer();
		TimerTask timerTask = new  TimerTask(){
			@Override
			public void run() {
				// a TCP server link has no client right after it starts listening: wait for the module
				while(adapt!=null&&adapt.type==ItfAdapt.TYPE_TCPS&&!adapt.isConnect()) {
					EUtil.sleep(300);
				}
				for(int i=0;i<5;i++) {
					if(startSearch) {
						EUtil.sleep(3000);
						i--;
					}else {
						while(cmdWait!=null&&cmdWait.status==0) {
							EUtil.sleep(100);
						}
						if(sendWait(i)==false){
							return;
						}
					}
					
				}
				inited=true;
			}
		};
		timer.schedule(timerTask, 100);
	}
	
	Timer timerRefresh = new Timer();
	/**
	 * A one-shot task that reschedules itself after its work, so runs never overlap; the period is
	 * refreshTimer seconds, at least 1, read anew each time.
	 */
	public void startRefresh() {
		
		int timeout=devIoSetup.refreshTimer;
		if(timeout<1) {
			timeout=1;
		}
		
		timerRefresh.schedule(new  TimerTask(){
			@Override
			public void run() {
				if(startSearch) {
					EUtil.sleep(300);
				}else {
					if(autoRefresh==true&&adapt!=null&&adapt.isConnect()==true) {
						doRefresh();
					}
				}
				startRefresh();
			}
		}, timeout*1000);	
	}
	private void doRefresh() {
		if(inited==false) {
			return;
		}
		while(cmdWait!=null&&cmdWait.status==0) {
			EUtil.sleep(100);
		}
		// Step 1 of sendWait: only the pulse counters are refreshed.
		sendWait(1);//更新计数
	}
	
	public void doSetCountInit(int idx,int val) {
		while(cmdWait!=null&&cmdWait.status==0) {
			EUtil.sleep(100);
		}
		// Counter idx lives in setup register 68+idx, so idx 2 writes register 70.
		sendSetCountInit(5000,68+idx,val);//累计值
	}
	Timer waitTimer=null;
	private void checkWaitTimeout() {//检查指令回复是否超时
		waitTimer = new Timer();
		// Every 300 ms, a pending command whose deadline has passed is marked timed out, so a
		// timeout can be noticed up to 300 ms late.
		waitTimer.schedule(new TimerTask() {
			public void run() {
				if(cmdWait!=null&&cmdWait.status==0&&cmdWait.time<=EUtil.getNowMillis()) {
					cmdWait.status=-1;//超时标记
				}
			}
		}, 300, 300);
	}
	
	private void sendSetCountInit(int wait,int regAdd,int val) {
		doSetCounts(regAdd,val);
		doWait();
	}
	/**
	 * Index to read: 0 setup, 1 counters, 2 AI, 3 DO, 4 DI; any other value returns false without
	 * sending.
	 */
	private boolean sendWait(int c) {
		if(c==0) {
			return doGetSetupAll(false);//设置
		}else if(c==1) {
			return doGetCounts();//读计数
		}else if(c==2) {
			return doGetAIAll();//AI all
		}else if(c==3) {
			return doGetDigital(true);//DO
		}else if(c==4) {
			return doGetDigital(false);//DI
		}
		return false;
	}
	private void doWait() {
		while(cmdWait!=null&&cmdWait.status==0) {
			EUtil.sleep(100);
		}
	}

	public void setDORegist(int regAdd, int regVal) {
		if(regAdd>=16&&regAdd<=23	){
			int idx=regAdd-16;
			DOList[idx]=(regVal==0)?false:true;
		}
	}
	/**
	 * Bit i of val sets output i, so 0x05 turns on outputs 0 and 2 and clears the rest.
	 */
	public void setDORegistAll(byte val) {
		int idx=0;
		int mask=0X0001;
		for(int i=0;i<8;i++){
			if((val&mask<<idx)==0){
				DOList[i]=false;
			}else{
				DOList[i]=true;
			}
			idx++;
		}
		
	}
	public void setDIRegistAll(byte val) {
		int idx=0;
		int mask=0X0001;
		for(int i=0;i<8;i++){
			if((val&mask<<idx)==0){
				DIList[i]=false;
			}else{
				DIList[i]=true;
			}
			idx++;
		}
	}
	
	/**
	 * Registers 16 to 23 map to inputs 0 to 7; other addresses are ignored.
	 */
	public void setDIRegist(int regAdd, int regVal) {
		if(regAdd>=16&&regAdd<=23	){
			int idx=regAdd-16;
			DIList[idx]=(regVal==0)?false:true;
		}
	}

	/**
	 * Needs at least 8 entries.
	 */
	public void setAIRegist(Integer[] ais) {
		for(int i=0;i<8;i++){
			AIList[i]=ais[i].intValue();
		}
	}

	/**
	 * Register 63 holds report enable (low byte) and device id (high byte); 64 holds baud index
	 * (low) and report address (high). For counters 68 to 75, the change since the last read is
	 * accumulated with 16-bit wrap: previous 65530 and new 4 give 65536-65530+4 = 10.
	 */
	public void setSetupRegist(int reg, int val) {//0x3F ~0x4B 设置寄存器
		if(reg==63){	
			diReportEn=(val&0xFF)==0?false:true;
			modbusDevId=(val>>8)&0xFF;
		}else if(reg==64){
			baudrate=Regists.idxToBaud(val&0xFF);
			reportAddr=(val>>8)&0xFF;
		}else if(reg==65){
			version=val;
		}else if(reg==66){
			ai1ReportInterval=val;
		}else if(reg==67){
			ai2ReportInterval=val;
		}else if(reg>=68&&reg<=75){
			int idx=reg-68;
			//两次读取间隔的脉冲差值
			int delt=val-DICountList[idx];
			if(delt<0){//负数就是出现了进位
				delt=(65536-DICountList[idx]); 
				delt+=val;
			}
			//更新累计值
			DICountList[idx]=val;
			if(CountSaveList[idx]!=null){
				CountSaveList[idx].addDelt(delt);
			}
		}
	}
	
	
	/**
	 * Values fill consecutive registers, so reg 63 with 5 values covers 63 to 67.
	 */
	public void setSetupRegist(int reg, Integer[] val) {
		int len=val.length;
		for(int i=0;i<len;i++){
			setSetupRegist(reg+i,val[i].intValue());
		}
	}

	/**
	 * For TCP the 2-byte CRC is dropped and a 6-byte header is prepended: SN big-endian, two zero
	 * bytes, then the remaining length. An 8-byte frame becomes 12 bytes with length 6. cmdWait
	 * must be set before the call; true only when the reply marked status 1.
	 */
	private boolean doSendAndWait(byte[] bcmd) {
		if(protocol!=null&&protocol.indexOf("TCP")>=0) {
			byte[] b =new byte[bcmd.length-2+6];
			modbusSN++;
			b[0]=(byte)((modbusSN>>8)&0XFF);//sn 号
			b[1]=(byte)(modbusSN&0XFF);
			b[2]=0;b[3]=0;
			int len=bcmd.length-2;
			b[4]=(byte)((len>>8)&0XFF);
			b[5]=(byte)(len&0XFF);
			for(int i=0;i<bcmd.length-2;i++) {
				b[6+i]=bcmd[i];
			}
			adapt.doSend(b);
			doWait();
			if(cmdWait!=null&&cmdWait.status==1) {
				return true;
			}else {
				return false;
			}
		}else {
			adapt.doSend(bcmd);
			doWait();
			if(cmdWait!=null&&cmdWait.status==1) {
				return true;
			}else {
				return false;
			}
		}
	}
	
	public boolean doSetDO(int idx, boolean isOpen) {//0-7
		//设置DO输出
		byte[] bcmd=Modbus.writePack(modbusDevId,5, idx,(isOpen==true)?0xFF00:0) ;	
		
		// cmdWait is set before sending so that a fast reply finds it.
		cmdWait= new CmdWait(5,idx,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	
	public boolean doSetDO(int valAll) {//0-7
		//设置DO全部输出
		byte[] bcmd=Modbus.writePack(modbusDevId,15,0x10,8,valAll) ;	
		
		cmdWait= new CmdWait(15,16,cmdTimeout);
		boolean status=doSendAndWait(bcmd);
		if(status){
			// Local DO state changes only after the device confirms.
			setDORegistAll((byte)(valAll&0xFF));
		}
		return status;
	}

	public boolean doGetDigital(boolean isDO) {
		//读开关输入
		byte[] bcmd = null;
		if(isDO) {
			// Outputs are read from address 16 and inputs from 0; didReceive tells them apart by
			// cmdWait.regAdd.
			bcmd=Modbus.readPack(modbusDevId,1,16,8) ;
			cmdWait= new CmdWait(1,16,cmdTimeout);
		}else {
			bcmd=Modbus.readPack(modbusDevId,1,0,8) ;
			cmdWait= new CmdWait(1,0,cmdTimeout);
		}
		
		return doSendAndWait(bcmd);
	}
	
	public boolean doGetAIAll() {
		//读 AI 参数
		byte[] bcmd=Modbus.readPack(modbusDevId,4, 0,8);
		
		cmdWait= new CmdWait(4,0,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	private boolean isSearching=false;
	public boolean doGetSetupAll(boolean search) {
		AppIOProf ioProf=AppIOProf.sharedInstance();
		isSearching=search;
		//读 参数
		byte[] bcmd=Modbus.readPack(search?0xFF:modbusDevId,3, 63,5);
		cmdWait= new CmdWait(3,63,search?ioProf.cmdSearchTimeout:cmdTimeout);
		boolean state=doSendAndWait(bcmd);
		isSearching=false;
		return state;
	}
	
	public boolean doSetDevIdReportEn(boolean enable,int devId) {//设置setup reg 0x3F 
		//控制setup 写
		int value=(devId<<8)&0XFF00|(enable?1:0);
		byte[] bcmd=Modbus.writePack(modbusDevId,6,63, value) ;
		cmdWait= new CmdWait(6,63,cmdTimeout);
		return doSendAndWait(bcmd);
	}

	public boolean doGetDevIdReportEn() {
		byte[] bcmd=Modbus.writePack(modbusDevId,3,63, 1) ;	
		cmdWait= new CmdWait(3,63,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	public boolean doSetBaudReportAddr(int baud,int reportAddr) {//设置波特率和上报地址
		//o0=baudIdx|(reportAddr<<8)
		int baudIdx=Regists.baudToIdx(baud);
		// Report address in the high byte and baud index in the low byte.
		int value=(reportAddr<<8)&0XFF00|baudIdx&0XFF;
		byte[] bcmd=Modbus.writePack(modbusDevId,6,64, value) ;
		
		cmdWait= new CmdWait(6,64,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	
	public boolean doGetBaudReportAddr() {//读取波特率和上报地址
		byte[] bcmd=Modbus.writePack(modbusDevId,3,64, 1) ;	
		
		cmdWait= new CmdWait(3,64,cmdTimeout);
		return doSendAndWait(bcmd);
	}

	public boolean doGetVersion() {//读取固件版本
		byte[] bcmd=Modbus.readPack(modbusDevId,3,65, 1) ;
		
		cmdWait= new CmdWait(3,65,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	
	
	public boolean doSetCounts(int regAdd,int val) {//写脉冲计数
		byte[] bcmd=Modbus.writePack(modbusDevId,6, regAdd,val) ;	
		
		cmdWait= new CmdWait(6,regAdd,cmdTimeout);
		return doSendAndWait(bcmd);
	}

	public boolean doGetCounts() {//读脉冲计数
		byte[] bcmd=Modbus.readPack(modbusDevId,3,68, 8) ;	
		
		cmdWait= new CmdWait(3,68,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	public boolean doSetAIReport(int aiNum,int interval) {//设置AI上报间隔
		//ai0_interval 0X42,ai1_interval 0X43	
		int reg=66;//AI默认0
		// AI 2 uses register 67; any other value uses 66.
		if(aiNum==2){
			reg=67;//AI2改成1
		}
		byte[] bcmd=Modbus.readPack(modbusDevId,6,reg, interval) ;
		
		cmdWait= new CmdWait(3,reg,cmdTimeout);
		return doSendAndWait(bcmd);
	}
	public void didReceive(byte[] recv) {
		if(recv==null) {
			return;
		}
		// For TCP, the 6-byte header is stripped and a CRC is computed and appended low byte
		// first, so the RTU parsers apply unchanged. An 11-byte reply becomes 5 payload bytes plus
		// 2 CRC bytes.
		if(protocol!=null&&protocol.indexOf("TCP")>=0) {
			if(recv.length<6) {
				return;
			}
			byte[] tmp =new byte[recv.length-6+2];
			for(int i=0;i<tmp.length-2;i++) {
				tmp[i]=recv[i+6];
			}
			int crcCode=Modbus.crcCalculate(tmp,tmp.length-2);
			tmp[tmp.length-2]=(byte) (crcCode&0XFF);//crc
			tmp[tmp.length-1]=(byte)((crcCode>>8)&0XFF);
			recv=tmp;
		}
		System.out.println("did received!");
		int stackAdd=Modbus.parseStatckAdd(recv);
		int ctrCode=-1;
		Integer[] vals=null;
		
		// During a search, any reply not from 0xFF sets modbusDevId, so the match below accepts
		// it.
		if(isSearching&&stackAdd!=0xFF) {
			modbusDevId=stackAdd;
		}
		
		if(stackAdd==modbusDevId){//设备进来的数
			ctrCode=Modbus.parseCtrlCode(recv);
			switch(ctrCode){
			case 1://读开关输入
				int regAdd=0;
				vals=Modbus.parseRegList(recv);
				// The 8 bits come back as one value; cmdWait.regAdd 0 means DI and 16 means DO.
				if(vals!=null&&vals.length==1&&cmdWait!=null&&cmdWait.ctrCode==1){
					if(cmdWait.regAdd==0){
						setDIRegistAll((byte)(vals[0]&0XFF));
					}else if(cmdWait.regAdd==16){
						setDORegistAll((byte)(vals[0]&0XFF));
					}
				}
				
				if(cmdWait!=null){
					cmdWait.status=1;
				}
				if(fmAppIO!=null)fmAppIO.updateView();
				break;
			case 4://读模拟量
				vals=Modbus.parseRegList(recv);
				// A full table of 8 completes only an AI command. A single value is an unsolicited
				// report: it goes to AIList[0] when AI1 reports, otherwise to AIList[1] when AI2
				// reports, and completes nothing.
				if(vals!=null&&vals.length==8){
					setAIRegist(vals);
					if(cmdWait!=null&&cmdWait.ctrCode==4){
						cmdWait.status=1;
					}
				}else if(vals!=null&&vals.length==1){//单路ai数据
					if(ai1ReportInterval>0){
						AIList[0]=vals[0].intValue();
					}else if(ai2ReportInterval>0){
						AIList[1]=vals[0].intValue();
					}
				}
				if(fmAppIO!=null)fmAppIO.updateView();
				break;
			case 5://写开关输出 正常回复
				regAdd=Modbus.parseRegAdd(recv);
				int regVal=Modbus.parseRegValue(recv);
				setDORegist(regAdd,regVal);
				if(cmdWait!=null){
					cmdWait.status=1;
				}

				if(fmAppIO!=null)fmAppIO.updateView();

				break;
			case 3://读 SETUP寄存器 正常回复
				vals=Modbus.parseRegList(recv);
				// One value goes to the register the command asked for; several are spread from
				// there upward.
				if(vals!=null&&vals.length==1&&cmdWait!=null&&cmdWait.ctrCode==3){
					setSetupRegist(cmdWait.regAdd, vals[0].intValue());
				}else if(vals!=null&&cmdWait!=null&&cmdWait.ctrCode==3){		
					setSetupRegist(cmdWait.regAdd, vals);
				}
				if(cmdWait!=null){
					cmdWait.status=1;
				}
				if(fmAppIO!=null)fmAppIO.updateView();

				break;
			case 6://写 SETUP寄存器 正常回复
				if(cmdWait!=null){
					cmdWait.status=1;
				}
				break;
			case 15://写多个DO
				if(cmdWait!=null){
					cmdWait.status=1;
				}
				break;
			default:
				break;
			}
		}else if(stackAdd==reportAddr){//上报地址来的数
			ctrCode=Modbus.parseCtrlCode(recv);
			if(ctrCode==5){
				int regAdd=Modbus.parseRegAdd(recv);
				int regVal=Modbus.parseRegValue(recv);
				setDIRegist(regAdd,regVal);
				if(fmAppIO!=null)fmAppIO.updateView();
			}
		}

	}
	
	private boolean startSearch=false;
	/**
	 * Only an adapter of type 0 (the UART) can search. Baud rates are tried in this order until
	 * one answers the setup read. While startSearch is set, initData and the refresh timer hold
	 * off. If a baud change fails, or no rate answers, the old rate is restored and false is reported. The callback
	 * runs on the search thread.
	 */
	public void doSearch(Callback cb) {
		int bauds[]=new int[] {
			115200,
			9600,2400,1200,4800,
			19200,38400,57600
		};
		if(this.adapt.type==0) {
			int oldBaud=baudrate;
			startSearch=true;
			// Drops any pending command so the search's own wait starts fresh.
			cmdWait=null;
			new Thread(()->{
				for(int i=0;i<bauds.length;i++) {
					System.out.println("doSearch::TRY:"+bauds[i]);
					// A result of 0 means the baud change succeeded; any other result ends the
					// search at once.
					int state=adapt.doChangeBaud(bauds[i]);
					if(state==0) {
						if(doGetSetupAll(true)) {
							this.baudrate=bauds[i];
							startSearch=false;
							if(cb!=null) {
								System.out.println("CB 1");
								cb.cb(true);
							}
							break;
						}
					}else {
						baudrate=oldBaud;
						this.adapt.doChangeBaud(this.baudrate);
						startSearch=false;
						if(cb!=null) {
							System.out.println("CB 2");
							cb.cb(false);
						}
						break;
					}
					
				}
				if(startSearch) {//no rate answered
					baudrate=oldBaud;
					this.adapt.doChangeBaud(this.baudrate);
					startSearch=false;
					if(cb!=null) {
						cb.cb(false);
					}
				}
			}).start();

		}else {
			if(cb!=null) {
				System.out.println("CB 3");
				cb.cb(false);
			}
		}
		
	}

}
