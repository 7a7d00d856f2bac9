/*
 * Reads one parameter definition file for a profile type and answers lookups over the parameters
 * it defines. The constructor reads data/HisProfile/func-<type>.dat line by line. _paraInit strips
 * comments and hands each line to _paraParse, which fills the current Para until an END line;
 * addPara then stores it, expanding array parameters into numbered copies. The protected query
 * methods look a key up in paraArray and return names, selection words or values, or a validation
 * message where an empty string means the value passed.
 */
package iotservice.ui.hispara;

import java.util.ArrayList;

import util.EUtil;
import util.Lang;
import util.MFileReadLine;

public class HisParaProfile
{
	public static final int TYPE_NUMBER = 0;//number input
	public static final int TYPE_STRSTR = 1;//String input
	public static final int TYPE_STRHEX = 2;//String input hex
	public static final int TYPE_BOOLEAN = 3;
	
	protected int type;
	/**
	 * Set only when the file exists and yields at least one parameter; the manager drops profiles
	 * left false.
	 */
	protected boolean inited = false;
	
	private ArrayList<Para> paraArray = new ArrayList<>();
	
	protected HisParaProfile(int type)
	{
		this.type = type;
		
		String fileName = "data/HisProfile/func-" + type + ".dat";
		if (EUtil.fileExist(fileName))
		{
			if (_paraInit(fileName))
			{
				inited = true;
			}
		}
	}
	
	public ArrayList<Para> getParaArray()
	{
		return paraArray;
	}
	
	/**
	 * Returns true only on a line starting with END; every other line fills fields of para and
	 * returns false. For example, "START HSHEMax" sets key to "HSHEMax", "type=NUM" sets
	 * TYPE_NUMBER, and "select=0:Off,off;1:On,on" gives two selection items.
	 */
	private boolean _paraParse(String line, Para para)
	{
		if (line.indexOf("START") == 0)
		{
			//new paramater start
			line = line.length() > "START".length() ? line.substring("START".length()+1).trim() : "";
			if (!EUtil.isBlank(line))//should not blank
				para.key = line;
		}
		else if (line.indexOf("END") == 0)
		{
			//paramater END
			return true;//indicate paramater END
		}
		else
		{
			String[] splits = line.split("=");
			if (splits.length == 2)
			{
				String paraName = splits[0].trim();
				String paraVal = splits[1].trim();
				
				if (paraName.equals("array"))
				{
					String[] args = paraVal.split(",");
					// Needs exactly three fields with the first equal to true. For example,
					// "true,1,3" marks the parameter as an array over indexes 1 to 3; an equal or
					// reversed range is ignored.
					if (args.length == 3)
					{
						if (args[0].trim().equalsIgnoreCase("true"))
						{
							int idxMin = EUtil.strToi(args[1].trim());
							int idxMax = EUtil.strToi(args[2].trim());
							
							if (idxMin < idxMax)
							{
								para.isArray = true;
								para.idxMax = idxMax;
								para.idxMin = idxMin;
							}
						}
					}
				}
				else if (paraName.equals("name"))
				{
					String[] args = paraVal.split(",");
					if (args.length >= 2)
					{
						para.name[0] = args[0].trim();
						para.name[1] = args[1].trim();
					}
				}
				else if (paraName.equals("type"))
				{
					//parse type
					if (paraVal.equalsIgnoreCase("NUM"))
						para.type = TYPE_NUMBER;
					else if (paraVal.equalsIgnoreCase("STRSTR"))
						para.type = TYPE_STRSTR;
					else if (paraVal.equalsIgnoreCase("STRHEX"))
						para.type = TYPE_STRHEX;
					else if (paraVal.equalsIgnoreCase("BOOL"))
						para.type = TYPE_BOOLEAN;
				}
				else if (paraName.equals("max"))
				{
					int max = EUtil.strToi(paraVal);
					para.max = max;
				}
				else if (paraName.equals("min"))
				{
					int min = EUtil.strToi(paraVal);
					para.min = min;
				}
				else if (paraName.equals("select"))
				{
					String[] args = paraVal.split(";");
					// A single item without a semicolon is ignored; duplicate values are dropped
					// by addParaNumSel, and isSelect is set only if some item parsed.
					if (args.length >= 2)
					{
						for (int i=0; i<args.length; i++)
						{
							ParaNumSel pns = _paraNumSelParse(args[i]);
							if (pns != null)
								para.addParaNumSel(pns);
						}
						
						if (para.selList.size() > 0)
							para.isSelect = true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Expects "value:word0,word1", so "1:On,Ein" gives val 1 with both words. Returns null when
	 * the colon is missing or first, or when there are not exactly two words.
	 */
	private ParaNumSel _paraNumSelParse(String sel)
	{
		int idx = sel.indexOf(":");
		if (idx > 0)
		{
			int val = EUtil.strToi(sel.substring(0, idx));
			String[] word = sel.substring(idx+1).split(",");
			
			if (word.length == 2)
			{
				ParaNumSel pns = new ParaNumSel();
				pns.val = val;
				pns.word[0] = word[0].trim();
				pns.word[1] = word[1].trim();
				
				return pns;
			}
		}
		
		return null;
	}
	
	private boolean _paraInit(String fileName)
	{
		MFileReadLine mfrl = new MFileReadLine();
		mfrl.open(fileName);
		
		String line = mfrl.readLine();
		Para para = new Para();
		
		//each while loop will invoke _paraParse based on line
		//when line = "#asfd", this will not invoke _paraParse
		while(line != null)
		{
			int idx = line.indexOf("#");
			// Text after a # is dropped, and a line starting with # is skipped whole.
			if (idx > 0)
			{
				line = line.substring(0, idx);
			}
			else if (idx == 0)
			{
				//this line is commented
				line = mfrl.readLine();
				continue;
			}
			line = line.trim();
			
			if (!EUtil.isBlank(line))
			{
				boolean end = _paraParse(line, para);
				
				// A parameter is stored only when it ended with a key and a type; otherwise the
				// same Para object keeps collecting the following lines.
				if (end && !EUtil.isBlank(para.key) && para.type >= 0)
				{
					addPara(para);
					para = new Para();
				}
			}
			
			line = mfrl.readLine();
		}
		
		mfrl.close();
		
		if (paraArray.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * For an array parameter with key "HSHEMax" and range 1 to 3, three clones with keys HSHEMax1,
	 * HSHEMax2 and HSHEMax3 are added, their names suffixed with the same index. An index whose
	 * key already exists is skipped, while non-array parameters are appended without a duplicate
	 * check.
	 */
	private void addPara(Para para)
	{
		if (para.isArray)
		{
			for (int i=para.idxMin; i<=para.idxMax; i++)
			{
				String key = para.key + i;
				
				Para tmp = findPara(key);
				if (tmp == null)
				{
					tmp = para.clone();
					
					tmp.key = key;
					tmp.name[0] += i;
					tmp.name[1] += i;
					
					paraArray.add(tmp);
				}
			}
		}
		else
		{
			paraArray.add(para);
		}
	}
	
	/**
	 * Linear search; the first parameter with the key wins.
	 */
	private Para findPara(String key)
	{
		for (int i=0; i<paraArray.size(); i++)
		{
			Para p = paraArray.get(i);
			if (p.key.equals(key))
				return p;
		}
		return null;
	}
	
	//get display names
	//array element just has key, without array Idx
	//for example, with array, key is HSHEMax, return HSHEMAx1
	protected String[] getNames(String key)
	{
		Para p = findPara(key);
		if (p != null)
			return p.name;
		return null;
	}

	protected String[] getSelWord(String key, int lang)
	{
		Para p = findPara(key);
		if (p != null)
		{
			String[] words = new String[p.selList.size()];
			
			for (int i=0; i<p.selList.size(); i++)
			{
				ParaNumSel pns = p.selList.get(i);
				// lang indexes the two-entry word array, so it has to be 0 or 1.
				words[i] = pns.word[lang];
			}
			
			return words;
		}
		else
			return null;
	}
	
	protected String getSelItem(String key, int value, int lang)
	{
		Para p = findPara(key);
		if (p != null)
		{
			for (int i=0; i<p.selList.size(); i++)
			{
				ParaNumSel pns = p.selList.get(i);
				if (pns.val == value)
					return pns.word[lang];
			}
		}
		else
			return null;
		
		return null;
	}
	
	protected int getSelValue(String key, String word)
	{
		Para p = findPara(key);
		if (p != null)
		{
			for (int i=0; i<p.selList.size(); i++)
			{
				ParaNumSel pns = p.selList.get(i);
				// The word is matched in the current Lang.lang language only; zero comes back when
				// no word or key matches.
				if (pns.word[Lang.lang].equals(word))
					return pns.val;
			}
		}

		return 0;
	}

	protected boolean isSelect(String key)
	{
		Para p = findPara(key);
		if (p != null)
			return p.isSelect;
		return false;
	}
	
	protected String checkPara(String key, int val)
	{
		Para p = findPara(key);
		if (p == null)
			return "";
		
		if (p.type == TYPE_NUMBER)
		{
			// Both bounds zero means unrestricted; otherwise the value must lie in min..max
			// inclusive, so min 1 and max 10 accepts 10 and rejects 11.
			if (p.max == 0 && p.min == 0)
				return "";//no range limit
			
			if (val <= p.max && val >= p.min)
				return "";//success
			
			return "Value shall >" + p.min + " and <" + p.max;
		}
		else if (p.type == TYPE_BOOLEAN)
		{
			if (val == 0 || val == 1)
				return "";//success
			
			return "Value shall be: 0 or 1!";
		}
		
		// Also reached for string-typed parameters, so an int is only accepted for number or
		// boolean parameters.
		return "Wrong Value Type!";
	}
	
	protected String checkPara(String key, String val)
	{
		Para p = findPara(key);
		if (p == null)
			return "";
		
		if (p.type == TYPE_STRSTR)
		{
			if (p.max == 0 && p.min == 0)
				return "";//no range limit
			
			if (val.length() <= p.max && val.length() >= p.min)
				return "";//success
			
			return "String length shall >" + p.min + " and <" + p.max;
		}
		else if (p.type == TYPE_STRHEX)
		{
			if (p.max == 0 && p.min == 0)
				return "";//no range limit
			
			// The length here counts hex groups rather than characters; "0x1A2" becomes "1 A2 "
			// and gives two groups.
			String str = toHexStr(val);
			String[] splits = str.split(" ");
			
			if (splits.length <= p.max && splits.length >= p.min)
				return "";//success
			
			return "String length shall >" + p.min + " and <" + p.max;
		}
		
		return "Wrong Value Type!";
	}
	
	protected String checkPara(String key, boolean val)
	{
		Para p = findPara(key);
		if (p == null)
			return "";
		
		if (p.type == TYPE_BOOLEAN)
			return "";
		
		return "The Value shall be BOOL!";
	}
	
	/**
	 * Splits a hex string into two-character groups from the right after dropping a 0x prefix.
	 * "1A2" takes "A2" first, then the leftover "1", giving "1 A2 " with a trailing space.
	 */
	private String toHexStr(String b)
	{
		String ret = "";
		
		b = b.trim();
		//remove prefix 0x
		if (b.indexOf("0x") == 0 || b.indexOf("0X") == 0)
		{
			b = b.substring(2, b.length());
		}

		while (b != null && !b.equals(""))
		{
			String sub = "";
			
			if (b.length() == 1)
			{
				sub = b;
				b = "";
			}
			else
			{
				sub = b.substring(b.length()-2, b.length());
				b = b.substring(0, b.length()-2);
			}
			
			ret = sub + " " + ret;
		}
		
		return ret;
	}
}
