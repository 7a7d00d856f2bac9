/*
 * Records each module that was upgraded successfully in a result table. The table lives in the
 * same SQLite database as DBFirmware and uses its connection. Counting and clearing share one
 * WHERE builder. It matches the product plus the products ProfProd's getCompProduct returns for
 * it, can be narrowed to one customer, and binds every value as a parameter in the order it was
 * added.
 */
package upgrade;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Modules upgraded successfully (table result in the DBFirmware database). The counters count
 * them per product type of upgrade.properties (its products) and customer (blank: all).
 */
public class DBResult {
	private static Logger logger = Logger.getLogger(DBResult.class);

	public static synchronized void createTable() {
		try {
			Statement st = DBFirmware.conn().createStatement();
			st.executeUpdate("create table if not exists result(id integer primary key autoincrement,"
					+ "prodType text, custId text, mac text, version text, time text)");
			st.close();
		} catch (SQLException e) {
			logger.error("createTable", e);
		}
	}

	public static synchronized void insert(String prodType, String custId, String mac, String version) {
		try {
			PreparedStatement ps = DBFirmware.conn()
					.prepareStatement("insert into result(prodType,custId,mac,version,time) values(?,?,?,?,?)");
			ps.setString(1, prodType);
			// A null customer is stored as '', the same convention DBFirmware uses.
			ps.setString(2, custId == null ? "" : custId);
			ps.setString(3, mac);
			ps.setString(4, version);
			ps.setString(5, EUtil.getTimeString(null));
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error("insert", e);
		}
	}

	/** " where prodType in (...) [and custId=?]" with its values in params. */
	private static String where(String productId, String custId, ArrayList<String> params) {
		ArrayList<String> prods = new ArrayList<String>();
		// A null product becomes '', so the list always holds at least one value and the IN clause
		// is never empty.
		prods.add(productId == null ? "" : productId);
		String[] comp = ProfProd.sharedInstance().getCompProduct(productId);
		if (comp != null)
			prods.addAll(Arrays.asList(comp));
		StringBuilder sb = new StringBuilder(" where prodType in (");
		// Adds one placeholder per product. For example, product P with two getCompProduct entries
		// gives "in (?,?,?)" and params [P, c1, c2]. A given custId is appended last, to match the
		// trailing "and custId=?".
		for (int i = 0; i < prods.size(); i++)
			sb.append(i == 0 ? "?" : ",?");
		sb.append(")");
		params.addAll(prods);
		// A blank custId drops the customer filter, so counting and clearing cover every customer
		// of these products.
		if (!EUtil.isBlank(custId)) {
			sb.append(" and custId=?");
			params.add(custId);
		}
		return sb.toString();
	}

	public static synchronized void clear(String productId, String custId) {
		ArrayList<String> params = new ArrayList<String>();
		try {
			PreparedStatement ps = DBFirmware.conn().prepareStatement("delete from result" + where(productId, custId, params));
			// Placeholders are bound 1-based, in the same order where() filled params.
			for (int i = 0; i < params.size(); i++)
				ps.setString(i + 1, params.get(i));
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error("clear", e);
		}
	}

	public static synchronized int getSuccessNum(String productId, String custId) {
		ArrayList<String> params = new ArrayList<String>();
		try {
			PreparedStatement ps = DBFirmware.conn()
					.prepareStatement("select count(*) from result" + where(productId, custId, params));
			for (int i = 0; i < params.size(); i++)
				ps.setString(i + 1, params.get(i));
			ResultSet rs = ps.executeQuery();
			// count(*) yields a single row; the 0 applies only if no row comes back.
			int n = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			return n;
		} catch (SQLException e) {
			logger.error("getSuccessNum", e);
		}
		return 0;
	}
}
