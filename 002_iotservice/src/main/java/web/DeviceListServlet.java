package web;

import dalnovel.database.DB_iot_device;
import dalnovel.database.DB_iot_user_service;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

/**
 * The device list of a service over HTTP, as IOTService's AddDevice reads it:
 * GET /device/getDeviceList?serviceKey&pageNum (from 1)&pageSize -> {"data":[device JSON]}, the
 * devices of the user owning the service (an unknown service gets an empty list).
 */
public class DeviceListServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String servId = req.getParameter("serviceKey");
		int page = Math.max(1, EUtil.strToi(req.getParameter("pageNum")));
		int size = Math.max(1, EUtil.strToi(req.getParameter("pageSize")));

		JSONArray data = new JSONArray();
		KVList kvl = EUtil.isBlank(servId) ? null : DB_iot_user_service.getUserKeyByServId(servId);
		String userKey = kvl == null ? null : kvl.getStringValue("userKey");
		JSONObject out = new JSONObject();
		try {
			if (!EUtil.isBlank(userKey)) {
				JSONArray all = DB_iot_device.getJsonDevList(userKey, kvl.getIntValue("uid"), null);
				for (int i = (page - 1) * size; i < all.length() && i < page * size; i++)
					data.put(all.get(i));
			}
			out.put("data", data);
		} catch (JSONException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		resp.setContentType("application/json;charset=utf-8");
		resp.getOutputStream().write(EUtil.stringToByte(out.toString(), "utf-8"));
	}
}
