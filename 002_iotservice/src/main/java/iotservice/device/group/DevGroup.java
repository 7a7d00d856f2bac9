/*
 * Holds one group's numeric id, service key, name and description; the constructor sets all four,
 * and each has a getter and setter, with descript also left public.
 */
package iotservice.device.group;

public class DevGroup {
	private long gid;
	private String gservKey;
	private String gname;
	public String descript;
	
	
	public long getGid() {
		return gid;
	}
	public void setGid(long gid) {
		this.gid = gid;
	}
	public String getGname() {
		return gname;
	}
	public void setGname(String gname) {
		this.gname = gname;
	}
	public String getGservKey() {
		return gservKey;
	}
	public void setGservKey(String gservKey) {
		this.gservKey = gservKey;
	}
	public String getDescript() {
		return descript;
	}
	public void setDescript(String descript) {
		this.descript = descript;
	}
	
	/**
	 * Stores the values exactly as given, with no null or format checks.
	 */
	public DevGroup(long gid, String gservKey, String gname, String descript){
		this.gid = gid;
		this.gservKey = gservKey;
		this.gname = gname;
		this.descript = descript;
	}

}
