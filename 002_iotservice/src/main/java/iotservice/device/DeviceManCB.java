package iotservice.device;

/**
 * Called for each device by DevManager.deviceEach; returning false stops the walk.
 */
public interface DeviceManCB {
	public boolean cb(Device dev);
}
