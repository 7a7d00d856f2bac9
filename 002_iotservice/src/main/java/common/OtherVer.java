package common;

/**
 * Version of one extra firmware part of a module type (see ModuleVer).
 */
public class OtherVer {
	public int id;
	public String type;
	public String subType;
	public String ver;
	public String url;
}
