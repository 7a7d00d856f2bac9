package dalnovel.database;

import common.ModuleVer;
import common.OtherVer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware files offered per module type (table iot_firmware). Each row is one file: Type APP,
 * WEB or GUART, its version and download URL. The newest row (highest id) of each kind wins.
 */
public class DB_iot_firmware
{
	private static String table = "iot_firmware";
	private static String[] allKeys = { "id", "moduleType", "type", "version", "url" };

	private static Map<String, ModuleVer> load( String[] moduleTypes )
	{
		String sql = "select * from " + table;
		Object[] params = new Object[0];
		if ( moduleTypes != null && moduleTypes.length > 0 )
		{
			StringBuilder sb = new StringBuilder( sql ).append( " where moduleType in (" );
			for ( int i = 0; i < moduleTypes.length; i ++ )
				sb.append( i == 0 ? "?" : ",?" );
			sql = sb.append( ")" ).toString();
			params = moduleTypes;
		}
		sql += " order by id";

		Map<String, ModuleVer> mvMap = new LinkedHashMap<String, ModuleVer>();
		List<Map<String, Object>> list = DBHelper.sharedInstance().queryList( sql, params, allKeys );
		if ( list == null )
			return mvMap;
		for ( Map<String, Object> map : list )
		{
			String moduleType = DBDataType.stringValue( map, "moduleType" );
			String type = DBDataType.stringValue( map, "type" );
			if ( moduleType == null || type == null )
				continue;
			ModuleVer mv = mvMap.get( moduleType );
			if ( mv == null )
			{
				mv = new ModuleVer( moduleType );
				mvMap.put( moduleType, mv );
			}
			int id = DBDataType.intValue( map, "id" );
			String ver = DBDataType.stringValue( map, "version" );
			String url = DBDataType.stringValue( map, "url" );
			if ( type.equalsIgnoreCase( ModuleVer.APP_TYPE ) )
				mv.putAppVer( id, ver, url );
			else
				mv.addOtherVer( id, type, ver, url );
		}
		return mvMap;
	}

	/**
	 * [{ModuleType, Version, Others:[{Type, Ver}]}] for the given module types (null = all).
	 */
	public static JSONArray getVerList( String[] moduleTypes )
	{
		JSONArray jsonList = new JSONArray();
		try
		{
			for ( ModuleVer mv : load( moduleTypes ).values() )
			{
				JSONObject json = new JSONObject();
				json.put( "ModuleType", mv.moduleType );
				json.put( "Version", mv.appVer == null ? "" : mv.appVer );
				JSONArray others = new JSONArray();
				for ( OtherVer ov : new ArrayList<OtherVer>( mv.otherVerList ) )
				{
					JSONObject jo = new JSONObject();
					jo.put( "Type", ov.type );
					jo.put( "Ver", ov.ver );
					others.put( jo );
				}
				json.put( "Others", others );
				jsonList.put( json );
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		return jsonList;
	}

	/**
	 * URL of the newest file of fileType (APP, WEB, GUART + subType) for the module type; "" when
	 * there is none.
	 */
	public static String getUrlByteModuleType( String moduleType, String fileType, String subType )
	{
		if ( moduleType == null || fileType == null )
			return "";
		ModuleVer mv = load( new String[] { moduleType } ).get( moduleType );
		if ( mv == null )
			return "";
		String url = mv.getUrl( fileType, subType );
		return url == null ? "" : url;
	}
}
