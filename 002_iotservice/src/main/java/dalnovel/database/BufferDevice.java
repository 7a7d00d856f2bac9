/*
 * Keeps an in-memory, process-wide cache of device JSON objects grouped per user and per group, so
 * device lists can be paged without a database query. mapDevices holds one JSON object per MAC,
 * and each user record keeps ordered MAC lists per group id that point into that map. add fills
 * both structures, del drops a user and all of that user's MACs, and get walks the MAC lists to
 * return a page of cached objects. The public methods are synchronized on the single instance, so
 * the shared map and list change under one lock.
 */
package dalnovel.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class BufferDevice
{
	/**
	 * Holds one group's MACs in insertion order. Duplicates are not filtered, so adding the same
	 * MAC twice lists it twice.
	 */
	class GInfo
	{
		long gid;
		List<String> macList = new ArrayList<>();

		GInfo( long gid )
		{
			this.gid = gid;
		}

		void add ( String mac )
		{
			macList.add( mac );
		}

		/**
		 * Returns up to num cached objects starting at index pos, and prunes MACs that are no
		 * longer in mapDevices as it goes. i is stepped back after each removal so the element
		 * shifted into that slot is not skipped. Example: the list [A,B,C] with B uncached, pos 0
		 * and num 2 yields A and C and leaves [A,C].
		 */
		JSONArray getList( int pos, int num, Map<String, JSONObject> mapDevices )
		{
			JSONArray jsnRet = new JSONArray();
			// 从 pos 开始取设备, 不在缓存中的 MAC 从列表中移除
			for ( int i = pos; i < macList.size(); i ++ )
			{
				String mac = macList.get( i );
				if ( mapDevices.containsKey( mac ) )
				{
					jsnRet.put( mapDevices.get( mac ) );
					if ( -- num <= 0 )
					{
						break;
					}
				}
				else
					macList.remove( i -- );
			}
			return jsnRet;
		}
	}

	class UInfo
	{
		long uid;
		/**
		 * Creation time in milliseconds.
		 */
		long time; // 时间戳
		List<GInfo> gInfoList = new ArrayList<>();

		UInfo( long uid )
		{
			this.uid = uid;
			time = EUtil.getNowMillis();
		}

		void add( long gid, String mac )
		{
			GInfo gi = find ( gid );
			if ( gi == null )
			{
				gi = new GInfo( gid );
				gInfoList.add( gi );
			}
			gi.add( mac );
		}

		private GInfo find ( long gid )
		{
			Iterator<GInfo> iterator = gInfoList.iterator();
			while ( iterator.hasNext() )
			{
				GInfo gi = iterator.next();
				if ( gi.gid == gid )
					return gi;
			}
			return null;
		}
	}
	/**
	 * Keyed by MAC, so a MAC shared by two users holds only the object stored last, and deleting
	 * either user removes it for both.
	 */
	private Map<String, JSONObject> mapDevices = new HashMap<>();
	private List<UInfo> listUserGroup = new ArrayList<>();

	//----------------------------------------------------------------------------------------------------
	private static BufferDevice instance = new BufferDevice();
	private BufferDevice()
	{

	}

	public static BufferDevice getInstance()
	{
		return instance;
	}

	//----------------------------------------------------------------------------------------------------
	public synchronized void add( long uid, JSONArray jsnDevList )
	{
		if ( jsnDevList == null || jsnDevList.length() <= 0 )
			return;

		UInfo ui = find( uid );
		if ( ui == null )
		{
			ui = new UInfo( uid );
			listUserGroup.add( ui );
		}

		try
		{
			for ( int i = 0; i < jsnDevList.length(); i ++ )
			{
				JSONObject jsnDev = jsnDevList.getJSONObject( i );
				// A device lacking DevMac or groupId throws, which ends the loop; devices already
				// added stay cached.
				String mac = jsnDev.getString( "DevMac" );
				long gid = jsnDev.getLong( "groupId" );
		
				ui.add( gid, mac );
				mapDevices.put( mac, jsnDev );
			}
		} catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	public synchronized void del( int uid )
	{
		UInfo ui = find( uid );
		if ( ui == null )
			return;

		// 删除设备
		List<GInfo> gInfoList = ui.gInfoList;
		for ( int i = 0; i < gInfoList.size(); i ++ )
		{
			GInfo gi = gInfoList.get( i );
			for ( String mac : gi.macList )
				mapDevices.remove(  mac );
		}

		// 删除用户
		listUserGroup.remove( ui );
	}

	private synchronized UInfo find( long uid )
	{
		Iterator<UInfo> iterator = this.listUserGroup.iterator();
		while ( iterator.hasNext() )
		{
			UInfo ui = iterator.next();
			if ( ui.uid == uid )
				return ui;
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------------
	public synchronized JSONArray get( long uid, long gid, int page, int num )
	{
		UInfo ui = find( uid );
		if ( ui == null )
			return null;

		// The offset is counted in devices, not pages: page 1 with num 10 starts at the eleventh
		// device.
		int findPos = page * num;
		int remain = num;
		JSONArray jsnList = new JSONArray();

		// A gid of 0 pages across all groups in the order they were first seen. Whole groups whose
		// size is at most the remaining offset are skipped. For example, with group sizes 3 and 5,
		// page 1 and num 2 give offset 2, so one device comes from index 2 of the first group and
		// one from index 0 of the second. Sizes are read before getList prunes, so uncached MACs
		// still count toward the offset.
		if ( gid == 0 )
		{
			for ( int i = 0; i < ui.gInfoList.size(); i ++ )
			{
				GInfo gi = ui.gInfoList.get( i );
				int gnum = gi.macList.size();
				if ( findPos >= gnum )
				{
					findPos -= gnum;
				}
				else
				{
					JSONArray jsn = gi.getList( findPos, remain, mapDevices );
					if ( jsn != null && jsn.length() > 0 )
					{
						for ( int j = 0; j < jsn.length(); j ++ )
							jsnList.put( jsn.opt( j ) );
						findPos = 0;
						remain -= jsn.length();
						if ( remain <= 0 )
							break;
					}
				}
			}
		}
		else
		{
			GInfo gi = ui.find( gid );
			if ( gi != null )
			{
				JSONArray jsn = gi.getList( findPos, remain, mapDevices );
				if ( jsn != null && jsn.length() > 0 )
				{
					jsnList = jsn;
				}
			}
		}
		// An unknown uid returns null above, while an unknown gid or a page past the end returns
		// an empty array.
		return jsnList;
	}

	public void checkTime()
	{
		
	}
}
