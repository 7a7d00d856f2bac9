/*
 * Loads, on first use, the lists of menu keys a customised build hides. Each list stays empty when
 * the file or its key is missing.
 */
package iotservice.main;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import util.EUtil;

/**
 * Menu items a customised build hides, read once from ./res/custMenu.properties: MAIN_SETUP
 * (main menu), STATE (toolbar) and POP (row menu), each a comma-separated key list.
 */
public class CustMenu {
	private static Logger logger = Logger.getLogger(CustMenu.class);
	public static final String CUSTMENU_FILE = "./res/custMenu.properties";

	private static CustMenu instance = null;

	public ArrayList<String> mainSetup = new ArrayList<String>();
	public ArrayList<String> state = new ArrayList<String>();
	public ArrayList<String> pop = new ArrayList<String>();

	/**
	 * If the file cannot be opened or read, the constructor returns early and nothing is hidden.
	 */
	private CustMenu() {
		Properties p = new Properties();
		try {
			FileInputStream fis = new FileInputStream(CUSTMENU_FILE);
			p.load(fis);
			fis.close();
		} catch (IOException e) {
			logger.info("No menu settings " + CUSTMENU_FILE);
			return;
		}
		// An absent key makes getProperty return null, which split treats as blank and skips.
		split(p.getProperty("MAIN_SETUP"), mainSetup);
		split(p.getProperty("STATE"), state);
		split(p.getProperty("POP"), pop);
	}

	/**
	 * Synchronized lazy creation, so the file is read once even when first called from several
	 * threads.
	 */
	public static synchronized CustMenu sharedInstance() {
		if (instance == null)
			instance = new CustMenu();
		return instance;
	}

	private static void split(String value, ArrayList<String> list) {
		if (EUtil.isBlank(value))
			return;
		// Blank entries are dropped and the others trimmed: " a, ,b " gives ["a", "b"].
		String[] keys = value.split(",");
		for (int i = 0; i < keys.length; i++) {
			if (!EUtil.isBlank(keys[i]))
				list.add(keys[i].trim());
		}
	}
}
