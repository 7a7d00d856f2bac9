package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the batch jobs of the device list menu, read once from ./res/batch.properties:
 * MAC_FILE (the CSV device export whose rows batch-add adds) and NEW_DNS (the DNS batch-edit
 * gives the 4G devices).
 */
public class ProfBatch extends Properties {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ProfBatch.class);

	public static final String PROF_FILE = "./res/batch.properties";

	private static ProfBatch instance = null;

	public String macFileName = "data/batch.csv";
	public String newDns = "";

	public static synchronized ProfBatch sharedInstance() {
		if (instance == null) {
			instance = new ProfBatch();
			instance.init();
		}
		return instance;
	}

	private void init() {
		try {
			FileInputStream fis = new FileInputStream(PROF_FILE);
			try {
				load(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			logger.error("No batch settings " + PROF_FILE);
			return;
		}
		macFileName = getProperty("MAC_FILE", macFileName).trim();
		newDns = getProperty("NEW_DNS", newDns).trim();
	}
}
