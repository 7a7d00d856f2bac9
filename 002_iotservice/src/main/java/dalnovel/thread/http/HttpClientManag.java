package dalnovel.thread.http;

import dalnovel.Prof;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP API requests waiting for an answer: service requests by SID, JCMD requests by SID and
 * module MAC. A newer request for the same key replaces the older one; requests nobody collects
 * are dropped after Prof.httpTimeout.
 */
public class HttpClientManag {
	private static HttpClientManag instance = null;
	private ArrayList<HttpClientInfo> list = new ArrayList<HttpClientInfo>();

	public static synchronized HttpClientManag sharedInstance() {
		if (instance == null) {
			instance = new HttpClientManag();
			instance.checkTimer();
		}
		return instance;
	}

	private boolean sameKey(HttpClientInfo a, String sid, String type, String devMac) {
		if (!a.sid.equals(sid) || !a.type.equalsIgnoreCase(type))
			return false;
		return !a.type.equalsIgnoreCase(HttpClientInfo.TYPE_JCMD) || a.devMac.equals(devMac);
	}

	public synchronized void add(HttpClientInfo ci) {
		for (int i = list.size() - 1; i >= 0; i--) {
			HttpClientInfo old = list.get(i);
			if (old != ci && sameKey(old, ci.sid, ci.type, ci.devMac))
				list.remove(i);
		}
		if (!list.contains(ci))
			list.add(ci);
	}

	public synchronized void del(HttpClientInfo ci) {
		list.remove(ci);
	}

	public synchronized HttpClientInfo findByDevMac(String sid, String devMac) {
		for (HttpClientInfo ci : list) {
			if (sameKey(ci, sid, HttpClientInfo.TYPE_JCMD, devMac))
				return ci;
		}
		return null;
	}

	/**
	 * Hands an answer to the waiting request: a JCMD reply (devMac set) or a service reply.
	 */
	public synchronized void setRpl(String sid, String devMac, String rpl) {
		for (HttpClientInfo ci : list) {
			if (devMac == null ? sameKey(ci, sid, HttpClientInfo.TYPE_SERVER, null) : sameKey(ci, sid,
					HttpClientInfo.TYPE_JCMD, devMac)) {
				ci.strRpl = rpl;
				return;
			}
		}
	}

	private void checkTimer() {
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int timeout = Prof.sharedInstance().httpTimeout;
				synchronized (HttpClientManag.this) {
					for (int i = list.size() - 1; i >= 0; i--) {
						if (list.get(i).checkTimeout(timeout))
							list.remove(i);
					}
				}
			}
		}, 10000, 10000);
	}
}
