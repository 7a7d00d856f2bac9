/*
 * Singleton Properties that loads ./res/upgrade.properties and maps each key except LOOP_TIMES to
 * its comma-split list of products, while LOOP_TIMES goes into looptimes. init must run before the
 * lookups return anything. getKeys lists the keys behind an empty first choice, getCompProduct
 * returns one list, and getAllProduct flattens all of them.
 */
package upgrade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import util.EUtil;

/**
 * 配置文件
 *
 */
public class ProfProd extends Properties {

	
	private static final long serialVersionUID = 1L;
	
	private static ProfProd instance = new ProfProd();
    
	/**
	 * 返回唯一实例
	 * @return
	 */
	public static ProfProd sharedInstance() {
		return instance;
	}
	
	public HashMap<String, String[]> compProdList  = new HashMap<String, String[]>();
	public String[] getKeys()
	{
		Object[] objs = compProdList.keySet().toArray();
		// Slot 0 holds an empty entry; for example, keys A and B give ["", A, B], with the keys in
		// HashMap iteration order.
		String[] keys = new String[objs.length+1];
		keys[0] = "";
		for (int i=0;i<objs.length;i++)
		{
			keys[i+1] =  (String)objs[i];
		}
		return keys;
	}
	
	public String[] getCompProduct(String key)
	{
		String[] compProduct =  compProdList.get(key);
		return compProduct;
	}
	
	public String[] getAllProduct()
	{
		Object[] objs = compProdList.keySet().toArray();
		ArrayList<String> allProds = new ArrayList<String>();
		for (int i=0;i<objs.length;i++)
		{
			String key =  (String)objs[i];
			String[] val =  compProdList.get(key);
			// Products listed under several keys appear once per key; duplicates are kept.
			for (int j=0;j<val.length;j++)
			{
				allProds.add(val[j]);
			}
		}
		
		String[] prods = new String[allProds.size()];
		for (int i=0;i<prods.length;i++)
		{
			prods[i] = allProds.get(i);
		}
		return prods;
	}
	
	public int looptimes = 0;

	/*模块参数初始化*/
	public void init() {
		// Both the properties and compProdList are cleared before reloading.
		instance.clear();
		compProdList.clear();
		try {
			FileInputStream in = new FileInputStream("./res/upgrade.properties");
			try {
				instance.load(in);
			} finally {
				in.close();
			}
			Object[] keys = instance.keySet().toArray();
			// looptimes is not reset, so it keeps its earlier value when the key is absent.
			if (instance.containsKey("LOOP_TIMES"))
			{
				looptimes = EUtil.strToi(instance.getProperty("LOOP_TIMES"));
			}
			for (int i=0;i<keys.length;i++)
			{
				String key = (String)keys[i];
				if (key.equals("LOOP_TIMES"))
					continue;
				String value = instance.getProperty(key);
				String[] prods = value.split(",");
				compProdList.put(key, prods);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
