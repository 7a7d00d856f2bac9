package iotservice.device.jcmd;

import iotservice.device.Device;
import iotservice.itf.ItfManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

/**
 * Configuration as an XML file. Export: request 10007; the module sends the file as raw
 * (non-JSON) datagrams, which Device gathers in its temp buffer, and ends with the 10008 reply,
 * whereupon the gathered data is written to dev.xmlFileName. Import: request 10009 with Restart 1;
 * 500 ms later the file follows as "xml start\r\n", 1024-byte chunks and "xml end" (the same
 * framing as the upgrade tool's config download); the module answers 10010 once it has taken it.
 */
public class JcmdConfigXml {
	private static Logger logger = Logger.getLogger(JcmdConfigXml.class);

	private static final String XML_START = "xml start\r\n";
	private static final String XML_END = "xml end";

	public static JcmdInfo packGet(Device dev) {
		return JcmdInfo.request(Jcmd.JCMD_GET_CONFIG_XML_REQ, null);
	}

	/**
	 * Fails (errCode 1) when dev.xmlFileName cannot be read. Otherwise the file is streamed on a
	 * timer after the command has gone out.
	 */
	public static JcmdInfo packSet(final Device dev) {
		final byte[] data = EUtil.fileReadByte(dev.xmlFileName);
		if (data == null)
			return new JcmdInfo(Jcmd.JCMD_SET_CONFIG_XML_REQ, Jcmd.JCMD_ERR_FAILED, null);
		JSONObject jsonCmd = new JSONObject();
		try {
			int cid = Jcmd.JCMD_SET_CONFIG_XML_REQ;
			jsonCmd.put("CID", cid);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 1);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendFile(dev, data);
					timer.cancel();
				}
			}, 500);
			return new JcmdInfo(cid, 0, jsonCmd.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void sendFile(Device dev, byte[] data) {
		ItfManager itfMan = ItfManager.sharedInstance();
		itfMan.sendJcmd(XML_START, dev);
		String text = EUtil.byteToString(data, "utf-8");
		for (int pos = 0; pos < text.length(); pos += 1024) {
			EUtil.sleep(200);
			itfMan.sendJcmd(text.substring(pos, Math.min(pos + 1024, text.length())), dev);
		}
		EUtil.sleep(200);
		itfMan.sendJcmd(XML_END, dev);
		logger.info("Config xml sent to " + dev.status.mac + ", " + data.length + " bytes");
	}

	/**
	 * Writes the gathered chunks (framing lines dropped) to dev.xmlFileName and ends the wait with
	 * 0, or with 1 when no transfer was being gathered or the file cannot be written.
	 */
	public static JcmdInfo parseGet(JcmdInfo info, Device dev) {
		int state = writeBuffer(dev.getTempBuffer(), dev.xmlFileName, true) ? Jcmd.JCMD_ERR_SUCCUSS : Jcmd.JCMD_ERR_FAILED;
		dev.didGetCongifXml(state);
		return info;
	}

	public static JcmdInfo parseSet(JcmdInfo info, Device dev) {
		return info;
	}

	/**
	 * Shared by the XML, script and nlog downloads: concatenates the chunks taken from a
	 * device's temp buffer (null when no transfer was active) into fileName.
	 */
	static boolean writeBuffer(ArrayList<byte[]> chunks, String fileName, boolean xmlFraming) {
		if (chunks == null || EUtil.isBlank(fileName))
			return false;
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			for (byte[] b : chunks) {
				if (xmlFraming) {
					String s = EUtil.byteToString(b, "utf-8");
					if (s.equals(XML_START) || s.equals(XML_END))
						continue;
				}
				out.write(b);
			}
			out.close();
			return true;
		} catch (IOException e) {
			logger.error("write " + fileName + ": " + e.getMessage());
		}
		return false;
	}
}
