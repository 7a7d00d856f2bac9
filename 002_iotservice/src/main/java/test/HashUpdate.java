/*
 * One-off maintenance run that pages through the device and service tables 100 rows at a time.
 * Each device gets its gid reset to 0; if it has no positive uid, its MAC hash is also updated and
 * the uid looked up by userKey is written. A service row is updated only when its serviceKeyHash
 * is 0.
 */
package test;

import dalnovel.Prof;
import dalnovel.database.DBHelper;
import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_service;
import dalnovel.database.DB_iot_user;

import java.util.List;

import util.KVList;

public class HashUpdate {

	public static void main(String[] args) {
		Prof prof = Prof.sharedInstance();
		prof.init();
		DBHelper.doInit(2);
		int page = 0;
		int num = 100;
		int updateNum = 0;
		while (true)
		{
			List<KVList> devList = DB_iot_device.getMacList(page, num);
			if (devList != null && devList.size() > 0)
			{
				for (KVList kvl : devList)
				{
					String mac = kvl.getStringValue("mac");
					String userKey = kvl.getStringValue("userKey");
					DB_iot_device.updateGid(mac, 0L);
					int ouid = kvl.getIntValue("uid");
					if (ouid <= 0)
					{
						DB_iot_device.updateMacHash(mac);
						long uid = DB_iot_user.getUidByUserKey(userKey);
						DB_iot_device.addUpdate(null, mac, null, null, null, null, null, null, null, null, null, null, null, null, uid, null);
					}
					// Counts every device row visited, not only those whose hash was rewritten.
					updateNum ++;
				}
			}
			// A null or short page ends the loop; for example, 250 rows give pages of 100, 100 and
			// 50, and the loop stops after page 2.
			if ((devList == null) || (devList.size() < num))
				break;
			page ++;
			System.out.println("HashUpdate DeviceTable, updateNum=" + updateNum + ",page=" + page);
		}
		System.out.println("HashUpdate DeviceTable, total updateNum=" + updateNum);
		page = 0;
		updateNum = 0;
		while (true)
		{
			List<KVList> servList = DB_iot_service.getServiceKeyList(page, num);
			if (servList != null && servList.size() > 0)
			{
				for (KVList kvl : servList)
				{
					String serviceKey = kvl.getStringValue("serviceKey");
					String serialId = kvl.getStringValue("serialId");
					int ohash = kvl.getIntValue("serviceKeyHash");
					// Rows that already have a nonzero hash are skipped and not counted.
					if (ohash == 0)
					{
						DB_iot_service.updateServiceKeyHash(serviceKey, serialId);
						updateNum ++;
					}
				}
			}
			if ((servList == null) || (servList.size() < num))
				break;
			page ++;
		}
		System.out.println("HashUpdate ServiceTable, updateNum=" + updateNum);
	}

}
