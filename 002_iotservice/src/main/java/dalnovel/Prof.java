/*
 * Singleton Properties subclass holding the bridge's settings: every public field starts at a
 * built-in default, and init() loads the properties file and overwrites each field from its key.
 * Until init() runs, readers of sharedInstance() see only the defaults. Numbers go through getInt,
 * so an absent or non-numeric key keeps the default, and the stored MySQL password is decrypted on
 * load.
 */
package dalnovel;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.AESCrypt;
import util.EUtil;

/**
 * Settings of the bridge, read from ./res/dalnovel.properties. MYSQL_PASSWORD holds the
 * AESCrypt hex string test.SqlPwdGenerate prints (blank = no password).
 */
public class Prof extends Properties {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Prof.class);

	public static final String PROF_FILE = "./res/dalnovel.properties";

	private static Prof instance = new Prof();

	public String mysql_addr = "127.0.0.1:3306/HFProductDB";
	public String mysql_user = "root";
	public String mysql_password = "";

	public int udpPort = 18899;
	public int tcpPort = 18899;
	public String sqliteFile = "./data/dalnovel_sid.db";

	public int threadPoolCoreNum = 8;
	public int threadPoolMaxNum = 32;
	public int threadPoolQueueSize = 1000;

	public long clientTimeout = 180 * 1000L;
	public long tcpTimeout = 180 * 1000L;
	public long cleanTimeout = 7 * 24 * 3600 * 1000L;
	public int httpTimeout = 60 * 1000;

	public static Prof sharedInstance() {
		return instance;
	}

	public void init() {
		try {
			FileInputStream fis = new FileInputStream(PROF_FILE);
			try {
				load(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			logger.error("No settings file " + PROF_FILE + ", defaults used");
			return;
		}
		mysql_addr = getProperty("MYSQL_ADDR", mysql_addr).trim();
		mysql_user = getProperty("MYSQL_USER", mysql_user).trim();
		String pwd = getProperty("MYSQL_PASSWORD", "").trim();
		// A blank key leaves mysql_password as ""; otherwise the hex text is turned to bytes,
		// decrypted, unpadded and read as UTF-8.
		if (!EUtil.isBlank(pwd)) {
			byte[] b = AESCrypt.unPadding(AESCrypt.HFDecrypt(AESCrypt.hexStringToByte(pwd)));
			mysql_password = EUtil.byteToString(b, "utf-8");
		}
		udpPort = getInt("UDP_PORT", udpPort);
		tcpPort = getInt("TCP_PORT", tcpPort);
		sqliteFile = getProperty("SQLITE_FILE", sqliteFile).trim();
		threadPoolCoreNum = getInt("THREAD_POOL_CORE", threadPoolCoreNum);
		threadPoolMaxNum = getInt("THREAD_POOL_MAX", threadPoolMaxNum);
		threadPoolQueueSize = getInt("THREAD_POOL_QUEUE", threadPoolQueueSize);
		// Read as int milliseconds; the 180000 default fits an int, so the cast loses nothing.
		clientTimeout = getInt("CLIENT_TIMEOUT", (int) clientTimeout);
		tcpTimeout = getInt("TCP_TIMEOUT", (int) tcpTimeout);
		// The key is in hours: the default 604800000 ms becomes 168, and a file value of 168 gives
		// 168 * 3600000L = 604800000 ms, multiplied as long so large hour counts do not overflow.
		cleanTimeout = getInt("CLEAN_TIMEOUT_HOURS", (int) (cleanTimeout / 3600000L)) * 3600000L;
		httpTimeout = getInt("HTTP_TIMEOUT", httpTimeout);
	}

	/**
	 * An absent key becomes "", and whenever EUtil.strToInt yields null the default is returned.
	 */
	private int getInt(String key, int def) {
		Integer v = EUtil.strToInt(getProperty(key, "").trim());
		return v == null ? def : v;
	}
}
