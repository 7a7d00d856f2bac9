package iotservice.device.jcmd;

import static org.junit.Assert.assertEquals;

import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Modbus key set follows the module's firmware: before 2.0 the long keys, from 2.0 on the
 * short ones (a leading letter and multi-digit majors included).
 */
public class JcmdModDevConvertTest {

	private static String readKeys(String ver) throws Exception {
		ModbusDev md = new ModbusDev();
		md.name = "pump";
		ModbusAttr ma = new ModbusAttr();
		ma.name = "temp";
		JSONObject pl = new JSONObject(JcmdModbus.packRead(md, ma, ver).strCmd).getJSONObject("PL");
		assertEquals("pump", JcmdModDevConvert.getDevice(pl));
		assertEquals("temp", JcmdModDevConvert.getDataConfigName(pl));
		return pl.has("Device") ? "long" : pl.has("dev") ? "short" : "none";
	}

	@Test
	public void keySetByVersion() throws Exception {
		assertEquals("long", readKeys("1.35.6"));
		assertEquals("long", readKeys("V1.99"));
		assertEquals("long", readKeys(""));
		assertEquals("long", readKeys(null));
		assertEquals("short", readKeys("2.0.3"));
		assertEquals("short", readKeys("V2.10"));
		assertEquals("short", readKeys("10.1"));
	}
}
