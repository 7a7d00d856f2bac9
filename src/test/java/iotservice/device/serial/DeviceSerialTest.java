/*
 * Drives DeviceSerial, SerialItf and Xmodem end to end against a Python serial-module process
 * started for each test. startStub launches it, takes the pseudo-terminal path from its first
 * output line and connects the shared SerialItf singleton to that port at 115200 baud, 8 data
 * bits, 1 stop bit, no parity. Each test then builds DeviceSerial objects that all talk over that
 * one connection, so startStub must run before any of them. Written settings are checked by
 * reading them back with a second, fresh DeviceSerial, so the values can only have come from the
 * module. tearDown disconnects, closes the ELog command file, destroys the process and empties the
 * temporary directory.
 */
package iotservice.device.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import common.Callback;

import iotservice.device.setup.SockSetup;
import iotservice.itf.serial.SerialItf;
import iotservice.ui.serial.ELog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import util.MFileReadLine;

/**
 * DeviceSerial and Xmodem over SerialItf (jSerialComm) against stubs/serial_module.py on a
 * pseudo-terminal.
 */
public class DeviceSerialTest {
	/**
	 * The module process for the current test; it stays null in the missing-port test, which is
	 * why tearDown checks it before destroying.
	 */
	private Process stub;
	/**
	 * Temporary directory handed to the process as --save-dir; script.bin arrives here, and the
	 * test's own atcmd.txt batch is kept here too, so tearDown deletes each entry and then the
	 * directory.
	 */
	private File dir;

	/**
	 * Extra arguments go after the fixed ones, so the plain tests and the --cmd and --nak-once
	 * variants share this method. The readLine call blocks until the process prints its first
	 * line, which serves as the readiness signal; stderr is inherited so the process's errors show
	 * in the test output.
	 */
	private String startStub(String... extra) throws Exception {
		dir = Files.createTempDirectory("serialmod").toFile();
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/serial_module.py", "--save-dir", dir.getPath()));
		cmd.addAll(Arrays.asList(extra));
		stub = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertNotNull("stand-in did not start", line);
		// The port is whatever follows the last space of the line; for example, a line ending in "
		// X" gives X.
		String port = line.substring(line.lastIndexOf(' ') + 1);
		SerialItf itf = SerialItf.sharedInstance();
		// This sets up the shared singleton, so every DeviceSerial created afterwards in the test
		// uses this port and these line settings.
		itf.set(port, 115200, 8, 1, "NONE");
		assertTrue(itf.connect());
		return port;
	}

	@After
	public void tearDown() {
		SerialItf.sharedInstance().disconnect();
		// The command file is closed here as well as in the batch test, so a failure before that
		// test's own close still releases it.
		ELog.closeCmdFile();
		if (stub != null) {
			stub.destroy();
		}
		if (dir != null) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	@Test
	public void readAllReturnsModuleSettings() throws Exception {
		startStub();
		DeviceSerial d = new DeviceSerial();
		// checkDevice returns 1 when the module answered; missingPortFailsToOpen shows it returns
		// 0 when the port is not open.
		assertEquals(1, d.checkDevice());
		assertTrue(d.isIncmd());
		assertTrue(d.sycCmdReadAll());
		assertEquals("EG10", d.device.status.productID);
		assertEquals("1.08", d.device.status.swVer);
		assertEquals("Welcome", d.device.sysSetup.welCome);
		assertEquals("cmnet", d.device.sysSetup.apn);
		assertEquals(115200, d.device.uartSetup[0].baudrate);
		assertEquals("NONE", d.device.uartSetup[0].parity);
		SockSetup a = d.device.findSockSetup("A");
		assertEquals("TCP-CLIENT", a.protocol);
		assertEquals(8899, a.servPort);
		assertEquals("OFF", d.device.findSockSetup("B").protocol);
		assertEquals("861234567890123", d.device.status.imei);
		assertEquals(24, d.device.status.gslq);
	}

	@Test
	public void writtenSettingIsKept() throws Exception {
		startStub();
		DeviceSerial d = new DeviceSerial();
		assertEquals(1, d.checkDevice());
		assertTrue(d.sycCmdReadAll());
		d.device.sysSetup.welCome = "Hello, DTU";
		assertTrue(d.sycCmdSet_WEL());
		SockSetup a = d.device.findSockSetup("A");
		a.servAddress = "127.0.0.9";
		a.servPort = 9000;
		assertTrue(d.sycCmdSet_NETP("A"));
		d.device.uartSetup[0].baudrate = 12345;
		// 12345 is a baud rate the module does not accept, so the setter must return false. The
		// read-back with d2 then still shows 115200, which proves a refused write leaves the
		// stored rate unchanged.
		assertFalse("the module refuses a baud rate it lacks", d.sycCmdSet_UART(1));

		// A new DeviceSerial starts with an empty model, so every value asserted below must have
		// been fetched from the module.
		DeviceSerial d2 = new DeviceSerial();
		assertTrue(d2.sycCmdReadAll());
		assertEquals("Hello, DTU", d2.device.sysSetup.welCome);
		assertEquals("127.0.0.9", d2.device.findSockSetup("A").servAddress);
		assertEquals(9000, d2.device.findSockSetup("A").servPort);
		assertEquals(115200, d2.device.uartSetup[0].baudrate);
	}

	@Test
	public void locationIsSentWithDecimalPointsUnderCommaLocale() throws Exception {
		startStub();
		Locale old = Locale.getDefault();
		// Under a German default locale, String.format writes 31.25 as "31,25". The write happens
		// in this locale, and the read-back checks that the module still received values it parses
		// as 31.25 and 121.5.
		Locale.setDefault(Locale.GERMANY);
		try {
			DeviceSerial d = new DeviceSerial();
			assertEquals(1, d.checkDevice());
			d.device.sysSetup.latitude = 31.25;
			d.device.sysSetup.longitude = 121.5;
			assertTrue(d.sycCmdSet_LOCATE());

			DeviceSerial d2 = new DeviceSerial();
			assertTrue(d2.sycCmdReadAll());
			assertEquals(31.25, d2.device.sysSetup.latitude, 1e-6);
			assertEquals(121.5, d2.device.sysSetup.longitude, 1e-6);
		} finally {
			// The default locale is global to the JVM, so it is restored even when an assertion
			// fails.
			Locale.setDefault(old);
		}
	}

	@Test
	public void recordedCommandsReplayAfterFactoryReset() throws Exception {
		startStub();
		DeviceSerial d = new DeviceSerial();
		assertEquals(1, d.checkDevice());
		File batch = new File(dir, "atcmd.txt");
		// From here on, ELog copies each AT command the setters send into atcmd.txt; that is how
		// the batch is built, and its first line must be the welcome command.
		ELog.setCmdFile(batch.getPath());
		d.device.sysSetup.welCome = "Batch";
		d.device.sysSetup.apn = "3gnet";
		assertTrue(d.sycCmdSet_WEL());
		assertTrue(d.sycCmdSet_APN());
		// Appended by hand, so the replay ends with it after the two recorded settings.
		ELog.addCmdFile("AT+CFGTF\n");
		ELog.closeCmdFile();

		// The null argument means no callback is passed. After the reset isIncmd is false, so
		// checkDevice has to run again before any command is sent.
		d.cmd_RELD(null);
		assertFalse(d.isIncmd());
		assertEquals(1, d.checkDevice());
		// The file is opened twice: once to check the first recorded line, then again from the
		// start to replay every line through sycCmdSend, each of which must return true.
		MFileReadLine in = new MFileReadLine();
		assertTrue(in.open(batch.getPath()));
		assertEquals("AT+WEL=Batch", in.readLine());
		in.close();
		assertTrue(in.open(batch.getPath()));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			assertTrue(line, d.sycCmdSend(line));
		}
		in.close();
		// AT+CFGTF made them the factory settings, so they survive another reset
		d.cmd_RELD(null);
		assertEquals(1, d.checkDevice());
		assertTrue(d.sycCmdReadAll());
		assertEquals("Batch", d.device.sysSetup.welCome);
		assertEquals("3gnet", d.device.sysSetup.apn);
	}

	@Test
	public void scriptParameterWriteThenRead() throws Exception {
		startStub("--cmd");
		DeviceSerial d = new DeviceSerial();
		// Command mode is entered with sycGetinCmd here instead of checkDevice, because the
		// process was started with --cmd.
		assertTrue(d.sycGetinCmd());
		// This fills the key/value list that findKeyValue searches, so it must run before any
		// findKeyValue call.
		assertTrue(d.sycCmdGet_FLSPARA());
		assertEquals(1000, d.findKeyValue("PollTime").valueInt);
		assertEquals("AA 55", d.findKeyValue("FrameHead").valueStr);
		d.findKeyValue("PollTime").valueInt = 2500;
		d.findKeyValue("ReportEn").valueBool = false;
		assertTrue(d.sycCmdSet_FLSPARA("PollTime"));
		assertTrue(d.sycCmdSet_FLSPARA("ReportEn"));
		// The null form runs after the two per-key writes; the test only requires it to succeed.
		assertTrue(d.sycCmdSet_FLSPARA(null));
		// doClean sits between the writes and the second read, so the values asserted below come
		// from the second fetch.
		d.doClean(false);
		assertTrue(d.sycCmdGet_FLSPARA());
		assertEquals(2500, d.findKeyValue("PollTime").valueInt);
		assertFalse(d.findKeyValue("ReportEn").valueBool);
	}

	@Test
	public void xmodemUploadArrivesWhole() throws Exception {
		// block 3 is the short last one (2500 bytes = 1024 + 1024 + 452); its first delivery is
		// refused, so the resent block must carry the same data
		startStub("--nak-once", "3");
		DeviceSerial d = new DeviceSerial();
		assertEquals(1, d.checkDevice());
		byte[] data = new byte[2500];
		// The fixed seed gives the same 2500 bytes on every run.
		new Random(7).nextBytes(data);
		final boolean[] set = new boolean[1];
		d.cmd_SCRIPT_SET(new Callback() {
			public void cb(boolean state) {
				set[0] = state;
			}
		});
		// set[0] is checked as soon as cmd_SCRIPT_SET returns, so the callback must already have
		// been called by then.
		assertTrue(set[0]);
		assertTrue(Xmodem.sharedInstance().send(data, data.length, null, false));
		File got = new File(dir, "script.bin");
		// Polls for up to 50 × 100 ms for the file to appear, then waits another 100 ms before
		// reading it.
		for (int i = 0; i < 50 && !got.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
		byte[] recv = Files.readAllBytes(got.toPath());
		// 3 × 1024 = 3072 bytes: the last block is padded to full size, so 3072 − 2500 = 572 bytes
		// follow the data, and the loop below checks that each of them is zero.
		assertEquals(3 * 1024, recv.length);
		assertArrayEquals(data, Arrays.copyOf(recv, data.length));
		for (int i = data.length; i < recv.length; i++) {
			assertEquals(0, recv[i]);
		}
	}

	@Test
	public void missingPortFailsToOpen() {
		SerialItf itf = SerialItf.sharedInstance();
		itf.set("/dev/pts/does-not-exist", 115200, 8, 1, "NONE");
		assertFalse(itf.connect());
		assertFalse(itf.isConnected());
		// This test needs no module process: the connect to the missing path fails, and
		// checkDevice on the unconnected singleton returns 0.
		assertEquals(0, new DeviceSerial().checkDevice());
	}
}
