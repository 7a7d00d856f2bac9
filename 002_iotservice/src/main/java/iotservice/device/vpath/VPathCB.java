package iotservice.device.vpath;

/**
 * State reports of a virtual path: 0 disconnected, 4 connected (module confirmed).
 */
public interface VPathCB {
	public void cb(int state, Object arg);
}
