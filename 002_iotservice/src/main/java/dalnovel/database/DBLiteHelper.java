/*
 * Wraps a single JDBC SQLite connection in a lazily created singleton: the constructor creates the
 * file's parent directory and opens the file, and each synchronized method runs SQL on that one
 * connection. SQLException is logged and swallowed, not thrown, so callers see false, null or
 * nothing instead of an error.
 */
package dalnovel.database;

import dalnovel.Prof;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * The local SQLite database (file Prof.sqliteFile) that holds the volatile session table. One
 * connection is shared; every call is serialized, and query() hands back a detached copy of the
 * rows so many ProcThreads can read while others write.
 */
public class DBLiteHelper
{
	private static Logger logger = Logger.getLogger( DBLiteHelper.class );
	private static DBLiteHelper instance = null;
	private Connection conn = null;

	private DBLiteHelper()
	{
		String file = Prof.sharedInstance().sqliteFile;
		try
		{
			// Made absolute so a relative name like ./data/x.db has a parent directory, which is
			// created before the driver opens the file.
			File f = new File( file ).getAbsoluteFile();
			if ( f.getParentFile() != null )
				f.getParentFile().mkdirs();
			conn = DriverManager.getConnection( "jdbc:sqlite:" + f.getPath() );
		}
		catch ( SQLException e )
		{
			// On failure conn stays null and the object is unusable; sharedInstance() notices this
			// and tries again.
			logger.error( "open " + file, e );
		}
	}

	public static synchronized DBLiteHelper sharedInstance()
	{
		// A failed open is retried on every call until a connection exists; a working instance is
		// kept and reused.
		if ( instance == null || instance.conn == null )
			instance = new DBLiteHelper();
		return instance;
	}

	public synchronized boolean isTableExist( String table )
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement( "select name from sqlite_master where type='table' and name=?" );
			ps.setString( 1, table );
			ResultSet rs = ps.executeQuery();
			// True when at least one row names a table of that name.
			boolean ret = rs.next();
			rs.close();
			ps.close();
			return ret;
		}
		catch ( SQLException e )
		{
			logger.error( "isTableExist", e );
		}
		return false;
	}

	public synchronized void update( String sql )
	{
		try ( Statement st = conn.createStatement() )
		{
			st.executeUpdate( sql );
		}
		catch ( SQLException e )
		{
			logger.error( "update:" + sql, e );
		}
	}

	public synchronized ResultSet query( String sql )
	{
		try ( Statement st = conn.createStatement() )
		{
			ResultSet rs = st.executeQuery( sql );
			// The rows are copied into a CachedRowSet so the statement can close when the try
			// block ends and the caller can read the copy after the lock is released; null is
			// returned on any SQL error.
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate( rs );
			rs.close();
			return crs;
		}
		catch ( SQLException e )
		{
			logger.error( "query:" + sql, e );
		}
		return null;
	}

	/**
	 * Not synchronized; accepts null, and a close error is only logged.
	 */
	public void closeResultSet( ResultSet rs )
	{
		try
		{
			if ( rs != null )
				rs.close();
		}
		catch ( SQLException e )
		{
			logger.error( "closeRS:", e );
		}
	}
}
