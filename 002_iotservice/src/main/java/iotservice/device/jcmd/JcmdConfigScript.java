package iotservice.device.jcmd;

import iotservice.device.Device;
import iotservice.itf.ItfManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * The module's script ("His") file. Download: request 10013; the module sends the file as raw
 * datagrams, then the 10014 reply with PL {Length, CheckSum} (EUtil.checkSum32 of the file), and
 * the gathered data is written to dev.scriptFileName when both match. Upload: request 10015 with
 * Restart 0 and PL {Length, CheckSum}, the file following 500 ms later in 512-byte chunks (as the
 * upgrade tool sends it); Length 0 deletes the script. The module answers 10016 when it has all
 * of it. The 10022 reply of the flash-parameter read (JcmdFlashPara) is parsed here as well.
 */
public class JcmdConfigScript {
	private static Logger logger = Logger.getLogger(JcmdConfigScript.class);

	public static JcmdInfo packGet(Device dev) {
		return JcmdInfo.request(Jcmd.JCMD_GET_SCRIPT_REQ, null);
	}

	/**
	 * A null dev.scriptFileName deletes the module's script. A named file that cannot be read
	 * fails with errCode 1.
	 */
	public static JcmdInfo packSet(final Device dev) {
		byte[] data = new byte[0];
		if (dev.scriptFileName != null) {
			data = EUtil.fileReadByte(dev.scriptFileName);
			if (data == null)
				return new JcmdInfo(Jcmd.JCMD_SET_SCRIPT_REQ, Jcmd.JCMD_ERR_FAILED, null);
		}
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_SET_SCRIPT_REQ;
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 0);
			JSONObject jsonPL = new JSONObject();
			jsonPL.put("Length", data.length);
			jsonPL.put("CheckSum", EUtil.checkSum32(data, data.length, 0));
			jsonCmd.put("PL", jsonPL);
			if (data.length > 0) {
				final String text = EUtil.byteToString(data, "utf-8");
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						ItfManager itfMan = ItfManager.sharedInstance();
						for (int pos = 0; pos < text.length(); pos += 512) {
							itfMan.sendJcmd(text.substring(pos, Math.min(pos + 512, text.length())), dev);
							EUtil.sleep(200);
						}
						timer.cancel();
					}
				}, 500);
			}
			return new JcmdInfo(cid, 0, jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ends the wait with 0 when the gathered data has the announced length and checksum and was
	 * written to dev.scriptFileName, otherwise with 1.
	 */
	public static JcmdInfo parseGet(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
		int len = jsonPL.getInt("Length");
		long sum = jsonPL.getLong("CheckSum");
		int state = Jcmd.JCMD_ERR_FAILED;
		ArrayList<byte[]> chunks = dev.getTempBuffer();
		if (chunks != null) {
			int got = 0;
			long gotSum = 0;
			for (byte[] b : chunks) {
				got += b.length;
				gotSum = EUtil.checkSum32(b, b.length, gotSum);
			}
			if (got == len && gotSum == sum) {
				if (JcmdConfigXml.writeBuffer(chunks, dev.scriptFileName, false))
					state = Jcmd.JCMD_ERR_SUCCUSS;
			} else
				logger.warn("script download: " + got + " bytes, sum " + gotSum + "; expected " + len + ", " + sum);
		}
		dev.didGetConfigScript(state);
		return info;
	}

	public static JcmdInfo parseSet(JcmdInfo info, Device dev, JSONObject jsonPL) {
		return info;
	}

	/**
	 * 10022: PL {"ParaList":[{Key, Type, Value}]} is kept as text in dev.flashPara.
	 */
	public static JcmdInfo parseGetPara(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
		dev.flashPara = jsonPL.getJSONArray("ParaList").toString();
		return info;
	}
}
