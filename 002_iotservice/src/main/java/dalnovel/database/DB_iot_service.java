/*
 * Stores and looks up device service rows in the iot_service table, keyed by a service key plus a
 * serial id. addUpdate is the entry point for writes. It asks isExist whether the pair already has
 * a row, then either calls update to rewrite that row and mark it online, or calls insert to add a
 * new online row. Each insert also stores the key's Java String.hashCode in serviceKeyHash, and
 * isExist and update filter on that number together with the full key. getServiceKeyList pages
 * through the key, serial and stored hash, and updateServiceKeyHash rewrites the stored hash from
 * the key itself.
 */
package dalnovel.database;

import common.DBStrHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.EUtil;
import util.KVList;

public class DB_iot_service 
{
	// 表名
	private static String table = "iot_service";

	/**
	 * 插入一条服务记录，serviceKey或serialId为空时返回false
	 */
	private static boolean insert(Double latitude, String localIp, Integer localPort, Double longitude, 
				String serialId, String serviceKey, String serviceName, String wanIp, Integer wanPort) {

		// Both identifiers are required because isExist and update find a row by this pair; if
		// either is blank, nothing is written.
		if( EUtil.isBlank(serviceKey) || EUtil.isBlank(serialId) ){
			return false;
		}
	
		// Slot 0 collects the column names and slot 1 the matching values, in the same order, for
		// the insert statement below.
		String[] list = {"", ""}; 
		DBStrHelper.addKV(list, "latitude", latitude, 6);
		DBStrHelper.addKV(list, "localIp", localIp);
		DBStrHelper.addKV(list, "localPort", localPort);
		DBStrHelper.addKV(list, "longitude", longitude, 6);
		DBStrHelper.addKV(list, "serialId", serialId);
		DBStrHelper.addKV(list, "serviceKey", serviceKey);
		// Storing the key's hash lets isExist and update filter on an integer column as well as
		// comparing the full key string.
		DBStrHelper.addKV(list, "serviceKeyHash", serviceKey.hashCode());
		DBStrHelper.addKV(list, "serviceName", serviceName);
		DBStrHelper.addKV(list, "wanIp", wanIp);
		DBStrHelper.addKV(list, "wanPort", wanPort);
		DBStrHelper.addKV(list, "online", 1);
		DBStrHelper.addKV(list, "time", EUtil.getDateString(null));
		String sql = new StringBuilder()
					.append("insert into ").append(table).append("(")
					.append(list[0])
					.append(") values").append("(")
					.append(list[1]).append(")").toString();

		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);
		
		return true;
	}

	/**
	 * 按serviceKey更新服务记录，serviceKey为空时返回false
	 */
	private static boolean update(Double latitude, String localIp, Integer localPort, Double longitude, 
				String serialId, String serviceKey, String serviceName, String wanIp, Integer wanPort,
				Integer online ) {
		// Unlike insert, only the key is checked here; addUpdate reaches this method only after
		// isExist has found a row for the same key and serial.
		if (EUtil.isBlank(serviceKey)){
			return false;
		}

		// The set list leaves out serviceKey and serviceKeyHash, so an update never changes the
		// key a row is found by; serialId is set to the same value it is matched on.
		String sets = "";
 		sets = DBStrHelper.addFeild(sets, "latitude", latitude, 6);
		sets = DBStrHelper.addFeild(sets, "localIp", localIp);
		sets = DBStrHelper.addFeild(sets, "localPort", localPort);
		sets = DBStrHelper.addFeild(sets, "longitude", longitude, 6);
		sets = DBStrHelper.addFeild(sets, "serialId", serialId);
		sets = DBStrHelper.addFeild(sets, "serviceName", serviceName);
		sets = DBStrHelper.addFeild(sets, "wanIp", wanIp);
		sets = DBStrHelper.addFeild(sets, "wanPort", wanPort);
		sets = DBStrHelper.addFeild(sets, "time", EUtil.getDateString(null) );
		sets = DBStrHelper.addFeild(sets, "online", online);

		// serviceKey is compared as well as the hash because different keys can share a hash: "Aa"
		// and "BB" both give 2112. serialId is matched too, so only the row of this device is
		// rewritten.
		String sql = new StringBuilder()
				.append("update ").append(table).append(" set ").append(sets)
				.append(" where ")
				.append("serviceKeyHash=").append(serviceKey.hashCode())
				.append(" and serviceKey='").append(escape(serviceKey)).append("'")
				.append(" and serialId='").append(escape(serialId)).append("'").toString();
		
		DBHelper helper = DBHelper.sharedInstance();
		helper.update(sql);

		return true;
	}

	/**
	 * @return ret, = 0, exist, < 0, not exist.
	 */
	public static int isExist(String servId, String serialId) {
		// servId must not be null, because its hashCode is taken while the query is built.
		String sql = new StringBuilder()
					.append("select * from ").append(table)
					.append(" where ")
					.append("serviceKeyHash=").append(servId.hashCode())
					.append(" and serviceKey='").append(escape(servId)).append("'")
					.append(" and serialId='").append(escape(serialId)).append("'").toString();

		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		if (isExist) {
			return 0;
		}

		return -10004;
	}


	public static void addUpdate(String servId, String serialId, String strIp, Integer port, String localIp,
								 Integer localPort, String servName, Double longitude, Double latitude) {

		// 记录存在则更新并设为在线，否则插入
		if (isExist(servId, serialId) == 0) {
			update(latitude, localIp, localPort, longitude, serialId, servId, servName, strIp, port, 1);
		} else {
			insert(latitude, localIp, localPort, longitude, serialId, servId, servName, strIp, port);
		}
	}

	/**
	 * 分页获取serviceKey、serialId和serviceKeyHash列表
	 */
	public static List<KVList> getServiceKeyList(int page, int num) {
		// The offset is page times num, with pages counted from 0: page 2 with num 20 gives "limit
		// 40,20", which is rows 41 to 60.
		int start = page * num;
		String sql = new StringBuilder()
				.append("select * from ").append(table)
				.append(" limit ").append(start).append(",").append(num).toString();

		DBHelper helper = DBHelper.sharedInstance();
		String[] keys = {"serviceKey", "serialId", "serviceKeyHash"};

		List<KVList> devList = new ArrayList<KVList>();
		List<Map<String, Object>> list = helper.queryList(sql, keys);
		// A null or empty result falls through to the same empty list, so callers never receive
		// null.
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);

				String serviceKey = DBDataType.stringValue(map, "serviceKey");
				String serialId = DBDataType.stringValue(map, "serialId");
				int serviceKeyHash = DBDataType.intValue(map, "serviceKeyHash");

				KVList kvl = new KVList();
				kvl.put("serviceKey", serviceKey);
				kvl.put("serialId", serialId);
				kvl.put("serviceKeyHash", serviceKeyHash);

				devList.add(kvl);
			}

			return devList;
		}

		return devList;
	}


	/**
	 * 如果记录存在,重新设置serviceKeyHash.
	 */
	public static void updateServiceKeyHash(String serviceKey, String serialId) {
		// The lookup leaves serviceKeyHash out of the where clause, so it still finds a row whose
		// stored hash differs from the key's hashCode.
		String sql = new StringBuilder()
				.append("select * from ").append(table)
				.append(" where serviceKey='").append(escape(serviceKey)).append("'")
				.append(" and serialId='").append(escape(serialId)).append("'")
				.append(" limit 1").toString();

		DBHelper helper = DBHelper.sharedInstance();
		boolean isExist = helper.queryExist(sql);
		if (isExist) {
			String sets = "";
			sets = DBStrHelper.addFeild(sets, "serviceKeyHash", serviceKey.hashCode() );

			String sqlSet = new StringBuilder()
					.append("update ").append(table).append(" set ").append(sets)
					.append(" where")
					.append(" serviceKey='").append(escape(serviceKey)).append("'")
					.append(" and serialId='").append(escape(serialId)).append("'").toString();
			helper.update(sqlSet);
		}
	}

	/**
	 * Doubles each backslash and each single quote so the value can sit inside a quoted SQL
	 * literal: a'b becomes a''b. null is returned unchanged.
	 */
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
