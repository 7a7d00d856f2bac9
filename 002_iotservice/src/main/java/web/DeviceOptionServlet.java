/*
 * Answers a module-settings request for a service. The serviceKey parameter is resolved to the
 * owning user's key, then the module's iot_device row is looked up by devMac and that key, and its
 * three settings are returned under "data". When the service, the user or the row is not found,
 * the reply is an empty JSON object.
 */
package web;

import dalnovel.database.DBDataType;
import dalnovel.database.DBHelper;
import dalnovel.database.DB_iot_user_service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * A module's customer settings for IOTService's "customer setting" (DalnoVelHelper.getDeviceCustomOption):
 * GET /device/getDeviceCustomOption?serviceKey&devMac -> {"data":{CustomerID, HostName, Description}}
 * from the module's iot_device row (CustomerID as the module gave it at login), for a module of
 * the user owning the service; {} for any other.
 */
public class DeviceOptionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Result keys for queryList, named like the selected columns so that each row map can be read
	 * by column name.
	 */
	private static final String[] KEYS = { "customModuleType", "hostName", "description" };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String servId = req.getParameter("serviceKey");
		KVList kvl = EUtil.isBlank(servId) ? null : DB_iot_user_service.getUserKeyByServId(servId);
		String userKey = kvl == null ? null : kvl.getStringValue("userKey");
		JSONObject out = new JSONObject();
		try {
			// The row must match both devMac and the owning user and must not be deleted, so a
			// module of another user gives no row; no query runs without a user key.
			List<Map<String, Object>> rows = EUtil.isBlank(userKey) ? null : DBHelper.sharedInstance().queryList(
					"select customModuleType,hostName,description from iot_device where mac=? and userKey=? and deleted=0",
					new Object[] { req.getParameter("devMac"), userKey }, KEYS);
			if (rows != null && rows.size() > 0) {
				JSONObject opt = new JSONObject();
				opt.put("CustomerID", DBDataType.stringValue(rows.get(0), "customModuleType"));
				opt.put("HostName", DBDataType.stringValue(rows.get(0), "hostName"));
				opt.put("Description", DBDataType.stringValue(rows.get(0), "description"));
				out.put("data", opt);
			}
		} catch (JSONException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		resp.setContentType("application/json;charset=utf-8");
		resp.getOutputStream().write(EUtil.stringToByte(out.toString(), "utf-8"));
	}
}
