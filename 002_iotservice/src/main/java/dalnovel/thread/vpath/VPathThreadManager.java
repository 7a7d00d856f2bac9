package dalnovel.thread.vpath;

import common.LowInfo;

import dalnovel.Prof;
import dalnovel.database.DBLite_SID;
import dalnovel.proto.Proto;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Numbered vpath data ("hfvcom" + sn, sent three times by the sender). The first copy of each
 * (SID, channel, sn) is relayed to the peer with sn in the LowProto header, later copies are
 * dropped. The peer answers "hfvack"/"hfvnak" + sn: an ack ends the entry, a nak asks for that sn
 * again and every later one still unacknowledged is resent.
 */
public class VPathThreadManager {
	private static Logger logger = Logger.getLogger(VPathThreadManager.class);
	private static VPathThreadManager instance = new VPathThreadManager();

	/** entries kept per SID and channel */
	private static final int MAX_ENTRIES = 128;

	private static class SnInfo {
		LowInfo li;
		long time;
		boolean acked;
	}

	private ArrayList<SnInfo> snList = new ArrayList<SnInfo>();

	public static VPathThreadManager sharedInstance() {
		return instance;
	}

	/**
	 * The newest entry with this sn under mask (acks and naks carry only its low byte).
	 */
	private SnInfo find(String sid, int channelType, int sn, int mask) {
		for (int i = snList.size() - 1; i >= 0; i--) {
			SnInfo si = snList.get(i);
			if (si.li.sid.equals(sid) && si.li.channelType == channelType && (si.li.sn & mask) == (sn & mask))
				return si;
		}
		return null;
	}

	/**
	 * li.data is the payload without the "hfvcom" header, li.sn its number. needAck: keep it for
	 * ack/nak.
	 */
	public void addLowInfo(LowInfo li, long startTime, String fromIp, int fromPort, boolean needAck) {
		synchronized (this) {
			if (find(li.sid, li.channelType, li.sn, 0xFFFF) != null)
				return;
			SnInfo si = new SnInfo();
			si.li = li;
			si.time = startTime;
			si.acked = !needAck;
			snList.add(si);
			int num = 0;
			for (int i = snList.size() - 1; i >= 0; i--) {
				SnInfo s = snList.get(i);
				if (s.li.sid.equals(li.sid) && s.li.channelType == li.channelType && ++num > MAX_ENTRIES)
					snList.remove(i);
			}
		}
		if (li.channelType == 2)
			DBLite_SID.updateSidIp(li.sid, fromIp, fromPort);
		relay(li);
	}

	private void relay(LowInfo li) {
		Session session = DBLite_SID.getBySid(li.sid);
		if (session == null)
			return;
		ProtoInfo info = Proto.parseVpath(li.data, session, li.channelType);
		if (info != null)
			info.doSend(li.dataType, li.channelType, li.sn & 0xFF);
	}

	/**
	 * li: the ack with its channel turned to that of the data it answers.
	 */
	public synchronized void ack_sn(LowInfo li, int sn) {
		SnInfo si = find(li.sid, li.channelType, sn, 0xFF);
		if (si != null)
			si.acked = true;
	}

	public void nak_sn(LowInfo li, int sn) {
		ArrayList<LowInfo> resend = new ArrayList<LowInfo>();
		synchronized (this) {
			SnInfo from = find(li.sid, li.channelType, sn, 0xFF);
			if (from == null)
				return;
			for (SnInfo si : snList) {
				if (si.li.sid.equals(li.sid) && si.li.channelType == li.channelType && !si.acked
						&& si.time >= from.time)
					resend.add(si.li);
			}
		}
		logger.info("VPath nak " + li.sid + " sn=" + sn + ", resend " + resend.size());
		for (LowInfo r : resend)
			relay(r);
	}

	/**
	 * Drops entries older than the client timeout.
	 */
	public synchronized void checkFinishedSnTime() {
		long before = EUtil.getNowMillis() - Prof.sharedInstance().clientTimeout;
		Iterator<SnInfo> it = snList.iterator();
		while (it.hasNext()) {
			if (it.next().time < before)
				it.remove();
		}
	}
}
