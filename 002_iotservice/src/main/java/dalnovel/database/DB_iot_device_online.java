/*
 * Appends one history row per online-state change, stamped with EUtil.getTimeString(null), through
 * the shared DBHelper with bound parameters.
 */
package dalnovel.database;

import util.EUtil;

/**
 * Log of device online/offline changes (table iot_device_online).
 */
public class DB_iot_device_online
{
	private static String table = "iot_device_online";

	public static void insert( int deviceId, int online )
	{
		String sql = "insert into " + table + "(deviceId,online,time) values(?,?,?)";
		DBHelper.sharedInstance().update( sql, new Object[] { deviceId, online, EUtil.getTimeString( null ) } );
	}
}
