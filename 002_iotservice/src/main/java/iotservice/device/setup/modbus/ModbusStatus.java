package iotservice.device.setup.modbus;

/**
 * State of one Modbus device polled by the module, from get-status with PL ["DEVICE"].
 */
public class ModbusStatus {
	public String name = "";
	public String status = "";
}
