/*
 * Holds one parameter parsed from a definition file: key, display names, value type, bounds, array
 * range and selection items. clone copies each field into a new object but shares the selection
 * list with the original.
 */
package iotservice.ui.hispara;

import java.util.ArrayList;

class Para
{
	String key;//not null
	boolean isArray = false;
	/**
	 * Inclusive index range used when expanding an array parameter into numbered keys.
	 */
	int idxMin;
	int idxMax;
	String[] name = new String[2];//display name, indexed by language
	int type = -1;//one of HisParaProfile.TYPE_*; -1: not set
	boolean isSelect = false;
	ArrayList<ParaNumSel> selList = new ArrayList<>();
	/**
	 * Both bounds zero disables range checks; for string types they limit length instead of value.
	 */
	int max = 0;
	int min = 0;
	
	void addParaNumSel(ParaNumSel sel)
	{
		// Keeps the first item for each value; later items with the same value are ignored.
		ParaNumSel pns = find(sel.val);
		if (pns == null)
			selList.add(sel);
	}
	
	ParaNumSel find(int val)
	{
		for (int i=0; i<selList.size(); i++)
		{
			ParaNumSel pns = selList.get(i);
			if (pns.val == val)
				return pns;
		}
		return null;
	}
	
	@Override
	protected Para clone()
	{
		Para c = new Para();
		
		c.key = this.key;
		c.isArray = this.isArray;
		c.idxMax = this.idxMax;
		c.idxMin = this.idxMin;
		c.name[0] = this.name[0];
		c.name[1] = this.name[1];
		c.type = this.type;
		c.isSelect = this.isSelect;
		c.selList = this.selList;
		c.max = this.max;
		c.min = this.min;
		
		return c;
	}
}
