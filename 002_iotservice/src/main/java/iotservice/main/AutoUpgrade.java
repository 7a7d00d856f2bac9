/*
 * Checks for and fetches a newer IOTService package in two separate steps, each on a new thread.
 * getNewVersion reads the JSON at the configured URL and compares its version with the running
 * one. It stores the advertised version and download URL on the singleton. DoGetUpgrade then
 * downloads from that stored URL into ./upgrade/. Each step reports its outcome only through the
 * AutoUpgradeCB callback, so the download step needs an earlier successful check.
 */
package iotservice.main;

import iotservice.IOTService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Checks the version source (setting AUTO_UPGRADE_URL, a JSON {"Version":"x.y.z","URL":"..."})
 * for a newer IOTService and downloads it into ./upgrade/ for the external upgrader.
 * Both steps run on their own thread and report through the callback.
 */
public class AutoUpgrade {
	private static Logger logger = Logger.getLogger(AutoUpgrade.class);

	/**
	 * These are instance fields, not static ones. They are the three states getNewVersion passes
	 * to its callback.
	 */
	public final int AU_NONE = 0;
	public final int AU_NEW = 1;
	public final int AU_ERR = 2;

	public static final String UPGRADE_FOLD = "./upgrade/";

	private static AutoUpgrade instance = new AutoUpgrade();

	/**
	 * Written on the check thread and read later on the download thread.
	 */
	private String newVersion = null;
	private String newUrl = null;

	private AutoUpgrade() {
	}

	public static AutoUpgrade sharedInstance() {
		return instance;
	}

	public void getNewVersion(final AutoUpgradeCB cb) {
		new Thread(new Runnable() {
			public void run() {
				int state = AU_ERR;
				try {
					// A failed request, a non-200 answer or JSON without Version or URL leaves
					// state at AU_ERR.
					byte[] b = httpGet(Prof.sharedInstance().autoUpgradeUrl);
					JSONObject json = new JSONObject(new String(b, "UTF-8"));
					newVersion = json.getString("Version");
					newUrl = json.getString("URL");
					// AU_NEW only when the advertised version is strictly greater than the running
					// one. An equal or older version gives AU_NONE.
					state = compareVersion(newVersion, IOTService.version) > 0 ? AU_NEW : AU_NONE;
					logger.info("Auto upgrade: latest " + newVersion + ", running " + IOTService.version);
				} catch (IOException e) {
					logger.error("Auto upgrade check failed: " + e.getMessage());
				} catch (JSONException e) {
					logger.error("Auto upgrade answer bad: " + e.getMessage());
				}
				// The callback runs on the worker thread, not on the caller's thread.
				if (cb != null)
					cb.cb(state);
			}
		}).start();
	}

	/**
	 * state 1 = the new package is in ./upgrade/, 0 = failed.
	 */
	public void DoGetUpgrade(final AutoUpgradeCB cb) {
		new Thread(new Runnable() {
			public void run() {
				int state = 0;
				// With no URL from an earlier check, nothing is fetched and the callback gets 0.
				if (!EUtil.isBlank(newUrl)) {
					try {
						byte[] b = httpGet(newUrl);
						// the last part of the URL, by either separator, so the file stays in UPGRADE_FOLD
						String name = newUrl.substring(Math.max(newUrl.lastIndexOf('/'), newUrl.lastIndexOf('\\')) + 1);
						if (EUtil.isBlank(name))
							name = "IOTService-" + newVersion;
						// mkdirs creates the folder when it is missing. If the folder cannot be
						// made, the failure surfaces as the stream's IOException, so the state
						// stays 0.
						new File(UPGRADE_FOLD).mkdirs();
						FileOutputStream fos = new FileOutputStream(UPGRADE_FOLD + name);
						fos.write(b);
						fos.close();
						state = 1;
					} catch (IOException e) {
						logger.error("Auto upgrade download failed: " + e.getMessage());
					}
				}
				if (cb != null)
					cb.cb(state);
			}
		}).start();
	}

	private static byte[] httpGet(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// A non-200 answer is raised as an IOException, so callers handle it like a network
		// failure. The whole body is held in memory.
		if (conn.getResponseCode() != 200)
			throw new IOException("HTTP " + conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		conn.disconnect();
		return out.toByteArray();
	}

	/**
	 * Compares dotted versions number by number: "3.0.10" > "3.0.9".
	 */
	static int compareVersion(String a, String b) {
		// split takes a regex, hence the escaped dot.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// The shorter version is padded with zeros, so "3.1" and "3.1.0" compare equal.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? EUtil.strToi(pa[i]) : 0;
			int vb = i < pb.length ? EUtil.strToi(pb[i]) : 0;
			if (va != vb)
				return va > vb ? 1 : -1;
		}
		return 0;
	}
}
