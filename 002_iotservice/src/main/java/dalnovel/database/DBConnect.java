package dalnovel.database;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pool of idle MySQL connections shared by DBHelper. A connection is taken for one statement and
 * put back afterwards.
 */
public class DBConnect
{
	private static final int MAX_CONN = 20;
	private static final long WAIT_MS = 3000;

	private static DBConnect instance = new DBConnect();
	private ArrayBlockingQueue<Connection> pool = new ArrayBlockingQueue<Connection>( MAX_CONN );

	public static DBConnect sharedInstance()
	{
		return instance;
	}

	/**
	 * false when the pool is full (or conn is null); the caller then closes the connection.
	 */
	public boolean put( Connection conn )
	{
		if ( conn == null )
			return false;
		return pool.offer( conn );
	}

	/**
	 * Waits for an idle connection; null after WAIT_MS, and DBHelper then opens a new one.
	 */
	public Connection lockGet()
	{
		try
		{
			return pool.poll( WAIT_MS, TimeUnit.MILLISECONDS );
		}
		catch ( InterruptedException e )
		{
			return null;
		}
	}
}
