package util;

/**
 * Makes the copy of a script ("His") file that is loaded into a module: comment lines (starting
 * with '#') and blank lines are left out, each kept line is trimmed and ends with "\r\n".
 */
public class LoadFilePack {
	/** False when the source cannot be read or the copy cannot be written. */
	public static boolean packHis(String src, String dst) {
		MFileReadLine in = new MFileReadLine();
		if (!in.open(src))
			return false;
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			sb.append(line).append("\r\n");
		}
		in.close();
		MFileWriter out = new MFileWriter();
		if (!out.open(dst))
			return false;
		boolean ok = out.write(sb.toString(), "utf-8");
		out.close();
		return ok;
	}
}
