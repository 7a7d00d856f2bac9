package util;

/**
 * Appends UTF-8 text to the end of a file (created when missing).
 */
public class MFileAppend extends MBFileWrite {
	public MFileAppend() {
		super(true);
	}
}
