package dalnovel.database;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Place names for device JSON (table geo_location). Each row names one place in one language
 * and covers an IPv4 range (ipStart..ipEnd as numbers) and a point (latitude, longitude). The
 * device gets "Address":[{Language, Country, Province, City}], one entry per language.
 */
public class DB_geo_location
{
	private static String table = "geo_location";
	private static String[] allKeys = { "language", "country", "province", "city" };

	public static void getGeoLocation( JSONObject dev, String wanIp )
	{
		if ( ! EUtil.isIpAddress( wanIp ) )
			return;
		long ip = EUtil.strIpToInt( wanIp );
		String sql = "select * from " + table + " where ipStart<=? and ipEnd>=?";
		put( dev, DBHelper.sharedInstance().queryList( sql, new Object[] { ip, ip }, allKeys ) );
	}

	/**
	 * The place whose point lies nearest to (lon, lat).
	 */
	public static void getGeoLocation( JSONObject dev, double lon, double lat )
	{
		String sql = "select * from " + table + " where latitude=(select latitude from " + table
				+ " order by (latitude-?)*(latitude-?)+(longitude-?)*(longitude-?) limit 1)"
				+ " and longitude=(select longitude from " + table
				+ " order by (latitude-?)*(latitude-?)+(longitude-?)*(longitude-?) limit 1)";
		Object[] params = { lat, lat, lon, lon, lat, lat, lon, lon };
		put( dev, DBHelper.sharedInstance().queryList( sql, params, allKeys ) );
	}

	private static void put( JSONObject dev, List<Map<String, Object>> list )
	{
		if ( list == null || list.isEmpty() )
			return;
		try
		{
			JSONArray addrList = new JSONArray();
			for ( Map<String, Object> map : list )
			{
				JSONObject addr = new JSONObject();
				addr.put( "Language", DBDataType.stringValue( map, "language" ) );
				addr.put( "Country", DBDataType.stringValue( map, "country" ) );
				addr.put( "Province", DBDataType.stringValue( map, "province" ) );
				addr.put( "City", DBDataType.stringValue( map, "city" ) );
				addrList.put( addr );
			}
			dev.put( "Address", addrList );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}
}
