/*
 * Keeps an in-memory list of device groups and answers lookups by gid, service key or name by
 * scanning it in order. Each do* method sends one backend request through DalnoVelHelper and
 * passes a BridgeCB that acts only on replies whose cid matches that request. On success the
 * callback updates the local list, or the groupId of devices held by DevManager, and then reports
 * a boolean through the caller's Callback. Every do* method except doListGroup sends nothing
 * unless DalnoVelHelper.hasGetGroupList equals 1, so the group list has to be loaded before the
 * other requests take effect.
 */
package iotservice.device.group;

import common.Callback;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.itf.DalnoVelHelper;
import iotservice.protocol.BridgeCB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the local group list. The do* methods send a request through
 * DalnoVelHelper and change the list only when the matching reply arrives.
 */
public class DevGroupManager {
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static DevGroupManager instance = new DevGroupManager();
	/**
	 * Kept in insertion order; doListGroup replaces this field with a new list object instead of
	 * editing the old one.
	 */
	private List<DevGroup> groupList = new ArrayList<>();
	
	private DevGroupManager(){
	}
	
	public static DevGroupManager getInstance(){
		return instance;
	}
	
	
	//添加一个群组信息
	public void addGroup(long gid, String gservKey, String gname, String descript){
		//查找是否已存在
		DevGroup g = this.findByGid(gid);
		// A duplicate gid keeps the existing entry unchanged and drops the new values.
		if(g == null){
			g = new DevGroup(gid, gservKey, gname, descript);
			groupList.add(g);
		}
	}
	//删除本地一个群组信息
	public void delGroup(long gid){
		DevGroup g = this.findByGid(gid);
		if(g != null){
			groupList.remove(g);
		}
	}
	//根据服务key删除本地群组信息
	public DevGroup delServKey(String gservKey){
		// Returns the removed group so the caller can still read its gid; returns null when no
		// entry has this key.
		DevGroup g = this.findByServKey(gservKey);
		if(g != null){
			groupList.remove(g);
			return g;
		}
		return null;
	}
	/**
	 * Linear scan in which the first match in list order wins; returns null when there is no
	 * match.
	 */
	public DevGroup findByGid(long gid){
		for(DevGroup item : groupList){
			if(item.getGid() == gid)
				return item;
		}
		return null;
	}
	
	/**
	 * Compares each stored key with equals; the first match in list order is returned.
	 */
	public DevGroup findByServKey(String gservKey){
		for(DevGroup item : groupList){
			if(item.getGservKey().equals(gservKey))
				return item;
		}
		return null;
	}
	
	/**
	 * Names come out in list order; an empty list gives an empty array.
	 */
	public String[] getNameList(){
		String[] names = new String[groupList.size()];
		for(int i = 0; i < groupList.size(); i++){
			names[i] = groupList.get(i).getGname();
		}
		return names;
	}
	
	public String getGroupName(long gid){
		DevGroup g = this.findByGid(gid);
		if(g != null){
			return g.getGname();
		}
		else{
			// An unknown gid yields an empty string rather than null.
			return "";
		}
	}
	
	public DevGroup findGroupByName(String name){
		for(DevGroup item : groupList){
			if(item.getGname().equals(name))
				return item;
		}
		return null;
	}
	
	//发送消息：PRS后台创建设备组
	public void doAddGroup(String gservKey, String gname, String descript, Callback cb){
		// When the flag is not 1, no request is sent and cb is never called.
		if(DalnoVelHelper.hasGetGroupList == 1){
			DalnoVelHelper.doAddGroup(gservKey, gname, descript, new BridgeCB() {
				
				@Override
				public void cb(int state, int cid, JSONObject jsnPara) {
					// A 30001 reply with a payload reports true to cb only when its state is 0
					// and its fields parsed.
					if(cid == 30001 && jsnPara != null){
						boolean ok = false;
						try {
							long gid = jsnPara.getLong("groupId");
							String gsKey = jsnPara.getString("ServKey");
							String gName = jsnPara.getString("GName");
							// Descript is optional in this reply and defaults to an empty string.
							String descript = "";
							if(jsnPara.has("Descript"))
								descript = jsnPara.getString("Descript");
							if(state == 0){
								// If the gid is already stored, addGroup keeps the old entry, yet
								// ok still becomes true.
								DevGroupManager.this.addGroup(gid, gsKey, gName, descript);
								ok = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(cb != null)
							cb.cb(ok);
					}
				}
			});
		}
	}
	
	//发送消息:PRS后台删除群组
	public void doDelGroup(String gservkey, Callback cb){
		if(DalnoVelHelper.hasGetGroupList == 1){
			DalnoVelHelper.doDelServKey(gservkey, new BridgeCB() {
				
				@Override
				public void cb(int state, int cid, JSONObject jsnPara) {
					// The local entry and device links are removed only when state is 0, and cb
					// gets true only then.
					if(cid == 30017 && state == 0){
						// The entry is removed by service key, and device links are then cleared
						// by the gid of the removed entry; when nothing matched, only the callback
						// runs.
						DevGroup g = DevGroupManager.this.delServKey(gservkey);
						if(g != null){
							DevManager.sharedInstance().delGroup(g.getGid());
						}
						
						if(cb != null)
							cb.cb(true);
					}
					else if(cid == 30017 && state != 0){
						if(cb != null)
							cb.cb(false);
					}
				}
			});
		}
	}
	
	//发送消息:PRS后台重新创建群组
	public void doRecreateGroup(String gname, Callback cb){
		if(DalnoVelHelper.hasGetGroupList == 1){
			// The name lookup supplies the current service key for the request; an unknown name
			// sends nothing and cb is not called.
			DevGroup g = getInstance().findGroupByName(gname);
			if(g != null){
				DalnoVelHelper.doRecreateGroup(g.getGservKey(), gname, new BridgeCB() {
					
					@Override
					public void cb(int state, int cid, JSONObject jsnPara) {
						if(cid == 30019 && state == 0){
							if(jsnPara != null){
								try {
									String gsKey = jsnPara.getString("ServKey");
									// The group is looked up by name again when the reply arrives,
									// and the returned ServKey replaces the stored key.
									DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
									g.setGservKey(gsKey);
									if(cb != null)
										cb.cb(true);
									return;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// A success reply with no payload, or one whose ServKey failed to
							// parse, still reports true and leaves the stored key as it was.
							if(cb != null)
								cb.cb(true);
						}
						else if(cid == 30019 && state != 0){
							if(cb != null)
								cb.cb(false);
						}
					}
				});
			}
		}
	}
	
	//发送消息:PRS后台查询群组列表
	public void doListGroup(Callback cb){
		// Unlike the other do* methods, this one is not gated on hasGetGroupList.
		DalnoVelHelper.doListGroup(new BridgeCB() {
			
			@Override
			public void cb(int state, int cid, JSONObject jsnPara) {
				if(cid == 30003 && state == 0){
					//PRS后台命令成功发出，并收到回复：
					if(jsnPara != null && jsnPara.has("List")){
						try {
							JSONArray jsnList = jsnPara.getJSONArray("List");
							// A missing or empty List leaves the current list in place and still
							// reports true through the call further down.
							if(jsnList != null && jsnList.length() > 0 ){
								
								//正确清空设备组列表，重新加载新的列表
								List<DevGroup> newList = new ArrayList<>();
								for(int i = 0; i < jsnList.length(); i++){
									JSONObject jsnItem = jsnList.getJSONObject(i);
									long gid = jsnItem.getLong("groupId");
									String gname = jsnItem.getString("GName");
									String gservKey = jsnItem.getString("ServKey");
									// Descript is required here, unlike in the add reply. A
									// missing Descript abandons the load and keeps the old list.
									String descript = jsnItem.getString("Descript");
									
									//添加到设备组列表
									newList.add(new DevGroup(gid, gservKey, gname, descript));
								}
								// The swap happens only after every item has parsed, so any
								// JSONException partway through leaves the previous list intact.
								groupList = newList;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(cb != null)
								cb.cb(false);
							return;
						}
					}
					
					if(cb != null)
						cb.cb(true);
				}
				else if(cid == 30003 && state != 0){
					if(cb != null)
						cb.cb(false);
				}
					
			}
		});
	}
	
	//发送消息:PRS后台编辑组
	public void doEditGroup(final Long gid, final String gservKey, final String gname, final String descript, final Callback cb){
		if(DalnoVelHelper.hasGetGroupList == 1){
			DalnoVelHelper.doEditGroup(gid, gservKey, gname, descript, new BridgeCB() {
				
				@Override
				public void cb(int state, int cid, JSONObject jsnPara) {
					if(cid == 30007 && state == 0){
						//修改成功：修改本地数据
						DevGroup g = DevGroupManager.this.findByServKey(gservKey);
						if(g != null){
							// A null argument means the field is left as it is; gid is a boxed
							// Long so that it can be null.
							if(gname != null)
								g.setGname(gname);
							if(descript != null)
								g.setDescript(descript);
							if(gid != null)
								g.setGid(gid);
						}
						if(cb != null)
							cb.cb(true);
					}
				}
			});
		}
	}
	
	//发送消息:PRS后台添加设备到组
	public void doAddToGroup(final long gid, final List<String> macList, final Callback cb){
		if(DalnoVelHelper.hasGetGroupList == 1){
			DalnoVelHelper.doAddToGroup(gid, macList, new BridgeCB() {
				
				@Override
				public void cb(int state, int cid, JSONObject jsnPara) {
					// Devices take the new groupId only when a 30009 reply has state 0; otherwise
					// cb gets false.
					if(cid == 30009 && state != 0){
						if(cb != null)
							cb.cb(false);
					}
					else if(cid == 30009){
						//添加成功：修改本地信息
						if(macList != null && macList.size() > 0){
							for(String mac : macList){
								// MACs that DevManager does not know are skipped, and cb still
								// gets true.
								Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
								if(dev != null){
									dev.groupId = gid;
								}
							}
						}
						
						if(cb != null)
							cb.cb(true);
					}
				}
			});
		}
	}
	
	//发送消息: PRS后台将设备组中删除一个设备
	public void doDelFromGroup(final long gid, final List<String> macList, final Callback cb){
		if(DalnoVelHelper.hasGetGroupList == 1){
			DalnoVelHelper.doDelFromGroup(gid, macList, new BridgeCB() {
				
				@Override
				public void cb(int state, int cid, JSONObject jsnPara) {
					if(cid == 30011 && state != 0){
						if(cb != null)
							cb.cb(false);
					}
					else if(cid == 30011){
						//删除成功：修改本地信息
						if(macList != null && macList.size() > 0){
							for(String mac : macList){
								Device dev = DevManager.sharedInstance().findDeviceByMac(mac);
								if(dev != null){
									// The groupId is reset to 0 whatever group the device was in;
									// the gid argument is used only in the request.
									dev.groupId = 0L;
								}
							}
						}
						if(cb != null)
							cb.cb(true);
					}
				}
			});
		}
	}

}
