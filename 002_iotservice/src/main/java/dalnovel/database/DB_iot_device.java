/*
 * Reads and writes rows of the iot_device table, keyed by a device MAC address, by building SQL
 * strings and running them through the shared DBHelper instance. Most lookups filter on machash,
 * which holds the MAC's Java String.hashCode, together with the mac text. addUpdate is the write
 * entry point: it inserts a row or updates the existing one, and it records an online-state entry
 * through DB_iot_device_online when the state is new or changes. Other methods bind devices to a
 * user through the userKey and uid columns, and build JSON views of devices with geolocation from
 * DB_geo_location. Paged device lists are cached through BufferDevice, and the remaining methods
 * report single fields such as owner, version, online state and firmware URL.
 */
package dalnovel.database;

import common.DBStrHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

public class DB_iot_device {
	
	/**
	 * The table name is spliced into every SQL string in this class.
	 */
	private static String table = "iot_device";
	
	/**
	 * These are the columns requested when a full row is needed for oneDevice. machash and uid are
	 * not among them, so maps read with allKeys carry neither.
	 */
	private static String[] allKeys = new String[] {
		"deleted",
		"description",
		"hostName",
		"latitude",
		"localIp",
		"localPort",
		"longitude",
		"mac",
		"moduleType",
		"online",
		"time",
		"upTime",
		"userKey",
		"version",
		"wanIp",
		"wanPort",
		"customModuleType",
		"protocol",
		"groupId",
	};
	
	/**
	 * Doubles each backslash and single quote so the value can sit inside a single-quoted SQL
	 * literal. For example, a\b'c becomes a\\b''c. A null value passes through as null.
	 */
	private static String escapeText(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Builds the column list in list[0] and the value list in list[1]. Each addKV call appends to
	 * both, so the columns and values stay in the same order for the "insert into table(...)
	 * values(...)" statement. Returns false without touching the database when the MAC is blank.
	 * Otherwise it returns true once the statement has been issued.
	 */
	private static boolean insert(String UserId, String DevMac, String WanIp, Integer WanPort,
			String LocalIp, Integer LocalPort, String ModuleType, String Version, Double Longitude, Double Latitude,
			String HostName, String CustID, Integer online, Integer protoVer, Long uid, Long groupId) {
		
		if(EUtil.isBlank(DevMac)) return false;
		
		String[] list = new String[]{"",""};
		
		// A new row starts as not deleted and has no description.
		DBStrHelper.addKV(list, "deleted", 0);
		DBStrHelper.addKV(list, "description", (String)null);
		DBStrHelper.addKV(list, "hostName", HostName);
		DBStrHelper.addKV(list, "latitude", Latitude, 6);
		DBStrHelper.addKV(list, "localIp", LocalIp);
		DBStrHelper.addKV(list, "localPort", LocalPort);
		DBStrHelper.addKV(list, "longitude", Longitude, 6);
		DBStrHelper.addKV(list, "mac", DevMac);		
		// machash is the MAC's String.hashCode. It is determined by the characters alone, so every
		// lookup that recomputes DevMac.hashCode() matches the value stored here.
		DBStrHelper.addKV(list, "machash", DevMac.hashCode());
		DBStrHelper.addKV(list, "moduleType", ModuleType);		
		// A null online flag is stored as 1, so a newly inserted device counts as online unless
		// told otherwise.
		DBStrHelper.addKV(list, "online", online == null ? 1 : online);
		DBStrHelper.addKV(list, "time", EUtil.getTimeString(null));
		// upTime starts as an empty string.
		DBStrHelper.addKV(list, "upTime", "");
		DBStrHelper.addKV(list, "userKey", UserId);
		DBStrHelper.addKV(list, "version", Version);
		DBStrHelper.addKV(list, "wanIp", WanIp);
		DBStrHelper.addKV(list, "wanPort", WanPort);
		
		DBStrHelper.addKV(list, "customModuleType", CustID);
		DBStrHelper.addKV(list, "protocol", protoVer);
		DBStrHelper.addKV(list, "uid", uid);
		// A missing groupId is stored as 0 on insert. update has no such default.
		if( groupId == null ) groupId = 0L;
		DBStrHelper.addKV(list, "groupId", groupId);
		
		String sql = new StringBuilder("insert into ").append(table)
				.append("(").append(list[0]).append(")").append(" values")
				.append("(").append(list[1]).append(")")
				.toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
		return true;
		
	}
	
	/**
	 * Builds a SET list from the given fields and targets the row whose machash and escaped mac
	 * both match. Unlike insert, it never writes deleted, time, upTime or machash. Returns false
	 * only for a blank MAC.
	 */
	private static boolean update(String UserId, String DevMac, String WanIp, Integer WanPort,
			String LocalIp, Integer LocalPort, String ModuleType, String Version, Double Longitude, Double Latitude,
			String HostName, String CustID, String descript, Integer online, Integer protoVer, Long uid, Long groupId) {
		
		if( EUtil.isBlank(DevMac) ) return false;
		
		String sets = "";
		
		sets = DBStrHelper.addFeild(sets, "description", descript);
		sets = DBStrHelper.addFeild(sets, "hostName", HostName);
		sets = DBStrHelper.addFeild(sets, "latitude", Latitude, 6);
		sets = DBStrHelper.addFeild(sets, "localIp", LocalIp);		
		sets = DBStrHelper.addFeild(sets, "localPort", LocalPort);
		
		sets = DBStrHelper.addFeild(sets, "longitude", Longitude, 6);
		sets = DBStrHelper.addFeild(sets, "moduleType", ModuleType);

		sets = DBStrHelper.addFeild(sets, "online", online);

		sets = DBStrHelper.addFeild(sets, "userKey", UserId);

		sets = DBStrHelper.addFeild(sets, "version", Version);
		
		sets = DBStrHelper.addFeild(sets, "wanIp", WanIp);
		sets = DBStrHelper.addFeild(sets, "wanPort", WanPort);
		sets = DBStrHelper.addFeild(sets, "customModuleType", CustID);
		sets = DBStrHelper.addFeild(sets, "protocol", protoVer);
		sets = DBStrHelper.addFeild(sets, "uid", uid);
		sets = DBStrHelper.addFeild(sets, "groupId", groupId);
		
		
		String sql = new StringBuilder("update ").append(table)
				.append(" set ").append(sets)
				.append(" where machash=").append(DevMac.hashCode())
				.append(" and mac='").append(escapeText(DevMac)).append("'")
				.toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
		return true;
		
	}

	/**
	 * Rewrites only userKey and uid on the row for DevMac. addMacList calls it to bind a device to
	 * a user, and delMacList calls it with "" and -1 to unbind one.
	 */
	private static void updateUserKey(String UserId, long uid, String DevMac) {
		
		if( EUtil.isBlank(DevMac) ) return;
		
		String sets = "";
		
		sets = DBStrHelper.addFeild(sets, "userKey", UserId);
		sets = DBStrHelper.addFeild(sets, "uid", uid);
				
		String sql = new StringBuilder("update ").append(table)
				.append(" set ").append(sets)
				.append(" where machash=").append(DevMac.hashCode())
				.append(" and mac='").append(escapeText(DevMac)).append("'")
				.toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
	}
	
	/**
	 * Upsert entry point. It first reads online and id for the MAC, then either inserts or
	 * updates, passing protocol 2 in both cases. DevMac must be non-null, because hashCode is
	 * called here before insert or update can apply their blank check.
	 */
	public static void addUpdate(String UserId, String DevMac, String WanIp, Integer WanPort,
			String LocalIp, Integer LocalPort, String ModuleType, String Version, Double Longitude, Double Latitude,
			String HostName, String CustID, String descript, Integer online, Long uid, Long groupId) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(DevMac.hashCode())
				.append(" and mac='").append(escapeText(DevMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = new String[]{"online","id"};
		Map<String, Object> map = helper.queryItem(sql, keys);
		
		// When no row exists, the device is inserted. Then, if an online value was given,
		// setDeviceOnline is passed -1 so that it looks up the new row's id itself.
		if( map == null || map.isEmpty() ) {
			
			insert(UserId, DevMac, WanIp, WanPort, LocalIp, LocalPort, ModuleType,
	    			Version, Longitude, Latitude, HostName, CustID, online, 2, uid, groupId);
			if( online != null ) setDeviceOnline(-1,online, DevMac);
		} else {
			
			update(UserId, DevMac, WanIp, WanPort, LocalIp, LocalPort, ModuleType, Version, Longitude, Latitude, 
					HostName, CustID, descript, online, 2, uid, groupId);
			
			// An online entry is recorded only when the state changes. For example, stored 1 and
			// new 0 records an entry for the row's id. Stored 1 and new 1 records nothing, and a
			// null online records nothing.
			int lastOnline = DBDataType.intValue(map, "online");
			if( online != null && lastOnline != online ) {
				
				int deviceId = DBDataType.intValue(map, "id");
				setDeviceOnline(deviceId, online, DevMac);
				
			}
			
		}
		
	}
	
	/**
	 * Records an online or offline state through DB_iot_device_online.insert. A negative deviceId
	 * means the caller does not know the id, so it is looked up by MAC. If no row is found, the id
	 * stays negative and nothing is recorded.
	 */
	private static void setDeviceOnline(int deviceId, int online, String DevMac) {
		
		if ( deviceId < 0 ) {
			
			String sql = new StringBuilder("select * from ").append(table)
					.append(" where machash=").append(DevMac.hashCode())
					.append(" and mac='").append(escapeText(DevMac)).append("'")
					.append(" limit 1")
					.toString();
			
			DBHelper helper = DBHelper.sharedInstance();
			String[] keys = new String[]{"id"};
			Map<String, Object> map = helper.queryItem(sql, keys);
			
			if (map != null && !map.isEmpty()) {
				deviceId = DBDataType.intValue(map, "id");
			}			
		}
			
		if( deviceId >= 0 ) {			
			DB_iot_device_online.insert(deviceId, online);
		}
		
	}
	
	/**
	 * Sets the online flag to 0 on every row whose protocol is 2. That is the protocol value
	 * addUpdate writes for each device it inserts or updates.
	 */
	public static void setAllDevOffline() {
		
		String sql = new StringBuilder("update ").append(table).append(" set Online=0 where protocol=2").toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
	}
	
	/**
	 * Checks that a row for the MAC exists before writing geoLatitude and geoLongitude. An unknown
	 * MAC is ignored and no row is created.
	 */
	public static void updateGeoInfo(double geoLatitude, double geoLongitude, String devMac) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(devMac.hashCode())
				.append(" and mac='").append(escapeText(devMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		
		if (isExist) {
			
			String sets = "";
			sets = DBStrHelper.addFeild(sets, "geoLatitude", geoLatitude, 6);
			sets = DBStrHelper.addFeild(sets, "geoLongitude", geoLongitude, 6);
			
			String sqlSet = new StringBuilder("update ").append(table)
					.append(" set ").append(sets)
					.append(" where machash=").append(devMac.hashCode())
					.append(" and mac='").append(escapeText(devMac)).append("'")
					.toString();

			helper.update(sqlSet);
			
		}
		
	}
	
	/**
	 * Follows the same existence check, then rewrites only groupId for the MAC's row.
	 */
	public static void updateGid(String devMac, long groupId) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(devMac.hashCode())
				.append(" and mac='").append(escapeText(devMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		
		if (isExist) {
			
			String sets = "";
			sets = DBStrHelper.addFeild(sets, "groupId", groupId);
			
			String sqlSet = new StringBuilder("update ").append(table)
					.append(" set ").append(sets)
					.append(" where machash=").append(devMac.hashCode())
					.append(" and mac='").append(escapeText(devMac)).append("'")
					.toString();

			helper.update(sqlSet);
			
		}
		
	}
	
	/**
	 * Performs a linear, exact and case-sensitive match. mac must be non-null because equals is
	 * called on it.
	 */
	private static boolean macInList(String mac, String[] macList) {
		
		for (int i=0; i<macList.length; i++) {
			if (mac.equals(macList[i])) return true;
		}
		
		return false;		
	}
	
	/**
	 * Turns a row map into the JSON shape returned to callers, using keys such as DevMac,
	 * ModuleType and Online. Returns null for a row whose deleted flag is not 0, or when a put
	 * throws. The geolocation lookup adds its data to the same object before it is returned.
	 */
	private static JSONObject oneDevice(Map<String, Object> map) {
		
		int deleted = DBDataType.intValue(map, "deleted");
		
		if ( deleted == 0 ) {
			
			String mac = DBDataType.stringValue(map, "mac");
			String moduleType = DBDataType.stringValue(map, "moduleType");
			String version = DBDataType.stringValue(map, "version");
			int online = DBDataType.intValue(map, "online");
			String wanIp = DBDataType.stringValue(map, "wanIp");
			double longitude = DBDataType.doubleValue(map, "longitude");
			double latitude = DBDataType.doubleValue(map, "latitude");
			String upTime = DBDataType.stringValue(map, "upTime");
			String hostName = DBDataType.stringValue(map, "hostName");
			long groupId = DBDataType.longValue(map, "groupId");
			
			JSONObject jsonDev = new JSONObject();
			
			try {
				jsonDev.put("DevMac", mac);
				jsonDev.put("ModuleType", moduleType);
				jsonDev.put("Version", version);
				jsonDev.put("Online", online);
				jsonDev.put("WanIP", wanIp);
				jsonDev.put("Uptime", upTime);
				
				jsonDev.put("HostName", hostName);
				jsonDev.put("longitude", longitude);
				jsonDev.put("latitude", latitude);
				jsonDev.put("groupId", groupId);
				
				// no usable coordinates: locate by WAN IP instead
				if (longitude >= -0.0001 && longitude <= 0.0001 
						&& latitude >= -0.0001 && latitude <= 0.0001) {
					
					// Both coordinates must lie within ±0.0001 for the IP path to be taken. For
					// example, (0.00005, -0.00002) is located by WAN IP, while (0.0002, 0) is
					// passed to the coordinate lookup.
					DB_geo_location.getGeoLocation(jsonDev, wanIp);
					
				} else {
					
					DB_geo_location.getGeoLocation(jsonDev, longitude, latitude);
					
				}
				
				return jsonDev;			
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				return null;
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Returns the device only when both the MAC and the userKey match. Returns null when no row
	 * exists or the row is marked deleted.
	 */
	public static JSONObject getJsonOneDev(String userId, String mac) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(mac.hashCode())
				.append(" and mac='").append(escapeText(mac)).append("'")
				.append(" and userKey='").append(escapeText(userId)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		Map<String, Object> map = helper.queryItem(sql, allKeys);
		
		if (map != null && !map.isEmpty()) {
			JSONObject jsonDev = oneDevice(map);
			return jsonDev;
		}
		
		return null;
		
	}
	
	/**
	 * Scans the list for an entry whose DevMac equals mac. The list builders use it so that only
	 * the first non-deleted row for each MAC is kept. Each call is linear, so building a list is
	 * quadratic in the row count. A JSONException ends the scan and yields null.
	 */
	private static JSONObject findJsonDev(String mac, JSONArray jsonDevList) {
		
		try {
			
			for (int i=0; i<jsonDevList.length(); i++) {

				JSONObject jsonDev = jsonDevList.getJSONObject(i);
				String jsonMac = jsonDev.getString("DevMac");

				if ( jsonMac.equals(mac) ) return jsonDev;
				
			}			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}

	/**
	 * Cache-first paging. It asks BufferDevice for the (uid, groupId, page, num) slice. On a miss,
	 * it loads all of the user's devices, stores them under uid, and then reads the same slice
	 * from the buffer again. Group filtering and paging are done by BufferDevice.
	 */
	public static JSONArray getJsonDevList(long uid, long groupId, int page, int num) {
		
		JSONArray jsnDevList = BufferDevice.getInstance().get(uid, groupId, page, num);
		if ( jsnDevList != null ) return jsnDevList;
		
		jsnDevList = getJsonDevList(uid);
		BufferDevice.getInstance().add(uid, jsnDevList);
		
		jsnDevList = BufferDevice.getInstance().get(uid, groupId, page, num);
		return jsnDevList;
		
	}

	/**
	 * Loads every row for uid regardless of userKey and removes duplicate MACs via findJsonDev.
	 * Deleted rows are dropped by oneDevice.
	 */
	private static JSONArray getJsonDevList(long uid) {

		String sql = new StringBuilder("select * from ").append(table)
				.append(" where uid=").append(uid)
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		JSONArray jsonDevList = new JSONArray();
		List<Map<String, Object>> list = helper.queryList(sql, allKeys);
		
		// An empty result gives an empty array, not null, so the buffer receives an empty list.
		if (list == null || list.size() <= 0) {
			return jsonDevList;
		}
	
		for (int i=0; i<list.size(); i++) {
			
			Map<String,Object> map = list.get(i);
			String mac = DBDataType.stringValue(map, "mac");
			
			JSONObject jsonDev = findJsonDev(mac, jsonDevList);
			if ( jsonDev == null ) {
				
				jsonDev = oneDevice(map);
				if ( jsonDev != null ) jsonDevList.put(jsonDev);
				
			}
			
		}
		
		return jsonDevList;
		
	}

	/**
	 * Like the uid-only loader, but it also requires userKey to equal userId. When macList is
	 * given, only listed MACs are kept; a null macList keeps all of them.
	 */
	public static JSONArray getJsonDevList(String userId, long uid, String[] macList) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where uid=").append(uid)
				.append(" and userKey='").append(escapeText(userId)).append("'")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		JSONArray jsonDevList = new JSONArray();
		List<Map<String, Object>> list = helper.queryList(sql, allKeys);
		
		if (list == null || list.size() <= 0) {
			return jsonDevList;
		}
		
		for (int i=0; i<list.size(); i++) {
			
			Map<String, Object> map = list.get(i);
			String mac = DBDataType.stringValue(map, "mac");
			
			if( macList != null ) {
				if ( !macInList(mac, macList) ) {
					continue;
				}
			}
			
			JSONObject jsonDev = findJsonDev(mac, jsonDevList);
			if (jsonDev == null) {
				
				jsonDev = oneDevice(map);
				if (jsonDev != null) jsonDevList.put(jsonDev);
				
			}
			
		}
		
		return jsonDevList;
		
	}

	/**
	 * Returns true only when a row exists and its online flag is nonzero. An unknown MAC returns
	 * false.
	 */
	public static boolean isOnline(String devMac) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(devMac.hashCode())
				.append(" and mac='").append(escapeText(devMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = new String[] {"online"};
		Map<String, Object> map = helper.queryItem(sql, keys);
		
		if (map != null && map.containsKey("online")) {
			
			int online = DBDataType.intValue(map, "online");
			
			if ( online != 0 ) return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * Returns the MACs of rows whose userKey equals userId. With no macList, the query selects by
	 * uid and userKey. With a macList, the query joins the MACs with " or ", so ["a","b"] gives
	 * where mac='a' or mac='b'. That branch filters by owner only in the loop below.
	 */
	public static String[] getMacList(String userId, long uid, String[] macList) {
		
		ArrayList<String> macArray = new ArrayList<String>();
		
		DBHelper helper = DBHelper.sharedInstance();
		String sql = null;
        
        if (macList == null || macList.length == 0) {
        	sql = new StringBuilder("select * from ").append(table)
        			.append(" where uid=").append(uid)
        			.append(" and userKey='").append(escapeText(userId)).append("'")
        			.toString();        	
        } else {
        	
        	sql = new StringBuilder("select * from ").append(table)
        			.append(" where ").toString();
        	
        	for (int i=0; i<macList.length; i++) {
        		
        		if (i == macList.length-1) {
        			sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[i])).append("'").toString();
        		} else {
        			sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[i])).append("' or ").toString();
        		}        		
        		
        	}        	
        	
        }
        
        String[] keys = new String[]{"userKey","mac"};
        List<Map<String, Object>> list = helper.queryList(sql, keys);
        
        if (list == null || list.size() <= 0) {
        	// No matching rows returns null. Rows found but none owned returns an empty array.
        	macList = null;
        	return macList;
        }
        
        for (int i=0; i<list.size(); i++) {
        	Map<String,Object> map = list.get(i);
        	String ukey = DBDataType.stringValue(map, "userKey");
        	
        	if (ukey != null && ukey.equals(userId)) {
        		
        		String mac = DBDataType.stringValue(map, "mac");
        		macArray.add(mac);
        		
        	}
        	
        }
        
        macList = new String[macArray.size()];
        
        for (int i=0; i<macList.length; i++) {
        	macList[i] = macArray.get(i);
        }
        
        return macList;
		
	}
	
	/**
	 * Claims devices for userId and uid. Among the rows for the listed MACs, only those with a
	 * null or empty userKey are bound through updateUserKey. Devices that already have an owner
	 * are left out. Returns the claimed MACs, or null when the input is empty or no row matches.
	 */
	public static String[] addMacList(String userId, long uid, String[] macList) {
		
		if (macList == null || macList.length == 0) return null;
		
		ArrayList<String> macArray = new ArrayList<String>();
		
        String sql = new StringBuilder("select * from ").append(table)
        		.append(" where ").toString();
        
        for( int j=0; j<macList.length; j++ ) {
        	
        	if( j == macList.length-1 ) {
        		sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[j])).append("'").toString();
        	} else {
        		sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[j])).append("' or ").toString();
        	}

        }
        
        DBHelper helper = DBHelper.sharedInstance();
        String[] keys = new String[]{"userKey","mac"};
        List<Map<String, Object>> list = helper.queryList(sql, keys);
        
        String ukey = null;
        
        if( list == null || list.size() <= 0 ) {
        	
        	macList = null;
        	return macList;
        	
        }
        
        for( int i=0; i<list.size(); i++ ) {
        	
        	Map<String,Object> map = list.get(i);
        	
        	ukey = DBDataType.stringValue(map, "userKey");
        	// A device counts as unclaimed only when its userKey is null or empty. A device owned
        	// by anyone, including this same user, is not re-bound or returned.
        	if (ukey == null || ukey.equals("")) {
        		
        		String mac = DBDataType.stringValue(map, "mac");        		
        		macArray.add(mac);
        		
        		updateUserKey(userId, uid, mac);
        		
        	}
        	
        }
        
        macList = new String[macArray.size()];
        
        for( int i=0; i<macArray.size(); i++ ) {
        	macList[i] = macArray.get(i);
        }
        
        return macList;
        
	}

	/**
	 * Releases devices. Rows whose userKey equals userId get userKey "" and uid -1. Rows with a
	 * blank owner or another owner are skipped. Returns the released MACs, or null when the input
	 * is empty or no row matches.
	 */
	public static String[] delMacList(String userId, String[] macList) {
		
		if (macList == null || macList.length == 0) return null;
		
		ArrayList<String> macArray = new ArrayList<String>();
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where ").toString();
		
		for (int j=0; j<macList.length; j++) {

			if( j == macList.length-1 ) {
				sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[j])).append("'").toString();
			} else {
				sql = new StringBuilder(sql).append("mac='").append(escapeText(macList[j])).append("' or ").toString();
			}
			
		}
		
		DBHelper helper = DBHelper.sharedInstance();
        String[] keys = new String[]{"userKey","mac"};
        List<Map<String, Object>> list = helper.queryList(sql, keys);
		
        String ukey = null;
        
        if( list == null || list.size() <= 0 ) {
        	
        	macList = null;
        	return macList;
        	
        }
        
        for( int i=0; i<list.size(); i++ ) {
        	
        	Map<String,Object> map = list.get(i);
        	
        	ukey = DBDataType.stringValue(map, "userKey");
        	if ( EUtil.isBlank(ukey) ) continue;
        	
        	if (ukey.equals(userId)) {
        		
        		String mac = DBDataType.stringValue(map, "mac");        		
        		macArray.add(mac);
        		
        		updateUserKey("", -1, mac);
        		
        	}
        	
        }
        
        macList = new String[macArray.size()];
        
        for( int i=0; i<macArray.size(); i++ ) {
        	macList[i] = macArray.get(i);
        }
        
        return macList;
        
	}

	/**
	 * Returns the stored userKey for the MAC, or "" when no row exists.
	 */
	public static String getUserId(String mac) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(mac.hashCode())
				.append(" and mac='").append(escapeText(mac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = new String[] {"userKey"};
		Map<String, Object> map = helper.queryItem(sql, keys);
		
		if (map != null && !map.isEmpty()) {
			String userId = DBDataType.stringValue(map, "userKey");
			return userId;
		}
		
		return "";
		
	}

	/** The version the device last logged in with ("" for an unknown device). */
	public static String getVersion(String mac) {
		// Unlike the other lookups, this one passes the MAC as a bound parameter and matches on
		// mac alone, without machash. If several rows share the MAC, the first row returned
		// supplies the version.
		List<Map<String, Object>> list = DBHelper.sharedInstance().queryList("select version from " + table + " where mac=?",
				new Object[] { mac }, new String[] { "version" });
		return list == null || list.isEmpty() ? "" : DBDataType.stringValue(list.get(0), "version");
	}

	/**
	 * Reads the device's moduleType, then asks DB_iot_firmware for the URL matching that type,
	 * fileType and subType. An unknown MAC returns "".
	 */
	public static String getFirmwareUrl(String devMac, String fileType, String subType) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where machash=").append(devMac.hashCode())
				.append(" and mac='").append(escapeText(devMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = new String[]{"moduleType"};
		Map<String, Object> map = helper.queryItem(sql, keys);
		
		if (map != null && !map.isEmpty()) {
			
			String devType = DBDataType.stringValue(map, "moduleType");
			String url = DB_iot_firmware.getUrlByteModuleType(devType, fileType, subType);
			
			return url;
			
		}
		
		return "";
		
	}

	/**
	 * Pages are zero-based, and start is page*num. For example, page 2 with num 50 gives limit
	 * 100,50, which is the 101st through 150th rows in the order the database returns them. Each
	 * entry holds mac, userKey and uid.
	 */
	public static List<KVList> getMacList(int page, int num) {
		
		int start = page*num;
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" limit ").append(start).append(",").append(num)
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = new String[]{"mac","userKey","uid"};
		List<KVList> devList = new ArrayList<KVList>();
		List<Map<String, Object>> list = helper.queryList(sql, keys);
		
		if (list == null || list.size() <= 0) {
			return devList;
		}
		
		for (int i=0; i<list.size(); i++) {
			
			Map<String, Object> map = list.get(i);
			String mac = DBDataType.stringValue(map, "mac");
			String userKey = DBDataType.stringValue(map, "userKey");
			long uid = DBDataType.longValue(map, "uid");
			
			KVList kvl = new KVList();
			kvl.put("mac", mac);
			kvl.put("userKey", userKey);
			kvl.put("uid", uid);
			
			devList.add(kvl);			
			
		}
		
		return devList;
		
	}
	
	/**
	 * Looks the row up by mac text alone and writes DevMac.hashCode() into the hash column. The
	 * machash-based lookups elsewhere find a row only when its stored hash equals that value.
	 */
	public static void updateMacHash(String DevMac) {
		
		String sql = new StringBuilder("select * from ").append(table)
				.append(" where mac='").append(escapeText(DevMac)).append("'")
				.append(" limit 1")
				.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);		
		
		if (isExist) {
			
			String sets = "";
			sets = DBStrHelper.addFeild(sets, "macHash", DevMac.hashCode());
			
			String sqlSet = new StringBuilder("update ").append(table)
					.append(" set ").append(sets)
					.append(" where mac='").append(escapeText(DevMac)).append("'")
					.toString();

			helper.update(sqlSet);
			
		}
		
	}
	
}
