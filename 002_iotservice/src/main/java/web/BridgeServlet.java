package web;

import dalnovel.thread.http.HttpClientInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.EUtil;

/**
 * The bridge's HTTP API (mapped in ews_bridge/webRoot/WEB-INF/web.xml). POST body
 * {Data, SID, SN, Encrypt, Type:"serv"|"jcmd", DevMac?, WaitRpl? (ms)}; answer
 * {SID, Data, SN, RC, Encrypt, Type, DevMac?}. RC -5: the module has not answered yet, ask again
 * with the same SID/DevMac and no Data.
 */
public class BridgeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		InputStream in = req.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			bos.write(b, 0, n);

		HttpClientInfo ci = new HttpClientInfo(req.getRemoteAddr(), req.getRemotePort());
		ci = ci.process(EUtil.byteToString(bos.toByteArray(), "utf-8"));
		int rc = ci.getErrCode();
		if (rc == HttpClientInfo.RC_SUCCESS) {
			if (ci.waitRpl > 0)
				ci.doWaitRpl(ci.waitRpl);
			rc = ci.getErrCode();
			if (rc == HttpClientInfo.RC_SUCCESS && EUtil.isBlank(ci.strRpl))
				rc = HttpClientInfo.RC_RPLWAITING;
		}
		ci.setErrCode(rc);
		String out = ci.pack(ci.strRpl, rc);
		if (rc == HttpClientInfo.RC_RPLWAITING)
			ci.setErrCode(HttpClientInfo.RC_SUCCESS);

		resp.setContentType("application/json;charset=utf-8");
		resp.getOutputStream().write(EUtil.stringToByte(out, "utf-8"));
	}
}
