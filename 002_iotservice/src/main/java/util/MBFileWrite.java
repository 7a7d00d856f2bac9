package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writes bytes and text to a file. The file is emptied on open (MFileAppend keeps it); its folder
 * is created when missing.
 */
public class MBFileWrite {
	private static Logger logger = Logger.getLogger(MBFileWrite.class);

	private OutputStream out = null;
	private boolean append;

	public MBFileWrite() {
		this(false);
	}

	protected MBFileWrite(boolean append) {
		this.append = append;
	}

	/** False when the file cannot be opened; writes then do nothing. */
	public boolean open(String fileName) {
		close();
		try {
			File f = new File(fileName);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			out = new FileOutputStream(f, append);
			return true;
		} catch (IOException e) {
			logger.error("open " + fileName + ":" + e.getMessage());
			return false;
		}
	}

	public boolean write(byte[] b) {
		if (out == null || b == null)
			return false;
		try {
			out.write(b);
			return true;
		} catch (IOException e) {
			logger.error("write:" + e.getMessage());
			return false;
		}
	}

	public boolean write(String str, String charset) {
		return write(EUtil.stringToByte(str, charset));
	}

	/** UTF-8 text. */
	public void write(String str) {
		write(str, "utf-8");
	}

	public void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
	}
}
