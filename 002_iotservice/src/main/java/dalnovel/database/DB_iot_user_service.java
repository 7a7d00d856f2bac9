/*
 * Resolves a service key to the user who owns it through the iot_user_service table. One method
 * returns the bare user id; the other joins iot_user and returns the userKey and uid. Each method
 * falls back to 0 or null when no row matches or the flags mark the owner as unusable.
 */
package dalnovel.database;

import java.util.Map;

import util.KVList;

public class DB_iot_user_service {
	// 表名
	private static String table = "iot_user_service";

    /**
	 * 根据serviceKey获取userId，不可用时返回0
     */
    public static long getUserIdByServId(String servId) {
        String sql = new StringBuilder()
				.append("select * from ").append(table)
				.append(" where serviceKey='").append(escape(servId)).append("'").toString();

		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = {"userId", "enabled", "deleted"};

		Map<String, Object> map = helper.queryItem(sql, keys);
		if( map != null && !map.isEmpty() ){
			//enabled为0，禁用即不可用，deleted为1，删除即不可用
			int enabled = DBDataType.intValue(map, "enabled");
			int deleted = DBDataType.intValue(map, "deleted");
			if( enabled == 1 && deleted == 0 ){ // 用户可用
				long userId = DBDataType.longValue(map, "userId");
				return userId;
			}
		}

        // 0 stands alike for no row, a disabled link and a deleted link.
        return 0L;
    }

	public static KVList getUserKeyByServId(String servId) {
		String sql = new StringBuilder()
				.append("select iot_user.* from iot_user,iot_user_service where ")
				.append("iot_user_service.serviceKey='").append(escape(servId)).append("'")
				.append(" and iot_user_service.userId=iot_user.id").toString();

		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = {"userKey", "id", "enabled"};

		Map<String, Object> map = helper.queryItem(sql, keys);
		if( map != null && !map.isEmpty() ){
			// Only iot_user columns are selected, so this enabled flag belongs to the user; the
			// link's own enabled and deleted columns play no part in this method.
			int enabled = DBDataType.intValue(map, "enabled");
			if( enabled == 1 ){
				KVList kvl = new KVList();

				String userKey = DBDataType.stringValue(map, "userKey");
				kvl.put("userKey", userKey);

				long uid = DBDataType.longValue(map, "id");
				kvl.put("uid", uid);

				return kvl;
			}
		}

		return null;
	}

	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}


}
