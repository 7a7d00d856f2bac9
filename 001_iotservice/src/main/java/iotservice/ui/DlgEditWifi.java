/*
 * Modal Swing editor for one device's whole configuration: system and addressing, UART, socket,
 * WiFi, LAN and mobile-network panels on a fixed-coordinate layout. The constructor builds every
 * widget. _init then registers the shared instance, sets the inited flag that unblocks the change
 * handlers, and fetches the configuration behind a waiting view; viewUpdate copies the device
 * model into the form. Confirm validates with updateCheck, lanWanIPCheck and sockPortCheck, then
 * clones the device and merges any pending protocol settings. deviceUpdate writes the form into
 * the clone, the clone is sent, and it is copied back only when the device answers 0.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.device.DevHelper;
import iotservice.device.DevSerial;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.EUtil;
import util.Lang;

/**
 * Callbacks use the static instance to place alerts and to hide the dialog. Several side buttons
 * send their own command at once and do not wait for Confirm: socket add and delete, GPIO, out
 * rules, port forwarding, VPN and both doFsetting buttons.
 */
public class DlgEditWifi extends JDialog {
	/**
	 * Set in _init, not in the constructor body, so it points at the newest dialog. Inner
	 * callbacks call instance.getBounds() and instance.setVisible(false), which act on that
	 * dialog.
	 */
	static DlgEditWifi instance = null;
	/**
	 * False while the constructor builds widgets. combDhcpChanged, combWifiModeChanged,
	 * combUartNoChanged, comboSockNameChanged and combProtocolChanged return at once until _init
	 * sets it, so events fired by early setSelectedIndex calls do not read combos that are still
	 * empty.
	 */
	private boolean inited = false;

	/**
	 * Returns the last dialog that ran _init, or null before any has; that dialog may already be
	 * hidden.
	 */
	public static DlgEditWifi sharedInstance() {
		return instance;
	}

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtUser;
	private JTextField txtPassword;
	private JTextField txtHostName;
	private JTextField txtIpAddress;
	private JTextField txtGateway;
	private JTextField txtDns;
	private JTextField txtUartBufsize;
	private JComboBox<String> combDhcp;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combFlowCtrl;
	private JTextField txtServAddress;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtServerPort;
	private JTextField txtTimeout;
	private JTextField txtSockBufsize;
	JComboBox<String> comboSockName;
	JComboBox<String> combProtocol;
	private JComboBox<String> combRout;
	private JComboBox<String> combWifiMode;
	private JComboBox<String> combNetworkMode;
	private JComboBox<String> combUartNo;
	private JComboBox<String> combLanDhcpEn;
	private JCheckBox chckHideSsid;
	private JButton btnHttp;
	private JButton btnWifiScan;
	/**
	 * The live device model that the form shows. Confirm and the side dialogs edit clones and copy
	 * them back into this object only after a successful command.
	 */
	Device device;
	/**
	 * Route names for the selected socket, rebuilt in comboSockNameChanged. cnvFromRout, cnvToRout
	 * and deviceUpdate index into it with combRout's index, so it must stay in step with
	 * combRout's model.
	 */
	private String[] strRout;
	/**
	 * Socket names in the same order as comboSockName's model. cnvFromSockName, cnvToSockName and
	 * deviceUpdate read it by combo index, and viewUpdate refreshes both together.
	 */
	private String[] strSockName;
	private JButton btnNewSock;
	protected String fileName;
	/**
	 * Pending protocol settings edited through the pen button for one socket. Confirm merges them
	 * into the clone only when their name matches the selected socket, then clears this field
	 * before sending.
	 */
	SockSetup sockHttpNew;
	private JPanel pnlMobileNet;
	private JComboBox<String> combAPN;
	private JComboBox<String> combEthWan;
	JCheckBox chckPortForwardEn;
	JButton btnPortForwardSetup;
	private JComboBox<String> combWiFiAPCH;
	private JComboBox<String> combGPIOEn;
	private JButton btnGPIOEdit;
	private JCheckBox chckTwoLan;
	private JComboBox<String> combAPNAuth;
	private JComboBox<String> combSimPin;
	JCheckBox chckInternetAccess;
	JButton btnOutRuleSetup;
	private JButton btnQosSetup;
	private JButton btnVpnConfig;
	private JCheckBox chck4GOnly;
	private JComboBox<String> combSmartConfig;
	private JPanel pnlWifi;
	
	/**
	 * Set together when the WebSocket dialog confirms a reset. Confirm copies the prefix and
	 * suffix lengths and codes from sockUpdate into the clone's selected socket, then clears both
	 * fields.
	 */
	boolean sockGpioUpdated = false;
	SockSetup sockUpdate = null;

	public boolean reseted = false;
	private JTextField txtAPWifiSSID;
	private JTextField txtAPWifiKey;
	private JTextField txtLanIpAddr;
	private JTextField txtLanMarsk;
	private JTextField txtSTAWifiSSID;
	private JTextField txtSTAWifiKey;
	private JTextField txtMask;
	private JTextField txtAPNUser;
	private JTextField txtAPNPassword;
	private JTextField txtLongitude;
	private JTextField txtLatitude;
	private JTextField txtSimPinCode;

	/**
	 * Builds all panels at fixed coordinates, applies per-product visibility, and ends with _init,
	 * which loads the configuration. Widgets that depend on the device's UART or socket lists are
	 * left empty here; _init and viewUpdate fill them.
	 */
	public DlgEditWifi(Rectangle bounds, Device dev) {
		device = dev;
		this.setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		this.setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		final int defH = 696;
		final int defW = 960;
		setBounds(100, 100, defW, defH);
		// Starts from a 960 by 696 box and lets EUtil.uiBoundFit place it around the centre of the
		// caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every panel and widget is placed by setBounds, so moving or resizing one
		// means adjusting its neighbours' numbers by hand.
		contentPanel.setLayout(null);

		JPanel pnlSystem = new JPanel();
		pnlSystem.setLayout(null);
		pnlSystem.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		int x = 14;
		int y = 13;
		pnlSystem.setBounds(x, y, 276, 396);
		contentPanel.add(pnlSystem);

		JLabel lblUser = new JLabel(Lang.USER[Lang.lang] + ":");
		lblUser.setBounds(10, 26, 76, 15);
		pnlSystem.add(lblUser);

		txtUser = new JTextField();
		txtUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUser.setColumns(10);
		txtUser.setBounds(96, 23, 160, 21);
		pnlSystem.add(txtUser);

		JLabel lblPassword = new JLabel(Lang.PASSWORD[Lang.lang] + ":");
		lblPassword.setBounds(10, 54, 76, 15);
		pnlSystem.add(lblPassword);

		txtPassword = new JTextField();
		txtPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtPassword.setColumns(10);
		txtPassword.setBounds(96, 51, 160, 21);
		pnlSystem.add(txtPassword);

		JLabel lblHostName = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
		lblHostName.setBounds(10, 82, 76, 15);
		pnlSystem.add(lblHostName);

		txtHostName = new JTextField();
		txtHostName.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHostName.setColumns(10);
		txtHostName.setBounds(96, 79, 160, 21);
		pnlSystem.add(txtHostName);

		JLabel lblDhcp = new JLabel(Lang.DHCP[Lang.lang] + ":");
		lblDhcp.setBounds(10, 110, 76, 15);
		pnlSystem.add(lblDhcp);

		combDhcp = new JComboBox<String>();
		combDhcp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combDhcpChanged();
				}
			}
		});
		// The code tests this combo by index. In combDhcpChanged, index 0 disables the static IP,
		// mask and gateway fields and index 1 enables them; deviceUpdate converts the index with
		// DevHelper.cnvToBool.
		combDhcp.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combDhcp.setBounds(168, 107, 88, 21);
		pnlSystem.add(combDhcp);

		JLabel lblIpAddress = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
		lblIpAddress.setBounds(10, 138, 76, 15);
		pnlSystem.add(lblIpAddress);

		txtIpAddress = new JTextField();
		txtIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIpAddress.setColumns(10);
		txtIpAddress.setBounds(96, 135, 160, 21);
		pnlSystem.add(txtIpAddress);

		JLabel lblGateway = new JLabel(Lang.GATEWAY[Lang.lang] + ":");
		lblGateway.setBounds(10, 194, 76, 15);
		pnlSystem.add(lblGateway);

		txtGateway = new JTextField();
		txtGateway.setHorizontalAlignment(SwingConstants.RIGHT);
		txtGateway.setColumns(10);
		txtGateway.setBounds(96, 191, 160, 21);
		pnlSystem.add(txtGateway);

		JLabel lblDns = new JLabel(Lang.DNS[Lang.lang] + ":");
		lblDns.setBounds(10, 222, 76, 15);
		pnlSystem.add(lblDns);

		txtDns = new JTextField();
		txtDns.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDns.setColumns(10);
		txtDns.setBounds(96, 219, 160, 21);
		pnlSystem.add(txtDns);
		
		combNetworkMode = new JComboBox<String>();
		// Selecting index 1 ("Bridge") forces DHCP to index 1 and locks the addressing fields
		// through combNetworkModeChanged. deviceUpdate stores the selected text as networkMode.
		combNetworkMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Router", "Bridge"}));
		combNetworkMode.setBounds(168, 247, 88, 21);
		pnlSystem.add(combNetworkMode);
		combNetworkMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combNetworkModeChanged();
				}
			}
		});
		
		JLabel lblNetworkMode = new JLabel(Lang.NETWORKMODE[Lang.lang] + ":");
		lblNetworkMode.setBounds(10, 250, 111, 15);
		pnlSystem.add(lblNetworkMode);
		
		// Products without bridge support are held at "Router"; viewUpdate also disables the combo
		// for mobile-network products.
		if (!DevType.isSupportBridge(device.status.productID)) {
			combNetworkMode.setSelectedIndex(0);
			combNetworkMode.setEnabled(false);
			lblNetworkMode.setEnabled(false);
		}
		
		JLabel lblMask = new JLabel(Lang.MASK[Lang.lang] + ":");
		lblMask.setBounds(10, 166, 76, 15);
		pnlSystem.add(lblMask);
		
		txtMask = new JTextField();
		txtMask.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMask.setColumns(10);
		txtMask.setBounds(96, 163, 160, 21);
		pnlSystem.add(txtMask);
		
		JLabel lblLongitude = new JLabel(Lang.LONGITUDE[Lang.lang] + ":");
		lblLongitude.setBounds(10, 278, 88, 15);
		pnlSystem.add(lblLongitude);
		
		txtLongitude = new JTextField();
		txtLongitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLongitude.setColumns(10);
		txtLongitude.setBounds(103, 275, 153, 21);
		pnlSystem.add(txtLongitude);
		
		txtLatitude = new JTextField();
		txtLatitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLatitude.setColumns(10);
		txtLatitude.setBounds(103, 303, 153, 21);
		pnlSystem.add(txtLatitude);
		
		JLabel lblLatitude = new JLabel(Lang.LATITUDE[Lang.lang] + ":");
		lblLatitude.setBounds(10, 306, 88, 15);
		pnlSystem.add(lblLatitude);
		
		JLabel lblSimPin = new JLabel("SIM Pin:");
		lblSimPin.setBounds(10, 334, 76, 15);
				
		// The default is set before the listener is attached, so no change event fires here.
		// viewUpdate later selects index 0 when simPinEn is true and 1 otherwise.
		combSimPin = new JComboBox<String>();
		combSimPin.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combSimPin.setSelectedIndex(1);
		combSimPin.setBounds(168, 331, 88, 21);
		combSimPin.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSimPinChanged();
				}
			}
		});
		JLabel lblSimPinCode = new JLabel("SIM Pin Code:");
		lblSimPinCode.setBounds(10, 362, 88, 15);
		
		txtSimPinCode = new JTextField();
		txtSimPinCode.setEnabled(false);
		txtSimPinCode.setEditable(false);
		txtSimPinCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSimPinCode.setColumns(10);
		txtSimPinCode.setBounds(103, 359, 153, 21);
		
		pnlSystem.add(lblSimPin);
		pnlSystem.add(lblSimPinCode);
		pnlSystem.add(combSimPin);
		pnlSystem.add(txtSimPinCode);
		
		// The SIM widgets are always created and added, only hidden, so viewUpdate, deviceUpdate
		// and updateCheck can read them on every product. updateCheck tests the PIN code only when
		// index 0 is selected.
		if (!DevType.SIMPinSupport(device.status.productID)) {
			lblSimPin.setVisible(false);
			lblSimPinCode.setVisible(false);
			combSimPin.setVisible(false);
			txtSimPinCode.setVisible(false);
		}

		JPanel pnlUart = new JPanel();
		pnlUart.setLayout(null);
		pnlUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		y = 413;
		pnlUart.setBounds(x, y, 276, 235);
		contentPanel.add(pnlUart);

		JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		lblBaudrate.setBounds(14, 59, 76, 15);
		pnlUart.add(lblBaudrate);

		combBaudrate = new JComboBox<String>();
		// The baud rate and data bits lists depend on the product, so viewUpdate and deviceUpdate
		// must pass the same productID to DevHelper when converting indexes.
		combBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(device.status.productID)));
		combBaudrate.setSelectedIndex(5);
		combBaudrate.setBounds(166, 56, 94, 21);
		pnlUart.add(combBaudrate);

		JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang] + ":");
		lblDatabits.setBounds(14, 89, 76, 15);
		pnlUart.add(lblDatabits);

		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.status.productID)));
		combDatabits.setBounds(166, 86, 94, 21);
		pnlUart.add(combDatabits);

		JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
		lblStopbits.setBounds(14, 119, 76, 15);
		pnlUart.add(lblStopbits);

		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrStopbits()));
		combStopbits.setBounds(166, 116, 94, 21);
		pnlUart.add(combStopbits);

		JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang] + ":");
		lblParity.setBounds(14, 147, 76, 15);
		pnlUart.add(lblParity);

		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrParity()));
		combParity.setBounds(166, 144, 94, 21);
		pnlUart.add(combParity);

		JLabel lblFlowCtrl = new JLabel(Lang.FLOWCTRL[Lang.lang] + ":");
		lblFlowCtrl.setBounds(14, 177, 94, 15);
		pnlUart.add(lblFlowCtrl);

		combFlowCtrl = new JComboBox<String>();
		// The stored flow-control value is mapped to and from these three indexes by
		// DevHelper.cnvFromFlowCtrl and cnvToFlowCtrl.
		combFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] { "Disable", "FlowCtrl", "Half-Duplex" }));
		combFlowCtrl.setSelectedIndex(1);
		combFlowCtrl.setBounds(166, 174, 94, 21);
		pnlUart.add(combFlowCtrl);

		JLabel lblUartbufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
		lblUartbufsize.setBounds(14, 207, 94, 15);
		pnlUart.add(lblUartbufsize);

		txtUartBufsize = new JTextField();
		txtUartBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartBufsize.setColumns(10);
		txtUartBufsize.setBounds(132, 204, 128, 21);
		pnlUart.add(txtUartBufsize);

		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 27, 117, 15);
		pnlUart.add(lblUartNo);

		// Left without a model here. _init fills it with one "UART n" entry per element of
		// uartSetup, and its index picks the array element that viewUpdate, combUartNoChanged and
		// deviceUpdate use.
		combUartNo = new JComboBox<String>();
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartNoChanged();
				}
			}
		});
		combUartNo.setBounds(166, 24, 94, 21);
		pnlUart.add(combUartNo);

		JPanel pnlSock = new JPanel();
		pnlSock.setLayout(null);
		pnlSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		x = 304;
		y = 13;
		pnlSock.setBounds(x, y, 276, 396);
		contentPanel.add(pnlSock);

		JLabel lblSocketName = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		lblSocketName.setBounds(14, 35, 117, 15);
		pnlSock.add(lblSocketName);

		// Empty until viewUpdate sets its model from DevHelper.getStrSockName. Each selection
		// reloads the socket fields through comboSockNameChanged.
		comboSockName = new JComboBox<String>();
		comboSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					comboSockNameChanged();
				}
			}
		});
		comboSockName.setBounds(172, 32, 88, 21);
		pnlSock.add(comboSockName);

		JLabel lblProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
		lblProtocol.setBounds(14, 68, 76, 15);
		pnlSock.add(lblProtocol);

		combProtocol = new JComboBox<String>();
		combProtocol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combProtocolChanged();
				}
			}
		});
		// combProtocolChanged, deviceUpdate and updateCheck test raw indexes of this list (0 to
		// 8). The order returned by DevHelper.getStrSockProto therefore decides which fields are
		// enabled, copied and validated.
		combProtocol.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto(dev.status.productID, dev.status.swVer, false)));
		combProtocol.setSelectedIndex(0);
		combProtocol.setBounds(138, 65, 122, 21);
		pnlSock.add(combProtocol);

		JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		lblServAddress.setBounds(14, 99, 95, 15);
		pnlSock.add(lblServAddress);

		txtServAddress = new JTextField();
		txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServAddress.setColumns(10);
		txtServAddress.setBounds(120, 96, 140, 21);
		pnlSock.add(txtServAddress);

		JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		lblServPort.setBounds(14, 130, 95, 15);
		pnlSock.add(lblServPort);

		txtServerPort = new JTextField();
		txtServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServerPort.setColumns(10);
		txtServerPort.setBounds(120, 127, 140, 21);
		pnlSock.add(txtServerPort);

		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
		lblLocalPort.setBounds(14, 164, 95, 15);
		pnlSock.add(lblLocalPort);

		txtLocalPort = new JTextField();
		// These defaults show only until comboSockNameChanged loads the selected socket's stored
		// values.
		txtLocalPort.setText("0");
		txtLocalPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLocalPort.setColumns(10);
		txtLocalPort.setBounds(120, 161, 140, 21);
		pnlSock.add(txtLocalPort);

		JLabel lblKeepAlive = new JLabel(Lang.KEEPALIVE[Lang.lang] + ":");
		lblKeepAlive.setBounds(14, 195, 95, 15);
		pnlSock.add(lblKeepAlive);

		txtKeepAlive = new JTextField();
		txtKeepAlive.setText("60");
		txtKeepAlive.setHorizontalAlignment(SwingConstants.RIGHT);
		txtKeepAlive.setColumns(10);
		txtKeepAlive.setBounds(120, 192, 140, 21);
		pnlSock.add(txtKeepAlive);

		JLabel lblTimeout = new JLabel(Lang.TIMEOUT[Lang.lang] + ":");
		lblTimeout.setBounds(14, 226, 95, 15);
		pnlSock.add(lblTimeout);

		txtTimeout = new JTextField();
		txtTimeout.setText("300");
		txtTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTimeout.setColumns(10);
		txtTimeout.setBounds(120, 223, 140, 21);
		pnlSock.add(txtTimeout);

		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
		lblRout.setBounds(14, 257, 95, 15);
		pnlSock.add(lblRout);

		combRout = new JComboBox<String>();
		combRout.setBounds(138, 254, 122, 21);
		pnlSock.add(combRout);

		JLabel lblSockbufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
		lblSockbufsize.setBounds(14, 291, 95, 15);
		pnlSock.add(lblSockbufsize);

		txtSockBufsize = new JTextField();
		txtSockBufsize.setText("512");
		txtSockBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockBufsize.setColumns(10);
		txtSockBufsize.setBounds(120, 288, 140, 21);
		pnlSock.add(txtSockBufsize);

		JButton sockDel = new JButton(Lang.SOCKDEL[Lang.lang]);
		// On configuration-protected devices, add, delete, Confirm, import and the VCOM button are
		// disabled at build time; viewUpdate re-checks only the add button.
		if (dev.status.cfgProtected) {
			sockDel.setEnabled(false);
		}
		// Delete flow. The user confirms first, then the delete command is sent. The socket is
		// removed from both local lists, and viewUpdate and the status refresh run, only when the
		// device answers 0.
		sockDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String word = String.format(Lang.ALERTSOCKDEL[Lang.lang], (String) comboSockName.getSelectedItem());
				DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {
					public void cb(int state) {
						if (state == 1) {
							// Both entries are looked up before the command, so the callback
							// removes those exact objects from sockSetupList and sockStatusList.
							String sockName = (String) comboSockName.getSelectedItem();
							SockSetup sockSet = device.findSockSetup(sockName);
							SockStatus sockSta = device.findSockStatus(sockName);
							device.doDelSock(5000, new JcmdCB() {
								public void cb(int state) {
									if (state == 0) {
										device.sockSetupList.remove(sockSet);
										device.status.sockStatusList.remove(sockSta);
										viewUpdate();
										DlgHelper.udpateDlgStatus(device);
									} else {
										DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang],
												null);
										alert.setVisible(true);
									}

								}
							}, sockName);
						}
					}
				});
				alert.setVisible(true);
			}
		});
		sockDel.setBounds(143, 359, 117, 23);
		pnlSock.add(sockDel);

		btnNewSock = new JButton(Lang.NEWSOCK[Lang.lang]);
		btnNewSock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A blank setup for the product, which DlgNewSock fills. The add button is enabled
				// only while the socket list is below DevType.maxSockNum (see _init and
				// viewUpdate).
				final SockSetup sock = new SockSetup("", dev.status.productID);
				boolean bNewSock = device.hasNewSockType(null);
				DlgNewSock dlg = new DlgNewSock(getBounds(), sock, DevHelper.getStrRout(device, null), device.status.productID, device.status.swVer, bNewSock);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					// If another socket already uses the local port, the add stops before any
					// command is sent; port 0 always passes checkLocalPort.
					if (!checkLocalPort(sock)) {
						DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSAMELOCALPORT[Lang.lang], null);
						alert.setVisible(true);
						return;
					}
					device.doAddSock(5000, new JcmdCB() {
						public void cb(int state) {
							if (state == 0) {
								// The setup joins the local list only after the device answers 0.
								// viewUpdate then rebuilds the socket combo so the new name
								// appears.
								device.sockSetupList.add(sock);
								viewUpdate();
								DlgHelper.udpateDlgStatus(device);
							} else {
								System.out.println("Update failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}

						}
					}, sock);
				}
			}
		});
		btnNewSock.setBounds(14, 359, 117, 23);
		if (dev.status.cfgProtected) {
			btnNewSock.setEnabled(false);
		}
		pnlSock.add(btnNewSock);

		btnHttp = new JButton("");
		// Pen button for protocols that have their own setup dialog. If the selected socket
		// already holds such a protocol, its setup is edited in place and copied into the device
		// model immediately, without Confirm. Otherwise a copy of the selected socket is edited and
		// kept in sockHttpNew. Only the address and ports are mirrored into the form; everything else
		// waits for Confirm.
		btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (device.hasNewSockType((String) comboSockName.getSelectedItem())) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONESOCKET4THEPROTO[Lang.lang], null);
					dlg.setVisible(true);
					SockSetup ss = device.findSockSetup((String) comboSockName.getSelectedItem());
					DlgHttpHead sockHttpDlg = new DlgHttpHead(getBounds(), ss);
					sockHttpDlg.setVisible(true);
					if (sockHttpDlg.confirmed) {
						// The edited header goes into the stored setup, and copySockCfg pushes it
						// into the device model straight away; this path does not need Confirm.
						ss.copyHttp(sockHttpDlg.sh);
						device.copySockCfg(ss);
						sockHttpDlg = null;
					}
				} else {
					String proto = (String) combProtocol.getSelectedItem();
					if (proto.equals("HTTP")) {
						// pendingSock starts from a clone of the selected socket, or from a blank
						// one carrying its name. The name match in Confirm then succeeds, and the
						// socket's other fields survive the merge.
						sockHttpNew = pendingSock();
						sockHttpNew.protocol = "HTTP";
						DlgHttpHead sockHttpDlg = new DlgHttpHead(getBounds(), sockHttpNew);
						sockHttpDlg.setVisible(true);
						if (sockHttpDlg.confirmed) {
							sockHttpNew = sockHttpDlg.sh;
							txtServAddress.setText(sockHttpNew.servAddress);
							txtServerPort.setText("" + sockHttpNew.servPort);
							txtLocalPort.setText("" + sockHttpNew.localPort);
						}
						sockHttpDlg = null;
					} else if (proto.equals("WEBSOCKET")) {
						sockHttpNew = pendingSock();
						sockHttpNew.protocol = "WEBSOCKET";
						DlgWSHead dlg = new DlgWSHead(getBounds(), sockHttpNew);
						dlg.setVisible(true);
						if (dlg.confirmed) {
							// A confirmed reset marks the pre-dialog setup as the one Confirm
							// takes the prefix and suffix from. This is recorded before
							// sockHttpNew is replaced by the dialog's result.
							if (dlg.sockWsResetConfirmed) {
								sockGpioUpdated = true;
								sockUpdate = sockHttpNew;
							}
							sockHttpNew = dlg.ss;
							txtServAddress.setText(sockHttpNew.servAddress);
							txtServerPort.setText("" + sockHttpNew.servPort);
							txtLocalPort.setText("" + sockHttpNew.localPort);
						}
					} else if (proto.equalsIgnoreCase("MQTT")) {
						sockHttpNew = pendingSock();
						sockHttpNew.protocol = "MQTT";
						DlgMqttHead dlg = new DlgMqttHead(getBounds(), sockHttpNew, device.status.productID);
						dlg.setVisible(true);
						if (dlg.confirmed) {
							sockHttpNew = dlg.ss;
							txtServAddress.setText(sockHttpNew.servAddress);
							txtServerPort.setText("" + sockHttpNew.servPort);
							txtLocalPort.setText("" + sockHttpNew.localPort);
						}
					} else if (proto.equalsIgnoreCase("ALI-IOT")) {
						sockHttpNew = pendingSock();
						sockHttpNew.protocol = "ALI-IOT";
						DlgAlitHead dlg = new DlgAlitHead(getBounds(), sockHttpNew);
						dlg.setVisible(true);
						if (dlg.confirmed) {
							sockHttpNew = dlg.ss;
							txtServAddress.setText(sockHttpNew.servAddress);
							txtServerPort.setText("" + sockHttpNew.servPort);
							txtLocalPort.setText("" + sockHttpNew.localPort);
						}
					}
				}
			}
		});
		btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
		btnHttp.setBounds(106, 63, 25, 25);
		pnlSock.add(btnHttp);

		combGPIOEn = new JComboBox<String>();
		// Index 0 means Enable: combGPIOEnChanged shows the "..." editor for it, and deviceUpdate
		// sets gpioEn when index 0 is selected.
		combGPIOEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combGPIOEn.setSelectedIndex(1);
		combGPIOEn.setBounds(138, 322, 122, 21);
		pnlSock.add(combGPIOEn);
		combGPIOEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combGPIOEnChanged();
				}
			}
		});

		btnGPIOEdit = new JButton("...");
		btnGPIOEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GPIOSetupDlg dlg = new GPIOSetupDlg(getBounds(), device);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					// The GPIO setup is sent as soon as the sub-dialog is confirmed. On success
					// the selected socket's vcomEn is set to 0 in the live model, which unlocks
					// its fields the next time comboSockNameChanged runs.
					device.doUpdateGPIO(5000, device, new JcmdCB() {
						public void cb(int state) {
							if (state == 0) {
								String sockName = (String) comboSockName.getSelectedItem();
								SockSetup sock = device.findSockSetup(sockName);
								sock.vcomEn = 0; // 关闭VCOM
							}
						}
					});
				}
			}
		});
		btnGPIOEdit.setBounds(106, 319, 25, 27);
		pnlSock.add(btnGPIOEdit);
		btnGPIOEdit.setVisible(false);

		JLabel lblGpio = new JLabel("DI/DO Ctrl:");
		lblGpio.setBounds(14, 325, 95, 15);
		pnlSock.add(lblGpio);
		// The pen button starts hidden. comboSockNameChanged and combProtocolChanged show it for
		// protocols that have their own setup dialog.
		btnHttp.setVisible(false);
		
		// On products without GPIO support the row is hidden, and comboSockNameChanged also forces
		// the combo to Disable.
		if (!DevType.gpioSupport(device.status.productID)) {
			lblGpio.setVisible(false);
			combGPIOEn.setVisible(false);
			btnGPIOEdit.setVisible(false);
		}

		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(null);
		pnlButtons.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		x = 594;
		y = 543;
		pnlButtons.setBounds(x, y, 350, 105);
		contentPanel.add(pnlButtons);

		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		if (device.status.cfgProtected) {
			btnConfirm.setEnabled(false);
		}
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Three checks run before the confirmation prompt and stop at the first failure,
				// each showing its own alert. They cover field formats, WAN against LAN subnet,
				// and the selected socket's local port against other sockets and the telnet and
				// web ports.
				boolean check = updateCheck();
				if (!check) {
					return;
				}
				check = lanWanIPCheck();
				if (!check) {
					return;
				}
				check = sockPortCheck((String) comboSockName.getSelectedItem(), EUtil.strToInt(txtLocalPort.getText()));
				if (!check) {
					return;
				}
				DlgAlert alert = new DlgAlert(instance.getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang],
						new DlgAlertCB() {
							public void cb(int state) {
								if (state == 1) {
									System.out.println("Alert Confirmed");

									// 发送前更新数据
									final Device newDev = Device.clone(device);
									// Everything below edits the clone. The live device changes
									// only in the state 0 callback, so a rejected or failed send
									// leaves the model as it was.
									String sName = (String) comboSockName.getSelectedItem();
									SockSetup sock = null;
									// Pending settings are merged only when they belong to the
									// selected socket and their protocol still equals the combo's
									// selection, compared without case. Example: MQTT settings are
									// edited, then the combo is switched to TCP-SERVER. No copy
									// method runs, and the MQTT settings are dropped when
									// sockHttpNew is cleared.
									if (sockHttpNew != null && sName.equals(sockHttpNew.name)) {
										sock = newDev.findSockSetup(sockHttpNew.name);
										String proto = (String) combProtocol.getSelectedItem();
										if (sock != null && sockHttpNew.protocol.equalsIgnoreCase("HTTP") && sockHttpNew.protocol.equalsIgnoreCase(proto)) {
											sock.copyHttp(sockHttpNew);
										} else if (sock != null && sockHttpNew.protocol.equalsIgnoreCase("WEBSOCKET") && sockHttpNew.protocol.equalsIgnoreCase(proto)) {
											sock.copyWebsocket(sockHttpNew);
										} else if (sock != null && sockHttpNew.protocol.equalsIgnoreCase("MQTT") && sockHttpNew.protocol.equalsIgnoreCase(proto)) {
											sock.copyMqtt(sockHttpNew);
										} else if (sock != null && sockHttpNew.protocol.equalsIgnoreCase("ALI-IOT") && sockHttpNew.protocol.equalsIgnoreCase(proto)) {
											sock.copyAliiot(sockHttpNew);
										}
									} else {
										sock = newDev.findSockSetup(sName);
									}
									
									// The carried prefix and suffix go to whichever socket was
									// resolved above. The flags are cleared even when no socket
									// was found.
									if (sockGpioUpdated) {
										if (sock != null) {
											sock.prefixLen = sockUpdate.prefixLen;
											sock.prefixCode = sockUpdate.prefixCode;
											sock.suffixLen = sockUpdate.suffixLen;
											sock.suffixCode = sockUpdate.suffixCode;
										}
										sockGpioUpdated = false;
										sockUpdate = null;
									}
									
									// This runs before deviceUpdate, so it tests the port held in
									// the clone against the live socket list. That port is either
									// stored or merged from pending settings; sockPortCheck has
									// already checked the port typed in the form.
									if (sock != null && !checkLocalPort(sock)) {
										DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],
												Lang.ALERTSAMELOCALPORT[Lang.lang], null);
										alert.setVisible(true);
										return;
									}
									// checkProto2 also runs before deviceUpdate. It requires the
									// fields of WebSocket, MQTT and ALI-IOT sockets whose stored
									// protocol equals the selection.
									if (checkProto2(newDev) == false) {
										return;
									}
									// Cleared before the send, so pending settings are used once
									// whether or not the device accepts them.
									sockHttpNew = null;
									deviceUpdate(newDev);
									Waiting.showView(getBounds(), 35000, instance, device.status.mac);
									device.doSetConfig(5000, new JcmdCB() {
										public void cb(int state) {
											Waiting.hideView();
											// On state 0 the clone replaces the model and the
											// dialog closes. State 8 leaves the dialog open with
											// the form as typed. Any other state closes it without
											// copying.
											if (state == 0) {
												device.copy(newDev);
												instance.setVisible(false);
												DlgHelper.udpateDlgStatus(device);
											} else if (state != 8){
												System.out.println("Update Do nothing!");
												instance.setVisible(false);
											}
										}
									}, newDev);
								} else {
									System.out.println("Alert Canceled");
								}
							}
						});
				alert.setVisible(true);
			}
		});
		btnConfirm.setBounds(10, 10, 107, 23);
		pnlButtons.add(btnConfirm);

		JButton btnExport = new JButton(Lang.EXPORT[Lang.lang]);
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome + "/data/");
				jfc.setCurrentDirectory(dir);
				// The filter only limits what the chooser lists; below, the extension is added
				// when the chosen name lacks it.
				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");
				jfc.setFileFilter(filter);
				int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				if (state != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File file = jfc.getSelectedFile();
				if (file != null) {
					String name = file.getAbsolutePath();
					int len = name.length();
					// Example: "/data/cfg" becomes "/data/cfg.xml", and a name already ending in
					// ".xml" is kept. The comparison is case-sensitive, so "cfg.XML" becomes
					// "cfg.XML.xml".
					if (!name.substring(len - 4).equals(".xml")) {
						name += ".xml";
					}
					final String exportName = name;

					Waiting.showView(getBounds(), 35000, instance, device.status.mac);
					device.doGetConfigXml(5000, new JcmdCB() {
						public void cb(final int state) {
							Waiting.hideView();
							// The waiting view is hidden first in both outcomes, and the result
							// alert is built on the Swing event thread through invokeLater.
							SwingUtilities.invokeLater(() -> {
								DlgAlert alert;
								if (state == 0) {
									alert = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTOK[Lang.lang], null);
								} else {
									alert = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTFAIL[Lang.lang],
											null);
								}
								alert.setVisible(true);
							});
						}
					}, exportName);
				}
			}
		});
		btnExport.setBounds(10, 40, 107, 23);
		pnlButtons.add(btnExport);

		JButton btnDetail = new JButton(Lang.DETAIL[Lang.lang]);
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DevSatusDetailDlg dlg = new DevSatusDetailDlg(getBounds(), device.status, device.sockSetupList);
				dlg.setVisible(true);
			}
		});
		btnDetail.setBounds(252, 10, 90, 23);
		pnlButtons.add(btnDetail);

		JButton btnImport = new JButton(Lang.IMPORT[Lang.lang]);
		if (dev.status.cfgProtected) {
			btnImport.setEnabled(false);
		}
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome + "/data/");
				jfc.setCurrentDirectory(dir);
				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");
				jfc.setFileFilter(filter);
				int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				if (state != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File file = jfc.getSelectedFile();
				if (file != null && file.exists() && file.isFile()) {
					String name = file.getAbsolutePath();
					// The path is kept in fileName and also passed to doSetConfigXml. The file
					// must exist and be a regular file; otherwise an alert asks the user to select
					// one.
					fileName = name;

					String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], file.getName());
					DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {
						public void cb(int state) {
							if (state == 1) {
								Waiting.showView(getBounds(), 35000, instance, device.status.mac);
								device.doSetConfigXml(5000, new JcmdCB() {
									public void cb(int state) {
										Waiting.hideView();
										// Only success is reported: this dialog closes and the
										// shared status dialog is hidden if it is showing. Any
										// other state just hides the waiting view.
										if (state == 0) {
											DlgAlert alert = new DlgAlert(getBounds(), 2, Lang.ALERTCONFIRM[Lang.lang],
													Lang.ALERTIMPORTFINISHED[Lang.lang], null);
											alert.setVisible(true);
											instance.setVisible(false);
											DlgStatusWifi dlg = DlgStatusWifi.sharedInstance();
											if (dlg != null && dlg.isVisible()) {
												dlg.setVisible(false);
											}
										}
									}
								}, name);
							}
						}
					});
					alert.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSELECTFILE[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnImport.setBounds(131, 40, 107, 23);
		pnlButtons.add(btnImport);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(131, 10, 107, 23);
		pnlButtons.add(btnCancel);

		JButton btnVcom = new JButton(Lang.VPATH[Lang.lang]);
		// VCOM needs both an unprotected configuration and Device.canVcomAccess().
		if (dev.status.cfgProtected || !dev.canVcomAccess()) {
			btnVcom.setEnabled(false);
		}
		btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList vpathList = new DlgVPathList(getBounds(), device.status.mac);
				vpathList.setVisible(true);
			}
		});
		btnVcom.setBounds(252, 40, 90, 23);
		pnlButtons.add(btnVcom);

		JButton btnFsetupdate = new JButton(Lang.FSETUPDATE[Lang.lang]);
		btnFsetupdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The two doFsetting buttons differ only in the boolean passed, and both report
				// failure for any non-zero state.
				device.doFsetting(true, 5000, new JcmdCB() {
					public void cb(int state) {
						if (state != 0) {
							DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
							alert.setVisible(true);
						} else {
							DlgAlert alert = new DlgAlert(instance.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
							alert.setVisible(true);
						}
					}
				});

			}
		});
		btnFsetupdate.setBounds(10, 72, 107, 23);
		pnlButtons.add(btnFsetupdate);

		JButton btnFsetClear = new JButton(Lang.FSETCLEAR[Lang.lang]);
		btnFsetClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				device.doFsetting(false, 5000, new JcmdCB() {
					public void cb(int state) {
						if (state != 0) {
							DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
							alert.setVisible(true);
						} else {
							DlgAlert alert = new DlgAlert(instance.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
							alert.setVisible(true);
						}
					}
				});
			}
		});
		btnFsetClear.setBounds(131, 72, 107, 23);
		pnlButtons.add(btnFsetClear);

		JButton btnDido = new JButton("DiDo");
		btnDido.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgDiDo dlg = new DlgDiDo(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnDido.setBounds(252, 72, 90, 23);
		pnlButtons.add(btnDido);

		// DiDo is enabled only for the exact product string "HF2421G" and disabled for every other
		// product.
		if (dev.status.productID.equals("HF2421G")) {
			btnDido.setEnabled(true);
		} else {
			btnDido.setEnabled(false);
		}
		
		pnlWifi = new JPanel();
		pnlWifi.setLayout(null);
		pnlWifi.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "WiFi", TitledBorder.LEADING, TitledBorder.TOP,
				null, new Color(0, 0, 0)));
		x = 594;
		y = 13;
		pnlWifi.setBounds(x, y, 350, 269);
		contentPanel.add(pnlWifi);
		
		// Hiding the WiFi panel for "HF5122" also removes WiFi validation, because updateCheck
		// runs those checks only while pnlWifi is visible.
		if (device.status.productID.equals("HF5122")) {
			pnlWifi.setVisible(false);
		}
		
		JLabel lblMode = new JLabel(Lang.MODE[Lang.lang] + ":");
		lblMode.setBounds(14, 23, 76, 15);
		pnlWifi.add(lblMode);

		combWifiMode = new JComboBox<String>();
		combWifiMode.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrWifiMode(dev.status.productID, dev.status.swVer)));
		combWifiMode.setSelectedIndex(1);
		combWifiMode.setBounds(166, 20, 170, 21);
		pnlWifi.add(combWifiMode);
		combWifiMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combWifiModeChanged();
				}
			}
		});

		JLabel lblWifiSSID = new JLabel(Lang.APSSID[Lang.lang] + ":");
		lblWifiSSID.setBounds(14, 50, 94, 15);
		pnlWifi.add(lblWifiSSID);

		txtAPWifiSSID = new JTextField();
		txtAPWifiSSID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPWifiSSID.setColumns(10);
		txtAPWifiSSID.setBounds(103, 47, 151, 21);
		pnlWifi.add(txtAPWifiSSID);

		JLabel lblWifiKey = new JLabel(Lang.APKEY[Lang.lang] + ":");
		lblWifiKey.setBounds(14, 77, 94, 15);
		pnlWifi.add(lblWifiKey);

		txtAPWifiKey = new JTextField();
		txtAPWifiKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPWifiKey.setColumns(10);
		txtAPWifiKey.setBounds(103, 74, 233, 21);
		pnlWifi.add(txtAPWifiKey);

		btnWifiScan = new JButton(Lang.WIFISCAN[Lang.lang]);
		btnWifiScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Device dev0 = Device.clone(device);
				device.updateDevIndex(dev0);
				DlgWifiScan dlg = new DlgWifiScan(getBounds(), dev0);
				dlg.setVisible(true);
				dev0 = null;
			}
		});
		btnWifiScan.setBounds(14, 229, 322, 27);
		pnlWifi.add(btnWifiScan);

		JLabel lblStassid = new JLabel(Lang.STASSID[Lang.lang] + ":");
		lblStassid.setBounds(14, 133, 94, 15);
		pnlWifi.add(lblStassid);

		txtSTAWifiSSID = new JTextField();
		txtSTAWifiSSID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSTAWifiSSID.setColumns(10);
		txtSTAWifiSSID.setBounds(103, 130, 233, 21);
		pnlWifi.add(txtSTAWifiSSID);

		txtSTAWifiKey = new JTextField();
		txtSTAWifiKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSTAWifiKey.setColumns(10);
		txtSTAWifiKey.setBounds(103, 158, 233, 21);
		pnlWifi.add(txtSTAWifiKey);

		JLabel lblStakey = new JLabel(Lang.STAKEY[Lang.lang] + ":");
		lblStakey.setBounds(14, 161, 94, 15);
		pnlWifi.add(lblStakey);

		chckHideSsid = new JCheckBox(Lang.HIDE[Lang.lang]);
		chckHideSsid.setBounds(264, 44, 76, 27);
		pnlWifi.add(chckHideSsid);
		
		JLabel lblChannel = new JLabel(Lang.APCHANNEL[Lang.lang] + ":");
		lblChannel.setBounds(14, 105, 94, 15);
		pnlWifi.add(lblChannel);
		
		combWiFiAPCH = new JComboBox<String>();
		combWiFiAPCH.setMaximumRowCount(7);
		// The index equals the channel number: index 0 is AUTO and index 6 is CH6. viewUpdate
		// selects sysSetup.wifiAPCh directly when it lies in 0..13 and AUTO otherwise.
		combWiFiAPCH.setModel(new DefaultComboBoxModel<String>(new String[] {"AUTO", "CH1", "CH2", "CH3", "CH4", "CH5", "CH6", "CH7", "CH8", "CH9", "CH10", "CH11", "CH12", "CH13"}));
		combWiFiAPCH.setSelectedIndex(6);
		combWiFiAPCH.setBounds(166, 102, 170, 21);
		pnlWifi.add(combWiFiAPCH);
		
		JLabel lblSmartConfig = new JLabel("Smart Config:");
		lblSmartConfig.setBounds(14, 195, 109, 15);
		pnlWifi.add(lblSmartConfig);
		
		combSmartConfig = new JComboBox<String>();
		// viewUpdate selects the stored smartConfig text only when it is one of these four strings
		// and falls back to "Off" otherwise. deviceUpdate stores the selected text.
		combSmartConfig.setModel(new DefaultComboBoxModel<String>(new String[] {"SmartLink", "SmartAPLink", "Both", "Off"}));
		combSmartConfig.setSelectedIndex(3);
		combSmartConfig.setMaximumRowCount(7);
		combSmartConfig.setBounds(166, 192, 170, 21);
		pnlWifi.add(combSmartConfig);

		JPanel pnlLan = new JPanel();
		pnlLan.setLayout(null);
		pnlLan.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.LAN[Lang.lang], TitledBorder.LEADING,
				TitledBorder.TOP, null, new Color(0, 0, 0)));
		x = 304;
		y = 413;
		pnlLan.setBounds(x, y, 276, 235);
		contentPanel.add(pnlLan);

		JLabel labIpadress = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
		labIpadress.setBounds(14, 28, 76, 15);
		pnlLan.add(labIpadress);

		txtLanIpAddr = new JTextField();
		txtLanIpAddr.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLanIpAddr.setColumns(10);
		txtLanIpAddr.setBounds(100, 25, 160, 21);
		pnlLan.add(txtLanIpAddr);

		JLabel labDhcp = new JLabel(Lang.DHCP[Lang.lang] + ":");
		labDhcp.setBounds(14, 85, 76, 15);
		pnlLan.add(labDhcp);

		combLanDhcpEn = new JComboBox<String>();
		// Index 0 means Enable: viewUpdate selects 0 when lanDhcpEn is true, and deviceUpdate sets
		// lanDhcpEn when index 0 is selected.
		combLanDhcpEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combLanDhcpEn.setBounds(172, 82, 88, 21);
		pnlLan.add(combLanDhcpEn);
		
		JLabel labMarsk = new JLabel(Lang.MASK[Lang.lang] + ":");
		labMarsk.setBounds(14, 56, 76, 15);
		pnlLan.add(labMarsk);
		
		txtLanMarsk = new JTextField();
		txtLanMarsk.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLanMarsk.setColumns(10);
		txtLanMarsk.setBounds(100, 53, 160, 21);
		pnlLan.add(txtLanMarsk);
		
		JLabel labEthWan = new JLabel(Lang.ETHWAN[Lang.lang] + ":");
		labEthWan.setBounds(14, 116, 76, 15);
		pnlLan.add(labEthWan);
		
		combEthWan = new JComboBox<String>();
		// Index 0 stores ethWan 0. Index 1 stores 2 when the separate-LAN box is ticked and 1
		// otherwise. The STA and APSTA WiFi modes force index 1.
		combEthWan.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combEthWan.setSelectedIndex(0);
		combEthWan.setBounds(172, 113, 88, 21);
		pnlLan.add(combEthWan);
		combEthWan.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combEthWanChanged();
				}
			}
		});
		
		// Enabled only through combEthWanChanged, when EthWan is set to Disable on a product with
		// two-LAN support.
		chckTwoLan = new JCheckBox(Lang.LANSEPARATE[Lang.lang]);
		chckTwoLan.setEnabled(false);
		chckTwoLan.setBounds(127, 141, 133, 27);
		pnlLan.add(chckTwoLan);
		
		chckInternetAccess = new JCheckBox(Lang.INTERNETACCESS[Lang.lang]);
		chckInternetAccess.setEnabled(false);
		// Here the box only gates the out-rule button. deviceUpdate writes outRuleType 0 when the
		// box is clear; otherwise it keeps the type set through DlgOutRule.
		chckInternetAccess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckInternetAccess.isSelected()) {
					btnOutRuleSetup.setEnabled(true);
				} else {
					btnOutRuleSetup.setEnabled(false);
				}
			}
		});
		chckInternetAccess.setBounds(14, 169, 141, 27);
		pnlLan.add(chckInternetAccess);
		
		btnOutRuleSetup = new JButton("Setup >>");
		btnOutRuleSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Out rules are sent at once with a clone. On success only the rule type and MAC
				// list are copied back, and the rest of the live model is untouched.
				DlgOutRule dlg = new DlgOutRule(getBounds(), device.sysSetup.outRuleType, device.sysSetup.outRuleMacList);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					final Device newDev = Device.clone(device);
					newDev.sysSetup.outRuleType = dlg.type;
					newDev.sysSetup.outRuleMacList = dlg.macList;
					device.doUpdateOutRules(5000, newDev, new JcmdCB() {
						public void cb(int state) {
							if (state == 0) {
								device.sysSetup.outRuleType = newDev.sysSetup.outRuleType;
								device.sysSetup.outRuleMacList = newDev.sysSetup.outRuleMacList;
							} else {
								System.out.println("Update Out Rule failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					});
				}
			}
		});
		btnOutRuleSetup.setEnabled(false);
		btnOutRuleSetup.setBounds(165, 169, 97, 27);
		pnlLan.add(btnOutRuleSetup);
		
		JLabel lblQos = new JLabel("QoS:");
		lblQos.setBounds(14, 205, 76, 15);
		pnlLan.add(lblQos);
		
		btnQosSetup = new JButton("Setup >>");
		// After the QoS dialog is confirmed, the QoS configuration is read again, and the button
		// stays enabled only if that read succeeds.
		btnQosSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgQosList dlg = new DlgQosList(getBounds(), device);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					doGetQosSetup();
				}
			}
		});
		btnQosSetup.setEnabled(false);
		btnQosSetup.setBounds(165, 199, 97, 27);
		pnlLan.add(btnQosSetup);
		
		pnlMobileNet = new JPanel();
		pnlMobileNet.setLayout(null);
		pnlMobileNet.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.MOBILENETWORK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		x = 594;
		y = 295;
		pnlMobileNet.setBounds(x, y, 350, 235);
		// Hidden until viewUpdate finds a mobile-network product. deviceUpdate writes the APN
		// fields only for such products, but updateCheck measures them on every product.
		pnlMobileNet.setVisible(false);
		contentPanel.add(pnlMobileNet);
		
		JLabel lblApn = new JLabel("APN:");
		lblApn.setBounds(14, 23, 76, 15);
		pnlMobileNet.add(lblApn);
		
		combAPN = new JComboBox<String>();
		combAPN.setEditable(true);
		// Editable, so any typed APN can be selected. updateCheck limits the APN, APN user and APN
		// password to 69 characters together.
		combAPN.setModel(new DefaultComboBoxModel<String>(new String[] {"3gnet", "cmnet", "ctnet"}));
		combAPN.setSelectedIndex(1);
		combAPN.setBounds(166, 20, 170, 21);
		pnlMobileNet.add(combAPN);
		
		JLabel lblApnUser = new JLabel("APN " + Lang.USER[Lang.lang] + ":");
		lblApnUser.setBounds(14, 78, 94, 15);
		pnlMobileNet.add(lblApnUser);
		
		txtAPNUser = new JTextField();
		txtAPNUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNUser.setColumns(10);
		txtAPNUser.setBounds(132, 75, 204, 21);
		pnlMobileNet.add(txtAPNUser);
		
		JLabel lblApnPassword = new JLabel("APN " + Lang.PASSWORD[Lang.lang] + ":");
		lblApnPassword.setBounds(14, 105, 104, 15);
		pnlMobileNet.add(lblApnPassword);
		
		txtAPNPassword = new JTextField();
		txtAPNPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNPassword.setColumns(10);
		txtAPNPassword.setBounds(132, 102, 204, 21);
		pnlMobileNet.add(txtAPNPassword);
		
		btnPortForwardSetup = new JButton(Lang.SETUP[Lang.lang] + " >>");
		btnPortForwardSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// portForwardEn is forced on in the clone before the dialog opens. On success
				// device.copy replaces the live model with the clone, but the form is not
				// refreshed, so the check box keeps its current state.
				final Device newDev = Device.clone(device);
				newDev.sysSetup.portForwardEn = true;
				DlgPortForward dlg = new DlgPortForward(getBounds(), newDev);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					device.doUpdatePortForward(5000, newDev, new JcmdCB() {
						public void cb(int state) {
							if (state == 0) {
								device.copy(newDev);
							} else {
								System.out.println("Update PortForward failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					});
				}
			}
		});
		btnPortForwardSetup.setBounds(211, 165, 125, 27);
		pnlMobileNet.add(btnPortForwardSetup);
		
		chckPortForwardEn = new JCheckBox(Lang.PORTFORWARDEN[Lang.lang]);
		chckPortForwardEn.addActionListener(new DlgEditWifi$28(this));
		chckPortForwardEn.setBounds(10, 167, 187, 27);
		pnlMobileNet.add(chckPortForwardEn);
		
		JLabel lblApnAuth = new JLabel("APN Auth:");
		lblApnAuth.setBounds(14, 50, 94, 15);
		pnlMobileNet.add(lblApnAuth);
		
		combAPNAuth = new JComboBox<String>();
		// The index is stored as apnAuth, and viewUpdate selects it back by index, so the list
		// order equals the stored value.
		combAPNAuth.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "PAP", "CHAP", "MS-CHAPv2"}));
		combAPNAuth.setSelectedIndex(1);
		combAPNAuth.setBounds(166, 47, 170, 21);
		pnlMobileNet.add(combAPNAuth);
		
		btnVpnConfig = new JButton(Lang.SETUP[Lang.lang] + " >>");
		btnVpnConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same pattern as port forwarding: the VPN dialog edits a clone, which is sent at
				// once and copied over the live model on success.
				final Device newDev = Device.clone(device);
				DlgVpnConfig dlg = new DlgVpnConfig(getBounds(), newDev);
				dlg.setVisible(true);
				if (dlg.confirmed) {
					device.doUpdateVpnConfig(5000, newDev, new JcmdCB() {
						public void cb(int state) {
							if (state == 0) {
								device.copy(newDev);
							} else {
								System.out.println("Update VPN Config failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					});
				}
			}
		});
		btnVpnConfig.setBounds(211, 131, 125, 27);
		pnlMobileNet.add(btnVpnConfig);
		
		JLabel lblVpnConfig = new JLabel(Lang.VPNCONFIG[Lang.lang] + ":");
		lblVpnConfig.setBounds(14, 135, 125, 18);
		pnlMobileNet.add(lblVpnConfig);
		
		JLabel lblMobileNetworkMode = new JLabel(Lang.NETWORKMODE[Lang.lang] + ":");
		lblMobileNetworkMode.setBounds(14, 203, 125, 18);
		pnlMobileNet.add(lblMobileNetworkMode);
		
		chck4GOnly = new JCheckBox("4G Only");
		chck4GOnly.setBounds(211, 201, 125, 27);
		pnlMobileNet.add(chck4GOnly);
		
		// Must stay last, because _init reads the widgets created above and starts the
		// configuration fetch.
		_init(dev);

	}

	/**
	 * Registers this dialog, enables the change handlers, fills the device-dependent combos, then
	 * fetches the configuration asynchronously. The form is filled by viewUpdate only once that
	 * fetch returns.
	 */
	private void _init(Device dev) {
		// The shared instance is set before the fetch, so callbacks that call instance.getBounds()
		// or instance.setVisible find this dialog.
		instance = this;
		inited = true;
		device = dev;
		strSockName = DevHelper.getStrSockName(device);

		// Example: if maxSockNum returns 4, three sockets leave the add button enabled and four
		// disable it. Protected devices never get it.
		if (device.sockSetupList.size() < DevType.maxSockNum(device.status.productID) && !device.status.cfgProtected) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}
		// Runs while the socket combo is still empty, so only the protocol-driven field rules
		// apply. viewUpdate later runs them again for each selected socket.
		combProtocolChanged();

		// Example: two UART setups give "UART 1" and "UART 2". With a single setup the combo is
		// shown but disabled.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		if (list.length == 1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}
		
		// Internet access is offered only when DevType.isSupportOutrule allows it for the product
		// and software version; otherwise the box is also cleared.
		if (DevType.isSupportOutrule(dev.status.productID, dev.status.swVer)) {
			chckInternetAccess.setEnabled(true);
		} else {
			chckInternetAccess.setEnabled(false);
			chckInternetAccess.setSelected(false);
		}
		
		DevType.isSupportMobileNet(device.status.productID);

		combDhcpChanged();

		device.deleteSocket(true);

		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		// A one-shot timer delays the fetch by 500 ms. Cancelling the timer inside run lets its
		// background thread end after this single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				device.doGetConfig(5000, new JcmdCB() {
					public void cb(int state) {
						if (state == 0) {
							// The QoS read starts only for products and versions that support QoS,
							// and its result decides whether the QoS button is enabled.
							if (DevType.supportQos(device.status.productID, device.status.swVer)) {
								doGetQosSetup();
							}
							Waiting.hideView();
							// Devices whose password is "admin", or equals the one already stored
							// in IOTService.devEditKey, open without a prompt. A correct entry is
							// stored in devEditKey for later dialogs; a wrong or cancelled entry
							// hides this dialog.
							if (!device.sysSetup.password.equals("admin") && !device.sysSetup.password.equals(IOTService.devEditKey)) {
								DlgInputPwd dlg = new DlgInputPwd(getBounds());
								dlg.setVisible(true);
								if (dlg.confirmed && dlg.pwd.equals(device.sysSetup.password)) {
									IOTService.devEditKey = dlg.pwd;
								} else {
									DlgEditWifi.this.setVisible(false);
								}
							}
							// viewUpdate runs after the password check whatever its outcome and
							// fills the form from the fetched configuration.
							viewUpdate();
						} else {
							DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
							Waiting.hideView();
							alert.setVisible(true);
							DlgEditWifi.this.setVisible(false);
						}
					}
				});
			}
		}, 500);
		
		// EG46 products, matched by product ID or serial type, lose the WiFi pane and the VPN
		// button. viewUpdate repeats this because its call to combWifiModeChanged enables WiFi
		// widgets again.
		if (dev.status.productID.equalsIgnoreCase("EG46") || DevSerial.getSerialType(dev.status.productID).equals("EG46")) {
			disableWiFiPane();
			disableVPN();
		}
	}
	
	/**
	 * Reads the QoS configuration and enables the QoS button only when the read returns 0.
	 */
	private void doGetQosSetup() {
		device.doGetQosConfig(5000, new JcmdCB() {
			public void cb(int state) {
				if (state == 0) {
					btnQosSetup.setEnabled(true);
				} else {
					btnQosSetup.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Disables every WiFi input; text fields go through EUtil.textDisable like the rest of the
	 * form.
	 */
	private void disableWiFiPane() {
		combWifiMode.setEnabled(false);
		EUtil.textDisable(txtAPWifiSSID);
		chckHideSsid.setEnabled(false);
        EUtil.textDisable(txtAPWifiKey);
        combWiFiAPCH.setEnabled(false);
        EUtil.textDisable(txtSTAWifiSSID);
        EUtil.textDisable(txtSTAWifiKey);
        btnWifiScan.setEnabled(false);
	}
	
	private void disableVPN() {
		btnVpnConfig.setEnabled(false);
	}
	
	/**
	 * Copies the live model into every panel; it runs from the fetch callback in _init and after
	 * socket add or delete. The order matters: the UART and socket selections are read before
	 * their fields load, and the EG46 lock runs after combWifiModeChanged so it is not undone.
	 */
	public void viewUpdate() {
		txtUser.setText(device.sysSetup.user);
		txtPassword.setText(device.sysSetup.password);
		txtHostName.setText(device.sysSetup.hostName);
		txtIpAddress.setText(device.sysSetup.ipAddress);
		txtMask.setText(device.sysSetup.mask);
		txtGateway.setText(device.sysSetup.gateWay);
		txtDns.setText(device.sysSetup.dns);

		// Fields load from the UART currently selected in combUartNo, which is not always the
		// first.
		int uartNo = combUartNo.getSelectedIndex();
		txtUartBufsize.setText("" + device.uartSetup[uartNo].bufSize);
		
		if (DevType.isSupportMobileNet(device.status.productID)) {
			combDhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.dhcpEn));
		} else {
			combDhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.dhcpEn));
		}
		

		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));

		// The selected name is remembered before the model is replaced, then selected again by
		// name. Example: with sockets "a" and "b" and "b" selected, deleting "a" leaves only "b",
		// and cnvFromSockName("b") gives 0. A name that is missing or unknown falls back to index
		// 0.
		String name = cnvToSockName(comboSockName.getSelectedIndex());
		strSockName = DevHelper.getStrSockName(device);
		if (strSockName.length > 0) {
			comboSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			if (name == null) {
				comboSockName.setSelectedIndex(0);
			} else {
				comboSockName.setSelectedIndex(cnvFromSockName(name));
			}
			// Called explicitly because a new DefaultComboBoxModel already selects its first item.
			// Selecting index 0 may then fire no SELECTED event, and the socket fields would keep
			// stale values.
			comboSockNameChanged();
		}

		combDhcpChanged();
		
		if (device.sockSetupList.size() < DevType.maxSockNum(device.status.productID) && !device.status.cfgProtected) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}
		
		if (DevType.isSupportSTA(device.status.productID, device.status.swVer)) {
			combWifiMode.setSelectedItem(device.sysSetup.wifiMode);
		} else {
			combWifiMode.setSelectedItem(device.sysSetup.wifiMode);
		}
		
		chckHideSsid.setSelected(device.sysSetup.hideSsid);
		
		txtAPWifiSSID.setText(device.sysSetup.wifiAPSSID);
		txtAPWifiKey.setText(device.sysSetup.wifiAPKey);
		// A stored channel in 0..13 is used as the index; any other value selects AUTO.
		if (device.sysSetup.wifiAPCh >= 0 && device.sysSetup.wifiAPCh <= 13)
			combWiFiAPCH.setSelectedIndex(device.sysSetup.wifiAPCh);
		else
			combWiFiAPCH.setSelectedIndex(0);
		txtSTAWifiSSID.setText(device.sysSetup.wifiStaSSID);
		txtSTAWifiKey.setText(device.sysSetup.wifiStaKey);
		// Applies the enable rules for the mode just selected, because setSelectedItem fires no
		// event when the item does not change.
		combWifiModeChanged();

		// Network mode is editable only on bridge-capable products without mobile network. The
		// handler is called explicitly for the same no-event reason.
		if (DevType.isSupportMobileNet(device.status.productID) == false && DevType.isSupportBridge(device.status.productID)) {
			combNetworkMode.setEnabled(true);
			combNetworkMode.setSelectedItem(device.sysSetup.networkMode);
			combNetworkModeChanged();
		} else {
			combNetworkMode.setEnabled(false);
		}
		
		if (DevType.isSupportMobileNet(device.status.productID)) {
			pnlMobileNet.setVisible(true);
			combAPN.setSelectedItem(device.sysSetup.apn);
			combAPNAuth.setSelectedIndex(device.sysSetup.apnAuth);
			txtAPNUser.setText(device.sysSetup.apnUser);
			txtAPNPassword.setText(device.sysSetup.apnPasswrod);
			chckPortForwardEn.setSelected(device.sysSetup.portForwardEn);
			if (!device.sysSetup.portForwardEn) {
				btnPortForwardSetup.setEnabled(false);
			} else {
				btnPortForwardSetup.setEnabled(true);
			}
		} else {
			pnlMobileNet.setVisible(false);
		}
		
		txtLanIpAddr.setText(device.sysSetup.lanIpAddr);
		txtLanMarsk.setText(device.sysSetup.lanMarsk);
		combLanDhcpEn.setSelectedIndex(device.sysSetup.lanDhcpEn ? 0 : 1);
		// Products without EthWan support are held at index 1 (Disable) and locked.
		if (DevType.isSupportETHWan(device.status.productID)) {
			combEthWan.setSelectedIndex(device.sysSetup.ethWan == 0 ? 0 : 1);
		} else {
			combEthWan.setSelectedIndex(1);
			combEthWan.setEnabled(false);
		}
		// Runs last in the LAN block, so the separate-LAN box reflects the ethWan value just
		// selected.
		combEthWanChanged();
		
		txtLongitude.setText("" + device.sysSetup.longitude);
		txtLatitude.setText("" + device.sysSetup.latitude);
		
		// The handler runs before the code is written, so the field is enabled or locked to match
		// the PIN switch when the stored code appears.
		if (DevType.SIMPinSupport(device.status.productID)) {
			combSimPin.setEnabled(true);
			combSimPin.setSelectedIndex(device.sysSetup.simPinEn ? 0 : 1);
			combSimPinChanged();
			txtSimPinCode.setText(device.sysSetup.simPinCode);
		} else {
			combSimPin.setEnabled(false);
			EUtil.textDisable(txtSimPinCode);
		}
		
		if (device.status.productID.equalsIgnoreCase("EG46") || DevSerial.getSerialType(device.status.productID).equals("EG46")) {
			disableWiFiPane();
			disableVPN();
		}
		
		// outRuleType 0 clears the internet-access box and disables the rule button; any other
		// value ticks the box and enables the button.
		if (device.sysSetup.outRuleType == 0) {
			chckInternetAccess.setSelected(false);
			btnOutRuleSetup.setEnabled(false);
		} else {
			chckInternetAccess.setSelected(true);
			btnOutRuleSetup.setEnabled(true);
		}
		
		chck4GOnly.setSelected(device.sysSetup._4G_Only);
		// smartConfig is compared with each of the four exact strings, and any other value falls
		// back to "Off".
		if (!device.sysSetup.smartConfig.equals("SmartLink") && !device.sysSetup.smartConfig.equals("SmartAPLink") && !device.sysSetup.smartConfig.equals("Both") && !device.sysSetup.smartConfig.equals("Off")) {
			combSmartConfig.setSelectedItem("Off");
		} else {
			combSmartConfig.setSelectedItem(device.sysSetup.smartConfig);
		}
	}
	
	/**
	 * Example: EthWan set to Disable (index 1) on a two-LAN product enables the box and ticks it
	 * when the stored ethWan is 2. In every other case the box is cleared and disabled.
	 */
	final void combEthWanChanged() {
		if (combEthWan.getSelectedIndex() == 1 && DevType.twoLANSupport(device.status.productID)) {
			chckTwoLan.setEnabled(true);
			chckTwoLan.setSelected(device.sysSetup.ethWan == 2);
		} else {
			chckTwoLan.setSelected(false);
			chckTwoLan.setEnabled(false);
		}
	}

	/**
	 * Bridge (index 1) sets DHCP to index 1 and disables addressing and DNS. Setting DHCP fires
	 * combDhcpChanged, whose field enabling the disables below then override. Router enables the
	 * DHCP combo and DNS again and lets combDhcpChanged decide the IP fields.
	 */
	private void combNetworkModeChanged() {
		if (combNetworkMode.getSelectedIndex() == 1) {
			combDhcp.setSelectedIndex(1);
			combDhcp.setEnabled(false);
			EUtil.textDisable(txtIpAddress);
			EUtil.textDisable(txtMask);
			EUtil.textDisable(txtGateway);
			EUtil.textDisable(txtDns);
		} else {
			combDhcp.setEnabled(true);
			EUtil.textEnable(txtDns);
			combDhcpChanged();
		}
		DevType.isSupportMobileNet(device.status.productID);
	}
	
	/**
	 * Index 0 enables the PIN code field, and any other index disables it.
	 */
	private void combSimPinChanged() {
		if (combSimPin.getSelectedIndex() == 0) {
			EUtil.textEnable(txtSimPinCode);
		} else {
			EUtil.textDisable(txtSimPinCode);
		}
	}

	/**
	 * Index 0 locks the IP, mask and gateway fields, and index 1 unlocks them. DNS is left alone
	 * here; only Bridge mode locks it.
	 */
	private void combDhcpChanged() {
		if (!inited)
			return;

		if (combDhcp.getSelectedIndex() == 0) {
			EUtil.textDisable(txtIpAddress);
			EUtil.textDisable(txtMask);
			EUtil.textDisable(txtGateway);
		} else {
			EUtil.textEnable(txtIpAddress);
			EUtil.textEnable(txtMask);
			EUtil.textEnable(txtGateway);
		}
	}

	/**
	 * Returns early on products without WiFi. The mode text comes from DevHelper.cnvToWifiMode,
	 * not from the raw index. Any text other than AP, STA or APSTA disables every WiFi input.
	 */
	private void combWifiModeChanged() {
		if (!inited || !DevType.isSupportWifi(device.status.productID))
			return;
		String wifiMode = DevHelper.cnvToWifiMode(combWifiMode.getSelectedIndex(), device.status.productID, device.status.swVer);
		if (wifiMode.equals("AP")) {
			EUtil.textEnable(txtAPWifiSSID);
			EUtil.textEnable(txtAPWifiKey);
			EUtil.textDisable(txtSTAWifiSSID);
			EUtil.textDisable(txtSTAWifiKey);
			combWiFiAPCH.setEnabled(true);
			chckHideSsid.setEnabled(true);
			btnWifiScan.setEnabled(false);
		} else if (wifiMode.equals("STA")) {
			EUtil.textDisable(txtAPWifiSSID);
			EUtil.textDisable(txtAPWifiKey);
			EUtil.textEnable(txtSTAWifiSSID);
			EUtil.textEnable(txtSTAWifiKey);
			chckHideSsid.setEnabled(false);
			btnWifiScan.setEnabled(true);
			combWiFiAPCH.setEnabled(false);
			// STA and APSTA hold EthWan at Disable and lock it, then refresh the separate-LAN box.
			combEthWan.setSelectedIndex(1);
			combEthWan.setEnabled(false);
			combEthWanChanged();
		} else if (wifiMode.equals("APSTA")) {
			EUtil.textEnable(txtAPWifiSSID);
			EUtil.textEnable(txtAPWifiKey);
			EUtil.textEnable(txtSTAWifiSSID);
			EUtil.textEnable(txtSTAWifiKey);
			chckHideSsid.setEnabled(true);
			btnWifiScan.setEnabled(true);
			combWiFiAPCH.setEnabled(true);
			combEthWan.setSelectedIndex(1);
			combEthWan.setEnabled(false);
			combEthWanChanged();
		} else {
			EUtil.textDisable(txtAPWifiSSID);
			EUtil.textDisable(txtAPWifiKey);
			EUtil.textDisable(txtSTAWifiSSID);
			EUtil.textDisable(txtSTAWifiKey);
			combWiFiAPCH.setEnabled(false);
			chckHideSsid.setEnabled(false);
			btnWifiScan.setEnabled(false);
		}
	}

	/**
	 * Loads the chosen UART's stored values. Edits made to the UART shown before are not kept,
	 * because deviceUpdate writes only the UART selected at Confirm.
	 */
	private void combUartNoChanged() {
		if (!inited)
			return;
		int uartNo = combUartNo.getSelectedIndex();

		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		txtUartBufsize.setText("" + device.uartSetup[uartNo].bufSize);

	}

	/**
	 * Reloads the socket panel for the selected name. Fields are first enabled to undo any earlier
	 * VCOM lock, then filled, then the protocol, route and GPIO handlers run. The VCOM lock is
	 * applied last so none of those handlers can unlock a locked socket.
	 */
	private void comboSockNameChanged() {
		btnHttp.setVisible(false);
		if (!inited) {
			return;
		}

		EUtil.textEnable(this.txtServAddress);
		EUtil.textEnable(this.txtServerPort);
		EUtil.textEnable(this.txtLocalPort);
		EUtil.textEnable(this.txtKeepAlive);
		EUtil.textEnable(this.txtTimeout);
		EUtil.textEnable(this.txtSockBufsize);

		combProtocol.setEnabled(true);
		combRout.setEnabled(true);
		combGPIOEn.setEnabled(true);

		String name = (String) comboSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock == null) {
			return;
		}

		txtServAddress.setText(sock.servAddress);
		txtServerPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
		txtKeepAlive.setText("" + sock.keepAlive);
		txtTimeout.setText("" + sock.timeOut);
		txtSockBufsize.setText("" + sock.bufSize);

		// setSelectedIndex fires combProtocolChanged only when the index changes; the explicit
		// call covers the case where it stays the same.
		combProtocol.setSelectedIndex(DevHelper.cnvFromSockProto(sock.protocol, device.status.productID, device.status.swVer));
		combProtocolChanged();
		// Route names depend on the socket, so the route model and strRout are rebuilt together
		// for each selection. A socket without a route shows index 0.
		strRout = DevHelper.getStrRout(device, sock);
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		if (sock.rout == null) {
			combRout.setSelectedIndex(0);
		} else {
			combRout.setSelectedIndex(cnvFromRout(sock.rout));
		}

		if (sock.protocol.equals("HTTP") || sock.protocol.equals("MQTT") || sock.protocol.equals("WEBSOCKET") || sock.protocol.equals("ALI-IOT")) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
		
		if (DevType.gpioSupport(device.status.productID)) {
			combGPIOEn.setSelectedIndex(sock.gpioEn ? 0 : 1);
		} else {
			combGPIOEn.setSelectedIndex(1);
			combGPIOEn.setEnabled(false);
		}
		combGPIOEnChanged();
		
		// A socket with non-zero vcomEn is read-only here, and deviceUpdate also skips writing it.
		if (sock.vcomEn != 0) {
			EUtil.textDisable(this.txtServAddress);
			EUtil.textDisable(this.txtServerPort);
			EUtil.textDisable(this.txtLocalPort);
			EUtil.textDisable(this.txtKeepAlive);
			EUtil.textDisable(this.txtTimeout);
			EUtil.textDisable(this.txtSockBufsize);
			combProtocol.setEnabled(false);
			combRout.setEnabled(false);
			combGPIOEn.setEnabled(false);
		}
	}

	/**
	 * Linear search of strRout; a name not in the list maps to 0.
	 */
	public int cnvFromRout(String r) {
		int num = strRout.length;
		for (int i = 0; i < num; i++) {
			if (r.equals(strRout[i])) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Indexes outside the list map to the first route.
	 */
	public String cnvToRout(int idx) {
		int num = strRout.length;
		if (idx >= 0 && idx < num) {
			return strRout[idx];
		}
		return strRout[0];
	}
	
	/**
	 * Linear search of strSockName; an unknown name maps to 0.
	 */
	public int cnvFromSockName(String r) {
		int num = strSockName.length;
		for (int i = 0; i < num; i++) {
			if (r.equals(strSockName[i])) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns null when there are no sockets, which viewUpdate takes as a cue to select index 0.
	 * Indexes outside the list map to the first name.
	 */
	public String cnvToSockName(int idx) {
		int num = strSockName.length;
		if (num == 0) {
			return null;
		}
		if (idx >= 0 && idx < num) {
			return strSockName[idx];
		}
		return strSockName[0];
	}

	/**
	 * Shows the GPIO editor button only for Enable (index 0).
	 */
	final void combGPIOEnChanged() {
		if (combGPIOEn.getSelectedIndex() == 0) {
			btnGPIOEdit.setVisible(true);
		} else {
			btnGPIOEdit.setVisible(false);
		}
	}

	/**
	 * Enables socket fields by protocol index and resets the local port when the protocol changes.
	 * Indexes 6 to 8 are refused when device.hasNewSockType reports true for the selected name: an
	 * alert shows and the combo reverts to the stored protocol.
	 */
	final void combProtocolChanged() {
		if (!inited)
			return;
		int index = combProtocol.getSelectedIndex();
		if (index == 8 || index == 7 || index == 6) {
			String name = (String) comboSockName.getSelectedItem();
			if (device.hasNewSockType(name)) {
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONESOCKET4THEPROTO[Lang.lang], null);
				dlg.setVisible(true);
				SockSetup ss = device.findSockSetup(name);
				combProtocol.setSelectedItem(ss.protocol);
				return;
			}
		}
		// Index 8 locks the address, server port and local port. Indexes 0, 2 and 5 lock the
		// address and server port but keep the local port. All other indexes enable all three.
		// updateCheck and deviceUpdate use the same index groups.
		if (index == 8) {
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			EUtil.textDisable(txtLocalPort);
		} else if (index == 0 || index == 2 || index == 5) {
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			EUtil.textEnable(txtLocalPort);
		} else {
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			EUtil.textEnable(txtLocalPort);
		}

		// Keep-alive and timeout are locked for indexes 2, 3, 5 and 8. deviceUpdate leaves both
		// unchanged for 2, 3 and 5.
		if (index == 8) {
			EUtil.textDisable(txtKeepAlive);
			EUtil.textDisable(txtTimeout);
		} else if (index == 2 || index == 3 || index == 5) {
			EUtil.textDisable(txtKeepAlive);
			EUtil.textDisable(txtTimeout);
		} else {
			EUtil.textEnable(txtKeepAlive);
			EUtil.textEnable(txtTimeout);
		}

		// The pen button appears for indexes 4, 6, 7 and 8.
		if (index == 4 || index == 6 || index == 7 || index == 8) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}

		String name = (String) comboSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		String proto = (String) combProtocol.getSelectedItem();

		// A "0" left by an earlier switch is restored from the stored socket. Example: a socket
		// stored as TCP-SERVER on port 8899 shows 0 after switching to TCP-CLIENT. Switching back
		// finds "0" and restores 8899.
		if (sock != null && txtLocalPort.getText().equals("0")) {
			txtLocalPort.setText("" + sock.localPort);
		}

		// Choosing TCP-CLIENT, HTTP, MQTT or WEBSOCKET when it differs from the stored protocol,
		// or when there is no socket, sets the local port to "0".
		if ((sock == null || !sock.protocol.equals(proto)) && (proto.equals("TCP-CLIENT") || proto.equals("HTTP") || proto.equals("MQTT") || proto.equals("WEBSOCKET"))) {
			txtLocalPort.setText("0");
		}
	}

	/**
	 * Checks the protocol-specific fields of the clone's selected socket before sending and shows
	 * an alert for the first empty one.
	 */
	private boolean checkProto2(Device newDev) {
		String name = (String) comboSockName.getSelectedItem();
		SockSetup sock = newDev.findSockSetup(name);
		String protoSel = (String) combProtocol.getSelectedItem();

		// With no socket or no selection there is nothing to check. A selection that differs from
		// the stored protocol also passes.
		if (sock == null || EUtil.isBlank(protoSel)) {
			return true;
		}

		if (!protoSel.equals(sock.protocol)) {
			return true;
		}

		if (sock != null && sock.protocol.equalsIgnoreCase("WEBSOCKET")) {
			if (EUtil.isBlank(sock.wsPath) || EUtil.isBlank(sock.wsProtocol)) {
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.WEBSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				dlg.setVisible(true);
				return false;
			}
		} else if (sock != null && sock.protocol.equalsIgnoreCase("MQTT")) {
			if (EUtil.isBlank(sock.mqClientID) || EUtil.isBlank(sock.mqPublishTopic) || EUtil.isBlank(sock.mqSubscribeTopic)) {
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.MQTTSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				dlg.setVisible(true);
				return false;
			}
		} else if (sock != null && sock.protocol.equalsIgnoreCase("ALI-IOT")) {
			// ALI-IOT requires the product key, device name, upload and down topics, plus at least
			// one of the product secret or device secret.
			if (EUtil.isBlank(sock.productKey) || EUtil.isBlank(sock.deviceName) || (EUtil.isBlank(sock.productSecret) && EUtil.isBlank(sock.deviceSecret))
					|| EUtil.isBlank(sock.uploadTopic) || EUtil.isBlank(sock.downTopic)) {
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.ALIIOTSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				dlg.setVisible(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the form into newDev, never into the live device. Values that also live in status,
	 * such as host name, DHCP, IP, gateway, DNS, UART config and socket protocol, are written to
	 * both places.
	 */
	private void deviceUpdate(Device newDev) {
		newDev.sysSetup.user = txtUser.getText();
		newDev.sysSetup.password = txtPassword.getText();
		// The host name goes into sysSetup and status only when it differs from the stored one.
		if (!txtHostName.getText().equals(newDev.sysSetup.hostName)) {
			newDev.sysSetup.hostName = txtHostName.getText();
			newDev.status.hostName = txtHostName.getText();
		}

		int index = combDhcp.getSelectedIndex();
		if (DevHelper.cnvToBool(index) != newDev.sysSetup.dhcpEn) {
			newDev.sysSetup.dhcpEn = DevHelper.cnvToBool(index);
			newDev.status.dhcpEn = DevHelper.cnvToBool(index);
		}

		// With index 1, the typed IP, mask and gateway are copied when they differ; the mask has
		// no status counterpart. With index 0 the stored addressing is kept.
		if (index == 1) {
			if (DevHelper.cnvToBool(index) != newDev.sysSetup.dhcpEn) {
				newDev.sysSetup.ipAddress = txtIpAddress.getText();
				newDev.status.ipAddress = txtIpAddress.getText();
				newDev.sysSetup.mask = txtMask.getText();
				newDev.sysSetup.gateWay = txtGateway.getText();
				newDev.status.gateWay = txtGateway.getText();
			} else {
				if (!txtIpAddress.getText().equals(newDev.sysSetup.ipAddress)) {
					newDev.sysSetup.ipAddress = txtIpAddress.getText();
					newDev.status.ipAddress = txtIpAddress.getText();
				}
				if (!txtMask.getText().equals(newDev.sysSetup.mask)) {
					newDev.sysSetup.mask = txtMask.getText();
				}
				if (!txtGateway.getText().equals(newDev.sysSetup.gateWay)) {
					newDev.sysSetup.gateWay = txtGateway.getText();
					newDev.status.gateWay = txtGateway.getText();
				}
			}
		}
		// DNS is compared and written in every DHCP state, because DHCP does not lock its field.
		if (!txtDns.getText().equals(newDev.sysSetup.dns)) {
			newDev.sysSetup.dns = txtDns.getText();
			newDev.status.dns = txtDns.getText();
		}
		
		// A disabled PIN clears the stored code. An enabled one stores the typed code as it is;
		// updateCheck has already required 4 to 8 characters.
		index = combSimPin.getSelectedIndex();
		if (index == 0) {
			newDev.sysSetup.simPinEn = true;
			newDev.sysSetup.simPinCode = txtSimPinCode.getText();
		} else {
			newDev.sysSetup.simPinEn = false;
			newDev.sysSetup.simPinCode = "";
		}
		
		newDev.sysSetup.smartConfig = (String) combSmartConfig.getSelectedItem();

		int baud = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
		int databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
		int stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex());
		String Parity = DevHelper.cnvToParity(combParity.getSelectedIndex());
		int uartNo = combUartNo.getSelectedIndex();
		// Only the UART selected in combUartNo is written. When any framing value changes, status
		// uartCfg is rebuilt from baud, data bits, stop bits and parity joined by commas. Example:
		// 115200, 8 and 1 give "115200,8,1," followed by the parity string.
		if (baud != newDev.uartSetup[uartNo].baudrate || databits != newDev.uartSetup[uartNo].databits || stopbits != newDev.uartSetup[uartNo].stopbits
				|| !Parity.equals(newDev.uartSetup[uartNo].parity)) {
			newDev.uartSetup[uartNo].baudrate = baud;
			newDev.uartSetup[uartNo].databits = databits;
			newDev.uartSetup[uartNo].stopbits = stopbits;
			newDev.uartSetup[uartNo].parity = Parity;
			newDev.status.uartStatus[uartNo].uartCfg = "" + baud + "," + databits + "," + stopbits + "," + Parity;
		}
		
		// Flow control and buffer size are written on every Confirm, whether or not they changed.
		newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex());
		newDev.uartSetup[uartNo].bufSize = EUtil.strToInt(txtUartBufsize.getText());

		// The socket name comes from strSockName by the combo's index, so the array must match the
		// combo model (see viewUpdate).
		int idx = comboSockName.getSelectedIndex();
		if (idx >= 0) {
			String name = strSockName[comboSockName.getSelectedIndex()];
			SockSetup sock = newDev.findSockSetup(name);
			// VCOM sockets are skipped entirely and keep their stored protocol and ports.
			if (sock != null && sock.vcomEn == 0) {
				index = combProtocol.getSelectedIndex();
				String protoUpdate = DevHelper.cnvToSockProto(index, device.status.productID, device.status.swVer);
				if (!sock.protocol.equals(protoUpdate)) {
					sock.protocol = protoUpdate;
				}
				
				SockStatus sockStatus = newDev.findSockStatus(name);
				if (sockStatus != null) {
					sockStatus.protocol = sock.protocol;
				}
				
				// The index groups mirror combProtocolChanged. For 0, 2 and 5 only the local port
				// is taken; otherwise the server address and server port are taken as well.
				if (index == 0 || index == 2 || index == 5) {
					sock.localPort = EUtil.strToInt(txtLocalPort.getText());
				} else {
					sock.localPort = EUtil.strToInt(txtLocalPort.getText());
					sock.servAddress = txtServAddress.getText();
					sock.servPort = EUtil.strToInt(txtServerPort.getText());
				}
				// For 2, 3 and 5 the stored keep-alive and timeout stay as they are.
				if (index == 2 || index == 3 || index == 5) {

				} else {
					sock.keepAlive = EUtil.strToInt(txtKeepAlive.getText());
					sock.timeOut = EUtil.strToInt(txtTimeout.getText());
				}

				sock.bufSize = EUtil.strToInt(txtSockBufsize.getText());
				// The route text is taken from strRout by combRout's index.
				sock.rout = strRout[combRout.getSelectedIndex()];
				sock.gpioEn = (combGPIOEn.getSelectedIndex() == 0);
			}
		}

		// Only the fields the chosen mode uses are written; for OFF every SSID and key keeps its
		// stored value.
		String wifiMode = DevHelper.cnvToWifiMode(combWifiMode.getSelectedIndex(), device.status.productID, device.status.swVer);
		if (wifiMode.equals("AP")) {
			newDev.sysSetup.wifiMode = "AP";
			newDev.sysSetup.wifiAPSSID = txtAPWifiSSID.getText();
			newDev.sysSetup.wifiAPKey = txtAPWifiKey.getText();
			newDev.sysSetup.hideSsid = chckHideSsid.isSelected();
		} else if (wifiMode.equals("STA")) {
			newDev.sysSetup.wifiMode = "STA";
			newDev.sysSetup.wifiStaSSID = txtSTAWifiSSID.getText();
			newDev.sysSetup.wifiStaKey = txtSTAWifiKey.getText();
		} else if (wifiMode.equals("APSTA")) {
			newDev.sysSetup.wifiMode = "APSTA";
			newDev.sysSetup.wifiAPSSID = txtAPWifiSSID.getText();
			newDev.sysSetup.wifiAPKey = txtAPWifiKey.getText();
			newDev.sysSetup.wifiStaSSID = txtSTAWifiSSID.getText();
			newDev.sysSetup.wifiStaKey = txtSTAWifiKey.getText();
			newDev.sysSetup.hideSsid = chckHideSsid.isSelected();
		} else {
			newDev.sysSetup.wifiMode = "OFF";
		}
		
		// APN settings are written only for mobile-network products.
		if (DevType.isSupportMobileNet(newDev.status.productID)) {
			newDev.sysSetup.apn = (String) combAPN.getSelectedItem();
			newDev.sysSetup.apnAuth = combAPNAuth.getSelectedIndex();
			newDev.sysSetup.apnUser = txtAPNUser.getText();
			newDev.sysSetup.apnPasswrod = txtAPNPassword.getText();
		} 
		
		newDev.sysSetup.lanIpAddr = txtLanIpAddr.getText();
		newDev.sysSetup.lanMarsk = txtLanMarsk.getText();
		newDev.sysSetup.lanDhcpEn = combLanDhcpEn.getSelectedIndex() == 0;
		// EthWan Enable gives ethWan 0. Disable with the separate-LAN box ticked gives 2, and
		// Disable alone gives 1.
		if (combEthWan.getSelectedIndex() == 0) {
			newDev.sysSetup.ethWan = 0;
		} else {
			if (chckTwoLan.isSelected()) {
				newDev.sysSetup.ethWan = 2;
			} else {
				newDev.sysSetup.ethWan = 1;
			}
		}
		
		newDev.sysSetup.networkMode = (String) combNetworkMode.getSelectedItem();
		newDev.sysSetup.portForwardEn = chckPortForwardEn.isSelected();
		newDev.sysSetup.longitude = EUtil.strTof(txtLongitude.getText());
		newDev.sysSetup.latitude = EUtil.strTof(txtLatitude.getText());
		
		if (newDev.sysSetup.wifiAPCh != 0) {
			newDev.sysSetup.wifiAPCh = combWiFiAPCH.getSelectedIndex();
		}
		
		// When the box is ticked, the stored rule type set by the out-rule dialog is kept.
		if (!chckInternetAccess.isSelected()) {
			newDev.sysSetup.outRuleType = 0;
		}
		
		newDev.sysSetup._4G_Only = chck4GOnly.isSelected();
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure with a single alert. Fields
	 * disabled by DHCP or Bridge mode are skipped; most other fields are checked whatever their
	 * state.
	 */
	private boolean updateCheck() {
		boolean check = DlgAlert.textCheckString(txtUser, 1, 29);
		if (!check) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.USER[Lang.lang], ">=1 <=29");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtPassword, 1, 29);
		if (!check) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.PASSWORD[Lang.lang], ">=1 <=29");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtHostName, 1, 29);
		if (!check) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.HOSTNAME[Lang.lang], ">=1 <=29");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// IP, mask and gateway are validated only while editable, that is with static addressing
		// in Router mode.
		if (txtIpAddress.isEnabled()) {
			check = DlgAlert.textCheckIP(txtIpAddress);
			if (!check) {
				String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.IPADRESS[Lang.lang]);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		if (txtMask.isEnabled()) {
			check = DlgAlert.textCheckIP(txtMask);
			if (!check) {
				String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.MASK[Lang.lang]);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		if (txtGateway.isEnabled()) {
			check = DlgAlert.textCheckIP(txtGateway);
			if (!check) {
				String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.GATEWAY[Lang.lang]);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		// The LAN address and mask are always validated as IP text.
		check = DlgAlert.textCheckIP(txtLanIpAddr);
		if (!check) {
			String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.LAN[Lang.lang] + " " + Lang.IPADRESS[Lang.lang]);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtLanMarsk);
		if (!check) {
			String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.LAN[Lang.lang] + " " + Lang.MASK[Lang.lang]);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// check dns
		String str = txtDns.getText();
		// An empty DNS is accepted; a non-blank one must pass the IP check.
		if (EUtil.isBlank(str) == false) {
			check = DlgAlert.textCheckIP(txtDns);
			if (!check) {
				String word = String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.DNS[Lang.lang]);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// check uart
		int maxSize = DevType.getBufferSize(device.status.productID);
		// The UART buffer must lie between 32 and the product's DevType.getBufferSize; the socket
		// buffer below uses the same range.
		check = DlgAlert.textCheckNumber(txtUartBufsize, 32, maxSize);
		if (!check) {
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "UART " + Lang.BUFSIZE[Lang.lang], ">=32 <=" + maxSize);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}

		// check socks
		String sockName = (String) comboSockName.getSelectedItem();
		// Socket checks run only when a socket is selected. The server address is checked for
		// spaces and length even when its field is locked.
		if (EUtil.isBlank(sockName) == false) {
			if (txtServAddress.getText().indexOf(" ") >= 0) {
				String[] word = new String[2];
				word[0] = "Server Address shall not include BLANK character!";
				word[1] = "服务器地址不能包含空格!";
				DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
				return false;
			}
			check = DlgAlert.textCheckString(txtServAddress, 1, 99);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}

			String sockProto = (String) combProtocol.getSelectedItem();
			// Server protocols need a non-zero local port, checked here by protocol name and again
			// below by index.
			if (sockProto.equals("TCP-SERVER") || sockProto.equals("UDP-SERVER")) {
				int port = EUtil.strToi(txtLocalPort.getText());
				if (port == 0) {
					String[] word = new String[2];
					word[0] = "Local Port can't be 0, when TCP-SERVER/UDP-SERVER!";
					word[1] = "TCP-SERVER/UDP-SERVER时,本地端口不能为0!";
					DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
					return false;
				}
			}

			int index = combProtocol.getSelectedIndex();
			// The server port is checked only while editable, and indexes 1, 3 and 4 also refuse
			// 0.
			if (txtServerPort.isEnabled()) {
				check = DlgAlert.textCheckNumber(txtServerPort, 0, 65535);
				if (!check) {
					String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.SERVPORT[Lang.lang], ">=0 <=65535");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
				String strPort = txtServerPort.getText();
				if ((index == 1 || index == 3 || index == 4) && strPort.equals("0")) {
					String[] word = new String[2];
					word[0] = "Server Port shall:!=0";
					word[1] = "服务器端口不能为0!";
					DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
					return false;
				}
			}

			check = DlgAlert.textCheckNumber(txtLocalPort, 0, 65535);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.LOCALPORT[Lang.lang], ">=0 <=65535");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			String strPort = txtLocalPort.getText();
			// Indexes 0, 2 and 5, which leave only the local port editable, refuse a local port of
			// 0.
			if ((index == 0 || index == 2 || index == 5) && strPort.equals("0")) {
				String[] word = new String[2];
				word[0] = "Local Port shall:!=0";
				word[1] = "本地端口不能为0!";
				DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.KEEPALIVE[Lang.lang], ">=0 <=10000000");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtTimeout, 0, 600);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.TIMEOUT[Lang.lang], ">=0 <=600");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}

			maxSize = DevType.getBufferSize(device.status.productID);
			check = DlgAlert.textCheckNumber(txtSockBufsize, 32, maxSize);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "SOCK " + Lang.BUFSIZE[Lang.lang], ">=32 <=" + maxSize);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// check WiFi
		if (pnlWifi.isVisible()) {
			// The checks use the raw mode index and run only while the panel is visible: 1 or 2
			// validate the STA fields, 0 or 2 the AP fields.
			int index = combWifiMode.getSelectedIndex();
			if (index == 1 || index == 2) {
				check = DlgAlert.textCheckString(txtSTAWifiSSID, 1, 32);
				if (!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "WiFi SSID", ">=1 <=32");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
				check = DlgAlert.textCheckHexString(txtSTAWifiKey, 0, 64);
				if (!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "WiFi " + Lang.WIFIKEY[Lang.lang], ">=0 <=64");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			}

			if (index == 0 || index == 2) {
				check = DlgAlert.textCheckString(txtAPWifiSSID, 1, 32);
				if (!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "WiFi SSID", ">=1 <=32");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
				// The AP key must be 8 to 64 characters by textCheckHexString, but an empty key
				// passes. Example: "abc" is rejected and "" is accepted.
				check = DlgAlert.textCheckHexString(txtAPWifiKey, 8, 64);
				if (!check) {
					String tmp = txtAPWifiKey.getText();
					if (tmp != null && !tmp.equals("")) {
						String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "WiFi " + Lang.WIFIKEY[Lang.lang], ">=8 <=64");
						DlgAlert.showCheckAlert(word, getBounds());
						return false;
					}
				}
			}
		}
		
		// check simPin
		if (combSimPin.getSelectedIndex() == 0) {
			// An enabled PIN must be 4 to 8 characters and pass EUtil.isNumber. Example: "1234"
			// passes and "123" fails on length.
			String code = txtSimPinCode.getText();
			int len = code.length();
			if (len < 4 || len > 8 || !EUtil.isNumber(code)) {
				String[] word = new String[2];
				word[0] = "Sim Pin Code shall:4~8 byte Number";
				word[1] = "Sim卡Pin码长度应为:4~8位数字";
				DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
				return false;
			}
		}
		
		// check mobile network
		String strTmp = (String)combAPN.getSelectedItem();
		// The APN, APN user and APN password are joined, and their total length is limited to 69.
		// Example: "cmnet", "user" and "pass" give 13 characters and pass.
		strTmp += ((txtAPNUser.getText() == null) ? "" : txtAPNUser.getText());
		strTmp += ((txtAPNPassword.getText() == null) ? "" : txtAPNPassword.getText());
		if (!EUtil.isBlank(strTmp)) {
			int len = strTmp.length();
			if (len > 69) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "APN/APNUser/APNPwd", "<=69");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Rejects WAN and LAN addressing whose EUtil.netZone results are equal or zero. The check is
	 * skipped when either IP field is disabled, as with DHCP or Bridge mode.
	 */
	private boolean lanWanIPCheck() {
		if (!txtIpAddress.isEnabled() || !this.txtLanIpAddr.isEnabled()) {
			return true;
		}

		String wanIp = txtIpAddress.getText();
		String wanMask = txtMask.getText();
		String lanIp = txtLanIpAddr.getText();
		String lanMask = txtLanMarsk.getText();

		long wanNet = EUtil.netZone(wanIp, wanMask);
		long lanNet = EUtil.netZone(lanIp, lanMask);
		if (wanNet == 0 || lanNet == 0 || wanNet == lanNet) {
			String word = Lang.ALERTSAMESUBNET[Lang.lang];
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}

		return true;
	}

	/**
	 * Validates the typed local port of the named socket. An unchanged port passes at once.
	 * Otherwise it must not equal the port of another TCP-SERVER, UDP-SERVER or TELNETD socket,
	 * nor an enabled telnet or web port.
	 */
	public boolean sockPortCheck(String sockName, int localPort) {
		SockSetup sock = device.findSockSetup(sockName);
		if (sock != null && sock.localPort == localPort) {
			return true;
		}

		int num = device.sockSetupList.size();
		for (int i = 0; i < num; i++) {
			final SockSetup temp = device.sockSetupList.get(i);
			// When no socket matches the name, every socket in the list is compared.
			if (sock == null || !sock.name.equals(temp.name)) {
				if (localPort == temp.localPort && (temp.protocol.equals("TCP-SERVER") || temp.protocol.equals("UDP-SERVER") || temp.protocol.equals("TELNETD"))) {
					String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], "SOCK " + temp.name);
					DlgAlert alter = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
					alter.setVisible(true);
					return false;
				}
			}
		}

		// Example: local port 80 with webEn true and webPort 80 fails with a "WebServer" alert.
		// The "TelnetD" label is chosen when the port equals telnetPort.
		if ((localPort == device.sysSetup.telnetPort && device.sysSetup.telnetEn) || (localPort == device.sysSetup.webPort && device.sysSetup.webEn)) {
			String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], localPort == device.sysSetup.telnetPort ? "TelnetD" : "WebServer");
			DlgAlert alter = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			alter.setVisible(true);
			return false;
		}

		return true;
	}
	
	/**
	 * Pending protocol settings start from the selected socket, so Confirm finds them by name.
	 */
	private SockSetup pendingSock() {
		String name = (String) comboSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		// No selection or an unknown name gives a blank setup carrying that name, or an empty
		// name.
		if (sock == null) {
			return new SockSetup(name == null ? "" : name, device.status.productID);
		}
		return SockSetup.clone(sock, device.status.productID);
	}

	/**
	 * Sets only the STA SSID field; no other field or model value changes.
	 */
	public void setSTAWifiSsid(String ssid) {
		txtSTAWifiSSID.setText(ssid);
	}
	
	/**
	 * Checks a socket's stored local port against the live socket list, skipping sockets with the
	 * same name and any socket on port 0. Unlike sockPortCheck, a clash with a socket of any
	 * protocol fails.
	 */
	private boolean checkLocalPort(SockSetup sock) {
		if (sock.localPort == 0) {
			return true;
		}
		
		ArrayList<SockSetup> list = device.sockSetupList;
		for (int i = 0; i < list.size(); i++) {
			SockSetup tmp = list.get(i);
			if (tmp.localPort == 0) {
				continue;
			}
			// Example: a new socket on port 8899 fails while another socket already uses 8899.
			// Port 0 on either side never clashes.
			if (tmp.localPort == sock.localPort && !sock.name.equals(tmp.name)) {
				return false;
			}
		}
		return true;
	}
}
