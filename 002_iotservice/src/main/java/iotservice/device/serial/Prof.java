/*
 * Parses a key-name file into an ordered list of KeyName entries at construction, then answers
 * lookups by key and scores how much of a device's key list the file covers. The static save
 * writes the same line format back, headed by a comment line. A file that fails to open leaves the
 * list empty.
 */
package iotservice.device.serial;

import java.util.ArrayList;

import util.MFileReadLine;
import util.MFileWriter;

/**
 * A key-name file (data/KeyName/*.kn) of script parameters. One line per key:
 * "key,name[,hexShow]"; lines starting with '#' are comments.
 */
public class Prof {
	private ArrayList<KeyName> list = new ArrayList<KeyName>();

	public Prof(String knFilePath) {
		MFileReadLine in = new MFileReadLine();
		if (!in.open(knFilePath)) {
			return;
		}
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(",", 3);
			if (f.length > 2) {
				// Re-splitting at the last comma keeps commas inside a name: "a,b,c,8" gives key
				// "a", name "b,c" and hexShow 8.
				int c = line.lastIndexOf(',');
				f = new String[] { f[0], line.substring(f[0].length() + 1, c), line.substring(c + 1) };
			}
			int hexShow = 0;
			if (f.length > 2) {
				try {
					hexShow = Integer.parseInt(f[2].trim());
				} catch (NumberFormatException e) {
					// A missing or non-numeric third field leaves hexShow at 0, meaning no
					// grouping.
					hexShow = 0;
				}
			}
			list.add(new KeyName(f[0].trim(), f.length > 1 ? f[1].trim() : "", hexShow));
		}
		in.close();
	}

	/**
	 * Share of the device's keys this file names, 0..100.
	 */
	public int match(ArrayList<KeyValue> kvList) {
		if (kvList == null || kvList.size() == 0) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < kvList.size(); i++) {
			if (getName(kvList.get(i).key) != null) {
				n++;
			}
		}
		// Integer percent, rounded down: 3 of 4 keys named gives 75.
		return n * 100 / kvList.size();
	}

	public KeyName getName(String key) {
		// Linear scan; if a key appears on several lines, the first one read wins.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).key.equals(key)) {
				return list.get(i);
			}
		}
		return null;
	}

	public static boolean save(String knFilePath, ArrayList<KeyName> knList) {
		MFileWriter out = new MFileWriter();
		if (!out.open(knFilePath)) {
			return false;
		}
		out.write("# key,name,hexShow\r\n");
		for (int i = 0; i < knList.size(); i++) {
			KeyName kn = knList.get(i);
			out.write(kn.key + "," + kn.name + "," + kn.hexShow + "\r\n");
		}
		out.close();
		return true;
	}
}
