package util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Start with the system: an XDG autostart entry (~/.config/autostart/NAME.desktop) that starts
 * the program again the way it runs now (same Java, class path and main class, from the work
 * home).
 */
public class QuickStart {
	private static Logger logger = Logger.getLogger(QuickStart.class);

	private static File entry(String name) {
		int idx = name.lastIndexOf('.');
		if (idx > 0)
			name = name.substring(0, idx);
		String home = System.getenv("XDG_CONFIG_HOME");
		if (EUtil.isBlank(home))
			home = System.getProperty("user.home") + "/.config";
		return new File(home + "/autostart/" + name + ".desktop");
	}

	/**
	 * Adds the entry for exe. The program in dir is started when it is there, else this Java
	 * program again.
	 */
	public static boolean add(String exe, String dir) {
		String cmd;
		File prog = new File(dir, exe);
		if (prog.isFile() && prog.canExecute()) {
			cmd = "\"" + prog.getAbsolutePath() + "\"";
		} else {
			String java = System.getProperty("java.home") + "/bin/java";
			String main = System.getProperty("sun.java.command", "iotservice.IOTService").split(" ")[0];
			if (main.endsWith(".jar"))
				cmd = "\"" + java + "\" -jar \"" + main + "\"";
			else
				cmd = "\"" + java + "\" -cp \"" + System.getProperty("java.class.path") + "\" " + main;
		}
		File f = entry(exe);
		String name = f.getName().replace(".desktop", "");
		String text = "[Desktop Entry]\n" + "Type=Application\n" + "Name=" + name + "\n" + "Exec=" + cmd + "\n"
				+ "Path=" + EUtil.getWorkHome() + "\n" + "X-GNOME-Autostart-enabled=true\n";
		MFileWriter mfw = new MFileWriter();
		if (!mfw.open(f.getPath()))
			return false;
		boolean ok = mfw.write(text, "utf-8");
		mfw.close();
		logger.info("Autostart entry " + f.getPath() + (ok ? " written" : " failed"));
		return ok;
	}

	/** Removes the entry named like lnk (the extension does not matter). */
	public static boolean delete(String lnk) {
		return entry(lnk).delete();
	}
}
