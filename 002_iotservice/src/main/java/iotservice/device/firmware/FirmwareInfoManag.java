package iotservice.device.firmware;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import iotservice.device.DevType;
import util.EUtil;

/**
 * The list of known firmware (one entry per product), kept in data/firmware.json under the work
 * directory as [{"DevType","Version","URL"}]. Every change is saved at once.
 */
public class FirmwareInfoManag {
	private static Logger logger = Logger.getLogger(FirmwareInfoManag.class);
	private static FirmwareInfoManag instance = null;

	private ArrayList<FirmwareInfo> list = new ArrayList<FirmwareInfo>();

	public static synchronized FirmwareInfoManag sharedIntance() {
		if (instance == null) {
			instance = new FirmwareInfoManag();
			instance.load();
		}
		return instance;
	}

	private static String fileName() {
		return EUtil.getWorkHome() + "/data/firmware.json";
	}

	private void load() {
		byte[] b = EUtil.fileReadByte(fileName());
		if (b == null)
			return;
		try {
			JSONArray arr = new JSONArray(EUtil.byteToString(b, "utf-8"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = arr.getJSONObject(i);
				list.add(new FirmwareInfo(j.getString("DevType"), j.optString("Version", ""), j.getString("URL")));
				knownVersion(list.get(list.size() - 1));
			}
		} catch (JSONException e) {
			logger.error("firmware list " + fileName() + ": " + e.getMessage());
		}
	}

	private synchronized void save() {
		JSONArray arr = new JSONArray();
		try {
			for (FirmwareInfo fi : list) {
				JSONObject j = new JSONObject();
				j.put("DevType", fi.devType);
				j.put("Version", fi.version);
				j.put("URL", fi.url);
				arr.put(j);
			}
			EUtil.createDocumentPath(EUtil.getWorkHome() + "/data");
			FileOutputStream out = new FileOutputStream(fileName());
			try {
				out.write(arr.toString(1).getBytes("utf-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error("firmware list " + fileName() + ": " + e.getMessage());
		}
	}

	public synchronized ArrayList<FirmwareInfo> getList() {
		return new ArrayList<FirmwareInfo>(list);
	}

	/**
	 * Case-insensitive on the product; null when no firmware is known for it.
	 */
	public synchronized FirmwareInfo findByDevType(String devType) {
		if (devType == null)
			return null;
		for (FirmwareInfo fi : list) {
			if (fi.devType.equalsIgnoreCase(devType))
				return fi;
		}
		return null;
	}

	/**
	 * Replaces the entry of the same product, if any.
	 */
	public synchronized void add(FirmwareInfo fi) {
		FirmwareInfo old = findByDevType(fi.devType);
		if (old != null)
			list.remove(old);
		list.add(fi);
		knownVersion(fi);
		save();
	}

	/**
	 * The firmware's version becomes the product's known version, so modules older than it are
	 * marked in the table and taken by "upgrade all" (Device.checkVersion).
	 */
	private static void knownVersion(FirmwareInfo fi) {
		if (!EUtil.isBlank(fi.version))
			DevType.setNewAppVer(fi.devType, fi.version);
	}

	public synchronized void remove(String devType) {
		FirmwareInfo old = findByDevType(devType);
		if (old != null) {
			list.remove(old);
			save();
		}
	}

	public synchronized void removeAll() {
		list.clear();
		save();
	}
}
