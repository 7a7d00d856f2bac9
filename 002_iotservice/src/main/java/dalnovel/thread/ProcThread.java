/*
 * Handles one received packet on its own thread: the constructor stores the raw bytes, interface
 * type and sender address, and run decodes them with LowProto.parse and routes the result by
 * channel type. Channel 1 carries jcmd payloads, channel 0 is the service channel with heartbeats
 * and anonymous requests, and channels 2 and 3 carry vpath traffic whose framed data, acks and
 * naks go to the shared VPathThreadManager. Session lookups and address updates go through
 * DBLite_SID.
 */
package dalnovel.thread;

import common.LowInfo;
import common.LowProto;

import dalnovel.database.DBLite_SID;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;
import dalnovel.thread.vpath.VPathThreadManager;

import org.apache.log4j.Logger;

import util.EUtil;

/*
 * 报文处理主线程
 */
public class ProcThread implements Runnable {

	private static Logger logger = Logger.getLogger(ProcThread.class);

	private int itfType;
	private byte[] bRecv;
	private String fromIp;
	private int fromPort;

	public ProcThread(int itfType, byte[] bRecv, String strIp, int port) {
		this.itfType = itfType;
		this.bRecv = bRecv;
		this.fromIp = strIp;
		this.fromPort = port;
	}

	@Override
	public void run() {
		// A fresh id per packet ties together the log lines of this run when many threads log at
		// once.
		String tid = EUtil.createUUID();
		logger.info("Thread(" + tid + ") start!");
		LowInfo lowInfo = LowProto.parse(this.bRecv);
		boolean isOnline = false;
		// Taken before routing so the vpath manager receives the packet's arrival time.
		long startTime = EUtil.getNowMillis();
		
		if (lowInfo != null) {

			// Only a real SID is checked; a blank SID or SID_NONE skips the online test and leaves
			// isOnline false, which later suppresses heartbeat replies.
			if (!EUtil.isBlank(lowInfo.sid) && !lowInfo.sid.equals(LowProto.SID_NONE)) {
				if (DBLite_SID.isOnline(lowInfo.sid)) {// 判断是否在线(通过sid匹配)
					isOnline = true;
					DBLite_SID.updateTime(lowInfo.sid);
				} else {// 如果不在线(直接退出)
					// A SID that is not online ends the run with no reply and no end log,
					// heartbeat or not.
					if (lowInfo.channelType == 0 && lowInfo.data == null) {// 服务通道并且是心跳
						return;
					}
					return;
				}
			}

			// jcmd 数据
			if (lowInfo.channelType == 1 && lowInfo.data != null) {

				if (lowInfo.data != null) {
					logger.info("Thread(" + tid + ") Recv (" + lowInfo.data.length + ") Jcmd:" + lowInfo.sid + ","
					+ lowInfo.desMac + ",from:" + this.fromIp + "/" + this.fromPort);
				} else {
					logger.info("Thread(" + tid + ") Recv (" + 0 + ") Jcmd:" + lowInfo.sid + "," + lowInfo.desMac
							+ ",from:" + this.fromIp + "/" + this.fromPort);
				}
				
				// A channel 1 packet with null data never reaches this branch; it falls through to
				// the final wrong-channel-type log.
				Session session = DBLite_SID.getBySid(lowInfo.sid);
				if (session != null) {// sid判断
					ProtoInfo info = Proto.parseJcmd(lowInfo.data, session, lowInfo.desMac);
					if (info != null) {
						// The address is refreshed only after a successful parse and send.
						info.doSend(lowInfo.dataType, lowInfo.channelType);

						// update ip:port
						DBLite_SID.updateSidIp(lowInfo.sid, this.fromIp, this.fromPort);

					} else {
						logger.error("JCMD info==NULL!," + lowInfo.desMac);
					}

				} else {
					logger.error("JCMD session==NULL!," + lowInfo.desMac);
				}

			} else if (lowInfo.channelType == 0) {// 服务通道

				if (lowInfo.data != null) {
					logger.info(
							"Thread(" + tid + ") Recv (" + lowInfo.data.length + ") Serv:" + lowInfo.sid + ",from:"
									+ this.fromIp + "/" + this.fromPort);
				} else {
					logger.info("Thread(" + tid + ") Recv (" + 0 + ") Serv:" + lowInfo.sid + ",from:"
							+ this.fromIp + "/" + this.fromPort);
				}
				
				ProtoInfo info = null;
				// The lookup runs before the blank check; with a blank SID info stays null and
				// nothing is sent.
				Session session = DBLite_SID.getBySid(lowInfo.sid);
				
				if( EUtil.isBlank(lowInfo.sid)){
					logger.error("Thread("+tid+") SID is Empty!!!");
				}
				else{

					// SID_NONE with no stored session gets a throwaway Session built from the
					// sender address so Proto.parse has one to work with.
					if (session == null && lowInfo.sid.equals(LowProto.SID_NONE)) {// anonymous sid: temporary session
						session = new Session(LowProto.SID_NONE, this.fromIp, this.fromPort, this.itfType,
								EUtil.getNowMillis(), lowInfo.encryFlag);
					}
					else if (session != null && (!session.strIp.equals(this.fromIp) || session.port != this.fromPort)) {
						//log info
						if (!EUtil.isBlank(session.devMac)) {
							// Logged only when the session has a device MAC; the stored address is
							// rewritten either way when ip or port differ.
							logger.info("Device:" + session.devMac + ",address update:" + session.strIp + "/"
									+ session.port + "-->" + this.fromIp + "/" + this.fromPort);
						}

						// update ip:port
						DBLite_SID.updateSidIp(lowInfo.sid, this.fromIp, this.fromPort);
					}

					info = Proto.parse(lowInfo.data, session);
				}
				
				if (info != null) {
					// A cid of 0 marks a heartbeat, answered with doSendBeat straight to the
					// sender and only for a SID that passed the online check.
					if (info.cid == 0 && session != null) {// 如果是心跳回复
						if (isOnline) {
							info.doSendBeat(lowInfo.sid, this.itfType, this.fromIp, this.fromPort, lowInfo.encryFlag);
						}
					} else {
						info.doSend(lowInfo.dataType, lowInfo.channelType);
					}
				}

			} else if(lowInfo.channelType == 2 || lowInfo.channelType == 3){// vpath channels
			    if(lowInfo.data==null){
			    	logger.error("Thread("+tid+") Wrong channel Type!");
			    }
			    else if(lowInfo.data.length >= 8
			    		&& lowInfo.data[0]=='h'
			    		&& lowInfo.data[1]=='f'
			    		&& lowInfo.data[2]=='v'
			    		&& lowInfo.data[3]=='c'
			    		&& lowInfo.data[4]=='o'
			    		&& lowInfo.data[5]=='m' ){
			    	
			    	// Bytes 6 and 7 hold a big-endian 16-bit sequence number; the masks undo sign
			    	// extension, so bytes 0x01 and 0xFF give 0x0100 | 0xFF = 511.
			    	int vpsn = ((lowInfo.data[6] << 8) & 0xFF00)
			    			| (lowInfo.data[7]&0xFF);//get vpsn
					
					// The 8-byte header is stripped and the sequence number moved into lowInfo.sn,
					// so the manager queues only payload; an 8-byte frame becomes empty.
					byte[] b = new byte[lowInfo.data.length-8];//adjust data
					System.arraycopy(lowInfo.data, 8, b, 0, b.length);//adjust data
					lowInfo.data = b;//adjust data
					lowInfo.sn = vpsn;

					
					VPathThreadManager vpthMan = VPathThreadManager.sharedInstance();
					vpthMan.addLowInfo(lowInfo, startTime, this.fromIp, this.fromPort, true);
					
				}
			    else if(lowInfo.data.length >= 8 
			    		&& lowInfo.data[0]=='h'
			    		&& lowInfo.data[1]=='f'
			    		&& lowInfo.data[2]=='v'
			    		&& lowInfo.data[3]=='a'
			    		&& lowInfo.data[4]=='c'
			    		&& lowInfo.data[5]=='k' ){//acknowledge
			    	
			    	// The channel type is swapped (2 to 3, 3 to 2) before ack_sn, so the manager
			    	// receives the opposite channel.
			    	if(lowInfo.channelType==2)
			    		lowInfo.channelType = 3;
			    	else	
			    		lowInfo.channelType = 2;	
			    	
			    	int vpsn = ((lowInfo.data[6]<<8)&0xFF00) | (lowInfo.data[7]&0xFF);

			    	
			    	VPathThreadManager vpthMan = VPathThreadManager.sharedInstance();
					vpthMan.ack_sn(lowInfo, vpsn);
			    	
			    	
			    }
			    else if(lowInfo.data.length >= 8
			    		&& lowInfo.data[0]=='h'
			    		&& lowInfo.data[1]=='f'
			    		&& lowInfo.data[2]=='v'
			    		&& lowInfo.data[3]=='n'
			    		&& lowInfo.data[4]=='a'
			    		&& lowInfo.data[5]=='k' ){//negative acknowledge
			    	
			    	if(lowInfo.channelType==2)
			    		lowInfo.channelType = 3;
			    	else	
			    		lowInfo.channelType = 2;	
			    	
			    	int vpsn = ((lowInfo.data[6]<<8)&0xFF00|(lowInfo.data[7]&0xFF));

			    	VPathThreadManager vpthMan = VPathThreadManager.sharedInstance();
					vpthMan.nak_sn(lowInfo,vpsn);
			    	
			    	
			    }
			    else{ //process vpath
			    	// Any other vpath payload, including one shorter than 8 bytes, is parsed with
			    	// its channel type; channel 2 refreshes the address even when no session is
			    	// found.
			    	if (lowInfo.data != null) {
						logger.info(
								"Thread(" + tid + ") Recv (" + lowInfo.data.length + ") VPath:" + lowInfo.sid + ",from:"
										+ this.fromIp + "/" + this.fromPort);
					} else {
						logger.info("Thread(" + tid + ") Recv (" + 0 + ") VPath:" + lowInfo.sid + ",from:"
								+ this.fromIp + "/" + this.fromPort);
					}
				
					Session session = DBLite_SID.getBySid(lowInfo.sid);
					if (session != null) {
						ProtoInfo info = Proto.parseVpath(lowInfo.data, session, lowInfo.channelType);
						if (info != null) {
							info.doSend(lowInfo.dataType, lowInfo.channelType);
						}
					}
					if (lowInfo.channelType == 2) {
						DBLite_SID.updateSidIp(lowInfo.sid, this.fromIp, this.fromPort);
					}
			    }
			} 			
			else {
				logger.error("Thread(" + tid + ") Wrong channel Type!");
			}

		} else {
			logger.info("Thread(" + tid + ") lowInfo==null!" + EUtil.printByte(this.bRecv));
		}

		logger.info("Thread(" + tid + ") end (finished)!" + ",from:" + this.fromIp + "/" + this.fromPort);
	}

}
