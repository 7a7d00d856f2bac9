package util;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Static helpers shared by the client, the bridge and the side programs.
 */
public class EUtil {
	private static Logger logger = Logger.getLogger(EUtil.class);

	private static Random rand = new Random();

	/* ---------------- strings and numbers ---------------- */

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** Integer value of the text, 0 when it is not a number. */
	public static int strToi(String str) {
		Integer i = strToInt(str);
		return i == null ? 0 : i;
	}

	/** Integer value of the text, null when it is not a number. */
	public static Integer strToInt(String str) {
		if (str == null)
			return null;
		try {
			return Integer.valueOf(str.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Non-negative integer value of the text, -1 when it is not one. */
	public static int strTopi(String str) {
		Integer i = strToInt(str);
		return (i == null || i < 0) ? -1 : i;
	}

	public static long strTol(String str) {
		if (str == null)
			return 0;
		try {
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static double strTof(String str) {
		if (str == null)
			return 0;
		try {
			return Double.parseDouble(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True when every character is a decimal digit. */
	public static boolean isNumber(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	/** One or two hex digits. */
	public static boolean isHexByte(String str) {
		return str != null && str.matches("[0-9a-fA-F]{1,2}");
	}

	/** 12 hex digits, bare or as six pairs split by ':' or '-'. */
	public static boolean isMac(String str) {
		if (str == null)
			return false;
		return str.matches("[0-9a-fA-F]{12}") || str.matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}");
	}

	public static boolean isIpAddress(String str) {
		if (str == null)
			return false;
		String[] splits = str.split("\\.", -1);
		if (splits.length != 4)
			return false;
		for (int i = 0; i < 4; i++) {
			if (splits[i].length() < 1 || splits[i].length() > 3 || !isNumber(splits[i]))
				return false;
			if (Integer.parseInt(splits[i]) > 255)
				return false;
		}
		return true;
	}

	/** True when the text is made of printable ASCII characters only. */
	public static boolean isAsciiInShow(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x20 || c > 0x7E)
				return false;
		}
		return true;
	}

	public static boolean doubleEqual(double a, double b) {
		return Math.abs(a - b) < 1e-7;
	}

	/** Random number from min to max, both included. */
	public static int random(int min, int max) {
		return min + rand.nextInt(max - min + 1);
	}

	/* ---------------- text and bytes ---------------- */

	public static String byteToString(byte[] b, String charset) {
		if (b == null)
			return null;
		try {
			return new String(b, charset);
		} catch (IOException e) {
			logger.error("byteToString:" + e.getMessage());
			return null;
		}
	}

	public static byte[] stringToByte(String str, String charset) {
		if (str == null)
			return null;
		try {
			return str.getBytes(charset);
		} catch (IOException e) {
			logger.error("stringToByte:" + e.getMessage());
			return null;
		}
	}

	/** Bytes as hex pairs separated by spaces, e.g. "AA 55 01". */
	public static String printByte(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/** The key's value as text, null when the key is missing or null. */
	public static String jsonGetString(JSONObject json, String key) {
		if (json == null || !json.has(key) || json.isNull(key))
			return null;
		return json.optString(key);
	}

	/** Adds the first len bytes (unsigned) to sum, kept to 32 bits. */
	public static long checkSum32(byte[] b, int len, long sum) {
		for (int i = 0; i < len && i < b.length; i++)
			sum += (b[i] & 0xFF);
		return sum & 0xFFFFFFFFL;
	}

	/* ---------------- time ---------------- */

	public static long getNowMillis() {
		return System.currentTimeMillis();
	}

	/** Milliseconds of the local time; month is 1..12. */
	public static long getMillis(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis();
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date == null ? new Date() : date);
	}

	/** "yyyy-MM-dd" of the date, now when null. */
	public static String getDateString(Date date) {
		return format("yyyy-MM-dd", date);
	}

	/** "yyyy-MM-dd HH:mm:ss" of the date, now when null. */
	public static String getTimeString(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** "HH:mm:ss" of the date, now when null. */
	public static String getTimeSecString(Date date) {
		return format("HH:mm:ss", date);
	}

	/** "HH:mm:ss.SSS" of now. */
	public static String getTimeMsString() {
		return format("HH:mm:ss.SSS", null);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/* ---------------- threads ---------------- */

	public static void lock(Semaphore sem) {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits at most ms for a permit; false on timeout. */
	public static boolean lock(Semaphore sem, long ms) {
		try {
			return sem.tryAcquire(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Releases only while no permit is free, so a second unlock adds nothing. */
	public static void unlock(Semaphore sem) {
		synchronized (sem) {
			if (sem.availablePermits() <= 0)
				sem.release();
		}
	}

	/* ---------------- network ---------------- */

	public static long strIpToInt(String ip) {
		if (!isIpAddress(ip))
			return 0;
		String[] splits = ip.split("\\.");
		long ret = 0;
		for (int i = 0; i < 4; i++)
			ret = (ret << 8) | Integer.parseInt(splits[i]);
		return ret;
	}

	/** Network part of ip under mask; 0 when either is not an address. */
	public static long netZone(String ip, String mask) {
		if (!isIpAddress(ip) || !isIpAddress(mask))
			return 0;
		return strIpToInt(ip) & strIpToInt(mask);
	}

	private static String prefixToMask(int prefix) {
		long m = prefix <= 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return ((m >> 24) & 0xFF) + "." + ((m >> 16) & 0xFF) + "." + ((m >> 8) & 0xFF) + "." + (m & 0xFF);
	}

	/** IPv4 addresses of the interfaces that are up; loopback ones come last. */
	private static ArrayList<HostAddr> getAllAddress(boolean physical) {
		ArrayList<HostAddr> list = new ArrayList<HostAddr>();
		ArrayList<HostAddr> loop = new ArrayList<HostAddr>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp())
					continue;
				if (physical && (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint() || ni.getHardwareAddress() == null))
					continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					InetAddress addr = ia.getAddress();
					if (!(addr instanceof Inet4Address))
						continue;
					HostAddr ha = new HostAddr(addr.getHostAddress(), prefixToMask(ia.getNetworkPrefixLength()));
					if (ni.isLoopback())
						loop.add(ha);
					else
						list.add(ha);
				}
			}
		} catch (IOException e) {
			logger.error("getAllAddress:" + e.getMessage());
		}
		list.addAll(loop);
		return list;
	}

	/**
	 * The local IPv4 address on the same subnet as peerIp; without such an address (or with no
	 * peer) the first non-loopback one, else the loopback one.
	 */
	public static String getServerIp(String peerIp) {
		ArrayList<HostAddr> list = getAllAddress(false);
		if (list.isEmpty())
			return "127.0.0.1";
		if (isIpAddress(peerIp)) {
			for (HostAddr ha : list) {
				if (netZone(ha.strIp, ha.mask) == netZone(peerIp, ha.mask))
					return ha.strIp;
			}
		}
		return list.get(0).strIp;
	}

	public static String[] getHostIpList() {
		ArrayList<HostAddr> list = getAllAddress(false);
		String[] ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i).strIp;
		return ret;
	}

	/** Addresses and masks of the physical network cards. */
	public static ArrayList<HostAddr> getPhysicalAddress() {
		return getAllAddress(true);
	}

	/** MACs of the physical network cards as 12 upper-case hex digits. */
	public static ArrayList<String> getPhysicalMac() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (ni.isLoopback() || ni.isVirtual())
					continue;
				byte[] hw = ni.getHardwareAddress();
				if (hw == null || hw.length != 6)
					continue;
				String mac = printByte(hw).replace(" ", "");
				if (!list.contains(mac))
					list.add(mac);
			}
		} catch (IOException e) {
			logger.error("getPhysicalMac:" + e.getMessage());
		}
		return list;
	}

	/* ---------------- UI ---------------- */

	/**
	 * The rectangle's size centred on (cx, cy), moved inside the screen when the screen is
	 * known.
	 */
	public static Rectangle uiBoundFit(double cx, double cy, Rectangle r) {
		int w = r.width;
		int h = r.height;
		int x = (int) (cx - w / 2.0);
		int y = (int) (cy - h / 2.0);
		if (!GraphicsEnvironment.isHeadless()) {
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			if (x + w > screen.x + screen.width)
				x = screen.x + screen.width - w;
			if (y + h > screen.y + screen.height)
				y = screen.y + screen.height - h;
			if (x < screen.x)
				x = screen.x;
			if (y < screen.y)
				y = screen.y;
		}
		return new Rectangle(x, y, w, h);
	}

	public static void textEnable(JTextComponent txt) {
		textEnable(txt, true);
	}

	public static void textDisable(JTextComponent txt) {
		textEnable(txt, false);
	}

	public static void textEnable(JTextComponent txt, boolean b) {
		txt.setEnabled(b);
		txt.setEditable(b);
	}

	/* ---------------- files and paths ---------------- */

	/** The folder the programs run from (the repository root), with '/' separators. */
	public static String getWorkHome() {
		return new File(System.getProperty("user.dir")).getAbsolutePath().replace('\\', '/');
	}

	public static boolean fileExist(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean fileRemove(String path) {
		return path != null && new File(path).delete();
	}

	/** Creates the empty file and its folders; true when it exists afterwards. */
	public static boolean fileCreate(String path) {
		File f = new File(path);
		try {
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			f.createNewFile();
		} catch (IOException e) {
			logger.error("fileCreate:" + e.getMessage());
		}
		return f.isFile();
	}

	/** The whole file, null when it cannot be read. */
	public static byte[] fileReadByte(String path) {
		if (!new File(path).isFile())
			return null;
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			logger.error("fileReadByte:" + e.getMessage());
			return null;
		}
	}

	public static void createDocumentPath(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Asks for a file in dir (relative to the work home) with the extension ext (any when
	 * blank). Returns its path, or null when cancelled.
	 */
	public static String fileChoose(String dir, String ext) {
		File fdir = new File(dir);
		if (!fdir.isAbsolute())
			fdir = new File(getWorkHome(), dir);
		fdir.mkdirs();
		JFileChooser fc = new JFileChooser(fdir);
		if (!isBlank(ext))
			fc.setFileFilter(new FileNameExtensionFilter(ext, ext));
		if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
			return null;
		String path = fc.getSelectedFile().getAbsolutePath().replace('\\', '/');
		if (!isBlank(ext) && !path.toLowerCase().endsWith("." + ext.toLowerCase()))
			path += "." + ext;
		return path;
	}

	/* ---------------- ids ---------------- */

	/** 32 hex digits. */
	public static String createUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** len hex digits. */
	public static String createUUID(int len) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < len)
			sb.append(createUUID());
		return sb.substring(0, len);
	}

	/** A positive random id within the int range. */
	public static long createIntUUID() {
		return 1 + rand.nextInt(Integer.MAX_VALUE - 1);
	}

	/* ---------------- other ---------------- */

	/**
	 * Hands over to the upgrader after AutoUpgrade has put the new package into ./upgrade/. This
	 * project ships no upgrader program, so it tells where the package is, for a manual install.
	 */
	public static void StartUpgrade() {
		String msg = "New IOTService package downloaded to " + new File(getWorkHome(), "upgrade").getPath()
				+ "; no upgrader program is installed, install it by hand.";
		logger.warn(msg);
		System.out.println(msg);
	}
}
