/*
 * Runs a device's session with a main server and a peer link through the one shared ItfMain UDP
 * interface. A timer started by doStart logs in on each tick, which doubles as the server
 * heartbeat, and sends a secret-tagged heartbeat over the peer link while it is up. A command with
 * cid 2012 that arrives without a waiter builds a new StunNode for the peer link, and that node's
 * state and received bytes feed back into connectOK and lastBeatTime. doNatCheck needs a prior
 * successful login and reports the measured ipType and natType to the main server.
 */
package iotservice.itf.stun.client;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class DevClient {
	private static Logger logger = Logger.getLogger(DevClient.class);

	/**
	 * The eager singleton runs the constructor at class load, so the ItfMain receive thread starts
	 * the first time DevClient is touched.
	 */
	private static DevClient instance = new DevClient();

	private int clientType;
	private String clientId;

	private ItfMain itfMain;
	private int mainServRplTime = 0;
	private boolean loginOK = false;

	private boolean stopped = true;

	public int ipType, natType;

	private StunNode stunNode;
	private String secret;

	/**
	 * connectOK and lastBeatTime are written from the ItfMain thread and StunNode callbacks and
	 * read by the heartbeat timer thread, hence volatile.
	 */
	private volatile boolean connectOK = false;
	private volatile long lastBeatTime = 0;

	private DevClient() {
		ClientProf prof = ClientProf.sharedInstance();
		clientType = prof.type;
		clientId = prof.id;

		itfMain = ItfMain.sharedInstance();
		// init runs before the thread starts, so the selector and channel exist by the time run
		// begins looping.
		itfMain.init(new ItfMain.ItfMainListenning() {
			@Override
			public void didRecvUnwaitingCmd(KVList kvl) {
				int cid = kvl.getIntValue("cid");
				if (cid == 2012) {
					// The old link is marked down before the fields are checked, so a rejected
					// 2012 command still stops doSend until a new StunNode reaches state 4.
					connectOK = false;
					secret = kvl.getStringValue("secret");
					String toolId = kvl.getStringValue("toolId");
					String devId = kvl.getStringValue("devId");
					String turnId = kvl.getStringValue("turnId");
					if (EUtil.isBlank(secret) || EUtil.isBlank(toolId)
							|| EUtil.isBlank(devId))
						return;

					// Commands addressed to another device id are ignored.
					if (!clientId.equals(devId))
						return;

					stunNode = new StunNode(new StunNode.NodeListenning() {
						public void didNatRecv(byte[] bRecv) {
							// A peer heartbeat is "@" followed by the secret, one byte longer than
							// an ASCII secret: for secret "abc" the 4-byte "@abc" refreshes
							// lastBeatTime, and anything else goes to didRecv.
							if (bRecv.length == (secret.length() + 1)) {
								String str = EUtil.byteToString(bRecv, "utf-8");
								logger.info("Recv Client2Client heartBeat");
								if (str.equals("@" + secret)) {
									ClientProf prof = ClientProf.sharedInstance();
									lastBeatTime = EUtil.getNowMillis();
									// After the first peer heartbeat the timeout falls back to
									// three heartbeat periods, e.g. 30000 ms for a heartBeatTime
									// of 10000.
									beatTimeout = prof.heartBeatTime * 3;
									return;
								}
							}

							didRecv(bRecv);
						}

						public void didStateUpdate(int state) {
							if (state == 4) {
								connectOK = true;
								lastBeatTime = EUtil.getNowMillis();
								// On entering state 4 the link gets a three-minute grace period
								// before any peer heartbeat is required.
								beatTimeout = 3 * 60 * 1000;
							}
						}
					});
					// These carry whatever values doNatCheck and doLogin last stored, zero if they
					// have not run yet.
					stunNode.setClientNatType(ipType, natType);
					stunNode.setMainServRplTime(mainServRplTime);
					stunNode.didRecvConnTrans(secret, toolId, turnId);
				}
			}
		});
		new Thread(itfMain).start();
	}

	public static DevClient sharedInstance() {
		return instance;
	}

	public boolean isLoginOK() {
		return loginOK;
	}

	public String getNatState() {
		if (ipType == 4) {
			return "IP_TYPE_PUBLIC";
		} else if (ipType == 2) {
			return "IP_TYPE_FIREWALL";
		} else if (ipType == 1) {
			return "IP_TYPE_UDPBLOCKED";
		} else if (ipType == 3) {
			if (natType == 1) {
				return "NAT_TYPE_FULLCONE";
			} else if (natType == 2) {
				return "NAT_TYPE_IPRESTRICTCONE";
			} else if (natType == 3) {
				return "NAT_TYPE_PORTRESTRICTCONE";
			} else if (natType == 4) {
				return "NAT_TYPE_SYMMETRICNAT";
			}
		}

		return "UNKNOWN";
	}

	public void doStart() {
		stopped = false;

		// Calling doStart again cancels and replaces the running timer rather than adding a second
		// one.
		heartBeatTimer();
	}

	public void doStop() {
		stopped = true;

		if (stunNode != null) {
			stunNode.doStop();
		}
	}

	public void doSend(byte[] bSend) {
		// Data is dropped silently while the peer link is down or has timed out.
		if (!connectOK)
			return;

		if (stunNode != null) {
			stunNode.doSend(bSend);
		}
	}

	public String showState() {
		if (connectOK && stunNode != null) {
			String str = "Connected\r\n";
			str += stunNode.getPeerInfo();

			return str;
		} else {
			return "DisConnect";
		}
	}

	private void didRecv(byte[] bRecv) {
		String str = EUtil.printByte(bRecv);
		logger.info("Recv:" + str);
	}

	public boolean doNatCheck() {
		if (!loginOK)
			return false;

		// A fresh StunCheck runs on each call; on failure the earlier ipType and natType stay
		// unchanged.
		StunCheck stunCheck = new StunCheck(clientType, clientId);
		if (!stunCheck.doNatCheck()) {
			return false;
		}

		ipType = stunCheck.getIpType();
		natType = stunCheck.getNatType();

		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdNatReport(prof.id, ipType, natType);
		// The reply is waited for only up to calRplTime() and its content is not inspected, so an
		// unanswered report still returns true.
		itfMain.doSendWait(1012, cmd, prof.mainServIp,
				prof.mainServPort, calRplTime());

		logger.info("StunClient::doNatReport:ipType=" + ipType + ",natType"
				+ natType);

		return true;
	}

	private void doLogin() {
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdLogin(prof.id, prof.type);
		long sendTime = EUtil.getNowMillis();
		KVList kvlRsp = itfMain.doSendWait(1002, cmd,
				prof.mainServIp, prof.mainServPort, 5000);
		if (kvlRsp != null) {
			// The round trip in ms feeds the running average that calRplTime scales.
			int rplTime = (int) (EUtil.getNowMillis() - sendTime);
			updateRplTime(rplTime);

			// Any answer resets the failure count; only five misses in a row clear loginOK, and
			// the assistant server address is read only on the transition into logged in.
			hbFailedTimes = 0;
			if (!loginOK) {
				loginOK = true;

				prof.assiServIp = kvlRsp.getStringValue("ip");
				prof.assiServPort = kvlRsp.getIntValue("port");
				logger.info("StunClient Login OK!");
			}
		} else {
			++hbFailedTimes;
			if (hbFailedTimes >= 5) {
				logger.info("HeartBeat Failed 5 Times!!");
				loginOK = false;
			}
		}
	}

	/**
	 * Wait time is ten times the averaged reply time, clamped to 1000..3000 ms: 50 gives 1000, 150
	 * gives 1500, 400 gives 3000.
	 */
	private int calRplTime() {
		int ret = mainServRplTime * 10;
		if (ret > 3000)
			return 3000;
		if (ret < 1000)
			return 1000;

		return ret;
	}

	private int hbFailedTimes = 0;
	private volatile int beatTimeout;
	private Timer heartTimer;

	private synchronized void heartBeatTimer() {
		ClientProf prof = ClientProf.sharedInstance();
		if (heartTimer != null)
			heartTimer.cancel();
		// The task cancels through this local reference, so it stops its own timer even after
		// heartTimer points at a newer one.
		final Timer timer = new Timer();
		heartTimer = timer;
		this.beatTimeout = prof.heartBeatTime * 3;

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopped) {
					timer.cancel();
					return;
				}

				// Each tick can block up to 5000 ms in doLogin; the Timer's single thread then
				// runs later ticks late instead of overlapping them.
				doLogin();
				
				if(connectOK)
				{
					String strHB = "@" + secret;
					doSend(strHB.getBytes());
				}

				if (connectOK && stunNode != null) {
					stunNode.doHeartBeat();
				}

				long now = EUtil.getNowMillis();
				// The link is dropped when no peer heartbeat or state-4 event has refreshed
				// lastBeatTime within beatTimeout.
				if (connectOK && (now - lastBeatTime) > beatTimeout) {
					connectOK = false;
					logger.info("***Client2Client HeartBeat Timeout***");
				}

			}
		}, 500, prof.heartBeatTime);
	}

	/**
	 * Non-positive samples are ignored; the first sets the value and later ones average with it,
	 * e.g. 200 then 100 gives 150.
	 */
	private void updateRplTime(int rplTime) {
		if (rplTime > 0) {
			if (mainServRplTime <= 0)
				mainServRplTime = rplTime;
			else
				mainServRplTime = (mainServRplTime + rplTime) / 2;
		}
	}
}
