package iotservice.device.jcmd;

import iotservice.device.Device;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the module's nlog (binary log, decoded later by NLog_Parse): request 10023; the module
 * sends the log as raw datagrams, then the 10024 reply with PL {Length}. The gathered data is
 * written to dev.nlogFileName.
 */
public class JcmdGetNlog {

	public static JcmdInfo pack(Device dev) {
		return JcmdInfo.request(Jcmd.JCMD_GET_NLOG_REQ, null);
	}

	/**
	 * Ends the wait with 0 when as many bytes as announced arrived and were written, else 1.
	 */
	public static JcmdInfo parse(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
		int len = jsonPL.getInt("Length");
		ArrayList<byte[]> chunks = dev.getTempBuffer();
		int got = 0;
		if (chunks != null)
			for (byte[] b : chunks)
				got += b.length;
		int state = Jcmd.JCMD_ERR_FAILED;
		if (chunks != null && got == len && JcmdConfigXml.writeBuffer(chunks, dev.nlogFileName, false))
			state = Jcmd.JCMD_ERR_SUCCUSS;
		dev.didGetNLog(state);
		return info;
	}
}
