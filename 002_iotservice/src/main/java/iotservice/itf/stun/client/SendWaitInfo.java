/*
 * Holds one pending wait: the cid expected, its start time and limit, and a zero-permit semaphore
 * that blocks doWait until doSignal stores the outcome and releases it.
 */
package iotservice.itf.stun.client;

import java.util.concurrent.Semaphore;

import util.EUtil;
import util.KVList;

class SendWaitInfo {
	int waitCid;
	long startTime;
	int waitMs;
	Semaphore sem;
	boolean state;
	KVList kvlRpl;

	SendWaitInfo(int waitCid, int waitMs) {
		this.waitCid = waitCid;
		this.waitMs = waitMs;
		startTime = EUtil.getNowMillis();
		sem = new Semaphore(0);
	}

	boolean doWait() {
		EUtil.lock(sem);
		return state;
	}

	void doSignal(boolean state, KVList kvlRpl) {
		this.kvlRpl = kvlRpl;
		// The result is stored before the semaphore is released, so the woken thread reads it.
		this.state = state;
		EUtil.unlock(sem);
	}
}
