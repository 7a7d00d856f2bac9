/*
 * Builds a GET URL from a base address and a parameter map, sends it over HttpURLConnection with
 * 10-second connect and read timeouts, and returns the body as UTF-8 text. Both building and
 * sending return null instead of throwing.
 */
package iotservice.itf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Plain HTTP GET with a query string built from params; "http://" is added when the URL has no
 * scheme. Returns the body, or null on any failure.
 */
public class ItfHttp {
	private static Logger logger = Logger.getLogger(ItfHttp.class);
	private static final int TIMEOUT_MS = 10000;

	public static String get(String url, Map<String, String> params) {
		if (url == null)
			return null;
		StringBuilder sb = new StringBuilder(url.indexOf("://") > 0 ? url : "http://" + url);
		try {
			if (params != null && !params.isEmpty()) {
				sb.append(url.indexOf('?') >= 0 ? '&' : '?');
				boolean first = true;
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (!first)
						sb.append('&');
					first = false;
					// Keys and values are form-encoded in UTF-8, and a null value is sent empty,
					// as "k=". Pairs follow the map's iteration order.
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is logged and gives null.
			if (code != 200) {
				logger.error("GET " + sb + " -> HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream. The body is decoded as UTF-8 whatever
			// charset the response declares.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			logger.error("GET " + sb + " failed: " + e.getMessage());
			return null;
		} finally {
			// This runs after the connection was created on every path, including the non-200 and
			// IOException returns.
			if (conn != null)
				conn.disconnect();
		}
	}
}
