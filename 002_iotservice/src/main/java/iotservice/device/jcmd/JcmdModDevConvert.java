/*
 * Turns an item index into a JSON key through two parallel key arrays indexed by the KEY_
 * constants. Writes go through key(), which parses the version string on each call, so every
 * setter given the same ver uses one spelling. Reads go through found() and has(), which ignore
 * the version and look at the object itself. A JSONObject written for either firmware can
 * therefore be read back by the getters.
 */
package iotservice.device.jcmd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key names of the Modbus JSON (the DEVICE section of get/set config, and the PL of Modbus read
 * 20009 / write 20011). Firmware before 2.0 spells the keys out ("Device", "DataConfig",
 * "SlaveID", ...); firmware 2.0 and later uses the short keys ("dev", "dc", "sid", ...). The
 * setters pick the set by the module's software version; the getters read whichever set the
 * module answered with.
 */
public class JcmdModDevConvert {

	/**
	 * Indices into keysOld and keysNew, from 0 to 17. Each constant must match the position of its
	 * key in both arrays, or getters and setters use the wrong item's key.
	 */
	private static final int KEY_DEVICE = 0;
	private static final int KEY_NAME = 1;
	private static final int KEY_DRIVER = 2;
	private static final int KEY_PORT = 3;
	private static final int KEY_SLAVEID = 4;
	private static final int KEY_DATACONFIG = 5;
	private static final int KEY_TASKCONFIG = 6;
	private static final int KEY_DATAVALUE = 7;
	private static final int KEY_DATATYPE = 8;
	private static final int KEY_BYTEORDER = 9;
	private static final int KEY_FUNCTION = 10;
	private static final int KEY_REGADDR = 11;
	private static final int KEY_REGNUM = 12;
	private static final int KEY_MAX = 13;
	private static final int KEY_MIN = 14;
	private static final int KEY_TID = 15;
	private static final int KEY_INTERVAL = 16;
	private static final int KEY_DELETE = 17;

	/**
	 * Same length and order as keysNew. A new item needs an entry at the same index in both arrays
	 * and a matching KEY_ constant.
	 */
	private static final String[] keysOld = {"Device", "Name", "Driver", "Port", "SlaveID", "DataConfig",
			"TaskConfig", "DataValue", "DataType", "ByteOrder", "Function", "RegisterAddr", "NumOfRegister",
			"Max", "Min", "TID", "Interval", "Delete"};
	/**
	 * keysNew[k] and keysOld[k] name the same item; for example, index 12 pairs "NumOfRegister"
	 * with "rn".
	 */
	private static final String[] keysNew = {"dev", "nm", "drv", "pt", "sid", "dc",
			"tc", "dv", "dt", "bo", "fc", "ra", "rn",
			"max", "min", "tid", "itv", "del"};

	/**
	 * True for firmware 2.0 and later ("2.0.1", "V2.10"): the major number before the first dot,
	 * leading letters skipped. A blank or unreadable version counts as old firmware.
	 */
	private static boolean isNewKeys(String ver) {
		// Null counts as old firmware, so setters with no known version write the long keys.
		if (ver == null)
			return false;
		String v = ver.trim();
		int i = 0;
		// Skips leading non-digits; for "V2.10" this gives i = 1, and the digit run then stops at
		// the dot with j = 2, so the major number is 2.
		while (i < v.length() && !Character.isDigit(v.charAt(i)))
			i++;
		int j = i;
		while (j < v.length() && Character.isDigit(v.charAt(j)))
			j++;
		// No digit at all, as in "" or "abc", means the old keys.
		if (j == i)
			return false;
		// Only the major number decides: "1.9.9" gives 1, so old keys; "10.0" gives 10, so new
		// keys.
		return Integer.parseInt(v.substring(i, j)) >= 2;
	}

	private static String key(String ver, int k) {
		// ver is parsed again on every call, so there is no cached state to keep in step with the
		// module.
		return isNewKeys(ver) ? keysNew[k] : keysOld[k];
	}

	/**
	 * The key of json that holds item k, in whichever set; the old spelling when neither is there
	 * (so a get of a missing item throws JSONException naming it).
	 */
	private static String found(JSONObject json, int k) {
		// The short key wins when both spellings are present. Otherwise the long key is returned
		// even when it is absent, so getters throw instead of returning a default.
		if (json.has(keysNew[k]))
			return keysNew[k];
		return keysOld[k];
	}

	private static boolean has(JSONObject json, int k) {
		// True when either spelling is present. Check this before an optional getter such as
		// getTID, since the getters throw when the item is missing.
		return json.has(keysOld[k]) || json.has(keysNew[k]);
	}

	/* ---------------- getters ---------------- */

	public static String getDevice(JSONObject json) throws JSONException {
		// Throws JSONException when neither "dev" nor "Device" is present.
		return json.getString(found(json, KEY_DEVICE));
	}

	/**
	 * In a read/write PL the data config is the attribute name.
	 */
	public static String getDataConfigName(JSONObject json) throws JSONException {
		return json.getString(found(json, KEY_DATACONFIG));
	}

	public static JSONArray getDataValue(JSONObject json) throws JSONException {
		// Always read as an array, while setDataValue can also write a plain string; a string
		// value makes this getter throw.
		return json.getJSONArray(found(json, KEY_DATAVALUE));
	}

	public static boolean hasName(JSONObject json) {
		return has(json, KEY_NAME);
	}

	public static String getName(JSONObject json) throws JSONException {
		return json.getString(found(json, KEY_NAME));
	}

	public static int getPort(JSONObject json) throws JSONException {
		// Port and slave ID are read with getInt, so a missing item throws rather than yielding 0.
		return json.getInt(found(json, KEY_PORT));
	}

	public static int getSlaveID(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_SLAVEID));
	}

	public static boolean hasDataConfig(JSONObject json) {
		return has(json, KEY_DATACONFIG);
	}

	/**
	 * In a device it lists the attribute objects, in a task the attribute names.
	 */
	public static JSONArray getDataConfig(JSONObject json) throws JSONException {
		return json.getJSONArray(found(json, KEY_DATACONFIG));
	}

	public static boolean hasTaskConfig(JSONObject json) {
		return has(json, KEY_TASKCONFIG);
	}

	public static JSONArray getTaskConfig(JSONObject json) throws JSONException {
		return json.getJSONArray(found(json, KEY_TASKCONFIG));
	}

	public static int getDataType(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_DATATYPE));
	}

	public static int getByteOrder(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_BYTEORDER));
	}

	public static int getFunction(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_FUNCTION));
	}

	public static int getRegisterAddr(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_REGADDR));
	}

	public static int getNumOfRegister(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_REGNUM));
	}

	public static double getMax(JSONObject json) throws JSONException {
		// Max and Min come back as doubles; a whole number such as 100 reads as 100.0.
		return json.getDouble(found(json, KEY_MAX));
	}

	public static double getMin(JSONObject json) throws JSONException {
		return json.getDouble(found(json, KEY_MIN));
	}

	public static boolean hasTID(JSONObject json) {
		return has(json, KEY_TID);
	}

	public static int getTID(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_TID));
	}

	public static int getInterval(JSONObject json) throws JSONException {
		return json.getInt(found(json, KEY_INTERVAL));
	}

	/* ---------------- setters ---------------- */

	public static void setDevice(String ver, JSONObject json, String name) throws JSONException {
		// The key follows ver: the same name goes under "dev" for "2.0.1" and under "Device" for
		// "1.5".
		json.put(key(ver, KEY_DEVICE), name);
	}

	public static void setDataConfig(String ver, JSONObject json, String attrName) throws JSONException {
		// This overload writes a single attribute name, as in a read/write PL; the array overload
		// below uses the same key for a device's or task's list.
		json.put(key(ver, KEY_DATACONFIG), attrName);
	}

	public static void setDataConfig(String ver, JSONObject json, JSONArray list) throws JSONException {
		json.put(key(ver, KEY_DATACONFIG), list);
	}

	public static void setDataValue(String ver, JSONObject json, JSONArray value) throws JSONException {
		json.put(key(ver, KEY_DATAVALUE), value);
	}

	public static void setDataValue(String ver, JSONObject json, String value) throws JSONException {
		// Same key as the array overload, for a value given as text.
		json.put(key(ver, KEY_DATAVALUE), value);
	}

	public static void setName(String ver, JSONObject json, String name) throws JSONException {
		json.put(key(ver, KEY_NAME), name);
	}

	public static void setDelete(String ver, JSONObject json) throws JSONException {
		// Marks the object for deletion with the value 1 under "del" or "Delete".
		json.put(key(ver, KEY_DELETE), 1);
	}

	public static void setDriver(String ver, JSONObject json, String driver) throws JSONException {
		json.put(key(ver, KEY_DRIVER), driver);
	}

	public static void setPort(String ver, JSONObject json, int port) throws JSONException {
		json.put(key(ver, KEY_PORT), port);
	}

	public static void setSlaveID(String ver, JSONObject json, int id) throws JSONException {
		json.put(key(ver, KEY_SLAVEID), id);
	}

	public static void setTaskConfig(String ver, JSONObject json, JSONArray list) throws JSONException {
		json.put(key(ver, KEY_TASKCONFIG), list);
	}

	public static void setTID(String ver, JSONObject json, int tid) throws JSONException {
		// TID and Interval are written as JSON integers; hasTID lets readers treat the TID as
		// optional.
		json.put(key(ver, KEY_TID), tid);
	}

	public static void setInterval(String ver, JSONObject json, int interval) throws JSONException {
		json.put(key(ver, KEY_INTERVAL), interval);
	}

	public static void setDataType(String ver, JSONObject json, int type) throws JSONException {
		json.put(key(ver, KEY_DATATYPE), type);
	}

	public static void setByteOrder(String ver, JSONObject json, int order) throws JSONException {
		json.put(key(ver, KEY_BYTEORDER), order);
	}

	public static void setFunction(String ver, JSONObject json, int func) throws JSONException {
		json.put(key(ver, KEY_FUNCTION), func);
	}

	public static void setRegisterAddr(String ver, JSONObject json, int addr) throws JSONException {
		json.put(key(ver, KEY_REGADDR), addr);
	}

	public static void setNumOfRegister(String ver, JSONObject json, int num) throws JSONException {
		json.put(key(ver, KEY_REGNUM), num);
	}

	public static void setMax(String ver, JSONObject json, double max) throws JSONException {
		// Written as a JSON number, which getMax reads back as a double.
		json.put(key(ver, KEY_MAX), max);
	}

	public static void setMin(String ver, JSONObject json, double min) throws JSONException {
		// Like setMax; max and min always use the same key set for a given ver.
		json.put(key(ver, KEY_MIN), min);
	}
}
