/*
 * Holds the extra unicast scan targets as one shared instance. init loads them from the scan list
 * file, and save writes the public scanList back to it, one address per line. Callers read and
 * edit scanList between those calls. init swaps in a new list rather than clearing the old one.
 */
package iotservice.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Extra addresses the scan is sent to by unicast, besides the broadcast: one IP per line in
 * ./res/scanlist.txt ('#' starts a comment).
 */
public class ScanListProf {
	private static Logger logger = Logger.getLogger(ScanListProf.class);
	public static final String SCANLIST_FILE = "./res/scanlist.txt";

	private static ScanListProf instance = new ScanListProf();

	public ArrayList<String> scanList = new ArrayList<String>();

	private ScanListProf() {
	}

	public static ScanListProf sharedInstance() {
		return instance;
	}

	/**
	 * Lines are trimmed, and blank lines and lines starting with '#' are skipped. A missing or
	 * unreadable file is only logged, and whatever was read before the error becomes scanList (an
	 * empty list if the file would not open).
	 */
	public void init() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(SCANLIST_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (EUtil.isBlank(line) || line.startsWith("#"))
					continue;
				list.add(line);
			}
			reader.close();
		} catch (IOException e) {
			logger.info("No scan list " + SCANLIST_FILE);
		}
		scanList = list;
	}

	/**
	 * Overwrites the file with just the addresses, so comments and blank lines from the loaded
	 * file are not kept. Write errors are printed and otherwise ignored.
	 */
	public void save() {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(SCANLIST_FILE), "UTF-8");
			for (int i = 0; i < scanList.size(); i++) {
				w.write(scanList.get(i) + "\n");
			}
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
