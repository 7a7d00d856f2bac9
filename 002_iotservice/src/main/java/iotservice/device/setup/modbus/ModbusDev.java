/*
 * Keeps one device's register attributes in a list sorted by start address, together with the
 * tasks that read them by attribute name. An import runs in a fixed order: modbusImportStart
 * clears the merge record, then addModbusAttrImport either inserts each attribute or folds it into
 * an adjacent compatible one and records the folded name in mergedTo. Only after that can
 * addModbusTaskImport rename each task's attributes to their surviving target, because it reads
 * the same mergedTo record. checkModbusAttr validates edits against name clashes and register
 * overlaps, and trimModbusTask realigns tasks with the current attribute list.
 */
package iotservice.device.setup.modbus;

import java.util.ArrayList;

//Describe a modbus device. Such device will contains a LIST of Modbus Attributes
public class ModbusDev {

	//name of device
	public String name = "";
	
	//protocol
	public String driver = "MODBUS-RTU";
	
	//port of service use
	public int port = 1;
	
	//station no
	public int devId;
	
	//list of attributes, may be merged on import
	private ArrayList<ModbusAttr> attrList = new ArrayList<ModbusAttr>();
		
	//list of tasks
	public ArrayList<ModbusTask> taskList = new ArrayList<ModbusTask>();
	
	/**
	 * Only the scalar fields are copied, so the clone starts with empty attribute and task lists.
	 */
	public ModbusDev clone(){
		ModbusDev clone = new ModbusDev();
		
		clone.name = name;
		clone.driver = driver;
		clone.port = port;
		clone.devId = devId;
		
		return clone;		
	}
	
	/**
	 * The name and both lists stay unchanged.
	 */
	public void copy(ModbusDev md){
		driver = md.driver;
		port = md.port;
		devId = md.devId;
	}
	
	public boolean hasModbusAttr(String name){
		if(attrList == null || attrList.size() <= 0)
			return false;
		
		for(int i=0; i<attrList.size(); i++){
			if(attrList.get(i).name.equals(name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns 1 when there is no conflict, -1 on a duplicate name and -2 on overlapping registers.
	 * The first conflicting item decides the result, and the name check runs before the range
	 * check. The except argument is matched by reference, so an attribute being edited can skip
	 * itself.
	 */
	public int checkModbusAttr(ModbusAttr ma,ModbusAttr except){

		if(attrList == null || attrList.size() <= 0)
			return 1;
		
		for(int i=0; i<attrList.size(); i++){
			ModbusAttr tmp = attrList.get(i);
			
			if(tmp == except)
				continue;
			
			if(tmp.name.equals(ma.name))
				return -1;
			
			if(!checkRegRange(tmp,ma))
				return -2;
		}
		
		return 1;
	}
	
	public boolean checkModbusTask(ModbusTask mt){
		for(int i=0; i<taskList.size(); i++){
			if(taskList.get(i).taskId == mt.taskId)
				return false;
		}
		
		return true;
	}
	
	
	public void removeAllModbusAttr(){
		attrList = new ArrayList<ModbusAttr>();
	}
	
	public ArrayList<ModbusAttr> getModbusAttrList(){
		return attrList;
	}
	
	public void delModbusAttr(ModbusAttr ma){	
		if(attrList != null)
			attrList.remove(ma);
	}
	
	public ModbusAttr findModbusAttr(int idx){
		if(attrList != null)
			return attrList.get(idx);
		
		return null;
	}
	
	public int getModbusAttrNum(){
		if(attrList != null)
			return attrList.size();
		
		return 0;
	}
	
	public void setModbusAttrList(ArrayList<ModbusAttr> list){
		attrList = list;
	}
		
	//add imported task, replacing merged attr names by the attr they were merged into
	public void addModbusTaskImport(ModbusTask mTask){
		//if have merg attr,modify task's attr info
		ArrayList<String> attrs = new ArrayList<String>();
		// Several merged names can map to the same survivor, which is kept once in first-seen
		// order. For example, with mergedTo holding "reg1,reg2", the list reg1,reg2,x becomes
		// reg1,x.
		for(int i=0; i<mTask.attrs.length; i++){			
			String m = findInMerg(mTask.attrs[i]);
			int j = 0;
			for(j=0; j<attrs.size(); j++)
				if(attrs.get(j).equals(m))
					break;
			
			if(j == attrs.size())
				attrs.add(m);	
		}
		mTask.attrs = new String[attrs.size()];
		for(int i=0; i<attrs.size(); i++)
			mTask.attrs[i] = attrs.get(i);
		
		taskList.add(mTask);
	}
		
	private String findInMerg(String nm){
		for(int i=0; i<mergedTo.size(); i++){
			String str = mergedTo.get(i);
			// Wrapping both sides in commas forces whole-name matches, so "reg1" does not match
			// inside "reg10". The first name of the entry is the merge destination.
			if(("," + str + ",").indexOf("," + nm + ",") >= 0){
				String m = str.substring(0,str.indexOf(","));
				return m;
			}
		}
		
		return nm;
	}

	//LOGIC: if attr's funcId is same,and regNum is continued,then merg them
	public void addModbusAttrImport(ModbusAttr ma){
		
		if(attrList.size() == 0){
			attrList.add(ma);
			return;
		}
		
		// Gives the key of the start of ma's last element, where the key is funcId*100000+address
		// and float or long types take two registers each. For a FLOAT with funcId 3, address 10
		// and registNum 2, this is 300010+1*2=300012.
		int maReg2 = ma.getFuncIdRegAddr() + (ma.registNum-1) * 
				((ma.type==ModbusAttr.TYPE_FLOAT||ma.type==ModbusAttr.TYPE_LONG||ma.type==ModbusAttr.TYPE_ULONG)?2:1);
		
		ModbusAttr lastItem = null;
		ModbusAttr nextItem = null;

		int i = 0;
		// Relies on attrList being sorted by key: this finds the first attribute that starts at or
		// after ma's end and marks it as the insertion point.
		for(i=0; i<attrList.size(); i++){
			ModbusAttr tmp = attrList.get(i);
			int tmpReg1 = tmp.getFuncIdRegAddr();
			if(maReg2 <= tmpReg1){
				
				nextItem = tmp;
				if(i > 0)
					lastItem = attrList.get(i-1);
				break;
			}
		}
		
		// When nothing starts after ma, the last element becomes the merge candidate and i equals
		// size, so a direct add appends.
		if(i == attrList.size())
			lastItem = attrList.get(attrList.size()-1);
		
		//consider merg to last
		if(lastItem != null && canMerg(lastItem,ma)){
			doMerg(lastItem,ma,false);
			
		//consider merg to next one
		}else if(nextItem != null && canMerg(ma,nextItem)){
			// A prefix merge moves the next item's start back to ma's address.
			doMerg(nextItem,ma,true);
		
		//add it directly
		}else{
			attrList.add(i,ma);
		}		
	}
	
	private boolean canMerg(ModbusAttr last,ModbusAttr item){
		// An attribute stops absorbing neighbours once its registNum reaches 125.
		if(last.registNum >= 125)
			return false;
		
		// Only names beginning with "reg", in any case, are eligible to merge.
		if(last.name.toLowerCase().indexOf("reg") != 0 || item.name.toLowerCase().indexOf("reg") != 0)
			return false;
		
		if(last.type == item.type 
				&& last.byteOrder == item.byteOrder
				&& last.funcId == item.funcId
				&& last.max == item.max
				&& last.min == item.min ){
			
			// Computes the key just past last's span. A SHORT with funcId 3, address 10 and
			// registNum 4 gives 300014, so an item at 300014 is contiguous.
			int nextReg = last.getFuncIdRegAddr() + last.registNum * 
					((last.type==ModbusAttr.TYPE_FLOAT||last.type==ModbusAttr.TYPE_LONG||last.type==ModbusAttr.TYPE_ULONG)?2:1);
			if(nextReg == item.getFuncIdRegAddr())
				return true;
		}
		
		return false;
	}
	
	private ArrayList<String> mergedTo = new ArrayList<String>();
	
	/**
	 * Each entry reads "dest,src1,src2,...". A new source is appended to the entry for des, and
	 * that entry is moved to the end of the list. If no entry exists, a new one is created.
	 */
	private void addMergedTo(String des,String src){
		for(int i=0; i<mergedTo.size(); i++){
			String str = mergedTo.get(i);
			if(str.startsWith(des + ",") && ("," + str + ",").indexOf("," + src + ",") < 0){
			    str += ("," + src);
			    mergedTo.remove(i);
			    mergedTo.add(str);
			    return;
			}
		}
		
		String n = des + "," + src;
		mergedTo.add(n);
	}
	
	public void modbusImportStart(){
		mergedTo = new ArrayList<String>();
	}
	
	private void doMerg(ModbusAttr des,ModbusAttr src,boolean prefix){
		if(prefix){
			des.registAddr = src.registAddr;
			des.registNum += src.registNum;
		}else{
			des.registNum += src.registNum;
		}
		
		addMergedTo(des.name,src.name);
	}

	//add attr to list by sorted
	public void addModbusAttr(ModbusAttr ma){
		// Unlike import, the sort here uses registAddr alone and ignores funcId.
		int maReg2 = ma.registAddr + (ma.registNum-1) * 
				((ma.type==ModbusAttr.TYPE_FLOAT||ma.type==ModbusAttr.TYPE_LONG||ma.type==ModbusAttr.TYPE_ULONG)?2:1);
		
		for(int i=0; i<attrList.size(); i++){
			ModbusAttr tmp = attrList.get(i);
			int tmpReg1 = tmp.registAddr;
			if(maReg2 <= tmpReg1){
				attrList.add(i,ma);
				return;
			}
		}

		attrList.add(ma);
	}
	
	//insert attr to list by sorted
	public static void insertModbusAttr(ArrayList<ModbusAttr> list,ModbusAttr ma){
		int maReg2 = ma.registAddr + (ma.registNum-1) * 
				((ma.type==ModbusAttr.TYPE_FLOAT||ma.type==ModbusAttr.TYPE_LONG||ma.type==ModbusAttr.TYPE_ULONG)?2:1);
		
		for(int i=0; i<list.size(); i++){
			ModbusAttr tmp = list.get(i);
			int tmpReg1 = tmp.registAddr;
			if(maReg2 <= tmpReg1){
				list.add(i,ma);
				return;
			}
		}
		
		list.add(ma);
	}
			
	/**
	 * Spans under different function ids never conflict. Each span is treated as the closed range
	 * from its start to the start of its last element. For example, a SHORT at 10 with registNum 3
	 * covers [10,12], so another span starting at 12 overlaps and the method returns false.
	 */
	private boolean checkRegRange(ModbusAttr tmp,ModbusAttr ma){
		
		if(tmp.funcId != ma.funcId)
			return true;
		
		int l1 = tmp.registAddr;
		int h1 = tmp.registAddr + (tmp.registNum-1) * 
				((tmp.type==ModbusAttr.TYPE_FLOAT||tmp.type==ModbusAttr.TYPE_LONG||tmp.type==ModbusAttr.TYPE_ULONG)?2:1);
		
		
		int l2 = ma.registAddr;
		int h2 = ma.registAddr + (ma.registNum-1) * 
				((ma.type==ModbusAttr.TYPE_FLOAT||ma.type==ModbusAttr.TYPE_LONG||ma.type==ModbusAttr.TYPE_ULONG)?2:1);
			
		if(l1 > h2)
			return true;
	
		if(l2 > h1)
			return true;
		
		return false;		
	}	
	
	public ModbusAttr findModbusAttr(String name){
		if(attrList == null || attrList.size() <= 0)
			return null;
		
		for(int i=0; i<attrList.size(); i++)
			if(attrList.get(i).name.equals(name))
				return attrList.get(i);
		
		return null;
	}
	
	public ModbusTask findModbusTask(int id){
		if(taskList == null || taskList.size() <= 0)
			return null;
		
		for(int i=0; i<taskList.size(); i++)
			if(taskList.get(i).taskId == id)
				return taskList.get(i);
		
		return null;
	}
	
	/**
	 * Returns the first task whose attribute list contains the name.
	 */
	public ModbusTask findModbusTask(String attrName){
		if(taskList == null || taskList.size() <= 0)
			return null;
		
		for(int i=0; i<taskList.size(); i++){
			ModbusTask mTask = taskList.get(i);
			
			for(int j=0; j<mTask.attrs.length; j++){
				if(mTask.attrs[j].equals(attrName))
					return mTask;
			}
		}
		
		return null;
	}
	
	public void trimAllModbusTask(){

		for(int i=0; i<taskList.size(); i++){	
			trimModbusTask(taskList.get(i));
		}
	}
	
	public void trimModbusTask(ModbusTask mt){
		// Rebuilds attrs in attrList order and drops names no longer on the device.
		String[] tmpList = new String[mt.attrs.length];
		int idx = 0;
		
		for(int i=0; i<attrList.size(); i++){
			ModbusAttr ma = attrList.get(i);
			
			if(isInModbusTask(mt,ma.name)){
				tmpList[idx] = ma.name;
				idx++;
			}
		}
		
		// Truncates the array to the number of matches found, dropping the unused slots.
		mt.attrs = java.util.Arrays.copyOf(tmpList, idx);
	}
	
	private boolean isInModbusTask(ModbusTask mt,String attrName){
		
		for(int i=0; i<mt.attrs.length; i++)
			if(mt.attrs[i].equals(attrName))
				return true;
		
		return false;
	}
}
