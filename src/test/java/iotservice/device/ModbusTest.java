/*
 * Configures Modbus devices on two simulated modules and reads the configuration back, checking
 * that what the Device layer sends survives the round trip for both key sets. describe turns a
 * ModbusDev into one string covering every field, so each comparison checks the whole
 * configuration. Register writes and reads are checked for each attribute type. DlgModbus CSV
 * export and import are driven by reflection on a worker thread while the test closes the alerts
 * they end in. The tests share the two modules and keep their configurations apart by device name.
 */
package iotservice.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static iotservice.StandIns.localModules;
import static iotservice.StandIns.waitDevice;

import iotservice.StandIns;
import iotservice.StandIns.Cmd;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;
import iotservice.ui.DlgAlert;
import iotservice.ui.modbus.DlgModbus;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Modbus job (DlgModbus / DlgOpMAttr through Device and ItfManager) against
 * stubs/device_sim.py: module A has firmware 1.x (long Modbus keys), module B firmware 2.x
 * (short keys); each understands only its own key set.
 */
public class ModbusTest {
	private static final String IP_A = "127.0.0.31";
	private static final String IP_B = "127.0.0.32";
	private static final String MAC_A = "F0FE6B4E0001";
	private static final String MAC_B = "F0FE6B4E0002";

	private static Process sim;

	@BeforeClass
	public static void start() throws Exception {
		JSONArray mods = new JSONArray();
		mods.put(new JSONObject().put("ip", IP_A).put("type", "HF2211").put("mac", MAC_A).put("version", "1.35.6"));
		mods.put(new JSONObject().put("ip", IP_B).put("type", "HF2421").put("mac", MAC_B).put("version", "2.0.3"));
		// Module A is found through the broadcast to the first module's address and module B
		// through the scan list, so both ways of discovery are used.
		sim = localModules(mods, true, IP_B);
	}

	@AfterClass
	public static void stop() {
		if (sim != null)
			sim.destroy();
	}

	private static int call(Cmd cmd) throws InterruptedException {
		return StandIns.call(cmd, 8000);
	}

	/**
	 * Every attribute gets byte order 2; only the name, type, function and register range vary.
	 */
	private static ModbusAttr attr(String name, int type, int funcId, int addr, int num) {
		ModbusAttr ma = new ModbusAttr();
		ma.name = name;
		ma.type = type;
		ma.byteOrder = 2;
		ma.funcId = funcId;
		ma.registAddr = addr;
		ma.registNum = num;
		return ma;
	}

	/* a Modbus device with a FLOAT, a CHAR, a ULONG and a BOOL attribute and one task, set on the module */
	private static ModbusDev configure(final Device dev, String name) throws InterruptedException {
		final ModbusDev md = new ModbusDev();
		md.name = name;
		md.port = 1;
		md.devId = 3;
		md.addModbusAttr(attr("temp", ModbusAttr.TYPE_FLOAT, 3, 10, 2));
		md.addModbusAttr(attr("code", ModbusAttr.TYPE_CHAR, 3, 20, 2));
		md.addModbusAttr(attr("count", ModbusAttr.TYPE_ULONG, 3, 30, 1));
		md.addModbusAttr(attr("sw", ModbusAttr.TYPE_BOOL, 1, 0, 4));
		ModbusTask mt = new ModbusTask();
		mt.taskId = 1;
		mt.interval = 500;
		mt.attrs = new String[] { "temp", "sw" };
		md.taskList.add(mt);
		// Any device already stored under this name is dropped first, so running configure again
		// replaces it rather than adding a second one; when none exists, remove gets null and
		// changes nothing.
		dev.modbusDevList.remove(dev.findModbusDev(name));
		dev.modbusDevList.add(md);
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doSetModbusConfig(5000, cb, md.name, false);
			}
		}));
		return md;
	}

	/* forgets the local lists and reads the module's Modbus configuration */
	private static ModbusDev readBack(final Device dev, String name) throws InterruptedException {
		// A new empty list ensures that any device found afterwards came from the module's answer.
		dev.modbusDevList = new ArrayList<ModbusDev>();
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doGetModbusConfig(5000, cb);
			}
		}));
		return dev.findModbusDev(name);
	}

	private static String describe(ModbusDev md) {
		String s = md.name + "/" + md.port + "/" + md.devId;
		for (int i = 0; i < md.getModbusAttrNum(); i++) {
			ModbusAttr ma = md.findModbusAttr(i);
			// Fields are joined in a fixed order, with max before min, so two configurations match
			// only if every value matches.
			s += ";" + ma.name + "," + ma.type + "," + ma.byteOrder + "," + ma.funcId + "," + ma.registAddr + ","
					+ ma.registNum + "," + ma.max + "," + ma.min;
		}
		for (ModbusTask mt : md.taskList) {
			s += ";T" + mt.taskId + "," + mt.interval + "," + String.join("|", mt.attrs);
		}
		return s;
	}

	@Test
	public void addedDeviceAttrAndTaskReachModule() throws Exception {
		for (String mac : new String[] { MAC_A, MAC_B }) {
			Device dev = waitDevice(mac);
			assertNotNull(dev);
			ModbusDev sent = configure(dev, "pump");
			// read back, a task lists its attributes in register order (ModbusDev.trimModbusTask)
			sent.taskList.get(0).attrs = new String[] { "sw", "temp" };
			String expected = describe(sent);
			ModbusDev got = readBack(dev, "pump");
			// The message names the firmware version, so a failure shows which key set lost the
			// device.
			assertNotNull("module " + dev.status.swVer + " kept the device", got);
			assertEquals(expected, describe(got));
		}
	}

	@Test
	public void registerWriteThenRead() throws Exception {
		for (String mac : new String[] { MAC_A, MAC_B }) {
			final Device dev = waitDevice(mac);
			assertNotNull(dev);
			final ModbusDev md = configure(dev, "meter");
			final ModbusAttr temp = md.findModbusAttr("temp");
			final ModbusAttr code = md.findModbusAttr("code");
			final ModbusAttr count = md.findModbusAttr("count");
			final ModbusAttr sw = md.findModbusAttr("sw");
			// 1.5 and -2.25 are exact in binary floating point, which allows the read-back to be
			// compared with delta 0, and 4000000000 is above Integer.MAX_VALUE, so it must
			// round-trip as an unsigned value.
			temp.value = new double[] { 1.5, -2.25 };
			code.value = new int[] { 65, 66 };
			count.value = new long[] { 4000000000L };
			// Three coils are written, but registNum is 4, so the read returns four values and the
			// last one is false.
			sw.value = new boolean[] { true, false, true };
			for (final ModbusAttr ma : new ModbusAttr[] { temp, code, count, sw }) {
				assertEquals(ma.name, 0, call(new Cmd() {
					public void run(JcmdCB cb) {
						dev.doModbusAttrWrite(md, ma, 5000, cb);
					}
				}));
				// The value is cleared before each read, so what is checked afterwards comes from
				// the module.
				ma.value = null;
				assertEquals(ma.name, 0, call(new Cmd() {
					public void run(JcmdCB cb) {
						dev.doModbusAttrRead(md, ma, 5000, cb);
					}
				}));
			}
			assertArrayEquals(new double[] { 1.5, -2.25 }, (double[]) temp.value, 0);
			assertArrayEquals(new int[] { 65, 66 }, (int[]) code.value);
			assertArrayEquals(new long[] { 4000000000L }, (long[]) count.value);
			assertArrayEquals(new boolean[] { true, false, true, false }, (boolean[]) sw.value);
		}
	}

	/* runs a DlgModbus method (which ends in a modal alert) and closes the alerts it shows */
	private static void runClosingAlerts(final DlgModbus dlg, final String method, final Object... args)
			throws Exception {
		// Parameter types are taken from the arguments' runtime classes, so each argument must be
		// exactly the declared parameter type for getDeclaredMethod to find the method.
		final Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i].getClass();
		final Method m = DlgModbus.class.getDeclaredMethod(method, types);
		m.setAccessible(true);
		// The method runs off the test thread because it blocks while its modal alert is open.
		Thread t = new Thread() {
			public void run() {
				try {
					m.invoke(dlg, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		int closed = 0;
		// Polls every 100 ms, for up to 10 s, for a visible DlgAlert, and stops after the first
		// round that closes one.
		for (int i = 0; i < 100 && closed == 0; i++) {
			Thread.sleep(100);
			for (final Window w : Window.getWindows()) {
				if (w instanceof DlgAlert && w.isVisible()) {
					// Hiding the alert on the event thread lets the modal alert return so the
					// method can finish.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							w.setVisible(false);
						}
					});
					closed++;
				}
			}
		}
		// Waits up to 5 s for the method to end, and fails if no alert appeared at all.
		t.join(5000);
		assertTrue(method + " finished with its alert", closed > 0);
	}

	/* opens the screen on dev; its own read of the module's configuration is over on return */
	private static DlgModbus openDlg(final Device dev) throws Exception {
		final DlgModbus[] dlg = new DlgModbus[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The dialog is created on the event dispatch thread, as Swing components should
				// be.
				dlg[0] = new DlgModbus(new Rectangle(0, 0, 800, 600), dev);
			}
		});
		// This is one more full configuration read, and the test expects the dialog's own read to
		// be over once this one has answered.
		assertEquals(0, call(new Cmd() {
			public void run(JcmdCB cb) {
				dev.doGetModbusConfig(5000, cb);
			}
		}));
		return dlg[0];
	}

	@Test
	public void csvExportThenImportKeepsConfiguration() throws Exception {
		Device dev = waitDevice(MAC_B);
		assertNotNull(dev);
		configure(dev, "boiler");
		String expected = describe(readBack(dev, "boiler"));
		DlgModbus dlg = openDlg(dev);
		ModbusDev md = dev.findModbusDev("boiler");
		File csv = File.createTempFile("modbus", ".csv");
		csv.deleteOnExit();

		// Exports to the CSV, then empties md's attributes and tasks so that only the import can
		// fill them again.
		runClosingAlerts(dlg, "doExport", csv.getPath(), md);
		// the local lists are emptied; the import must bring everything back and send it
		md.removeAllModbusAttr();
		md.taskList = new ArrayList<ModbusTask>();
		runClosingAlerts(dlg, "doImport", csv.getPath(), md);

		// The expected string was read back from the module before the export, so it holds the
		// module's own form of the configuration.
		assertEquals(expected, describe(readBack(dev, "boiler")));
		dlg.dispose();
	}

	@Test
	public void shortTaskRowsAreSkippedOnImport() throws Exception {
		Device dev = waitDevice(MAC_A);
		assertNotNull(dev);
		configure(dev, "tank");
		DlgModbus dlg = openDlg(dev);
		ModbusDev md = dev.findModbusDev("tank");
		File csv = File.createTempFile("modbus", ".csv");
		csv.deleteOnExit();
		FileOutputStream out = new FileOutputStream(csv);
		// Task 1 names one attribute, task 2 has no attribute list, and task 3 has an extra field;
		// the expected result keeps task 1 only.
		out.write(("Attr Start:\nAttrName,type,byteOrder,funcId,registAddr,registNum,min,max\n"
				+ "level,1,0,3,5,2,0.0,0.0\n"
				+ "Task Start:\nTaskId,interval,attrList\n"
				+ "1,1000,level\n"
				+ "2,1000\n"
				+ "3,1000,level,x\n").getBytes("UTF-8"));
		out.close();

		runClosingAlerts(dlg, "doImport", csv.getPath(), md);

		ModbusDev got = readBack(dev, "tank");
		assertNotNull(got);
		// The import replaces the attributes and tasks set by configure: only level and task 1
		// remain, under that device's name, port 1 and id 3.
		assertEquals("tank/1/3;level,1,0,3,5,2,0.0,0.0;T1,1000,level", describe(got));
		dlg.dispose();
	}

	@Test
	public void importedTaskKeepsAttrWhoseNamePrefixesAMergedOne() throws Exception {
		Device dev = waitDevice(MAC_B);
		assertNotNull(dev);
		configure(dev, "line");
		DlgModbus dlg = openDlg(dev);
		ModbusDev md = dev.findModbusDev("line");
		File csv = File.createTempFile("modbus", ".csv");
		csv.deleteOnExit();
		FileOutputStream out = new FileOutputStream(csv);
		// reg11 follows reg10 and is merged into it; reg1 stands alone
		out.write(("Attr Start:\nAttrName,type,byteOrder,funcId,registAddr,registNum,min,max\n"
				+ "reg1,1,0,3,1,1,0.0,0.0\n"
				+ "reg10,1,0,3,10,1,0.0,0.0\n"
				+ "reg11,1,0,3,11,1,0.0,0.0\n"
				+ "Task Start:\nTaskId,interval,attrList\n"
				+ "1,1000,reg1\n").getBytes("UTF-8"));
		out.close();

		runClosingAlerts(dlg, "doImport", csv.getPath(), md);

		ModbusDev got = readBack(dev, "line");
		assertNotNull(got);
		// reg10 and reg11 arrive as one attribute of two registers, and task 1 still names reg1
		// even though reg1 is a prefix of reg10.
		assertEquals("line/1/3;reg1,1,0,3,1,1,0.0,0.0;reg10,1,0,3,10,2,0.0,0.0;T1,1000,reg1", describe(got));
		dlg.dispose();
	}
}
