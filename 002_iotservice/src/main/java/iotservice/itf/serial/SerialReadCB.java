package iotservice.itf.serial;

import java.nio.ByteBuffer;

/**
 * Result of a SerialItf read: state is one of SerialItf.STATE_*, data is null when nothing was
 * read.
 */
public interface SerialReadCB {
	void cb(int state, ByteBuffer data);
}
