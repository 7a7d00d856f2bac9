/*
 * Keeps the newest known version per module: one app version and URL, plus a list of other
 * versions keyed by type. For firmware, the list is also keyed by a subtype derived from the
 * version string. Each entry carries an id, and an update replaces an entry only when its id is
 * larger, so ids order the versions. Lookups by type and current version return the matching
 * newest version, and getUrl returns the download URL, or an empty string when nothing matches.
 */
package common;

import java.util.ArrayList;

import util.EUtil;

public class ModuleVer {
	// 1、智能App
	// 2、WEB升级包
	// 3、固件升级包

	public static final String APP_TYPE = "APP";
	public static final String WEB_TYPE = "WEB";
	public static final String GUART_TYPE = "GUART";

	public static final String HZ_SUB_TYPE = "HZ";// 4G 杭州
	public static final String YY_SUB_TYPE = "YY";// 4G
	public static final String HZCAT1_SUB_TYPE = "HZCAT1";// 4G CAT1 杭州

	public String moduleType;
	public String appVer;
	public String appUrl;
	/**
	 * Starts at -1, so the first putAppVer with any id of 0 or more is stored.
	 */
	public int id;

	public ArrayList<OtherVer> otherVerList;

	public ModuleVer(String moduleType) {
		this.otherVerList = new ArrayList<>();

		this.moduleType = moduleType;
		this.id = -1;
	}

	private void setAppVer(int id, String ver, String url) {
		this.appVer = ver;
		this.appUrl = url;
		this.id = id;
	}

	private void setSubType(OtherVer ov, int id, String type, String subType, String ver, String url) {
		ov.id = id;
		ov.type = type;
		ov.subType = subType;
		ov.ver = ver;
		ov.url = url;
	}

	/**
	 * An equal or smaller id is ignored, so a repeated or older record cannot overwrite a newer
	 * one.
	 */
	public void putAppVer(int id, String ver, String url) {
		if ((this.id < id)) {
			this.setAppVer(id, ver, url);
		}
	}

	/**
	 * GUART entries whose version string maps to no subtype are dropped. Example: type GUART with
	 * a version containing 4G_V2. gives subtype YY. A later call with a larger id for the same
	 * type and subtype replaces that entry's fields in place instead of adding a new entry.
	 */
	public void addOtherVer(int id, String type, String ver, String url) {
		String subType = this.subType(type, ver);
		OtherVer ov = this.findOtherVer(type, subType);
		if (ov == null) {
			if (type.equalsIgnoreCase(GUART_TYPE) && EUtil.isBlank(subType)) {
				return;
			}

			ov = new OtherVer();
			this.setSubType(ov, id, type, subType, ver, url);
			this.otherVerList.add(ov);
		} else {
			if (ov.id < id) {
				this.setSubType(ov, id, type, subType, ver, url);
			}
		}
	}

	/**
	 * Matches by type only, so just the first entry of that type is removed.
	 */
	public void delOtherVer(String type) {
		OtherVer ov = this.findOtherVer(type, null);
		if (ov != null)
			this.otherVerList.remove(ov);
	}

	/**
	 * 查找列表中的版本对象
	 * 
	 * @param type
	 *            查找的类型
	 * @param subType
	 *            查找的子类型(SubType)
	 * @return 返回查找到的对象
	 * 
	 */
	public OtherVer findOtherVer(String type, String subType) {
		for (int i = 0; i < this.otherVerList.size(); i++) {
			OtherVer ov = this.otherVerList.get(i);
			if (ov == null)
				continue;

			// With a blank subtype, the first entry of the type wins, whatever its own subtype.
			if (EUtil.isBlank(subType)) {
				if (ov.type != null && ov.type.equalsIgnoreCase(type))
					return ov;
			} else {
				if (ov.type != null && ov.subType != null && ov.type.equalsIgnoreCase(type)
						&& ov.subType.equalsIgnoreCase(subType))
					return ov;
			}
		}
		return null;
	}

	/**
	 * Only GUART has subtypes; the first marker found in the version decides, and any other type
	 * yields null.
	 */
	private String subType(String type, String ver) {
		if (type.equalsIgnoreCase(GUART_TYPE)) {
			if (ver.indexOf("4G_V1.") >= 0) {
				return HZ_SUB_TYPE;
			} else if (ver.indexOf("4G_V2.") >= 0) {
				return YY_SUB_TYPE;
			} else if (ver.indexOf("4G_V3.") >= 0) {
				return HZCAT1_SUB_TYPE;
			}
		}
		return null;
	}

	/**
	 * 获取最新的URL,根据版本类型，如果是固件则需要提供固件子类型
	 * 
	 * @param type
	 *            版本类型
	 * @param subType
	 *            固件子类型
	 * @return 返回获取到的版本URL
	 */
	public String getUrl(String type, String subType) {
		if (type.equalsIgnoreCase(APP_TYPE)) {
			return this.appUrl;
		} else if (type.equalsIgnoreCase(WEB_TYPE)) {
			for (int i = 0; i < this.otherVerList.size(); i++) {
				OtherVer ov = this.otherVerList.get(i);
				if (ov.type.equalsIgnoreCase(WEB_TYPE)) {
					return ov.url;
				}
			}
			return "";
		} else if (type.equalsIgnoreCase(GUART_TYPE)) {
			for (int i = 0; i < this.otherVerList.size(); i++) {
				OtherVer ov = this.otherVerList.get(i);
				if (ov == null)
					continue;
				if (ov.type != null && ov.type.equalsIgnoreCase(GUART_TYPE) && ov.subType != null
						&& ov.subType.equalsIgnoreCase(subType))
					return ov.url;
			}
			return "";
		}
		return "";
	}

	/**
	 * 根据列表索引值获取版本类型
	 * 
	 * @param idx
	 *            列表索引值
	 * @return 版本类型
	 */
	public String getOtherType(int idx) {
		// The index getters rely on ArrayList.get, which throws for an index outside 0 to size-1.
		return this.otherVerList.get(idx).type;
	}

	/**
	 * 根据列表索引值获取子版本类型
	 * 
	 * @param idx
	 *            列表索引值
	 * @return 子版本类型
	 */
	public String getOtherSubType(int idx) {
		return this.otherVerList.get(idx).subType;
	}

	/**
	 * 根据列表索引值获取版本
	 * 
	 * @param idx
	 *            列表索引值
	 * @return 返回版本
	 */
	public String getOtherVer(int idx) {
		return this.otherVerList.get(idx).ver;
	}

	/**
	 * 根据类型获取其他类型的最新版本
	 * 
	 * @param type
	 *            版本类型
	 * @param nowVer
	 *            当前版本
	 * @return 返回版本
	 */
	public String getOtherVer(String type, String nowVer) {
		// The subtype comes from the caller's current version, so a firmware module is only
		// offered versions of its own family. Unlike getUrl, no match gives null.
		String subType = this.subType(type, nowVer);
		if (type.equalsIgnoreCase(GUART_TYPE) && EUtil.isBlank(subType)) {
			return null;
		}
		OtherVer ov = this.findOtherVer(type, subType);
		if (ov != null) {
			return ov.ver;
		}
		return null;
	}

	/**
	 * 根据列表索引值获取URL
	 * 
	 * @param idx
	 *            列表索引值
	 * @return 返回URL
	 */
	public String getOtherUrl(int idx) {
		return this.otherVerList.get(idx).url;
	}
}
