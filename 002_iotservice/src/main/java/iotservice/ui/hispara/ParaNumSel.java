package iotservice.ui.hispara;

//for number selection item
class ParaNumSel
{
	/**
	 * Unique within its Para's list, since repeated values are not added.
	 */
	int val;
	//display word, indexed by language
	String[] word = new String[2];
}
