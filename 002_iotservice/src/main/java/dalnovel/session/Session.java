/*
 * Mutable value object mirroring one session row; the three shorter constructors fill the
 * kind-specific fields and delegate everything else to the full one, leaving unused fields null or
 * 0. Fields are public, and login code writes the identity fields into an existing object after a
 * successful login.
 */
package dalnovel.session;

/**
 * One session row of DBLite_SID as an object. sidType: 0 service, 1 device, 2 vpath
 * device-to-device, 3 vpath device-to-service. itfType: 0 UDP, 1 TCP, 2 HTTP.
 */
public class Session {
	public String sid;
	public int sidType;
	public String userId;
	public String devMac;
	public String servId;
	public String serialId;
	public String strIp;
	public int port;
	public String localIp;
	public int localPort;
	public String desMac;
	public String sockName;
	public int itfType;
	public long time;
	public int encryFlag;

	public Session(String sid, int sidType, String userId, String devMac, String servId, String serialId,
			String strIp, int port, String localIp, int localPort, String desMac, int itfType, long time,
			int encryFlag) {
		this.sid = sid;
		this.sidType = sidType;
		this.userId = userId;
		this.devMac = devMac;
		this.servId = servId;
		this.serialId = serialId;
		this.strIp = strIp;
		this.port = port;
		this.localIp = localIp;
		this.localPort = localPort;
		this.desMac = desMac;
		this.itfType = itfType;
		this.time = time;
		this.encryFlag = encryFlag;
	}

	/** vpath device-to-device */
	public Session(String sid, int sidType, String userId, String devMac, String desMac, String sockName,
			int itfType, long time, int encryFlag) {
		this(sid, sidType, userId, devMac, null, null, null, 0, null, 0, desMac, itfType, time, encryFlag);
		// The full constructor has no sockName parameter, so it is set after delegation; sessions
		// built without this step keep sockName null.
		this.sockName = sockName;
	}

	/** vpath device-to-service */
	public Session(String sid, int sidType, String userId, String servId, String serialId, String desMac,
			String sockName, int itfType, long time, int encryFlag) {
		// A device-to-service path carries the service's ServId and SerialId but no address; strIp
		// stays null and port 0.
		this(sid, sidType, userId, null, servId, serialId, null, 0, null, 0, desMac, itfType, time, encryFlag);
		this.sockName = sockName;
	}

	/** not logged in yet (anonymous SID) */
	public Session(String sid, String strIp, int port, int itfType, long time, int encryFlag) {
		// sidType 0 is the same code as a service, but userId, devMac and servId stay null until a
		// login fills them.
		this(sid, 0, null, null, null, null, strIp, port, null, 0, null, itfType, time, encryFlag);
	}
}
