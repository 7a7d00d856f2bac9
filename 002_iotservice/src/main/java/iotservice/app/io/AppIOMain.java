/*
 * Entry point of the separate IO tool process. It loads the shared settings and language plus
 * AppIOProf, makes sure the database table exists, then picks a start mode from the first
 * argument. No argument, a MAC or UART opens the FMAppIO window on a fresh DevIO. TCPS and TCPC
 * also attach a TCP transport, load data and start refreshing. In each mode the window is shown
 * and then linked back to its DevIO through setFMAppIO.
 */
package iotservice.app.io;

import iotservice.app.io.database.DBDevIOSet;
import iotservice.app.io.dev.DevIO;
import iotservice.app.io.dev.ui.FMAppIO;
import iotservice.main.Prof;
import iotservice.main.Resource;

import util.EUtil;
import util.Lang;

public class AppIOMain {	
	
	public static void main(String[] args) {		
	
		/*resource*/
		Resource.resFold = EUtil.getWorkHome() + "/res/";
		
		Prof prof = Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		AppIOProf ioProf = AppIOProf.sharedInstance();
		ioProf.init();
		
		/*create table if not exist*/
		DBDevIOSet.createTable();
		
		if(args.length==0){					
			DevIO devIO = new DevIO();	
			devIO.autoRefresh = ioProf.autoRefresh;
			
			FMAppIO fm = new FMAppIO(devIO,false);
			fm.setVisible(true);
			devIO.setFMAppIO(fm);
		}
		else if(args.length>=1){
			/*AppIOMain MAC*/
			if(EUtil.isMac(args[0])){
				DevIO devIO = new DevIO();	
				devIO.autoRefresh = ioProf.autoRefresh;
				// The MAC is set on the DevIO before the window is built from it.
				devIO.setDevMac(args[0]);
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);
				devIO.setFMAppIO(fm);
			}
			/*TCPS LOCALPORT*/
			else if(args[0].equalsIgnoreCase("TCPS")){						
				startWithTcps(args);						
			} /*TCPC IP PORT LOCALPORT*/
			else if(args[0].equalsIgnoreCase("TCPC")){
				startWithTcpc(args);
			}
			/*UART*/
			else if(args[0].equalsIgnoreCase("UART")){
				DevIO devIO = new DevIO();	
				devIO.autoRefresh = ioProf.autoRefresh;
				
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);
				devIO.setFMAppIO(fm);
			}
		}		
	}
	
	private static void startWithTcps(String[] args){
		try{
			// Requires exactly "TCPS <localPort>"; any other argument count returns without
			// opening a window. A non-numeric port throws before the window is built, and the
			// exception is caught below.
			if(args.length==2){
				DevIO devIO = new DevIO();	
				AppIOProf ioProf = AppIOProf.sharedInstance();
				devIO.autoRefresh = ioProf.autoRefresh;
				// Both TCP modes fix the protocol to "Modbus RTU".
				devIO.protocol = "Modbus RTU";
				
				int localPort = Integer.parseInt(args[1]);			
				
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);
				devIO.setFMAppIO(fm);
				
				// The TCP server transport is attached only if the DevIO is not already connected.
				// initData and startRefresh run after the transport is chosen.
				if(devIO.isConnect()==false)
					devIO.setAdaptTCPServer(localPort);
				devIO.initData();	
				devIO.startRefresh();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}				
	}
	
	private static void startWithTcpc(String[] args){
		try{
			if(args.length==4){
				DevIO devIO = new DevIO();
				AppIOProf ioProf = AppIOProf.sharedInstance();
				devIO.autoRefresh = ioProf.autoRefresh;
				devIO.protocol = "Modbus RTU";
				
				String servAddr = args[1];
				int servPort = Integer.parseInt(args[2]);
				int localPort = Integer.parseInt(args[3]);
				
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);
				devIO.setFMAppIO(fm);
				
				if(devIO.isConnect()==false){								
					devIO.setAdaptTCPClient(servAddr, servPort,localPort);
				}
				
				devIO.initData();	
				devIO.startRefresh();
			}
		}catch(Exception e){
			e.printStackTrace();
		}				
	}
}
