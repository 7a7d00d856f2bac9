package iotservice.nlog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IllegalFormatException;

import org.apache.log4j.Logger;

import util.EUtil;
import util.MFileReadLine;

/**
 * Decodes a module's nlog. The module logs only a message id and its integer arguments; the
 * texts live in the parse file, one "id=format" per line (String.format with %d/%x/%s; '#' starts
 * a comment). Raw records, little-endian: uptime seconds (4 bytes), id (2 bytes), argument count
 * n (1 byte), n arguments (4 bytes each). Each record becomes the line "[uptime] text".
 */
public class NLog_Parse {
	private static Logger logger = Logger.getLogger(NLog_Parse.class);

	/**
	 * Returns false when the raw file cannot be read or the log file cannot be written. Ids the
	 * parse file does not know are written as "id N: args"; a truncated last record is dropped.
	 */
	public static boolean doNLogParse(String parseFile, String rawFile, String logFile) {
		HashMap<Integer, String> formats = new HashMap<Integer, String>();
		MFileReadLine in = new MFileReadLine();
		if (in.open(parseFile)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0)
					continue;
				Integer id = EUtil.strToInt(line.substring(0, eq).trim());
				if (id != null)
					formats.put(id, line.substring(eq + 1));
			}
			in.close();
		} else
			logger.warn("nlog parse file not found: " + parseFile);

		byte[] raw = EUtil.fileReadByte(rawFile);
		if (raw == null)
			return false;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos + 7 <= raw.length) {
			long time = le(raw, pos, 4);
			int id = (int) le(raw, pos + 4, 2);
			int n = raw[pos + 6] & 0xFF;
			if (pos + 7 + n * 4 > raw.length)
				break;
			Object[] args = new Object[n];
			String argText = "";
			for (int i = 0; i < n; i++) {
				args[i] = Integer.valueOf((int) le(raw, pos + 7 + i * 4, 4));
				argText += (i == 0 ? "" : ",") + args[i];
			}
			pos += 7 + n * 4;
			String text;
			String fmt = formats.get(id);
			if (fmt == null)
				text = "id " + id + ": " + argText;
			else {
				try {
					text = String.format(fmt, args);
				} catch (IllegalFormatException e) {
					text = fmt + " (" + argText + ")";
				}
			}
			sb.append("[").append(time).append("] ").append(text).append("\r\n");
		}
		try {
			FileOutputStream out = new FileOutputStream(logFile);
			out.write(sb.toString().getBytes("utf-8"));
			out.close();
		} catch (IOException e) {
			logger.error("nlog log file " + logFile + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	private static long le(byte[] b, int pos, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}
}
