package util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a UTF-8 text file line by line. A byte-order mark at the start is skipped.
 */
public class MFileReadLine {
	private static Logger logger = Logger.getLogger(MFileReadLine.class);

	private BufferedReader reader = null;
	private boolean first = true;

	/** False when the file cannot be opened; readLine then gives null. */
	public boolean open(String fileName) {
		close();
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
			first = true;
			return true;
		} catch (IOException e) {
			logger.error("open " + fileName + ":" + e.getMessage());
			return false;
		}
	}

	/** The next line without its line end, null at the end of the file or on error. */
	public String readLine() {
		if (reader == null)
			return null;
		try {
			String line = reader.readLine();
			if (first && line != null && line.startsWith("\uFEFF"))
				line = line.substring(1);
			first = false;
			return line;
		} catch (IOException e) {
			logger.error("readLine:" + e.getMessage());
			return null;
		}
	}

	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
	}
}
