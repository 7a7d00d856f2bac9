/*
 * Keeps the client's settings in one process-wide object that is also a Properties table. init
 * chooses a properties file by client type, loads it, and copies keys into public fields, applying
 * range checks and falling back to defaults. save writes the fields back to the file chosen by the
 * same type. Other classes read the fields directly, and server addresses and id stay null or 0
 * until init has run.
 */
package iotservice.itf.stun.client;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import util.EUtil;

public class ClientProf extends Properties {
	private static final long serialVersionUID = 1L;
	private static ClientProf instance = new ClientProf();
	public int type = 2;
	
	public String mainServIp;
	public int mainServPort;
	public String assiServIp;
	public int assiServPort;
	public String localIp;
	public String id;
	
	/**
	 * These defaults survive whenever the matching property is missing, unparsable or outside its
	 * accepted range.
	 */
	public int portLoopInter = 1000;
	public int portLoopNum = 100;
	public int heartBeatTime = 10*1000;//default is 10 seconds
	public int maxLinkNum = 100;
	public boolean kcpEnable = false;

	private ClientProf()
	{
		
	}
	
	public static ClientProf sharedInstance()
	{
		return instance;
	}

	public void init(int clientType)
	{
		// Clearing first stops keys from an earlier load lingering when init runs again with a
		// different type.
		instance.clear();
		
		type = clientType;
		
		// 1 = device, 2 = tool, anything else = turn
		String file = "";
		if (type==1) {
			file = "res/clientDev.properties";
		}
		else if (type==2) {
			file = "res/clientTool.properties";
		}
		else {
			file = "res/clientTurn.properties";
		}
		
		try {
			try (FileInputStream fis = new FileInputStream(file)) {
				instance.load(fis);
			}
			
			mainServIp = instance.getProperty("MAIN_SERVER_IP");
			mainServPort = initInteger("MAIN_SERVER_PORT");
			assiServIp = instance.getProperty("ASSIS_SERVER_IP");
			assiServPort = initInteger("ASSIS_SERVER_PORT");
			
			// localIp is replaced only when LOCAL_IP is present. If it is still blank, the first
			// address from EUtil.getHostIpList is used, and it stays blank when that list is
			// empty.
			if (instance.containsKey("LOCAL_IP"))
				localIp = instance.getProperty("LOCAL_IP");
			
			if (EUtil.isBlank(localIp)) {
				String []ipList = EUtil.getHostIpList();
				if (ipList.length>0) 
					localIp = ipList[0];
			}

			id = instance.getProperty("CLIENT_ID");
			
			// Bounds are exclusive. A PORT_LOOP_INTER of 50 keeps 1000, and PORT_LOOP_NUMBER must
			// lie strictly between 10 and 10000.
			int tmp = initInteger("PORT_LOOP_INTER");
			if (tmp>100 && tmp<5000)
				portLoopInter = tmp;

			tmp = initInteger("PORT_LOOP_NUMBER");
			if (tmp>10 && tmp<10000)
				portLoopNum = tmp;

			tmp = initInteger("HEART_BEAT_TIME");
			if (tmp>3000)
				heartBeatTime = tmp;
			
			if (instance.containsKey("KCP_ENABLE")) {
				String en = instance.getProperty("KCP_ENABLE");
				// Any value other than a case-insensitive "true" turns KCP off.
				kcpEnable = en.equalsIgnoreCase("true");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 for a blank or non-numeric value. The range checks reject 0, so defaults hold, but
	 * the two port fields simply become 0.
	 */
	private int initInteger(String key)
	{
		String str = instance.getProperty(key);
		if (EUtil.isBlank(str)) 
			return 0;
		else {
			try {
				return Integer.parseInt(str);
			}
			catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}
	
	/**
	 * mainServIp, assiServIp and id must be non-null here, because Properties rejects null values.
	 * LOCAL_IP keeps whatever was loaded, and maxLinkNum is not written.
	 */
	public void save()
	{
		try {
			setProperty("MAIN_SERVER_IP", mainServIp);
			setProperty("MAIN_SERVER_PORT", ""+mainServPort);

			setProperty("ASSIS_SERVER_IP", assiServIp);
			setProperty("ASSIS_SERVER_PORT", ""+assiServPort);
			
			setProperty("CLIENT_ID", id);
			setProperty("PORT_LOOP_INTER", ""+portLoopInter);
			setProperty("PORT_LOOP_NUMBER", ""+portLoopNum);
			setProperty("HEART_BEAT_TIME", ""+heartBeatTime);
			setProperty("KCP_ENABLE", ""+(kcpEnable ? "true":"false"));
			
			String file = "";
			if (type==1) {
				file = "res/clientDev.properties";
			}
			else if (type==2) {
				file = "res/clientTool.properties";
			}
			else {
				file = "res/clientTurn.properties";
			}
			
			FileOutputStream fos = new FileOutputStream(file);
			store(fos, "");
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
