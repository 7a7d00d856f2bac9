/*
 * Reads the iot_user table to map a numeric user id to its userKey and back, and to check whether
 * a userKey exists. Each lookup counts a row only when its enabled column is 1. The two getters
 * read enabled from the row and answer null or -1 otherwise, while isExist puts enabled=1 into the
 * query itself and returns 0 or -10005.
 */
package dalnovel.database;

import java.util.Map;

public class DB_iot_user
{
	// 表名
	private static String table = "iot_user";

	/**
	 * 根据userId获取userKey，用户不可用时返回null
	 */
	public static String getUserKeyByUserId(long userId) {
		// userId is a long, so it is appended directly, without quotes or escaping.
		String sql = new StringBuilder()
				.append("select * from ").append(table)
				.append(" where id=").append(userId)
				.append(" limit 1").toString();

		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = {"userKey", "enabled"};

		Map<String, Object> map = helper.queryItem(sql, keys);
		if( map != null && !map.isEmpty() ){
			int enabled = DBDataType.intValue(map, "enabled");
			if( enabled == 1 ){ // 用户可用
				String userKey = DBDataType.stringValue(map, "userKey");
				return userKey;
			}
		}
		return null;
	}

	/**
	 * 根据userKey获取userId
	 */
	public static long getUidByUserKey(String userKey) {
		String sql = new StringBuilder()
				.append("select * from ").append(table)
				.append(" where userKey='").append(escape(userKey))
				.append("' limit 1").toString();

		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = {"id", "enabled"};

		Map<String, Object> map = helper.queryItem(sql, keys);
		if( map != null && !map.isEmpty() ){
			int enabled = DBDataType.intValue(map, "enabled");
			if( enabled == 1 ){ // 用户可用
				long uid = DBDataType.longValue(map, "id");
				return uid;
			}
		}
		// -1 covers both an unknown userKey and a user whose enabled flag is not 1.
		return -1;
	}

	public static int isExist(String userKey) {
		String sql = new StringBuilder()
					.append("select * from ").append(table)
					.append(" where userKey='").append(escape(userKey))
					.append("' and enabled=1")
					.append(" limit 1").toString();

		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		if (isExist) {
			return 0;
		}

		return -10005;
	}

	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
