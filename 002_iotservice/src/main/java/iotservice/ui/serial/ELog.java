package iotservice.ui.serial;

import util.MFileAppend;

/**
 * Log of the serial tool: lines go to the console area of FrmMainSerail (when frm is set) and to
 * stdout. While a command file is open (a Write of the settings), every set command DeviceSerial
 * sends is also appended to it, which makes the file Batch Set replays.
 */
public class ELog {
	public static FrmMainSerail frm = null;
	private static MFileAppend cmdFile = null;

	public static void Log(int level, String msg) {
		System.out.println(msg);
		FrmMainSerail f = frm;
		if (f != null) {
			f.addLog(msg + "\n");
		}
	}

	public static synchronized void setCmdFile(String fileName) {
		closeCmdFile();
		cmdFile = new MFileAppend();
		if (!cmdFile.open(fileName)) {
			cmdFile = null;
		}
	}

	public static synchronized void addCmdFile(String cmd) {
		if (cmdFile != null) {
			cmdFile.write(cmd);
		}
	}

	public static synchronized void closeCmdFile() {
		if (cmdFile != null) {
			cmdFile.close();
			cmdFile = null;
		}
	}
}
