/*
 * Swing panel that lets the user attach a point-to-point virtual network to one device and then
 * relays that network's bytes in both directions. The constructor looks up the device by devId as
 * a MAC address and pre-fills its LAN IP and mask. The Setup button is enabled only when that
 * lookup succeeds. The button toggles a VnetP2P held by VPathManager. Once setup is done, bytes
 * arriving from the module pipe go to the VnetP2P, and bytes coming back from the driver side go
 * out through ToolStunNodeManage; hasSetup gates both directions.
 */
package iotservice.ui.stun;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VnetP2P;
import iotservice.itf.stun.client.tool.ToolStunNodeManage;
import iotservice.ui.DlgAlert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import util.EUtil;

public class PnlStunVnet extends PnlStun {
	
	private static final long serialVersionUID = 1L;
	private JTextField txtVnetIp;
	private JTextField txtDTUIp;
	private JTextField txtPlcIp;
	
	private JTextField txtVNetMask;
	/**
	 * Gates traffic in both directions; it turns true only after doVNetSetup and false again on
	 * UnSet.
	 */
	private boolean hasSetup = false;
	/**
	 * Fetched from VPathManager, or created, on each Setup; it stays assigned after UnSet.
	 */
	private VnetP2P vnet; // VNet layer

	
	public PnlStunVnet(String	name, int keyId, String devId)
	{
		super(name, keyId, devId);
		setLayout(null);
		
		JLabel lbVNetIp = new JLabel("VNet IP");
		lbVNetIp.setBounds(28, 16, 129, 18);
		add(lbVNetIp);
		
		txtVnetIp = new JTextField();
		txtVnetIp.setColumns(10);
		txtVnetIp.setBounds(152, 13, 251, 24);
		add(txtVnetIp);
	
		
		JLabel lbIp2 = new JLabel("DTU IP:");
		lbIp2.setBounds(28, 46, 129, 18);
		add(lbIp2);
		
		txtDTUIp = new JTextField();
		txtDTUIp.setText((String) null);
		txtDTUIp.setEditable(false);
		txtDTUIp.setColumns(10);
		txtDTUIp.setBounds(152, 43, 251, 24);
		add(txtDTUIp);
		
		JLabel lbIp3 = new JLabel("PLC IP:");
		lbIp3.setBounds(28, 76, 129, 18);
		add(lbIp3);
		
		txtPlcIp = new JTextField();
		txtPlcIp.setColumns(10);
		txtPlcIp.setBounds(152, 73, 251, 24);
		add(txtPlcIp);
		
		
		JLabel lbMask = new JLabel("Mask:");
		lbMask.setBounds(28, 106, 129, 18);
		add(lbMask);
		
		txtVNetMask = new JTextField();
		txtVNetMask.setText((String) null);
		txtVNetMask.setEditable(false);
		txtVNetMask.setColumns(10);
		txtVNetMask.setBounds(152, 103, 251, 24);
		add(txtVNetMask);
		
		final JButton btnSetup = new JButton("Setup");
		btnSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button label doubles as the toggle state: "Setup" means nothing is attached
				// yet, and any other label means UnSet.
				if (btnSetup.getText().equals("Setup")) // Action setup
				{	
					String vnetIp = txtVnetIp.getText();
					String vnetMask = txtVNetMask.getText();
					String plcIp = txtPlcIp.getText();
					
					// All three values are required; when one is blank an alert is shown and
					// nothing changes, so the button keeps its "Setup" label.
					if (EUtil.isBlank(vnetIp) || EUtil.isBlank(plcIp) || EUtil.isBlank(vnetMask))
					{
						DlgAlert dlg = new DlgAlert(getBounds(), 1, "Alert", "Pls input parameters!", null);
						dlg.setVisible(true);
						return;
					}
					
					VPathManager vpMan = VPathManager.sharedInstance();
					// Reuses the VnetP2P already registered for this devId, so pressing Setup
					// again does not add a second one to the manager.
					vnet = vpMan.findVNetP2P(devId);
					if (vnet == null)
					{
						vnet = new VnetP2P(PnlStunVnet.this, devId);
						vpMan.add(vnet);
						System.out.println("Create a new VnetP2P!!");
					}
					vnet.doVNetSetup(plcIp, vnetIp, vnetMask);
					
					btnSetup.setText("UnSet");
					hasSetup = true;
				}
				else  // Action Un Set
				{
					if (vnet != null)
						vnet.doVNetRemove();
					
					btnSetup.setText("Setup");
					hasSetup = false;
				}
				
			}
		});
		
		// Stays disabled unless the device lookup below succeeds, which is also what fills the
		// read-only DTU IP and mask fields.
		btnSetup.setEnabled(false);
		btnSetup.setBounds(290, 140, 113, 27);
		add(btnSetup);
		
		
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devId);
		if (dev != null)
		{
			txtDTUIp.setText(dev.sysSetup.lanIpAddr);
			txtVNetMask.setText(dev.sysSetup.lanMarsk);
			btnSetup.setEnabled(true);
		}
		
	}

	//收到data <- pipe
	private void didRecvFromModule(byte[] b)
	{
		// Incoming bytes are dropped until setup has been done.
		if (hasSetup && vnet != null)
			vnet.didRecv(b, 1);
		
	}
	
	/**
	 * Sent and received pipe data are handled identically: both go to the virtual network.
	 */
	@Override
	public void addSendStr(byte[] b) {
		didRecvFromModule(b);
	}

	@Override
	public void addRecvStr(byte[] b) {
		didRecvFromModule(b);
	}

	/**
	 * Bytes are sent to the module keyed by devId and this panel's name, and are dropped while not
	 * set up.
	 */
	public void doRecvFromDriver(byte[] b) {
		// 发送data -> pipe
		
		if (hasSetup)
		{
			ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
			tsnMan.doKeySend(b, devId, pnlName);
			System.out.println("VNETP2P::do send to module:" + b.length);
		}
		
	}
	
	
}
