/*
 * Keeps the groups each user owns in the iot_user_group table, one row per uid and gid pair,
 * holding a name, a password, a description and an enabled flag. addUpdate calls isExist, then
 * either updates the name and password or inserts a new enabled row. delete disables the row
 * instead of removing it. Reads see only enabled rows: getGPwd feeds checkPwd, and getGroupList
 * turns a user's enabled groups into JSON.
 */
package dalnovel.database;

import common.DBStrHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class DB_iot_user_group {

	// 表名
	private static String table = "iot_user_group";

	/**
	 * Columns requested from the helper by getGPwd and getGroupList.
	 */
	private static String[] allKeys = {"uid", "gid", "name", "pwd", "descript"};

	/**
	 * uid: user id,
	 * gid：组ID
	 */
	private static boolean insert(Long uid, Long gid, String gname, String gpwd)
	{
		// A negative uid is rejected, while any non-null gid, including 0, is accepted.
		if (uid == null || gid == null || uid < 0 ) {
			return false;
		}

		String[] list = {"", ""};
		DBStrHelper.addKV(list, "enabled", 1);
		DBStrHelper.addKV(list, "uid", uid);
		DBStrHelper.addKV(list, "gid", gid);
		DBStrHelper.addKV(list, "name", gname);
		DBStrHelper.addKV(list, "pwd", gpwd);

		String sql = new StringBuilder()
					.append("insert into ").append(table).append("(")
					.append(list[0])
					.append(") values").append("(")
					.append(list[1]).append(")").toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		return true;
	}

	private static boolean update(Long uid, Long gid, String name, String pwd, Integer enabled) {
		
		if (uid == null || gid == null || uid < 0){
			return false;
		}

		String sets = "";
		sets = DBStrHelper.addFeild(sets, "name", name);
		sets = DBStrHelper.addFeild(sets, "pwd", pwd);
		sets = DBStrHelper.addFeild(sets, "enabled", enabled);

		String sql = new StringBuilder()
					.append("update ").append(table).append(" set ").append(sets)
					.append(" where uid=").append(uid)
					.append(" and gid=").append(gid).toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);

		return true;
	}

	/**
	 * 删除group时update为enabled=0
	 */
	public static void delete(long uid, long gid) {
		// isExist ignores enabled, so a group that is already disabled still matches and is
		// written with enabled 0 again.
		if( isExist(uid, gid) ){
			update(uid, gid, null, null, 0);
		}
	}

	public static boolean isExist(Long uid, long gid) {
		String sql = new StringBuilder()
					.append("select * from ").append(table)
					.append(" where uid=").append(uid)
					.append(" and gid=").append(gid)
					.append(" limit 1").toString();

		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		return isExist;
	}

	//添加或者更新，如果存在这更新，不存在则添加
	public static void addUpdate(Long uid, Long gid, String gname, String gpwd) {
		// Because isExist also matches disabled rows, addUpdate on a deleted group takes the
		// update path with enabled null rather than inserting a new row.
		if( isExist(uid, gid) ){
			update(uid, gid, gname, gpwd, null);
		}else {
			insert(uid, gid, gname, gpwd);
		}
	}

	/**
	 * The group's description (IOTService's Descript).
	 */
	public static void setDescript(long uid, long gid, String descript) {
		// Uses bound parameters instead of building SQL text; if no row has this uid and gid, the
		// statement changes nothing.
		DBHelper.sharedInstance().update("update " + table + " set descript=? where uid=? and gid=?",
				new Object[] { descript, uid, gid });
	}

	/**
	 * @return groupPwd; for a missing or disabled group null, or an empty string for the default
	 *         group 0, which has no row.
	 */
	public static String getGPwd(long uid, long gid) {
		String sql = new StringBuilder()
					.append("select * from ").append(table)
					.append(" where uid=").append(uid)
					.append(" and gid=").append(gid)
					.append(" and enabled=1")
					.toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		Map<String, Object> map = helper.queryItem(sql, allKeys);
		
		if(map != null && !map.isEmpty()){
			String pwd = DBDataType.stringValue(map, "pwd");
			return pwd;
		}

		// Group 0 without an enabled row yields "", an empty password, while any other missing or
		// disabled gid yields null: gid 0 gives "", gid 5 gives null.
		return gid == 0 ? "" : null;
	}

	/**
	 * @return true, or false.
	 */
	public static boolean checkPwd(long uid, long gid, String pwd) {
		// A null tmp means there is no usable group, so both checks below fail whatever pwd is:
		// gid 5 with no row always returns false.
		String tmp = getGPwd(uid, gid);
		if( tmp != null && tmp.equals(pwd) ){
			return true;
		}

		// A blank stored password matches a blank pwd, but only for an enabled group or group 0.
		if( tmp != null && EUtil.isBlank(tmp) && EUtil.isBlank(pwd) ){
			return true;
		}

		return false;
	}

	/**
	 * 获取用户的组列表信息
	 */
	public static JSONArray getGroupList(long uid) {
		String sql = new StringBuilder()
					.append("select * from ").append(table)
					.append(" where uid=").append(uid)
					.append(" and enabled=1").toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		JSONArray jsnGroupList = new JSONArray();
		List<Map<String, Object>> list = helper.queryList(sql, allKeys);
		 
		if( list != null && list.size() > 0 ){
			for(int i = 0; i < list.size(); i++){
				Map<String, Object> map = list.get(i);

				try {
					JSONObject jsnGroup = new JSONObject();
					jsnGroup.put("uid", DBDataType.longValue(map, "uid") );
					jsnGroup.put("gid", DBDataType.longValue(map, "gid") );
					jsnGroup.put("gname", DBDataType.stringValue(map, "name") );
					jsnGroup.put("gpwd", DBDataType.stringValue(map, "pwd") );
					// the same under IOTService's names (iotservice.device.group.DevGroupManager)
					jsnGroup.put("groupId", DBDataType.longValue(map, "gid") );
					jsnGroup.put("GName", DBDataType.stringValue(map, "name") );
					jsnGroup.put("ServKey", DBDataType.stringValue(map, "pwd") );
					String descript = DBDataType.stringValue(map, "descript");
					// org.json drops a key when put is given null, so mapping a null description
					// to "" keeps Descript present in every object.
					jsnGroup.put("Descript", descript == null ? "" : descript );

					jsnGroupList.put(jsnGroup);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return jsnGroupList;
		}
		
		return jsnGroupList;
	}

}
