/*
 * Builds SQL text fragments by string concatenation. The addFeild methods extend a comma-separated
 * list of key=value pairs and skip null values. The addKV methods append a column name to list[0]
 * and its value to list[1] of a caller-owned array, writing defaults for null. String values are
 * quoted and escaped, bits become b'0'/b'1' literals, and doubles are rounded to a given scale.
 */
package common;

import java.math.BigDecimal;
import java.math.RoundingMode;

import util.EUtil;

public class DBStrHelper {
	/**
	 * Quotes with a single quote unless the value contains one, then with a double quote.
	 * Backslashes are doubled first, then the chosen quote is backslash-escaped. Example:
	 * addFeild("a=1", "name", "O'Hara") gives a=1,name="O'Hara".
	 */
	public static String addFeild(String in, String key, String val) {
		if (val == null) {
			return in;
		}
		String sp = "'";
		if (val.indexOf("'") >= 0) {
			sp = "\"";
		}
		val = val.replace("\\", "\\\\").replace(sp, "\\" + sp);
		if (in.equals("")) {
			return key + "=" + sp + val + sp;
		} else {
			return in + "," + key + "=" + sp + val + sp;
		}
	}

	public static String addFeild(String in, String key, Long val) {
		if (val == null) {
			return in;
		}
		if (in.equals("")) {
			return key + "=" + val;
		} else {
			return in + "," + key + "=" + val;
		}
	}

	public static String addFeild(String in, String key, Integer val) {
		if (val == null) {
			return in;
		}
		if (in.equals("")) {
			return key + "=" + val;
		} else {
			return in + "," + key + "=" + val;
		}
	}

	/**
	 * Only exactly 1 gives b'1'; any other non-null value, such as 2, gives b'0', unlike addKVBit,
	 * which maps every nonzero value to b'1'.
	 */
	public static String addFeildBit(String in, String key, Integer val) {
		if (val == null) {
			return in;
		}

		String sv = (val == 1) ? "b'1'" : "b'0'";

		if (in.equals("")) {
			return key + "=" + sv;
		} else {
			return in + "," + key + "=" + sv;
		}
	}

	public static String addFeild(String in, String key, Double val, int scale) {
		if (val == null) {
			return in;
		}
		
		// new BigDecimal(double) keeps the exact binary value, so HALF_DOWN sees 2.675 as
		// 2.67499... and scale 2 yields 2.67, while 2.5 at scale 0 yields 2.
		BigDecimal big = new BigDecimal(val);
		big = big.setScale(scale, RoundingMode.HALF_DOWN);
		if (in.equals("")) {
			return key + "=" + big.toString();
		} else {
			return in + "," + key + "=" + big.toString();
		}
	}

	/**
	 * list needs at least two slots, both started as empty strings. Each call appends one key and
	 * one value, keeping them aligned. A blank value is written as '' rather than skipped, so the
	 * value count matches the key count.
	 */
	public static void addKV(String[] list, String key, String val) {
		if (EUtil.isBlank(list[0])) {// no key yet
			list[0] += key;
		} else { // have key
			list[0] += ("," + key);
		}

		String v = null;
		if (EUtil.isBlank(val)) {
			v = "";
		} else {
			v = val;
		}
		
		String sp = "'";
		if (v.indexOf("'") >= 0) {
			sp = "\"";
		}
		v = v.replace("\\", "\\\\").replace(sp, "\\" + sp);
		
		if (EUtil.isBlank(list[1])) {// no value yet
			list[1] += (sp + v + sp);
		} else {// have value
			list[1] += ("," + sp + v + sp);
		}
	}

	public static void addKV(String[] list, String key, Integer val) {
		if (EUtil.isBlank(list[0])) {// no key yet
			list[0] += key;
		} else { // have key
			list[0] += ("," + key);
		}

		// Null is written as 0 rather than skipped, so the value list stays aligned with the key
		// list.
		String v = null;
		if (val == null) {
			v = "0";
		} else {
			v = "" + val;
		}
		if (EUtil.isBlank(list[1])) {// no value yet
			list[1] += (v);
		} else {// have value
			list[1] += ("," + v);
		}
	}

	public static void addKV(String[] list, String key, Long val) {
		if (EUtil.isBlank(list[0])) {// no key yet
			list[0] += key;
		} else { // have key
			list[0] += ("," + key);
		}

		String v = null;
		if (val == null) {
			v = "0";
		} else {
			v = "" + val;
		}
		if (EUtil.isBlank(list[1])) {// no value yet
			list[1] += (v);
		} else {// have value
			list[1] += ("," + v);
		}
	}

	public static void addKVBit(String[] list, String key, int val) {
		if (EUtil.isBlank(list[0])) {// no key yet
			list[0] += key;
		} else { // have key
			list[0] += ("," + key);
		}

		String v = null;
		if (val == 0) {
			v = "b'0'";
		} else {
			v = "b'1'";
		}
		if (EUtil.isBlank(list[1])) {// no value yet
			list[1] += (v);
		} else {// have value
			list[1] += ("," + v);
		}
	}

	public static void addKV(String[] list, String key, Double val, int scale) {
		if (EUtil.isBlank(list[0])) {// no key yet
			list[0] += key;
		} else { // have key
			list[0] += ("," + key);
		}

		String v = null;
		if (val == null) {
			v = "0";
		} else {
			BigDecimal big = new BigDecimal(val);
			big = big.setScale(scale, RoundingMode.HALF_DOWN);
			v = big.toString();
		}
		if (EUtil.isBlank(list[1])) {// no value yet
			list[1] += (v);
		} else {// have value
			list[1] += ("," + v);
		}
	}
}
