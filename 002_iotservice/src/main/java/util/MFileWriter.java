package util;

/**
 * Writes a UTF-8 text file from its start (an existing file is emptied on open).
 */
public class MFileWriter extends MBFileWrite {
}
