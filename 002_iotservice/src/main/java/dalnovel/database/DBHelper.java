/*
 * Runs SQL against MySQL through a pool of connections held by DBConnect. Each query method takes
 * a connection with getConn, swaps it for a fresh one via checkConnection if it is closed, and
 * runs the statement with a 10 s timeout. In finally it hands the connection back with addConn.
 * When a statement throws, the connection is closed instead, and close schedules a replacement on
 * a timer so the pool size is restored. Connection settings are re-read from Prof each time a
 * connection is opened, and failures are logged and reported as null, false or nothing rather than
 * rethrown.
 */
package dalnovel.database;

import dalnovel.Prof;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.EUtil;

public class DBHelper
{
	private static Logger logger = Logger.getLogger( DBHelper.class );

	private static DBHelper thisInstance = null;
	/**
	 * These are defaults only; every constructor and reconnect path overwrites url, user and
	 * password from the profile before connecting.
	 */
	public static String mysqlUrl = "jdbc:mysql://127.0.0.1/HFProductDB?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&autoReconnect=true";
	public static String name = "com.mysql.jdbc.Driver";
	public static String mysqlUser = "root";//用户名,系统默认的账户名
	public static String mysqlPassword = "<mysql-password>";//密码

	public Connection conn = null;

	/**
	 * Returns a connection to the pool. If the pool refuses it, the connection is closed so it is
	 * not leaked.
	 */
	private void addConn( Connection conn )
	{
		DBConnect dbc = DBConnect.sharedInstance();
		if ( ! dbc.put( conn ) )
		{
			try
			{
				if ( conn != null && ! conn.isClosed() )
				{
					conn.close();
				}
			} catch ( SQLException e )
			{
				logger.error( e );
			}
		}
	}

	private Connection getConn()
	{
		DBConnect dbc = DBConnect.sharedInstance();
		long start = EUtil.getNowMillis();
		// Blocks until the pool has a free connection; waits longer than 1 s are logged to expose
		// pool exhaustion.
		Connection conn = dbc.lockGet();
		int time = (int) ( EUtil.getNowMillis() - start );
		if ( time > 1000 )
		{
			logger.error( "getConn wait:" + time + " ms" );
		}
		return conn;
	}

	private DBHelper()
	{
		try
		{
			Prof prof = Prof.sharedInstance();
			mysqlUrl = "jdbc:mysql://" + prof.mysql_addr + "?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&autoReconnect=true";
			mysqlUser = prof.mysql_user;//用户名,系统默认的账户名
			mysqlPassword = prof.mysql_password;//密码
			System.out.println( "DBHelper init:" + mysqlUrl + "," + mysqlUser + ",******" );

			int connNum = 0;
			// Keeps trying until 20 open connections are pooled, pausing 100 ms between attempts.
			// A getConnection exception leaves the loop, so the pool may hold fewer than 20.
			while ( connNum < 20 )
			{
				Connection conn = DriverManager.getConnection( mysqlUrl, mysqlUser, mysqlPassword );
				if ( conn != null && ! conn.isClosed() )
				{
					addConn( conn );
					connNum ++;
				}
				EUtil.sleep( 100 );
			}
		}
		catch ( Exception e )
		{
			logger.error( e );
		}
	}

	private DBHelper( int maxConn )
	{
		try
		{
			Prof prof = Prof.sharedInstance();
			mysqlUrl = "jdbc:mysql://" + prof.mysql_addr + "?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&autoReconnect=true";
			mysqlUser = prof.mysql_user;//用户名,系统默认的账户名
			mysqlPassword = prof.mysql_password;//密码
			System.out.println( "DBHelper init:" + mysqlUrl + "," + mysqlUser + ",******" );

			int connNum = 0;
			while ( connNum < maxConn )
			{
				Connection conn = DriverManager.getConnection( mysqlUrl, mysqlUser, mysqlPassword );
				if ( conn != null && ! conn.isClosed() )
				{
					addConn( conn );
					connNum ++;
				}
				EUtil.sleep( 100 );
			}
		}
		catch ( Exception e )
		{
			logger.error( e );
		}
	}

	/**
	 * Lazily creates the helper with 20 connections. doInit must run first for a different pool
	 * size to take effect, because once an instance exists doInit does nothing.
	 */
	public static DBHelper sharedInstance()
	{
		if ( thisInstance == null )
		{
			thisInstance = new DBHelper();
		}
		return thisInstance;
	}

	public static void doInit( int maxConn )
	{
		if ( thisInstance == null )
		{
			thisInstance = new DBHelper( maxConn );
		}
	}

	/**
	 * Opens one replacement connection 10 ms later on a one-shot timer thread, so the caller's
	 * error path does not wait on connecting. The timer cancels itself after its single run.
	 */
	private void reconnect()
	{
		Timer timer = new Timer();
		timer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				Prof prof = Prof.sharedInstance();
				mysqlUrl = "jdbc:mysql://" + prof.mysql_addr + "?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&autoReconnect=true";
				mysqlUser = prof.mysql_user;//用户名,系统默认的账户名
				mysqlPassword = prof.mysql_password;//密码

				try {
					Connection conn = DriverManager.getConnection(mysqlUrl, mysqlUser, mysqlPassword);
					addConn(conn);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				timer.cancel();
			}
		}, 10);
	}

	public void close( Connection conn )
	{
		try
		{
			if ( conn != null && ! conn.isClosed() )
			{
				conn.close();
			}
		} catch ( SQLException e )
		{
			logger.error( e );
		}
		// Every close schedules a replacement, which keeps the number of pooled connections
		// steady.
		reconnect();
	}

	/**
	 * Returns the given connection if it is still open, otherwise opens a new one outside the
	 * pool. A null result means no connection could be made.
	 */
	private Connection checkConnection( Connection conn )
	{
		try {
			if ( conn != null && !conn.isClosed() ) {
				return conn;
			}
		}
		catch ( SQLException e )
		{
			logger.error( e );
		}

		Prof prof = Prof.sharedInstance();
		mysqlUrl = "jdbc:mysql://" + prof.mysql_addr + "?useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&autoReconnect=true";
		mysqlUser = prof.mysql_user;//用户名,系统默认的账户名
		mysqlPassword = prof.mysql_password;//密码

		try {
			conn = DriverManager.getConnection(mysqlUrl, mysqlUser, mysqlPassword);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return conn;
	}

	/**
	 * Copies the named columns of the current row. One unreadable column discards the whole row by
	 * returning null.
	 */
	private Map<String,Object> _query( ResultSet ret, String[] keys )
	{
		Map<String,Object> map = new HashMap<>();
		for ( int i = 0; i < keys.length; i ++ )
		{
			try
			{
				Object value = ret.getObject( keys[i] );
				map.put( keys[i], value );
			}
			catch ( SQLException e )
			{
				e.printStackTrace();
				return null;
			}
		}
		return map;
	}

	public Map<String,Object> queryItem( String sql, String[] keys )
	{
		Map<String,Object> map = null;
		ResultSet ret = null;
		boolean closed = false;
		Connection conn = getConn();
		try
		{
			conn = checkConnection( conn );
			if ( conn == null )
			{
				return null;
			}

			long start = EUtil.getNowMillis();
			Statement stmt = conn.createStatement();
			stmt.setQueryTimeout( 10 );  // set timeout to 10 sec.
			ret = stmt.executeQuery( sql );
			int delt = (int) ( EUtil.getNowMillis() - start );
			if ( delt > 500 )
			{
				logger.error( "SQL query(" + delt + " ms):sql=" + sql );
			}

			// Only the first row is read, and no rows gives null, the same as an error.
			if ( ret != null && ret.next() )
			{
				map = _query( ret, keys );
			}
			return map;
		}
		catch ( Exception e )
		{
			logger.error( "err", e );
			logger.error( "sql:" + sql );

			System.out.println( "[ERROR::" + EUtil.getTimeMsString() + "]" );
			e.printStackTrace();
			closed = true;
			// Setting closed stops finally from pooling a connection that close has just
			// discarded.
			close( conn );
		}
		finally
		{
			closeResultSet( ret );
			if ( ! closed )
				addConn( conn );
		}
		return null;
	}

	public List<Map<String, Object>> queryList( String sql, String[] keys )
	{
		ResultSet ret = null;
		boolean closed = false;
		Connection conn = getConn();
		try
		{
			conn = checkConnection( conn );
			if ( conn == null )
			{
				return null;
			}

			long start = EUtil.getNowMillis();
			Statement stmt = conn.createStatement();
			stmt.setQueryTimeout( 10 );  // set timeout to 10 sec.
			ret = stmt.executeQuery( sql );
			int delt = (int) ( EUtil.getNowMillis() - start );
			if ( delt > 500 )
			{
				logger.error( "SQL query(" + delt + " ms):sql=" + sql );
			}

			List<Map<String, Object>> list = new ArrayList<>();
			while ( ret != null && ret.next() )
			{
				Map<String,Object> map = _query( ret, keys );
				// Rows that fail to read are skipped. With an empty keys array every map is empty,
				// so the list comes back empty.
				if ( map != null && ! map.isEmpty() )
					list.add( map );
			}
			return list;
		}
		catch ( Exception e )
		{
			logger.error( "err", e );
			logger.error( "sql:" + sql );

			System.out.println( "[ERROR::" + EUtil.getTimeMsString() + "]" );
			e.printStackTrace();
			closed = true;
			close( conn );
		}
		finally
		{
			closeResultSet( ret );
			if ( ! closed )
				addConn( conn );
		}
		return null;
	}

	public boolean queryExist( String sql )
	{
		ResultSet ret = null;
		boolean closed = false;
		Connection conn = getConn();
		try
		{
			conn = checkConnection( conn );
			if ( conn == null )
			{
				return false;
			}

			long start = EUtil.getNowMillis();
			Statement stmt = conn.createStatement();
			stmt.setQueryTimeout(10);
			ret = stmt.executeQuery(sql);
			int delt = (int) ( EUtil.getNowMillis() - start );
			if ( delt > 500 )
			{
				logger.error( "SQL query(" + delt + " ms):sql=" + sql );
			}

			// Returns true as soon as one row exists; the rest of the result is not read.
			if ( ret != null && ret.next() )
				return true;
		}
		catch ( Exception e )
		{
			logger.error( "err", e );
			logger.error( "sql:" + sql );

			System.out.println( "[ERROR::" + EUtil.getTimeMsString() + "]" );
			e.printStackTrace();
			closed = true;
			close( conn );
		}
		finally
		{
			closeResultSet( ret );
			if ( ! closed )
				addConn( conn );
		}
		return false;
	}

	public void update( String sql )
	{
		boolean closed = false;
		Connection conn = getConn();
		try
		{
			conn = checkConnection( conn );
			// Errors are only logged, so callers cannot tell whether the update ran.
			if ( conn != null )
			{
				Statement stmt = conn.createStatement();
				stmt.setQueryTimeout(10);
				stmt.executeUpdate(sql);
				// The statement is closed here because update has no result set for closeResultSet
				// to close.
				stmt.close();
			}
		}
		catch ( Exception e )
		{
			logger.error( "update", e );
			logger.error( "sql:" + sql );
			closed = true;
			close( conn );
		}
		finally
		{
			if ( ! closed )
				addConn( conn );
		}
	}

	/**
	 * queryList with the values bound to the ? marks of sql.
	 */
	public List<Map<String, Object>> queryList( String sql, Object[] params, String[] keys )
	{
		ResultSet ret = null;
		boolean closed = false;
		Connection conn = checkConnection( getConn() );
		try
		{
			if ( conn == null )
				return null;
			PreparedStatement stmt = conn.prepareStatement( sql );
			stmt.setQueryTimeout( 10 );
			for ( int i = 0; i < params.length; i ++ )
				stmt.setObject( i + 1, params[i] );
			ret = stmt.executeQuery();
			List<Map<String, Object>> list = new ArrayList<>();
			while ( ret.next() )
			{
				Map<String,Object> map = _query( ret, keys );
				if ( map != null && ! map.isEmpty() )
					list.add( map );
			}
			return list;
		}
		catch ( Exception e )
		{
			logger.error( "sql:" + sql, e );
			closed = true;
			close( conn );
		}
		finally
		{
			closeResultSet( ret );
			if ( ! closed )
				addConn( conn );
		}
		return null;
	}

	/**
	 * update with the values bound to the ? marks of sql.
	 */
	public void update( String sql, Object[] params )
	{
		boolean closed = false;
		Connection conn = checkConnection( getConn() );
		try
		{
			if ( conn != null )
			{
				PreparedStatement stmt = conn.prepareStatement( sql );
				stmt.setQueryTimeout( 10 );
				for ( int i = 0; i < params.length; i ++ )
					stmt.setObject( i + 1, params[i] );
				stmt.executeUpdate();
				stmt.close();
			}
		}
		catch ( Exception e )
		{
			logger.error( "sql:" + sql, e );
			closed = true;
			close( conn );
		}
		finally
		{
			if ( ! closed )
				addConn( conn );
		}
	}

	public void closeResultSet( ResultSet rs )
	{
		try
		{
			if ( rs != null && ! rs.isClosed() )
			{
				// The query methods never close their Statement elsewhere, so it is closed here
				// along with the result set.
				Statement st = rs.getStatement();
				st.close();
				rs.close();
			}
		}
		catch ( SQLException e )
		{
			logger.error( "closeRS:", e );
		}
	}

}
