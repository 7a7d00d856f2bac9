/*
 * Starts the bridge service in a fixed order, then keeps a periodic maintenance timer running. The
 * profile singleton is loaded first because the database helper, the thread pool and the cleanup
 * task all read their settings from it. Startup then marks devices offline, prepares the local
 * table, sizes the thread pool, initialises the interface manager and launches the embedded web
 * server on its own thread. The timer thread started last is not a daemon, so it keeps the process
 * alive after main returns.
 */
package dalnovel;

import dalnovel.database.DBLite_SID;
import dalnovel.database.DB_iot_device;
import dalnovel.itf.ItfManager;
import dalnovel.thread.ThreadPool;
import dalnovel.thread.vpath.VPathThreadManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;

import web.IotStart;

//******************************************************************
public class DalnoVel
{
	private static Logger logger = Logger.getLogger(DalnoVel.class);
	private static String version = "1.0.2f";

	/**
	 * These are relative paths, so the web server's configuration and web root are resolved
	 * against the process working directory.
	 */
	public static final String 	Jetty_Xml_Path = "./ews_bridge/etc/jetty.xml";
	public static final String 	Jetty_Web_Root_Path = "./ews_bridge/webRoot";
	public static final String 	Jetty_Web_Xml_Path = "./ews_bridge/webRoot/WEB-INF/web.xml";
	public static final String 	Jetty_Webdefault_Xml_Path = "./ews_bridge/etc/webdefault.xml";

	//----------------------------------------------------------------------------------------------------
	public static void main( String args[] )
	{
		logger.info( "****************************" );
		logger.info( "**IOTBridge(V" + version + ") Starting...**" );
		logger.info( "****************************" );

		logger.warn( "TEst for warning!" );

		// init profile
		logger.info( "Start to init Profile..." );
		Prof prof = Prof.sharedInstance();
		prof.init();
		logger.info( "Init Profile OK!" );

		DB_iot_device.setAllDevOffline(); // 设置所有通道上的设备都离线

		// create database
		logger.info( "Start to init DataBase..." );
		DBLite_SID.createTable();
		logger.info( "Init DataBase OK!" );

		EUtil.sleep( 1000 );
		// init thread-pool
		logger.info( "Start to init ThreadPool..." );
		ThreadPool pool = ThreadPool.SharedInstance();
		// A pool that cannot be created is fatal: the process exits here, before any interface or
		// web server is started.
		if ( ! pool.Init( prof.threadPoolCoreNum, prof.threadPoolMaxNum, prof.threadPoolQueueSize ) )
		{
			logger.info( "Init ThreadPool failed!" );
			System.exit( 0 );
		}
		logger.info( "Init ThreadPool OK!" );

		logger.info( "Start to init ItfManager..." );
		ItfManager itfMan = ItfManager.sharedInstance();
		// Unlike the pool, a failed interface manager is only logged and startup goes on.
		if ( !  itfMan.init() )
		{
			logger.info( "Init ItfManager failed!" );
		}
		logger.info( "Init ItfManager OK!" );

		// start web-service
		IotStart iot = IotStart.sharedInstance();
		iot.setConfig( Jetty_Xml_Path, Jetty_Web_Root_Path, Jetty_Web_Xml_Path, Jetty_Webdefault_Xml_Path );
		(new Thread(iot)).start();

		checkTimeout();
	}

	//----------------------------------------------------------------------------------------------------
	static String lastClearDate = "2017-01-01";
	private static void checkTimeout()
	{
		Timer timer = new Timer();
		// The first run comes after 1 s and then one every 30 s. scheduleAtFixedRate tries to keep
		// that cadence even when a run starts late.
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				DBLite_SID.checkTimeout();

				// 删除过期数据
				String strDate = EUtil.getDateString( null );
				// lastClearDate holds the date of the last cleanup, so the daily work below runs
				// at most once per date. The first 30 s tick whose hour is 23 does the work and
				// records the date, and later ticks that day skip it.
				if ( ! strDate.equals( lastClearDate ) )
				{
					Calendar rightNow = Calendar.getInstance();
					int hour = rightNow.get(Calendar.HOUR_OF_DAY);
					if ( 23 == hour )
					{
						// 检查正在等待回复的在离线数据
						VPathThreadManager vpthMan = VPathThreadManager.sharedInstance();
						vpthMan.checkFinishedSnTime();

						// 删除设备操作过期数据
						long now = EUtil.getNowMillis();
						Prof prof = Prof.sharedInstance();
						// Rows older than now minus cleanTimeout milliseconds are removed. For
						// example, with cleanTimeout 86400000 the cutoff is exactly one day before
						// the current time.
						DBLite_SID.deleteSidList( now - prof.cleanTimeout );
						lastClearDate = strDate;
					}
				}
			}
		}, 1000, 1000 * 30);
	}
}
