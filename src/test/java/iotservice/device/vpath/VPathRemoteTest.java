package iotservice.device.vpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import iotservice.StandIns;
import iotservice.BridgeRig;
import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.EUtil;

/**
 * A VThrough path to a module reached only through the project's bridge: dalnovel.DalnoVel
 * (own working directory and database on the MariaDB at 127.0.0.1:3306, as its README says) and
 * stubs/device_sim.py --bridge, whose module logs in to the bridge. The path is set up by a JCMD
 * relayed by the bridge, connected with 22020 / 22022 / 22010 / 22011 and Hello / HelloOk, and
 * its data goes through the bridge's relay to the module's UART and back.
 */
public class VPathRemoteTest {
	private static final String MAC = ("B2" + EUtil.createUUID(10)).toUpperCase();
	private static BridgeRig rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new BridgeRig("iotvpath_test_", "USERKEYV", "SERVKEYV");
		rig.startBridge("[{\"ip\":\"127.0.0.65\",\"type\":\"EW11\",\"mac\":\"" + MAC + "\",\"version\":\"1.3.5\"}]", MAC);
		rig.own(MAC);
		StandIns.tempVPathFile();
		VPathManager.sharedInstance();
		rig.connect("vpath-test-serial", MAC);
	}

	@AfterClass
	public static void stop() throws Exception {
		rig.stop();
	}

	@Test
	public void remoteVThroughCarriesBytesThroughTheBridge() throws Exception {
		final Device dev = DevManager.sharedInstance().findDeviceByMac(MAC);
		assertNotNull("remote module listed", dev);
		assertFalse(dev.isLocal);
		int tcpPort = StandIns.freeTcpPort();
		final VThrough vth = new VThrough(MAC, "vthR", VThrough.CONNTYPE_TCP_SERVER, "", tcpPort, 0, dev.wanIp,
				30000 + (int) (Math.random() * 20000), false, "uart", 1, false);
		VPathManager.sharedInstance().add(vth);
		try {
			assertEquals("socket set on the module through the bridge", 0, StandIns.call(new StandIns.Cmd() {
				public void run(JcmdCB cb) {
					vth.doVPathAdd(dev, "vthR", cb);
				}
			}, 10000));
			for (int i = 0; i < 150 && vth.state != 4; i++)
				Thread.sleep(100);
			assertEquals("handshake through the bridge", 4, vth.state);
			assertEquals(16, vth.sid.length());

			Socket client = new Socket("127.0.0.1", tcpPort);
			try {
				Thread.sleep(200);
				byte[] data = "through the bridge".getBytes("UTF-8");
				assertArrayEquals(data, StandIns.exchange(client, data));
			} finally {
				client.close();
			}
		} finally {
			VPathManager.sharedInstance().del(vth);
		}
	}
}
