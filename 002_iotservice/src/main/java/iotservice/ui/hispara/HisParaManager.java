/*
 * Loads the parameter profiles and answers display, selection and validation queries for a given
 * profile type. The constructor builds one HisParaProfile for each of the two type constants and
 * keeps only those whose definition file loaded. Each public lookup first checks the type against
 * those constants, then finds the matching profile and delegates to it, falling back to a neutral
 * result when either step fails. hisParaProfileFit instead reconciles a caller's key/value list
 * against a profile, editing that list in place.
 */
package iotservice.ui.hispara;

import iotservice.device.serial.KeyValue;

import java.util.ArrayList;

import util.Lang;

public class HisParaManager
{
	public static final int HISPARA_TYPE_MODBUS = 1;
	public static final int HISPARA_TYPE_GLY = 100;
	
	/**
	 * Created once when the class loads, so the definition files are read a single time;
	 * sharedInstance always returns this object.
	 */
	private static HisParaManager instance = new HisParaManager();
	/**
	 * Holds only profiles whose files loaded, so a supported type may still have no entry here.
	 */
	private ArrayList<HisParaProfile> hisParaList = new ArrayList<>();
	
	private HisParaManager()
	{
		HisParaProfile spp = new HisParaProfile(HISPARA_TYPE_MODBUS);
		if (spp.inited)
			hisParaList.add(spp);
		
		spp = new HisParaProfile(HISPARA_TYPE_GLY);
		if (spp.inited)
			hisParaList.add(spp);
	}
	
	public static HisParaManager sharedInstance()
	{
		return instance;
	}
	
	private boolean isTypeSupport(int type)
	{
		if (type != HISPARA_TYPE_MODBUS &&
			type != HISPARA_TYPE_GLY)
		{
			return false;
		}
		return true;
	}
	
	private HisParaProfile findPara(int type)
	{
		for (int i=0; i<hisParaList.size(); i++)
		{
			HisParaProfile spp = hisParaList.get(i);
			if (spp.type == type)
				return spp;
		}
		return null;
	}
	
	//if not find, return key. use for display
	public String[] getNames(int type, String key)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
			{
				String[] names = spp.getNames(key);
				if (names != null)
					return names;
			}
		}
		
		//if not find, return key
		String[] ret = new String[2];
		ret[0] = key;
		ret[1] = key;
		
		return ret;
	}
	
	//return null if not find
	public String[] getSelWords(int type, String key)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
			{
				String[] words = spp.getSelWord(key, Lang.lang);
				return words;
			}
		}
		return null;
	}
	
	public String getSelItem(int type, String key, int value)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
			{
				String word = spp.getSelItem(key, value, Lang.lang);
				return word;
			}
		}
		return null;
	}
	
	public int getSelValue(int type, String key, String word)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
				return spp.getSelValue(key, word);
		}
		// Zero is returned both when nothing matches and for a genuine selection value of zero.
		return 0;
	}
	
	public boolean isSelect(int type, String key)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
				return spp.isSelect(key);
		}
		return false;
	}
	
	public String checkPara(int type, String key, int val)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
				return spp.checkPara(key, val);
		}
		return "";
	}
	
	public String checkPara(int type, String key, String val)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
				return spp.checkPara(key, val);
		}
		return "";
	}
	
	public String checkPara(int type, String key, boolean val)
	{
		if (isTypeSupport(type))
		{
			HisParaProfile spp = findPara(type);
			if (spp != null)
				return spp.checkPara(key, val);
		}
		return "";
	}
	
	/**
	 * Returns false if the list had to change. Each profile key missing from the list is appended
	 * with the profile's type, and each key with a different type has its type overwritten. When
	 * the list is longer than the profile, entries whose keys the profile lacks are also removed.
	 * With no profile for the type, the list is left alone and true is returned.
	 */
	public boolean hisParaProfileFit(ArrayList<KeyValue> list, int hfHisType)
	{
		HisParaProfile hisProf = findPara(hfHisType);
		boolean check = true;
		
		if (hisProf != null)
		{
			ArrayList<Para> paraArray = hisProf.getParaArray();
			
			for (int i=0; i<paraArray.size(); i++)
			{
				Para p = paraArray.get(i);
				
				if (!_profileFit(list, p))
					check = false;
			}
			
			// The size test only gates the removal pass; a list of equal or smaller length keeps
			// unknown keys.
			if (list.size() > paraArray.size())
			{
				for (int i=0; i<list.size(); i++)
				{
					KeyValue kv = list.get(i);
					//these keys are always kept
					if (kv.key.equals("HFScriptFunction") ||
						kv.key.equals("FLASHMAGIC"))
					{
						continue;
					}
					
					boolean inList = false;
					for (int j=0; j<paraArray.size(); j++)
					{
						Para p = paraArray.get(j);
						if (p.key.equals(kv.key))
						{
							inList = true;
							break;
						}
					}
					
					if (!inList)
					{
						list.remove(i);
						// Stepping back after remove keeps the element that shifted into slot i
						// from being skipped.
						i--;
						check = false;
					}
				}
			}
		}
		return check;
	}
	
	/**
	 * Only the first list entry with the key is examined; a type mismatch is corrected in place
	 * and still counts as not fitting.
	 */
	private boolean _profileFit(ArrayList<KeyValue> list, Para p)
	{
		for (int i=0; i<list.size(); i++)
		{
			KeyValue kv = list.get(i);
			if (kv.key.equals(p.key))
			{
				if (kv.type != p.type)
				{
					kv.type = p.type;
					return false;
				}
				
				return true;
			}
		}
		
		list.add(new KeyValue(p.key, p.type));
		return false;
	}
	
	public boolean hasHisParaProfile(int hfHisType)
	{
		HisParaProfile hisProf = findPara(hfHisType);
		
		if (hisProf == null)
			return false;
		
		return true;
	}
}
