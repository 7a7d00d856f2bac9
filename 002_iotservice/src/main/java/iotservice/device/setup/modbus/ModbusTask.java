package iotservice.device.setup.modbus;

/**
 * A polling task of a Modbus device: every interval ms the module reads the named attributes.
 */
public class ModbusTask {
	public int taskId;
	public int interval = 1000;
	public String[] attrs = new String[0];

	public ModbusTask clone() {
		ModbusTask cln = new ModbusTask();
		cln.copy(this);
		return cln;
	}

	public void copy(ModbusTask mt) {
		taskId = mt.taskId;
		interval = mt.interval;
		attrs = mt.attrs == null ? null : mt.attrs.clone();
	}
}
