/*
 * init scans the driver INF file for the first line starting with DriverVer and keeps the text
 * after its first comma. driverVer stays empty when nothing is found.
 */
package iotservice.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Version of the installed virtual-COM driver, read from the "DriverVer=date,version" line of
 * the driver's INF file ./res/driver/vcomdriver.inf (shown in the About box).
 */
public class DriverInfo {
	private static Logger logger = Logger.getLogger(DriverInfo.class);
	public static final String DRIVER_INF = "./res/driver/vcomdriver.inf";

	private static DriverInfo instance = new DriverInfo();

	public String driverVer = "";

	private DriverInfo() {
	}

	public static DriverInfo sharedInstance() {
		return instance;
	}

	public void init() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(DRIVER_INF), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// The match is case-insensitive and on the trimmed line, so "  driverver = ..."
				// counts.
				if (line.toLowerCase().startsWith("driverver")) {
					int pos = line.indexOf('=');
					if (pos > 0) {
						String value = line.substring(pos + 1).trim();
						int comma = value.indexOf(',');
						// Only the part after the first comma is kept: "DriverVer=x,1.2.3" gives
						// "1.2.3". A value with no comma is kept whole.
						driverVer = comma >= 0 ? value.substring(comma + 1).trim() : value;
					}
					// The scan stops at the first matching line even when it has no '=', and
					// driverVer is then left empty.
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			// A missing file still reaches the log line below, which then shows an empty version.
			logger.info("No driver information " + DRIVER_INF);
		}
		logger.info("VCom driver version:" + driverVer);
	}
}
