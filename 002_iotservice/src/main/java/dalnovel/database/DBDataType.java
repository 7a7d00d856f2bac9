/*
 * Reads typed values out of the row maps returned by DBHelper queries, where a column object may
 * arrive as any boxed numeric type or as a Boolean. Each reader narrows or widens what it finds
 * instead of casting directly. Each returns 0, false or null when the key is missing or holds some
 * other type.
 */
package dalnovel.database;

import java.util.Map;

public class DBDataType
{
	public static int intValue( Map<String, Object> map, String key )
	{
		// Double and Float are truncated toward zero, so 2.9 gives 2. A Long outside int range
		// keeps only its low 32 bits.
		Object val = map.get( key );
		if ( val instanceof Integer )
		{
			Integer ret = (Integer) val;
			return ret;
		}

		if ( val instanceof Long )
		{
			Long ret = (Long) val;
			return ret.intValue();
		}

		if ( val instanceof Double )
		{
			Double ret = (Double) val;
			return ret.intValue();
		}

		if ( val instanceof Float )
		{
			Float ret = (Float) val;
			return ret.intValue();
		}

		if ( val instanceof Boolean )
		{
			Boolean ret = (Boolean) val;
			return ret.booleanValue() ? 1 : 0;
		}
		return 0;
	}

	public static long longValue( Map<String, Object> map, String key )
	{
		Object val = map.get( key );
		if ( val instanceof Integer )
		{
			Integer ret = (Integer) val;
			return ret.intValue();
		}

		if ( val instanceof Long )
		{
			Long ret = (Long) val;
			return ret.longValue();
		}

		if ( val instanceof Double )
		{
			Double ret = (Double) val;
			return ret.longValue();
		}

		if ( val instanceof Float )
		{
			Float ret = (Float) val;
			return ret.longValue();
		}

		if ( val instanceof Boolean )
		{
			Boolean ret = (Boolean) val;
			return ret.booleanValue() ? 1 : 0;
		}
		return 0;
	}

	public static boolean boolValue( Map<String, Object> map, String key )
	{
		// Goes through intValue, so a Double 0.5 truncates to 0 and reads as false, while any
		// non-zero integer reads as true.
		int ret = intValue( map, key );
		return ret != 0;
	}

	public static String stringValue( Map<String, Object> map, String key )
	{
		// Only actual String values are returned; numbers are not converted to text and give null.
		Object val = map.get( key );
		if ( val instanceof String )
		{
			String ret = (String) val;
			return ret;
		}
		return null;
	}

	public static double doubleValue( Map<String, Object> map, String key )
	{
		Object val = map.get( key );
		if ( val instanceof Integer )
		{
			Integer ret = (Integer) val;
			return ret.doubleValue();
		}

		if ( val instanceof Long )
		{
			Long ret = (Long) val;
			return ret.doubleValue();
		}

		if ( val instanceof Double )
		{
			Double ret = (Double) val;
			return ret.doubleValue();
		}

		if ( val instanceof Float )
		{
			Float ret = (Float) val;
			return ret.doubleValue();
		}

		if ( val instanceof Boolean )
		{
			Boolean ret = (Boolean) val;
			return ret.booleanValue() ? 1 : 0;
		}
		return 0;
	}
}
