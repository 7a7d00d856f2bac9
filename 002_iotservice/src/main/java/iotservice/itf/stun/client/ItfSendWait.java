/*
 * Keeps the list of callers blocked for a reply, at most one per cid, shared by the receive thread
 * that signals them and a timer that expires them. A reply wakes a waiter without removing it;
 * entries leave the list through the timeout sweep or when a new waiter for the same cid replaces
 * them. Every list access is synchronized on this object.
 */
package iotservice.itf.stun.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class ItfSendWait {
	boolean stopped = false;
	private Timer timer = null;
	void doStop()
	{
		stopped = true;
		if (timer != null)
			timer.cancel();
	}
	
	void startSendWaitTimer() {
		
		timer = new Timer();
		// The sweep runs every 300 ms after a 100 ms delay, so a 1000 ms wait is released roughly
		// between 1000 and 1300 ms after it started.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				delSendWaitTimeout();
			}
		}, 100, 300);
	}

	ArrayList<SendWaitInfo> sendWaitList = new ArrayList<SendWaitInfo>();

	synchronized void addSendWait(SendWaitInfo swi) {
		SendWaitInfo tmp = findSendWait(swi.waitCid);
		if (tmp != null) {
			sendWaitList.remove(tmp);
			// an unanswered waiter that is replaced would otherwise block for ever
			if (tmp.kvlRpl == null)
				tmp.doSignal(false, null);
		}

		sendWaitList.add(swi);
	}

	synchronized SendWaitInfo findSendWait(int waitCid) {
		Iterator iterator = sendWaitList.iterator();
		while (iterator.hasNext()) {
			SendWaitInfo swi = (SendWaitInfo) iterator.next();

			if (swi.waitCid == waitCid) {
				return swi;
			}
		}

		return null;
	}

	synchronized void delSendWait(int waitCid) {
		Iterator iterator = sendWaitList.iterator();
		while (iterator.hasNext()) {
			SendWaitInfo swi = (SendWaitInfo) iterator.next();

			if (swi.waitCid == waitCid) {
				sendWaitList.remove(swi);
				return;
			}
		}
	}

	synchronized void delSendWaitTimeout() {
		long now = EUtil.getNowMillis();
		ArrayList<SendWaitInfo> rmList = new ArrayList<SendWaitInfo>();
		for (SendWaitInfo swi : sendWaitList) {
			// Each expired waiter is signalled with failure and a null reply and collected, then
			// all are removed after the loop, since removing inside the for-each would throw
			// ConcurrentModificationException.
			if ((now - swi.startTime) > swi.waitMs) {
				swi.doSignal(false, null);
				rmList.add(swi);
			}
		}

		if (rmList.size() > 0) {
			sendWaitList.removeAll(rmList);
		}
	}
}
