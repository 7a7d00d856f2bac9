/*
 * Holds the service settings as typed public fields on top of a Properties table. load reads a
 * file into the table and copies each known key into its field. Keys the file lacks, and values
 * that cannot be parsed, keep the field's current value. save goes the other way: it copies every
 * field back into the table and writes it to PROF_FILE. Defaults therefore live in three places:
 * the field initialisers, the settings file and, through reload, the defaults file.
 */
package iotservice.main;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Singleton settings of the service, backed by ./res/iotservice.properties (resolved against the
 * working directory). reload() brings back the shipped defaults of ./res/iotservice.default.properties.
 */
public class Prof extends Properties {
	private static final long serialVersionUID = 2208137523441876523L;
	private static Logger logger = Logger.getLogger(Prof.class);

	public static final String PROF_FILE = "./res/iotservice.properties";
	public static final String PROF_DEFAULT_FILE = "./res/iotservice.default.properties";

	/**
	 * Created eagerly with the field defaults, so sharedInstance never returns null. The fields
	 * hold those defaults until init runs.
	 */
	private static Prof instance = new Prof();

	/*UI*/
	public String lang = "EN";
	public boolean closeToTray = false;
	public boolean fontYaheiSupport = false;
	public boolean autoRun = false;
	public boolean autoUpgrade = false;
	public String autoUpgradeUrl = "";
	public boolean customized = false;
	public boolean p2pVnetSupport = false;

	/*service identity, sent to the bridge and in the scan packet*/
	public String iotServiceIp = "";
	public String iotServId = "";
	public String iotSerialId = "";
	public String iotServName = "IOTService";
	public String type = "IOTService";
	public boolean servEn = false;
	public boolean pwdEn = false;
	public boolean clientEn = false;
	public String zone = "";

	/*devices on the LAN*/
	public int scanInterval = 5000;
	public String broadcastIp = "127.255.255.255";
	public int devPort = 48899;
	public int jcmdLocalPort = 0;

	/*bridge (DalnoVel)*/
	public String dalnoVelAddress = "";
	public int dalnoVelPort = 18899;
	public int dalnoVelWebPort = 8081;
	public boolean dalnoVelTcp = false;
	public boolean dalnoVelEncrypt = false;
	/**
	 * Milliseconds. ItfManager sends a heartbeat at this interval and drops the bridge after three
	 * intervals without traffic, which is 90000 ms by default.
	 */
	public int heartBeatTime = 30000;

	/*virtual path*/
	public int vcomDataUdpPort = 48900;
	public int vcomTcpPort = 48901;
	public int vcomSendDelay = 0;
	public String vcomDriverIp = "127.0.0.1";
	public int vcomDriverPort = 48902;

	private Prof() {
	}

	public static Prof sharedInstance() {
		return instance;
	}

	/**
	 * Loads the settings file; keys it lacks keep their current values.
	 */
	public void init() {
		load(PROF_FILE);
	}

	/**
	 * Back to the shipped defaults, which are then saved as the current settings.
	 */
	public void reload() {
		// The defaults file is copied into the fields and saved over PROF_FILE. Fields it does not
		// mention keep their current values and are saved too.
		load(PROF_DEFAULT_FILE);
		save();
	}

	private void load(String file) {
		// The table is cleared before the file is opened. After a missing file the table is empty
		// but the fields are unchanged, and save refills the table from them.
		instance.clear();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				// This is the inherited Properties.load(InputStream), not the private
				// load(String).
				instance.load(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			logger.error("No settings file " + file);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		lang = getStr("LANG", lang);
		closeToTray = getBool("CLOSE_TO_TRAY", closeToTray);
		fontYaheiSupport = getBool("FONT_YAHEI", fontYaheiSupport);
		autoRun = getBool("AUTO_RUN", autoRun);
		autoUpgrade = getBool("AUTO_UPGRADE", autoUpgrade);
		autoUpgradeUrl = getStr("AUTO_UPGRADE_URL", autoUpgradeUrl);
		customized = getBool("CUSTOMIZED", customized);
		p2pVnetSupport = getBool("P2P_VNET_SUPPORT", p2pVnetSupport);

		iotServiceIp = getStr("IOT_SERVICE_IP", iotServiceIp);
		iotServId = getStr("IOT_SERV_ID", iotServId);
		iotSerialId = getStr("IOT_SERIAL_ID", iotSerialId);
		iotServName = getStr("IOT_SERV_NAME", iotServName);
		type = getStr("TYPE", type);
		servEn = getBool("SERV_EN", servEn);
		pwdEn = getBool("PASSWORD_EN", pwdEn);
		clientEn = getBool("CLIENT_EN", clientEn);
		zone = getStr("ZONE", zone);

		int tmp = getInt("SCAN_INTERVAL", scanInterval);
		// Only a positive interval is taken; 0 or a negative value keeps the old one. The other
		// numbers are not range-checked.
		if (tmp > 0)
			scanInterval = tmp;
		broadcastIp = getStr("BROADCAST_IP", broadcastIp);
		devPort = getInt("DEV_PORT", devPort);
		jcmdLocalPort = getInt("JCMD_LOCAL_PORT", jcmdLocalPort);

		dalnoVelAddress = getStr("DALNOVEL_ADDRESS", dalnoVelAddress);
		dalnoVelPort = getInt("DALNOVEL_PORT", dalnoVelPort);
		dalnoVelWebPort = getInt("DALNOVEL_WEB_PORT", dalnoVelWebPort);
		dalnoVelTcp = getBool("DALNOVEL_TCP", dalnoVelTcp);
		dalnoVelEncrypt = getBool("DALNOVEL_ENCRYPT", dalnoVelEncrypt);
		heartBeatTime = getInt("HEART_BEAT_TIME", heartBeatTime);

		vcomDataUdpPort = getInt("VCOM_DATA_UDP_PORT", vcomDataUdpPort);
		vcomTcpPort = getInt("VCOM_TCP_PORT", vcomTcpPort);
		vcomSendDelay = getInt("VCOM_SEND_DELAY", vcomSendDelay);
		vcomDriverIp = getStr("VCOM_DRIVER_IP", vcomDriverIp);
		vcomDriverPort = getInt("VCOM_DRIVER_PORT", vcomDriverPort);
	}

	public void save() {
		// Every field is copied into the table before storing. The file therefore always holds all
		// known keys, plus any unknown keys that came from the last load.
		setProperty("LANG", lang);
		setProperty("CLOSE_TO_TRAY", closeToTray + "");
		setProperty("FONT_YAHEI", fontYaheiSupport + "");
		setProperty("AUTO_RUN", autoRun + "");
		setProperty("AUTO_UPGRADE", autoUpgrade + "");
		setProperty("AUTO_UPGRADE_URL", autoUpgradeUrl);
		setProperty("CUSTOMIZED", customized + "");
		setProperty("P2P_VNET_SUPPORT", p2pVnetSupport + "");

		setProperty("IOT_SERVICE_IP", iotServiceIp);
		setProperty("IOT_SERV_ID", iotServId);
		setProperty("IOT_SERIAL_ID", iotSerialId);
		setProperty("IOT_SERV_NAME", iotServName);
		setProperty("TYPE", type);
		setProperty("SERV_EN", servEn + "");
		setProperty("PASSWORD_EN", pwdEn + "");
		setProperty("CLIENT_EN", clientEn + "");
		setProperty("ZONE", zone);

		setProperty("SCAN_INTERVAL", scanInterval + "");
		setProperty("BROADCAST_IP", broadcastIp);
		setProperty("DEV_PORT", devPort + "");
		setProperty("JCMD_LOCAL_PORT", jcmdLocalPort + "");

		setProperty("DALNOVEL_ADDRESS", dalnoVelAddress);
		setProperty("DALNOVEL_PORT", dalnoVelPort + "");
		setProperty("DALNOVEL_WEB_PORT", dalnoVelWebPort + "");
		setProperty("DALNOVEL_TCP", dalnoVelTcp + "");
		setProperty("DALNOVEL_ENCRYPT", dalnoVelEncrypt + "");
		setProperty("HEART_BEAT_TIME", heartBeatTime + "");

		setProperty("VCOM_DATA_UDP_PORT", vcomDataUdpPort + "");
		setProperty("VCOM_TCP_PORT", vcomTcpPort + "");
		setProperty("VCOM_SEND_DELAY", vcomSendDelay + "");
		setProperty("VCOM_DRIVER_IP", vcomDriverIp);
		setProperty("VCOM_DRIVER_PORT", vcomDriverPort + "");

		try {
			FileOutputStream fos = new FileOutputStream(PROF_FILE);
			// store writes the table in Properties format with this header line. A write failure
			// is only printed, and the file may be left partly written.
			store(fos, "IOTService settings");
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getStr(String key, String def) {
		String value = getProperty(key);
		if (value == null)
			return def;
		// A key present with an empty value gives "", not the default, unlike getBool and getInt.
		return value.trim();
	}

	private boolean getBool(String key, boolean def) {
		String value = getProperty(key);
		if (EUtil.isBlank(value))
			return def;
		// Only "true", in any case, gives true. "yes" or "1" give false.
		return value.trim().equalsIgnoreCase("true");
	}

	private int getInt(String key, int def) {
		String value = getProperty(key);
		if (EUtil.isBlank(value))
			return def;
		try {
			// The value is trimmed, so "48899 " parses. "abc" is logged and the default is kept.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logger.error("Bad setting " + key + "=" + value);
			return def;
		}
	}
}
