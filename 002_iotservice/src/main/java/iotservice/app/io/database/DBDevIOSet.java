/*
 * Stores one IO-window setup per device MAC in a SQLite table. Each public call opens its own JDBC
 * connection and closes it in a finally block. MACs are upper-cased on both read and write, so
 * lookups ignore case. The DI lists are stored as comma-separated integers and the AI setups as a
 * JSON array of eight slots. createTable has to have run before reads or writes can find the
 * table. Any failure is logged and turned into null or false rather than thrown.
 */
package iotservice.app.io.database;

import iotservice.app.io.dev.DevIOSetup;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IO window settings per device MAC, one row per MAC in a local SQLite file.
 */
public class DBDevIOSet {
	private static Logger logger = Logger.getLogger(DBDevIOSet.class);
	/** relative to the working directory, like the other AppIOMain files */
	public static String dbFile = "data/devioset.db";

	private static Connection open() throws SQLException {
		// The absolute form gives a relative name like "data/devioset.db" a non-null parent, so
		// mkdirs can create the directory before SQLite opens or creates the file.
		File f = new File(dbFile).getAbsoluteFile();
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		return DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
	}

	public static void createTable() {
		Connection conn = null;
		try {
			conn = open();
			Statement st = conn.createStatement();
			st.executeUpdate("CREATE TABLE IF NOT EXISTS devio_setup (mac TEXT PRIMARY KEY, refresh_timer INTEGER, "
					+ "di_interval TEXT, di_init TEXT, ai_setup TEXT)");
			st.close();
		} catch (SQLException e) {
			logger.error("createTable: " + e.getMessage());
		} finally {
			close(conn);
		}
	}

	/**
	 * Null when the MAC has no row or the file cannot be read.
	 */
	public static DevIOSetup getDevIOSetupByMac(String mac) {
		Connection conn = null;
		try {
			conn = open();
			PreparedStatement ps = conn.prepareStatement("SELECT refresh_timer, di_interval, di_init, ai_setup FROM devio_setup WHERE mac=?");
			// Upper-casing matches saveDevIOSetup, so "ac:cf:.." and "AC:CF:.." reach the same
			// row.
			ps.setString(1, mac.toUpperCase());
			ResultSet rs = ps.executeQuery();
			DevIOSetup setup = null;
			if (rs.next()) {
				setup = new DevIOSetup();
				setup.refreshTimer = rs.getInt(1);
				// Slots beyond the stored list keep their defaults. A non-numeric part throws,
				// which the catch below turns into a null result.
				toInts(rs.getString(2), setup.DICountIntervalList);
				toInts(rs.getString(3), setup.DICountInitList);
				JSONArray ja = new JSONArray(rs.getString(4));
				// At most eight AI slots are read. A JSON null entry makes optJSONObject return
				// null, so that slot stays null. Missing keys fall back to the AISetup defaults,
				// for example "mA" for unitInput.
				for (int i = 0; i < 8 && i < ja.length(); i++) {
					JSONObject jo = ja.optJSONObject(i);
					if (jo != null) {
						DevIOSetup.AISetup ai = new DevIOSetup.AISetup();
						ai.unitInput = jo.optString("unitInput", ai.unitInput);
						ai.unitConvert = jo.optString("unitConvert", "");
						ai.formula = jo.optString("formula", "");
						ai.maxVal = jo.optDouble("maxVal", 0);
						ai.minVal = jo.optDouble("minVal", 0);
						setup.AISetupList[i] = ai;
					}
				}
			}
			rs.close();
			ps.close();
			// This is still null when no row exists for the MAC.
			return setup;
		} catch (Exception e) {
			logger.error("getDevIOSetupByMac: " + e.getMessage());
			return null;
		} finally {
			close(conn);
		}
	}

	public static boolean saveDevIOSetup(String mac, DevIOSetup setup) {
		Connection conn = null;
		try {
			conn = open();
			JSONArray ja = new JSONArray();
			// All eight slots are always written, with JSON null for an empty one, so array
			// positions line up with AI indexes on reading.
			for (int i = 0; i < 8; i++) {
				DevIOSetup.AISetup ai = setup.AISetupList[i];
				if (ai == null) {
					ja.put(JSONObject.NULL);
				} else {
					JSONObject jo = new JSONObject();
					jo.put("unitInput", ai.unitInput);
					jo.put("unitConvert", ai.unitConvert);
					jo.put("formula", ai.formula);
					jo.put("maxVal", ai.maxVal);
					jo.put("minVal", ai.minVal);
					ja.put(jo);
				}
			}
			// Because mac is the primary key, this overwrites any existing row for the same MAC.
			PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO devio_setup (mac, refresh_timer, di_interval, di_init, ai_setup) VALUES (?,?,?,?,?)");
			ps.setString(1, mac.toUpperCase());
			ps.setInt(2, setup.refreshTimer);
			ps.setString(3, toStr(setup.DICountIntervalList));
			ps.setString(4, toStr(setup.DICountInitList));
			ps.setString(5, ja.toString());
			ps.executeUpdate();
			ps.close();
			return true;
		} catch (Exception e) {
			logger.error("saveDevIOSetup: " + e.getMessage());
			return false;
		} finally {
			close(conn);
		}
	}

	/**
	 * For example, {1,0,5} becomes "1,0,5".
	 */
	private static String toStr(int[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(v[i]);
		}
		return sb.toString();
	}

	private static void toInts(String s, int[] out) {
		if (s == null) {
			return;
		}
		String[] parts = s.split(",");
		// Copies the shorter of the two lengths. For example, "10,20" into an int[8] sets slots 0
		// and 1 and leaves the other six unchanged.
		for (int i = 0; i < out.length && i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i].trim());
		}
	}

	/**
	 * A failure to close is only logged, so the caller's result stands.
	 */
	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
	}
}
