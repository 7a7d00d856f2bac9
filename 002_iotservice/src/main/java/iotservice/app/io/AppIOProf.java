/*
 * Singleton holding the IO tool's auto-refresh flag and its command and search reply timeouts.
 * They are read from and written to ./res/appIoMain/prof.properties, relative to the working
 * directory. init clears and reloads the properties and copies them into the public fields; save
 * copies the fields back and writes the file. Before init runs, the fields keep their defaults of
 * false, 10000 and 5000.
 */
package iotservice.app.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import util.EUtil;

public class AppIOProf extends Properties{

	private static final long serialVersionUID = 3989279175807417228L;

	private static AppIOProf instance = new AppIOProf();
	
	//自动刷新
	public boolean autoRefresh = false;
	
	//命令应答超时时间
	public int cmdTimeout = 10000;
	
	//当搜索时命令应答超时时间
	public int cmdSearchTimeout = 5000;	
	
	private AppIOProf(){
	}
	
	public static AppIOProf sharedInstance(){
		return instance;
	}
	
	public void init(){			
		// Clearing first stops keys from an earlier load surviving a reload. If the file is
		// missing, the properties stay empty and the fields keep their previous values.
		instance.clear();
		try (FileInputStream fis = new FileInputStream("./res/appIoMain/prof.properties")) {
			instance.load(fis);
			
			// A missing, blank or non-numeric value becomes 0 through initInteger and overrides
			// the default; CMD_TIMEOUT=abc gives cmdTimeout 0.
			this.cmdTimeout = this.initInteger("CMD_TIMEOUT");
			this.cmdSearchTimeout = this.initInteger("SEARCH_CMD_TIMEOUT");
			
			String tmp = instance.getProperty("AUTO_REFRESH");
			// Only "true" in any letter case turns the flag on. save writes "TRUE" or "FALSE",
			// which this check reads back correctly.
			if("true".equalsIgnoreCase(tmp))
				this.autoRefresh = true;
			else
				this.autoRefresh = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private int initInteger(String key){
		String value = instance.getProperty(key);
		if(EUtil.isBlank(value))
			return 0;
		else{
			try{
				return Integer.parseInt(value);
			}
			catch(Exception e){
				e.printStackTrace();
				return 0;
			}
		}
	}
	
	public void save(){
		this.setProperty("AUTO_REFRESH", autoRefresh?"TRUE":"FALSE");
		this.setProperty("CMD_TIMEOUT", this.cmdTimeout+"");
		this.setProperty("SEARCH_CMD_TIMEOUT", this.cmdSearchTimeout+"");
		
		try {
			FileOutputStream fos = new FileOutputStream("./res/appIoMain/prof.properties");
			// store writes every property held, including other keys loaded from the file, under
			// an empty comment header.
			store(fos,"");
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
