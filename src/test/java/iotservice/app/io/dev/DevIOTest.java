package iotservice.app.io.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iotservice.app.io.AppIOProf;
import iotservice.app.io.adapt.ItfCB;
import iotservice.app.io.adapt.TcpClient;
import iotservice.app.io.adapt.Uart;
import iotservice.app.io.database.DBDevIOSet;
import iotservice.app.io.dev.ui.FMAppIO;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * DevIO (the App IO program's Modbus master) against stubs/modbus_io.py over loopback TCP and a
 * pseudo-terminal. FMAppIO is built (not shown) because DevIO refreshes it on every reply.
 */
public class DevIOTest {
	private Process stub;
	private DevIO devIO;

	/** starts the stand-in with the given link arguments and returns the endpoint it prints */
	private String startStub(String... linkArgs) throws Exception {
		// The link arguments come first, then the fixed input values that the assertions below
		// rely on.
		List<String> cmd = new ArrayList<String>();
		cmd.add("python3");
		cmd.add("stubs/modbus_io.py");
		for (String a : linkArgs) {
			cmd.add(a);
		}
		cmd.add("--di");
		cmd.add("0x35");
		cmd.add("--ai");
		cmd.add("4000,8000,12000,16000,20000,2500,5000,10000");
		// Stderr is passed through to the test's own output, while stdout is read for the start
		// line.
		stub = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line = r.readLine();
		assertNotNull("stand-in did not start", line);
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private DevIO connectTcp(String protocol) throws Exception {
		String ep = startStub("--tcp-server", "0");
		int port = Integer.parseInt(ep.substring(ep.indexOf(':') + 1));
		// The 2 s command timeout keeps failing requests short, and
		// exceptionReplyLeavesRequestToTimeOut measures against it.
		AppIOProf.sharedInstance().cmdTimeout = 2000;
		devIO = new DevIO();
		devIO.protocol = protocol;
		devIO.setFMAppIO(new FMAppIO(devIO, false));
		devIO.setAdaptTCPClient("127.0.0.1", port, 0);
		assertTrue(devIO.isConnect());
		return devIO;
	}

	@After
	public void tearDown() {
		if (devIO != null && devIO.adapt != null) {
			devIO.adapt.doRemove();
		}
		if (stub != null) {
			stub.destroy();
		}
	}

	@Test
	public void readsInputsAndAnalogValues() throws Exception {
		connectTcp("Modbus RTU");
		assertTrue(devIO.doGetDigital(false));
		boolean[] di = new boolean[8];
		for (int i = 0; i < 8; i++) {
			// Bit i of 0x35 (binary 00110101) is input i, so inputs 0, 2, 4 and 5 are on and the
			// rest are off.
			di[i] = ((0x35 >> i) & 1) == 1;
		}
		assertTrue(java.util.Arrays.equals(di, devIO.DIList));
		assertTrue(devIO.doGetAIAll());
		assertArrayEquals(new int[] { 4000, 8000, 12000, 16000, 20000, 2500, 5000, 10000 }, devIO.AIList);
	}

	@Test
	public void relaySwitchedOnReadsBackOn() throws Exception {
		connectTcp("Modbus RTU");
		assertTrue(devIO.doSetDO(17, true));
		// This is cleared locally first, so the true checked below can only come from the
		// read-back.
		devIO.DOList[1] = false;
		assertTrue(devIO.doGetDigital(true));
		assertTrue(devIO.DOList[1]);
		assertFalse(devIO.DOList[0]);
		assertTrue(devIO.doSetDO(0xFF));
		assertTrue(devIO.doGetDigital(true));
		for (int i = 0; i < 8; i++) {
			assertTrue(devIO.DOList[i]);
		}
	}

	@Test
	public void setupReadGivesDeviceIdBaudAndVersion() throws Exception {
		connectTcp("Modbus TCP");
		devIO.modbusDevId = 1;
		assertTrue(devIO.doGetSetupAll(false));
		assertEquals(1, devIO.modbusDevId);
		assertEquals(115200, devIO.baudrate);
		assertEquals(102, devIO.version);
		assertFalse(devIO.diReportEn);
	}

	@Test
	public void exceptionReplyLeavesRequestToTimeOut() throws Exception {
		connectTcp("Modbus RTU");
		long t0 = System.currentTimeMillis();
		// register 90 is outside the map: the slave answers 0x86 (illegal data address), which
		// didReceive does not take as an answer
		assertFalse(devIO.doSetCounts(90, 1));
		// A status of -1 with at least 1.5 s elapsed means the request ended by the 2 s timeout,
		// not by a reply.
		assertEquals(-1, devIO.cmdWait.status);
		assertTrue(System.currentTimeMillis() - t0 >= 1500);
		// the link stays usable
		assertTrue(devIO.doGetDigital(false));
	}

	@Test
	public void tcpLinkReadsAgainAfterCloseAndReconnect() throws Exception {
		connectTcp("Modbus RTU");
		assertTrue(devIO.doGetDigital(false));
		Thread.sleep(500); // reader back waiting on the link
		// The same TcpClient is closed and reopened, and the read after reconnecting must get its
		// reply over the new connection.
		devIO.adapt.doClose();
		Thread.sleep(500);
		((TcpClient) devIO.adapt).doConnect();
		assertTrue(devIO.isConnect());
		assertTrue("no reply read after reconnect", devIO.doGetDigital(false));
	}

	@Test
	public void uartLinkOverPty() throws Exception {
		String port = startStub("--pty");
		AppIOProf.sharedInstance().cmdTimeout = 3000;
		devIO = new DevIO();
		devIO.protocol = "Modbus RTU";
		devIO.setFMAppIO(new FMAppIO(devIO, false));
		devIO.setAdaptUART(port, 115200, 8, 1, "None");
		assertTrue(devIO.isConnect());
		assertTrue(devIO.doGetDigital(false));
		// Input 0 is bit 0 of 0x35 (set), and input 1 is bit 1 (clear).
		assertTrue(devIO.DIList[0]);
		assertFalse(devIO.DIList[1]);
	}

	/** A burst longer than the 4096-byte frame buffer is delivered in pieces, and reading goes on. */
	@Test
	public void uartBurstLongerThanTheFrameBufferIsDeliveredWhole() throws Exception {
		// A bare pseudo-terminal in raw mode prints its path and waits for a newline on stdin. It
		// then writes 5000 zero bytes and, a second later, the two bytes ok, so 5002 bytes are due
		// in all.
		stub = new ProcessBuilder("python3", "-c", "import os,sys,tty,time\n"
				+ "m,s=os.openpty(); tty.setraw(s); print(os.ttyname(s), flush=True); sys.stdin.readline()\n"
				+ "os.write(m, bytes(5000)); time.sleep(1); os.write(m, b'ok'); time.sleep(5)\n")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		Uart uart = new Uart(0, new ItfCB() {
			public void cb(int state, byte[] data) {
				if (state == ItfCB.STATE_RECEIVED)
					got.write(data, 0, data.length);
			}
		});
		try {
			uart.SetPara(port, 115200, 8, 1, "None");
			uart.doConnect();
			assertTrue(uart.isConnect());
			// The newline releases the burst only after the UART is connected, so nothing is
			// written before reading starts.
			stub.getOutputStream().write('\n');
			stub.getOutputStream().flush();
			long end = System.currentTimeMillis() + 5000;
			// Polls every 100 ms, for up to 5 s, until all 5002 bytes have arrived.
			while (got.size() < 5002 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(5002, got.size());
			// The last two bytes must be ok, which shows that reading went on after the oversize
			// burst and kept the byte order.
			assertEquals("ok", new String(got.toByteArray(), 5000, 2, "US-ASCII"));
		} finally {
			uart.doRemove();
		}
	}

	@Test
	public void setupIsStoredPerMac() throws Exception {
		// Only a fresh path is wanted: the temp file is deleted so createTable starts on a
		// database that does not exist yet, and the previous dbFile is restored in finally.
		File db = File.createTempFile("devioset", ".db");
		db.delete();
		String oldDb = DBDevIOSet.dbFile;
		DBDevIOSet.dbFile = db.getPath();
		try {
			DBDevIOSet.createTable();
			DevIOSetup s = new DevIOSetup();
			s.refreshTimer = 3;
			s.DICountIntervalList[2] = 60;
			s.AISetupList[0] = new DevIOSetup.AISetup();
			s.AISetupList[0].formula = "(AI-4)*100/16";
			assertTrue(DBDevIOSet.saveDevIOSetup("AC:CF:23:00:00:01", s));
			devIO = new DevIO();
			// Setting the MAC is expected to load that MAC's stored setup into devIoSetup.
			devIO.setDevMac("AC:CF:23:00:00:01");
			assertEquals(3, devIO.devIoSetup.refreshTimer);
			assertEquals(60, devIO.devIoSetup.DICountIntervalList[2]);
			assertEquals("(AI-4)*100/16", devIO.devIoSetup.AISetupList[0].formula);
			// Only AISetupList[0] was filled, so entry 1 comes back null, and a MAC with nothing
			// stored gives no setup at all.
			assertNull(devIO.devIoSetup.AISetupList[1]);
			assertNull(DBDevIOSet.getDevIOSetupByMac("AC:CF:23:00:00:02"));
		} finally {
			DBDevIOSet.dbFile = oldDb;
			db.delete();
		}
	}

	@Test
	public void badCrcReplyIsRejected() {
		// A Modbus RTU reply from slave 1 with function 3 and 2 data bytes holding register value
		// 7, followed by two CRC bytes that are filled in below.
		byte[] reply = new byte[] { 1, 3, 2, 0, 7, 0, 0 };
		int crc = Modbus.crcCalculate(reply, 5);
		// The CRC over the first five bytes is stored low byte first.
		reply[5] = (byte) (crc & 0xFF);
		reply[6] = (byte) (crc >> 8);
		assertArrayEquals(new Integer[] { 7 }, Modbus.parseRegList(reply));
		// Changing a data byte after the CRC was set makes the check fail, so parsing returns
		// null.
		reply[4] = 8;
		assertNull(Modbus.parseRegList(reply));
	}
}
