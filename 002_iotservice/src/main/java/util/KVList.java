package util;

import java.util.LinkedHashMap;

/**
 * Named values handed between layers (parsed replies, database rows).
 */
public class KVList {
	private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	/** The value as text, null when absent. */
	public String getStringValue(String key) {
		Object o = map.get(key);
		return o == null ? null : o.toString();
	}

	/** The value as int, 0 when absent or not a number. */
	public int getIntValue(String key) {
		Object o = map.get(key);
		if (o instanceof Number)
			return ((Number) o).intValue();
		return o == null ? 0 : EUtil.strToi(o.toString());
	}
}
