package dalnovel.proto;

import common.LowProto;

import dalnovel.itf.ItfManager;
import dalnovel.session.Session;
import dalnovel.thread.http.HttpClientManag;

import java.util.ArrayList;

import util.EUtil;

/**
 * Result of parsing one request: the request's cid/sn, the reply code, the session it came on,
 * and the packets queued to send (a device list may take several).
 */
public class ProtoInfo {
	public int cid;
	public int sn;
	public int rc = 0;
	public Session session;

	private static class SendInfo {
		byte[] data;
		String ip;
		int port;
		int itfType;
		String sid;
		String desMac;
		int encryFlag;
	}

	private ArrayList<SendInfo> sendList = new ArrayList<SendInfo>();

	public void addSendInfo(byte[] data, String ip, int port, int itfType, String sid, int encryFlag) {
		addSendInfo(data, ip, port, itfType, sid, null, encryFlag);
	}

	/**
	 * desMac not null: a JCMD packet, sent with the module MAC in front of the data.
	 */
	public void addSendInfo(byte[] data, String ip, int port, int itfType, String sid, String desMac,
			int encryFlag) {
		SendInfo si = new SendInfo();
		si.data = data;
		si.ip = ip;
		si.port = port;
		si.itfType = itfType;
		si.sid = sid;
		si.desMac = desMac;
		si.encryFlag = encryFlag;
		sendList.add(si);
	}

	public void doSend(int dataType, int channelType) {
		doSend(dataType, channelType, null);
	}

	/**
	 * Frames each queued packet with LowProto (sn null = next running number) and sends it on its
	 * interface; an HTTP client (itfType 2) gets the text as the answer it waits for.
	 */
	public void doSend(int dataType, int channelType, Integer sn) {
		ItfManager itfMan = ItfManager.sharedInstance();
		for (SendInfo si : sendList) {
			if (si.itfType == 2) {
				HttpClientManag.sharedInstance().setRpl(si.sid, si.desMac, EUtil.byteToString(si.data, "utf-8"));
				continue;
			}
			byte[] b;
			if (si.desMac != null)
				b = LowProto.pack(dataType, channelType, si.encryFlag, si.sid, si.desMac, si.data);
			else
				b = LowProto.pack(dataType, channelType, si.encryFlag, si.sid, si.data, sn);
			if (b != null)
				itfMan.send(si.itfType, b, si.ip, si.port);
		}
		sendList.clear();
	}

	/**
	 * Heartbeat answer: a frame with no data (LowProto puts the time in).
	 */
	public void doSendBeat(String sid, int itfType, String ip, int port, int encryFlag) {
		byte[] b = LowProto.pack(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV, encryFlag, sid, (byte[]) null, null);
		if (b != null)
			ItfManager.sharedInstance().send(itfType, b, ip, port);
	}
}
