/*
 * Lets the user pick a vnet-capable device by MAC, read its NAT type, start a STUN connection
 * through ToolStunNodeManage, and open one tab per checked key, where each tab shows the bytes
 * sent and received for that key. The int stunState is written by the Select button, the connect
 * listener and a one-second timer. Its value decides when the timer re-queries the device, when it
 * retries a connection, and whether Connect is enabled. The listener's key-list and key-data
 * callbacks are handed to the Swing event thread with invokeLater. init() runs last in the
 * constructor, once every component exists.
 */
package iotservice.ui.stun;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.stun.client.ClientProf;
import iotservice.itf.stun.client.tool.ToolClientInst;
import iotservice.itf.stun.client.tool.ToolManageListen;
import iotservice.itf.stun.client.tool.ToolStunNodeManage;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.EUtil;

public class DlgStunTool extends JDialog {
	private static final String COLOR_RED = "#EA0000";
	private static final String COLOR_BROWN = "#F75000";
	private static final String COLOR_GREEN = "#82D900";
	
	/**
	 * Values of stunState: DEV_UNKNOWN means the device's NAT type has not been read yet,
	 * CONNECTING through CONNECTED2 keep Connect disabled, and RECONNECT makes the timer retry on
	 * its own.
	 */
	private static final int STATE_DEV_UNKNOWN = 0;
	private static final int STATE_DISCONNECT = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED1 = 3;
	private static final int STATE_CONNECTED2 = 4;
	private static final int STATE_RECONNECT = 5;
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private Device device;

	private JLabel lblDevState;
	private JLabel lblThisNatType;
	private JLabel lblDevNatType;
	private JTabbedPane tabbedPane;
	private JPanel pnlKeys;
	/**
	 * Always ten boxes, named key0..key9 at first and hidden until updateCheckKeys renames and
	 * shows them with the device's key names.
	 */
	private ArrayList<JCheckBox> chckKeys = new ArrayList<JCheckBox>();
	
	private JButton btnSelect;
	private JButton btnConnect;
	private JComboBox<String> combDevice;
	
	/**
	 * Create the dialog.
	 */
	public DlgStunTool(Rectangle bounds) {
		// the tool's STUN settings (res/clientTool.properties) before anything of the tool runs
		ClientProf.sharedInstance().init(2);
		// With empty traversal key sets, Tab and Shift-Tab no longer move focus between
		// components, so those key events reach the focused component instead.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		
		device = null;
		
		setTitle("Stun Tunnel");
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 807, 681);
		// The fixed 807x681 size is applied first so that uiBoundFit can recentre it on the centre
		// of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{787, 0};
		// Rows are the device bar, the key check boxes and the tab area; only the tab row has
		// weight 1.0, so only it grows when the dialog is resized.
		gbl_contentPanel.rowHeights = new int[]{110, 75, 436, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JPanel panel = new JPanel();
			panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 0;
			contentPanel.add(panel, gbc_panel);
			panel.setLayout(null);
			
			lblDevState = new JLabel();
			lblDevState.setBounds(341, 59, 313, 33);
			panel.add(lblDevState);
			
			btnSelect = new JButton("Select");
			btnSelect.setEnabled(false);
			btnSelect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Unchecking runs while device still points at the old device, so the
					// doSetKey(false) calls go to the old MAC before the new one is looked up.
					if (device != null) {
						uncheckKeys();
						device = null;
					}
					
					String mac = (String) combDevice.getSelectedItem();
					DevManager devMan = DevManager.sharedInstance();
					// A MAC with no matching device leaves device null, so the NAT query is
					// skipped and btnStateUpdate keeps Connect disabled.
					device = devMan.findDeviceByMac(mac);
					// DEV_UNKNOWN makes the timer call getDeviceNatState on every tick until a
					// reply moves the state on.
					stunState = STATE_DEV_UNKNOWN;
					
					if (device != null) {
						getDeviceNatState();
					}
				}
			});
			btnSelect.setActionCommand("Cancel");
			btnSelect.setBounds(672, 16, 98, 27);
			panel.add(btnSelect);
			
			lblThisNatType = new JLabel("NAT Type: Full Cone");
			lblThisNatType.setBounds(14, 13, 313, 33);
			panel.add(lblThisNatType);
			
			lblDevNatType = new JLabel();
			lblDevNatType.setBounds(14, 59, 313, 33);
			panel.add(lblDevNatType);
			
			JLabel lblDevice = new JLabel("Device:");
			lblDevice.setBounds(341, 20, 72, 18);
			panel.add(lblDevice);
			
			combDevice = new JComboBox<String>();
			combDevice.setBounds(427, 17, 227, 24);
			panel.add(combDevice);
			
			combDevice.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
					}
				}
			});
				
			btnConnect = new JButton("Connect");
			btnConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Give focus back to the selected key panel
					PnlStun pnl = (PnlStun) tabbedPane.getSelectedComponent();
					if (pnl != null) {
						pnl.setFocus();
					}
					
					doDeviceConnect();
				}
			});
			btnConnect.setEnabled(false);
			btnConnect.setActionCommand("Cancel");
			btnConnect.setBounds(672, 62, 98, 27);
			panel.add(btnConnect);
		}
		{
			pnlKeys = new JPanel();
			pnlKeys.setLayout(null);
			pnlKeys.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			GridBagConstraints gbc_pnlKeys = new GridBagConstraints();
			gbc_pnlKeys.fill = GridBagConstraints.BOTH;
			gbc_pnlKeys.insets = new Insets(0, 0, 5, 0);
			gbc_pnlKeys.gridx = 0;
			gbc_pnlKeys.gridy = 1;
			contentPanel.add(pnlKeys, gbc_pnlKeys);
			
			// One listener serves all ten boxes and uses the box text as the key name: checking
			// opens a tab and registers the key for the device's MAC, unchecking closes the tab
			// and unregisters it. It dereferences device, and the boxes are only shown by
			// updateCheckKeys, which is reached only while device is non-null.
			ActionListener chckListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBox source = (JCheckBox) e.getSource();  
					String name = source.getText();

					ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
					if (source.isSelected()) {
						addPnl(name);
						tsnMan.doSetKey(device.status.mac, name, true);
					}
					else {
						delPnl(name);
						tsnMan.doSetKey(device.status.mac, name, false);
					}
					
					// Give focus back to the selected key panel
					PnlStun pnl = (PnlStun) tabbedPane.getSelectedComponent();
					if (pnl != null)
						pnl.setFocus();
				}
			};
			
			int px = 10;
			int py = 9;
			int w = 150;
			int h = 27;
			
			for (int i=0; i<5; i++) {
				JCheckBox chckKey = new JCheckBox("key" + i);
				// Each box is 150 wide starting at x=10, so key3 sits at x=10+150*3=460; the
				// second loop repeats the columns at y=41 for key5..key9.
				chckKey.setBounds(px + w*i, py, w, h);
				chckKey.addActionListener(chckListener);
				chckKeys.add(chckKey);
				pnlKeys.add(chckKey);
			}

			py = 41;
			for (int i=0; i<5; i++) {
				JCheckBox chckKey = new JCheckBox("key" + (i+5));
				chckKey.setBounds(px + w*i, py, w, h);
				chckKey.addActionListener(chckListener);
				chckKeys.add(chckKey);
				pnlKeys.add(chckKey);
			}
			
			for (int i=0; i<chckKeys.size(); i++) {
				chckKeys.get(i).setVisible(false);
			}
		}
		
		{
			tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Give focus to the newly selected key panel
					PnlStun pnl = (PnlStun) tabbedPane.getSelectedComponent();
					if (pnl != null) {
						pnl.setFocus();
					}
				}
			});
			
			GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
			gbc_tabbedPane.fill = GridBagConstraints.BOTH;
			gbc_tabbedPane.gridx = 0;
			gbc_tabbedPane.gridy = 2;
			contentPanel.add(tabbedPane, gbc_tabbedPane);

		}
		
		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent arg0) {
			}

			public void windowIconified(WindowEvent arg0) {
			}

			public void windowDeiconified(WindowEvent arg0) {
			}

			public void windowDeactivated(WindowEvent arg0) {
			}

			// Closing unchecks every key so the node manager is told to drop them; the timer then
			// cancels itself on its first tick after the dialog is hidden.
			public void windowClosing(WindowEvent arg0) {
				uncheckKeys();
			}

			public void windowClosed(WindowEvent arg0) {
			}

			public void windowActivated(WindowEvent arg0) {
			}
		});
		init();
	}

	/**
	 * Selected boxes are cleared and their tabs removed first, and doSetKey(false) is sent only if
	 * a device is set. setSelected fires no ActionEvent, so the check-box listener does not run
	 * again here.
	 */
	private void uncheckKeys() {
		ArrayList<String> keysArr = new ArrayList<String>();
		for (int i=0; i<chckKeys.size(); i++) {
			JCheckBox chck = chckKeys.get(i);
			if (chck.isSelected()) {
				keysArr.add(chck.getText());
				chck.setSelected(false);
				delPnl(chck.getText());
			}
		}
		
		if (keysArr.size() > 0 && device != null) {
			ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
			for (int i=0; i<keysArr.size(); i++) {
				tsnMan.doSetKey(device.status.mac, keysArr.get(i), false);
			}
		}
	}
	
	private void addPnl(String name) {
		// The first matching substring of the lowercased name wins. Only a name that begins with
		// "at" counts as an AT key, so a name like "vnet_data" gets a Vnet panel.
		if (name.toLowerCase().indexOf("uart") >= 0) {
			PnlStunUart pnl = new PnlStunUart(name, 0, device.status.mac);
			tabbedPane.addTab(name, null, pnl, null);
		}
		else if (name.toLowerCase().indexOf("cli") >= 0 || name.toLowerCase().startsWith("at"))  {
			PnlStunCli pnl = new PnlStunCli(name, 0, device.status.mac);
			tabbedPane.addTab(name, null, pnl, null);
		}
		else {
			if (name.toLowerCase().indexOf("vnet") >= 0) {
				PnlStunVnet pnl = new PnlStunVnet(name, 0, device.status.mac);
				tabbedPane.addTab(name, null, pnl, null);		
			}
			else {
				PnlStunOther pnl = new PnlStunOther(name, 0, device.status.mac);
				tabbedPane.addTab(name, null, pnl, null);
			}
		}
	}
	
	/**
	 * Removes only the first tab whose pnlName matches, or nothing if none does. The cast requires
	 * every tab to be a PnlStun, which holds because addPnl adds only its subclasses.
	 */
	private void delPnl(String name) {
		int num = tabbedPane.getComponentCount();
		for (int i=0; i<num; i++) {
			PnlStun pnl = (PnlStun) tabbedPane.getComponent(i);
			
			if (pnl.pnlName.equals(name)) {
				tabbedPane.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns null once the key's tab is closed, so updatePnlKey then drops data for that key.
	 */
	private PnlStun getPnl(String name) {
		int num = tabbedPane.getComponentCount();
		PnlStun ret = null;
		
		for (int i=0; i<num; i++) {
			PnlStun pnl = (PnlStun) tabbedPane.getComponent(i);
			
			if (pnl.pnlName.equals(name)) {
				ret = pnl;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Passed to doConnect. didRecvCmd and didKeyRecv move their UI work onto the Swing event
	 * thread with invokeLater.
	 */
	private ToolManageListen toolManageListen = new ToolManageListen() {
		@Override
		public void didRecvCmd(int cid, String strCmd) {
			// On command id 1002 the current device's key list is re-read from the node manager
			// and applied to the check boxes; a null list changes nothing.
			if (cid == 1002) {
				if (device != null) {
					ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
					ArrayList<String> stunKeys = tsnMan.getDevStrunKeys(device.status.mac);
					if (stunKeys != null) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								updateCheckKeys(stunKeys);
							}
						});				
					}
				}
			}
		}
		
		@Override
		public void didStateUpdate(String info) {
			// Only Connected2 resets connFailTimes, and Start Connect records startConnTime for
			// the timer's 240-second timeout; the Hello states change only the label.
			if (info.equalsIgnoreCase("Connected2")) {
				lblDevState.setText("<html><font color=" + COLOR_GREEN + ">Stun is Connected!</></html>");
				stunState = STATE_CONNECTED2;
				
				connFailTimes = 0;
			}
			else if (info.equalsIgnoreCase("Connected1")) {
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Send Hello 2....</></html>");
				stunState = STATE_CONNECTED1;
			}
			else if (info.equalsIgnoreCase("Start Connect")) {		
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Start Connect....</></html>");
				stunState = STATE_CONNECTING;
				
				startConnTime = EUtil.getNowMillis();
			}
			else if (info.equalsIgnoreCase("Recv Hello")) {		
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Recv Hello....</></html>");
			}
			else if (info.equalsIgnoreCase("Send Hello")) {		
				lblDevState.setText("<html><font color=" + COLOR_BROWN + ">Send Hello....</></html>");
			}	
			else if (info.equalsIgnoreCase("Disconnect")) {		
				lblDevState.setText("<html><font color=" + COLOR_RED + ">Disconnect!</></html>");
				btnConnect.setEnabled(true);
				
				// The 1st and 2nd Disconnect set RECONNECT so the timer retries; from the 3rd
				// onward the state is DISCONNECT and only the enabled Connect button starts
				// another attempt.
				connFailTimes++;
				if (connFailTimes >= 3)
					stunState = STATE_DISCONNECT;
				else
					stunState = STATE_RECONNECT;
			}
		}
		
		@Override
		public void didRecv(byte[] bRecv) {
		}

		@Override
		public void didKeyRecv(byte[] bRecv, int flg, String key) {
			System.out.println("didKeyRecv");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updatePnlKey(bRecv, flg, key);
				}
			});	
		}
	};
	
	/**
	 * Connect is enabled only when a device is selected, neither side's NAT type is UNKNOWN,
	 * UDP-blocked or firewall, and stunState is not connecting or connected. For example, three
	 * failures leave DISCONNECT, so with usable NAT types on both sides the button comes back.
	 */
	private void btnStateUpdate() {
		ToolClientInst tci = ToolClientInst.sharedInstance();
		String thisState = tci.getNatState().toUpperCase();
		
		if (device == null) {
			btnConnect.setEnabled(false);
			return;
		}
			
		ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
		// A device without status or with a blank MAC keeps UNKNOWN, which disables Connect.
		String devNatType = "UNKNOWN";
		if (device.status != null)
		if (!EUtil.isBlank(device.status.mac))
			devNatType = tsnMan.getDevStunState(device.status.mac);

		if (thisState.equals("UNKNOWN") || thisState.equals("IP_TYPE_UDPBLOCKED") || thisState.equals("IP_TYPE_FIREWALL") ||
			devNatType.equalsIgnoreCase("UNKNOWN") || devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") || devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")) {
			btnConnect.setEnabled(false);
		}
		else {
			if (stunState == STATE_CONNECTING || stunState == STATE_CONNECTED2 || stunState == STATE_CONNECTED1)
				btnConnect.setEnabled(false);
			else
				btnConnect.setEnabled(true);
		}	
	}
	
	/**
	 * Shows the tool's own NAT type in red when unknown, UDP-blocked or firewalled, brown for
	 * symmetric NAT and green otherwise; the timer calls this again while the label still reads
	 * UNKNOWN.
	 */
	private void thisNatUpdate() {
		ToolClientInst tci = ToolClientInst.sharedInstance();
		String thisState = tci.getNatState();
				
		if (thisState.equalsIgnoreCase("UNKNOWN") || thisState.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") || thisState.equalsIgnoreCase("IP_TYPE_FIREWALL"))
			thisState = "<font color=" + COLOR_RED + ">" + thisState + "</>";
		else if (thisState.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT"))
			thisState = "<font color=" + COLOR_BROWN + ">" + thisState + "</>";
		else
			thisState = "<font color=" + COLOR_GREEN + ">" + thisState + "</>";
		
		lblThisNatType.setText("<html>IOTService NatType:" + thisState + "</html>");
	}
			
	/**
	 * The callback acts only while stunState is still DEV_UNKNOWN, so a reply arriving after a
	 * connect has started leaves the state alone. A port-restricted cone is green only if the
	 * device can scan, otherwise brown. Any type other than UNKNOWN moves the state to DISCONNECT,
	 * which stops the per-tick queries. A non-zero code keeps DEV_UNKNOWN, so the next tick asks
	 * again.
	 */
	private void getDeviceNatState() {
		if (device == null || device.isOnline == false) {
			return;
		}
		
		device.doStunInfo(5000, new JcmdCB() {
			public void cb(int code) {
				if (code == 0) {
					if (stunState == STATE_DEV_UNKNOWN) {
						String strState = "";
						
						ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
						String devNatType = tsnMan.getDevStunState(device.status.mac);
						if (devNatType.equalsIgnoreCase("UNKNOWN") || devNatType.equalsIgnoreCase("IP_TYPE_UDPBLOCKED") || devNatType.equalsIgnoreCase("IP_TYPE_FIREWALL")) {
							strState = "<font color=" + COLOR_RED + ">" + devNatType + "</>";
						}
						else if (devNatType.equalsIgnoreCase("NAT_TYPE_SYMMETRICNAT")) {
							strState = "<font color=" + COLOR_BROWN + ">" + devNatType + "</>";
						}
						else if (devNatType.equalsIgnoreCase("NAT_TYPE_PORTRESTRICTCONE")) {
							boolean supportScan = tsnMan.getDevCanScan(device.status.mac);
							if (supportScan == false)
								strState = "<font color=" + COLOR_BROWN + ">" + devNatType + "</>";
							else
								strState = "<font color=" + COLOR_GREEN + ">" + devNatType + "</>";
						}
						else
							strState = "<font color=" + COLOR_GREEN + ">" + devNatType + "</>";
						
						lblDevNatType.setText("<html>Device NatType:" + strState + "</html>");
						
						if (!devNatType.equalsIgnoreCase("UNKNOWN"))
						if (stunState == STATE_DEV_UNKNOWN)
							stunState = STATE_DISCONNECT;
					}
				}
				else {
					lblDevNatType.setText("<html><font color=" + COLOR_RED + ">No Reply from Device (Stun Info)!</></html>");
				}
			}
		});
	}
	
	private void doDeviceConnect() {
		if (device == null || device.isOnline == false) {
			return;
		}
		
		// CONNECTING is set before doConnect so that the next tick's btnStateUpdate disables
		// Connect; startConnTime is set separately, when the Start Connect state arrives.
		stunState = STATE_CONNECTING;
		
		ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
		tsnMan.doConnect(device.status.mac, toolManageListen);
	}

	/**
	 * Only MACs of vnet-capable devices are offered. An empty list leaves the combo empty and
	 * Select disabled, so no device can be chosen.
	 */
	private void combDeviceInit() {
		DevManager devMan = DevManager.sharedInstance();
		ArrayList<String> macList = devMan.getDevMacListSupportVnet();
		
		if (macList.size() > 0) {
			String[] macs = new String[macList.size()];
			for (int i=0; i<macList.size(); i++)
				macs[i] = macList.get(i);
			
			combDevice.setModel(new DefaultComboBoxModel<String>(macs));
			combDevice.setSelectedIndex(0);
			
			btnSelect.setEnabled(true);
		}
	}

	/**
	 * Shows at most ten keys in list order. For example, 12 keys fill all ten boxes and the last
	 * two are ignored, while 3 keys rename and show boxes 0..2 and hide boxes 3..9.
	 */
	private void updateCheckKeys(ArrayList<String> stunKeys) {
		System.out.println("updateCheckKeys");
		int num = stunKeys.size();
		if (num > chckKeys.size())
			num = chckKeys.size();
		
		for (int i=0; i<num; i++) {
			JCheckBox ck = chckKeys.get(i);
			ck.setText(stunKeys.get(i));
			ck.setVisible(true);
		}
		
		for (int i=num; i<chckKeys.size(); i++) {
			chckKeys.get(i).setVisible(false);
		}
	}
	
	private void updatePnlKey(byte[] bRecv, int flg, String key) {
		PnlStun pnl = getPnl(key);
		if (pnl != null) {
			// flg 1 sends the bytes to addSendStr; any other value sends them to addRecvStr.
			if (flg == 1)
				pnl.addSendStr(bRecv);
			else
				pnl.addRecvStr(bRecv);
		}
	}
	
	private void init() {
		combDeviceInit();
		thisNatUpdate();
		startTimer();
	}

	/**
	 * connFailTimes counts Disconnect reports since the last Connected2. reconnTime counts ticks
	 * that found the state still RECONNECT.
	 */
	private int stunState = STATE_DEV_UNKNOWN;
	private long startConnTime = 0;
	private int connFailTimes = 0;
	private int reconnTime = 0;
	
	/**
	 * The invokeLater lambda reads this field when it runs, not a copy, so it shows whatever the
	 * timer last stored.
	 */
	String devShowWord = "";
	/**
	 * A java.util.Timer runs this on its own thread every second after a one-second delay. It
	 * cancels itself on the first tick that finds the dialog hidden.
	 */
	private void startTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (isVisible()) {
					if (lblThisNatType.getText().indexOf("UNKNOWN") >= 0)
						thisNatUpdate();
					
					devShowWord = lblDevState.getText();
					// Only labels containing Hello or Start animate. A trailing "...." first
					// becomes ".../", then the last mark cycles / to -- to \ to | and back to /,
					// e.g. "Send Hello...." to "Send Hello.../" to "Send Hello...--". The "...."
					// test comes last because the animated text keeps only three dots.
					if (devShowWord.indexOf("Hello") >= 0 || devShowWord.indexOf("Start") >= 0) {
						if (devShowWord.indexOf("./") >= 0)
							devShowWord = devShowWord.replace("./", ".--");
						else if (devShowWord.indexOf(".--") >= 0)
							devShowWord = devShowWord.replace(".--", ".\\");
						else if (devShowWord.indexOf(".\\") >= 0)
							devShowWord = devShowWord.replace(".\\", ".|");
						else if (devShowWord.indexOf(".|") >= 0)
							devShowWord = devShowWord.replace(".|", "./");
						else if (devShowWord.indexOf("....") >= 0)
							devShowWord = devShowWord.replace("....", ".../");
						SwingUtilities.invokeLater(() -> lblDevState.setText(devShowWord));
					}
						
					if (stunState == STATE_CONNECTING) {
						long now = EUtil.getNowMillis();
						// 240*1000 ms is four minutes since Start Connect. This path sets
						// DISCONNECT without raising connFailTimes, so no automatic retry follows.
						if (now - startConnTime > 240*1000) {
							lblDevState.setText("<html><font color=" + COLOR_RED + ">Disconnect!</></html>");
							stunState = STATE_DISCONNECT;
						}
					}
					
					// A RECONNECT tick re-queries NAT, sleeps one second on the timer thread and
					// connects, which normally moves the state to CONNECTING and resets reconnTime
					// on the next tick. If the device is offline, doDeviceConnect returns early
					// and the state stays RECONNECT; ticks 1..3 retry and the 4th sets DISCONNECT.
					if (stunState == STATE_DEV_UNKNOWN)
						getDeviceNatState();
					else if (stunState == STATE_RECONNECT) {
						reconnTime++;
						if (reconnTime > 3)
						    stunState = STATE_DISCONNECT;
						else {
							getDeviceNatState();
							EUtil.sleep(1000);
							doDeviceConnect();
						}
					}
					else {
						reconnTime = 0;
					}
					
					btnStateUpdate();
				}
				else {
					timer.cancel();
				}
			}
		}, 1000, 1000);
	}
}
