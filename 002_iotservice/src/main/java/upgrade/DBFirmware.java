/*
 * Keeps the catalogue of uploaded firmware files in a SQLite table, using one lazily opened JDBC
 * connection that DBResult also reaches through conn(). Every method here is synchronized on the
 * class. SQL errors are logged and turned into an empty list, null or no change instead of being
 * thrown. getFile returns the newest matching row by id; for app files it also requires the target
 * version held in UpDeviceList.
 */
package upgrade;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * The firmware files uploaded to the tool (SQLite file dbFile, table firmware). A file lies at
 * ews/webRoot/FWUpgrade/<prodType>[/<custId>]/<fileName>; kind is app, web, cfg or script.
 */
public class DBFirmware {
	private static Logger logger = Logger.getLogger(DBFirmware.class);
	/**
	 * This is a relative path, so it resolves against the working directory. It is read only when
	 * the first connection opens, so changing it later does not move an open connection.
	 */
	public static String dbFile = "./data/upgrade.db";
	private static Connection conn = null;

	static synchronized Connection conn() throws SQLException {
		if (conn == null) {
			File f = new File(dbFile).getAbsoluteFile();
			// The parent directory, ./data by default, is created first because the SQLite driver
			// can create the database file but not missing directories.
			f.getParentFile().mkdirs();
			conn = DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
		}
		return conn;
	}

	public static synchronized void createTable() {
		try {
			Statement st = conn().createStatement();
			// custId is stored as an empty string instead of null for generic firmware, because
			// insert maps null to ''. That lets getFile match generic firmware with a plain
			// equality.
			st.executeUpdate("create table if not exists firmware(id integer primary key autoincrement,"
					+ "prodType text, custId text, kind text, version text, fileName text, uploadTime text)");
			st.close();
		} catch (SQLException e) {
			logger.error("createTable", e);
		}
	}

	public static synchronized void insert(String prodType, String custId, String kind, String version,
			String fileName) {
		try {
			PreparedStatement ps = conn().prepareStatement(
					"insert into firmware(prodType,custId,kind,version,fileName,uploadTime) values(?,?,?,?,?,?)");
			ps.setString(1, prodType);
			ps.setString(2, custId == null ? "" : custId);
			ps.setString(3, kind);
			ps.setString(4, version);
			ps.setString(5, fileName);
			ps.setString(6, EUtil.getTimeString(null));
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error("insert", e);
		}
	}

	public static synchronized void delete(int id) {
		try {
			PreparedStatement ps = conn().prepareStatement("delete from firmware where id=?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error("delete", e);
		}
	}

	/**
	 * Rows {id, prodType, custId, kind, version, fileName, uploadTime}, newest first.
	 */
	public static synchronized ArrayList<String[]> getList() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			Statement st = conn().createStatement();
			ResultSet rs = st.executeQuery(
					"select id,prodType,custId,kind,version,fileName,uploadTime from firmware order by id desc");
			while (rs.next()) {
				// Every column is read as a string, the id included, so callers parse it back;
				// DlgFWList uses strToi on row[0].
				String[] row = new String[7];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1);
				list.add(row);
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			logger.error("getList", e);
		}
		return list;
	}

	/**
	 * File name of the newest file of this kind for the product (and customer); for app the one of
	 * the version picked for the upgrade. null when there is none.
	 */
	public static synchronized String getFile(String type, String custId, String kind) {
		String sql = "select fileName from firmware where prodType=? and custId=? and kind=?";
		// Only app files are tied to a version. For web, cfg or script, the newest upload of that
		// kind is used whatever its version. For example, app with destVersion 2.1 picks the
		// newest 2.1 row even if 2.2 was uploaded later.
		boolean app = kind.equals("app");
		if (app)
			sql += " and version=?";
		try {
			PreparedStatement ps = conn().prepareStatement(sql + " order by id desc limit 1");
			ps.setString(1, type);
			// A null customer selects the generic firmware, which is stored with custId ''.
			ps.setString(2, custId == null ? "" : custId);
			ps.setString(3, kind);
			if (app)
				ps.setString(4, UpDeviceList.sharedInstance().destVersion);
			ResultSet rs = ps.executeQuery();
			String file = rs.next() ? rs.getString(1) : null;
			rs.close();
			ps.close();
			return file;
		} catch (SQLException e) {
			logger.error("getFile", e);
		}
		return null;
	}

	/**
	 * App versions uploaded for the product: "version", or "version_custId" for a customer's
	 * firmware. Blank custId: those of every customer.
	 */
	public static synchronized ArrayList<String> getAppVersion(String prod, String custId) {
		ArrayList<String> list = new ArrayList<String>();
		// Without a customer filter, each distinct version and custId pair gives one entry. The
		// same version uploaded generically and for customer C1 therefore appears as both 1.0 and
		// 1.0_C1.
		String sql = "select distinct version,custId from firmware where prodType=? and kind='app'";
		if (!EUtil.isBlank(custId))
			sql += " and custId=?";
		try {
			PreparedStatement ps = conn().prepareStatement(sql + " order by id desc");
			ps.setString(1, prod);
			if (!EUtil.isBlank(custId))
				ps.setString(2, custId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String cust = rs.getString(2);
				list.add(EUtil.isBlank(cust) ? rs.getString(1) : rs.getString(1) + "_" + cust);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			logger.error("getAppVersion", e);
		}
		return list;
	}
}
