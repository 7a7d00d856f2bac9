/*
 * Builds a modal Swing dialog that reads one device's configuration, lets the user edit its
 * system, UART, socket and network settings, and writes the edits back. The constructor lays out
 * four titled panels and a button panel. It then calls _init, which makes this dialog the shared
 * instance, fills the UART and socket selectors and, after a 500 delay on a Timer, asks the device
 * for its configuration; on success viewUpdate copies the device fields into the widgets. Item
 * listeners on the UART number, UART protocol, socket name, protocol and dependent combos run
 * handlers that reload values and switch which widgets are usable. Confirm runs updateCheck, then
 * clones the device, merges any sub-dialog socket edits held in sockHttpNew, validates, fills the
 * clone with deviceUpdate and sends it with doSetConfig. The device itself is overwritten only
 * when the callback reports state 0.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;
import iotservice.ui.serial.DlgRegistMode;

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
 * The static instance field holds the last dialog set up by _init. Listeners use it for alert
 * bounds and to hide the dialog after a save, so only one editor is expected to be open at a time.
 */
public class DlgEditGprs extends JDialog {

	/**
	 * Assigned in _init and not reset anywhere in this class, so after the dialog is hidden it
	 * still refers to that dialog until another one is constructed.
	 */
	static DlgEditGprs 		instance = null;
	/**
	 * Stays false while the constructor wires listeners. combUartNoChanged, comboSockNameChanged
	 * and combProtocolChanged return early until _init sets it, so selection events fired during
	 * layout do not read uartSetup or socket data.
	 */
	private boolean			inited = false;
	

	/**
	 * Returns the dialog last registered by _init, or null if none has been built yet.
	 */
	public static DlgEditGprs sharedInstance(){
		return instance;
	}
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtWelcome;
	private JTextField txtHostName;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combFlowCtrl;
	private JComboBox<String> combUartNo;
	private JTextField txtServAddress;
	private JTextField txtServerPort;
	private JTextField txtSockBurstTimeout;
	JComboBox<String> comboSockName;
	private JComboBox<String> combProtocol;
	private JComboBox<String> combRout;
	private JButton btnHttp;
	/**
	 * The device being edited. Edits are applied to a clone and reach this object only through
	 * device.copy in the state 0 callback of doSetConfig.
	 */
	Device	device;
	/**
	 * Route names for the currently loaded socket, rebuilt by comboSockNameChanged. Index i here
	 * is index i in combRout, which cnvFromRout, cnvToRout and deviceUpdate all rely on.
	 */
	private String[]	strRout;
	/**
	 * Socket names in the same order as comboSockName's model, so deviceUpdate can turn the
	 * selected index back into a name.
	 */
	private String[]	strSockName;
	/**
	 * Absolute path of the file last chosen for import.
	 */
	protected String fileName;
	private JTextField txtUartHeartBeatTime;
	private JTextField txtUartHeartBeatCode;
	private JTextField txtSockHeartBeatTime;
	JTextField txtSockHeartBeatCode;
	JTextField txtRegistCode;
	private JTextField txtDataTagCode;
	private JComboBox<String> combUartProto;
	private JComboBox<String> combRegistMode;
	private JComboBox<String> combSockConnMode;
	private JComboBox<String> combDataTagEn;
	private JTextField txtIOTTimeStartHour;
	private JTextField txtIOTTimeStartMin;
	private JTextField txtIOTTimeEndHour;
	private JTextField txtIOTTimeEndMin;
	private JButton btnRegistCode;
	private JTextField txtLongitude;
	private JTextField txtLatitude;
	/**
	 * Working clone of the selected socket made by the pen button for the protocol sub-dialogs.
	 * Confirm merges it into the cloned device only while its name still matches the selected
	 * socket and its protocol still matches the selected protocol.
	 */
	private  SockSetup 	sockHttpNew;
	private JTextField txtAPNPasswd;
	private JTextField txtSMSID;
	private JTextField txtSMSPhone;
	private JTextField txtAPNUser;
	private JComboBox<String> combSMSStatus;
	private JComboBox<String> combAPN;
	private JComboBox<String> combSecurity;
	private JButton btnHBCode;
	private JButton btnHis;
	private JTextField txtSecuKey;
	private JComboBox<String> combOfflineBuffer;
	private JCheckBox chckModbusTime;
	/**
	 * Set when the script dialog reports a reset; the dialog then hides itself and a caller can
	 * read this flag afterwards.
	 */
	public	boolean	reseted = false;
	private JTextField txtModbusTime;
	
	/**
	 * Create the dialog.
	 */
	public DlgEditGprs(Rectangle clientBounds, Device dev) {

		// All panels use null layouts with absolute bounds, so every widget position is fixed by
		// hand. The product-dependent combo models, such as baud rate and data bits, are read from
		// dev.status.productID here, so dev must already carry its status when the dialog is
		// built.
		device = dev;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);;
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The fixed 688 by 703 size is set first so that uiBoundFit has a size to recentre on the
		// centre of clientBounds.
		setBounds(100, 100, 688, 703);
		
		setBounds(EUtil.uiBoundFit(clientBounds.getCenterX(), clientBounds.getCenterY(), this.getBounds()));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(10, 10, 317, 188);
		contentPanel.add(panel);
		
		JLabel lblWelcome = new JLabel(Lang.WELCOME[Lang.lang] + ":");
		lblWelcome.setBounds(14, 29, 76, 15);
		panel.add(lblWelcome);
		
		txtWelcome = new JTextField();
		txtWelcome.setHorizontalAlignment(SwingConstants.RIGHT);
		txtWelcome.setColumns(10);
		txtWelcome.setBounds(107, 26, 196, 21);
		panel.add(txtWelcome);
		
		JLabel lblSleepTime = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
		lblSleepTime.setBounds(14, 60, 88, 15);
		panel.add(lblSleepTime);
		
		txtHostName = new JTextField();
		txtHostName.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHostName.setColumns(10);
		txtHostName.setBounds(107, 57, 196, 21);
		panel.add(txtHostName);
		
		JLabel label_2 = new JLabel(Lang.IOTTIME[Lang.lang] + ":");
		label_2.setBounds(12, 157, 76, 15);
		panel.add(label_2);
		
		txtIOTTimeStartHour = new JTextField();
		txtIOTTimeStartHour.setText("0");
		txtIOTTimeStartHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeStartHour.setColumns(10);
		txtIOTTimeStartHour.setBounds(139, 154, 25, 21);
		panel.add(txtIOTTimeStartHour);
		
		txtIOTTimeStartMin = new JTextField();
		txtIOTTimeStartMin.setText("0");
		txtIOTTimeStartMin.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeStartMin.setColumns(10);
		txtIOTTimeStartMin.setBounds(178, 154, 25, 21);
		panel.add(txtIOTTimeStartMin);
		
		JLabel label_3 = new JLabel("~");
		label_3.setHorizontalAlignment(JLabel.CENTER);
		label_3.setBounds(209, 155, 25, 18);
		panel.add(label_3);
		
		txtIOTTimeEndHour = new JTextField();
		txtIOTTimeEndHour.setText("0");
		txtIOTTimeEndHour.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeEndHour.setColumns(10);
		txtIOTTimeEndHour.setBounds(239, 154, 25, 21);
		panel.add(txtIOTTimeEndHour);
		
		JLabel label_4 = new JLabel(":");
		label_4.setBounds(266, 155, 8, 18);
		panel.add(label_4);
		
		txtIOTTimeEndMin = new JTextField();
		txtIOTTimeEndMin.setText("0");
		txtIOTTimeEndMin.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIOTTimeEndMin.setColumns(10);
		txtIOTTimeEndMin.setBounds(278, 154, 25, 21);
		panel.add(txtIOTTimeEndMin);
		
		JLabel label_5 = new JLabel(":");
		label_5.setBounds(167, 155, 8, 18);
		panel.add(label_5);
		
		JLabel label_6 = new JLabel(Lang.LONGITUDE[Lang.lang] + ":");
		label_6.setBounds(14, 91, 88, 15);
		panel.add(label_6);
		
		txtLongitude = new JTextField();
		txtLongitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLongitude.setColumns(10);
		txtLongitude.setBounds(107, 88, 196, 21);
		panel.add(txtLongitude);
		
		JLabel label_12 = new JLabel(Lang.LATITUDE[Lang.lang] + ":");
		label_12.setBounds(14, 122, 88, 15);
		panel.add(label_12);
		
		txtLatitude = new JTextField();
		txtLatitude.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLatitude.setColumns(10);
		txtLatitude.setBounds(107, 119, 196, 21);
		panel.add(txtLatitude);
		
		JPanel panel_1 = new JPanel();
		panel_1.setLayout(null);
		panel_1.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_1.setBounds(10, 199, 317, 352);
		contentPanel.add(panel_1);
		
		JLabel label_7 = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		label_7.setBounds(14, 51, 76, 15);
		panel_1.add(label_7);
		
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(dev.status.productID)));
		// Index 5 is only the starting choice; viewUpdate replaces it with the device's own value
		// after the configuration is read.
		combBaudrate.setSelectedIndex(5);
		combBaudrate.setBounds(166, 48, 137, 21);
		panel_1.add(combBaudrate);
		
		JLabel label_8 = new JLabel(Lang.DATABITS[Lang.lang] + ":");
		label_8.setBounds(14, 81, 76, 15);
		panel_1.add(label_8);
		
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.status.productID)));
		combDatabits.setBounds(166, 78, 137, 21);
		panel_1.add(combDatabits);
		
		JLabel label_9 = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
		label_9.setBounds(14, 111, 76, 15);
		panel_1.add(label_9);
		
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrStopbits()));
		combStopbits.setBounds(166, 108, 137, 21);
		panel_1.add(combStopbits);
		
		JLabel label_10 = new JLabel(Lang.PARITY[Lang.lang] + ":");
		label_10.setBounds(14, 141, 76, 15);
		panel_1.add(label_10);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrParity()));
		combParity.setBounds(166, 138, 137, 21);
		panel_1.add(combParity);
		
		JLabel label_11 = new JLabel(Lang.FLOWCTRL[Lang.lang] + ":");
		label_11.setBounds(14, 171, 94, 15);
		panel_1.add(label_11);
		
		combFlowCtrl = new JComboBox<String>();
		// Positions in this list are what DevHelper.cnvFromFlowCtrl and cnvToFlowCtrl translate to
		// and from, so reordering the entries changes the value sent to the device.
		combFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "FlowCtrl", "Half-Duplex"}));
		combFlowCtrl.setSelectedIndex(1);
		combFlowCtrl.setBounds(166, 168, 137, 21);
		panel_1.add(combFlowCtrl);
		
		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 21, 76, 15);
		panel_1.add(lblUartNo);
		
		combUartNo = new JComboBox<String>();
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED is handled, because a change of selection also fires DESELECTED
				// for the old item, which would otherwise run the reload a second time.
				if(e.getStateChange() == ItemEvent.SELECTED){
					combUartNoChanged();
				}
			}
		});
		combUartNo.setBounds(166, 18, 137, 21);
		panel_1.add(combUartNo);
		
		JLabel lblUartProto = new JLabel(Lang.UARTPROTO[Lang.lang] + ":");
		lblUartProto.setBounds(14, 201, 117, 15);
		panel_1.add(lblUartProto);
		
		combUartProto = new JComboBox<String>();
		// Index 0 stands for NONE and index 1 for Modbus in viewUpdate, combUartNoChanged and
		// deviceUpdate, so the order of these two items matters.
		combUartProto.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "Modbus"}));
		combUartProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					combUartProtoChanged();
				}
			}
		});
		combUartProto.setSelectedIndex(0);
		combUartProto.setBounds(166, 198, 137, 21);
		panel_1.add(combUartProto);
		
		JLabel lblHearbeatTime = new JLabel(Lang.HEARTBEATTIME[Lang.lang] + ":");
		lblHearbeatTime.setBounds(14, 261, 104, 15);
		panel_1.add(lblHearbeatTime);
		
		txtUartHeartBeatTime = new JTextField();
		txtUartHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatTime.setColumns(10);
		txtUartHeartBeatTime.setBounds(120, 258, 183, 21);
		panel_1.add(txtUartHeartBeatTime);
		
		JLabel lblHearbeatCode = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		lblHearbeatCode.setBounds(14, 291, 104, 15);
		panel_1.add(lblHearbeatCode);
		
		txtUartHeartBeatCode = new JTextField();
		txtUartHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartHeartBeatCode.setColumns(10);
		txtUartHeartBeatCode.setBounds(149, 288, 154, 21);
		panel_1.add(txtUartHeartBeatCode);
		
		JButton btnUartHBCode = new JButton("...");
		btnUartHBCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The code dialog is seeded with the current text, and its result replaces the
				// field only if the user confirms.
				DlgRegistMode   dlg = new DlgRegistMode(getBounds(), txtUartHeartBeatCode.getText(), device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm){
					txtUartHeartBeatCode.setText(dlg.registCode);
				}
			}
		});
		btnUartHBCode.setBounds(120, 285, 25, 27);
		panel_1.add(btnUartHBCode);
		
		JLabel lblOfflineBuffer = new JLabel(Lang.OFFLINEBUFFER[Lang.lang] + ":");
		lblOfflineBuffer.setBounds(14, 321, 117, 15);
		panel_1.add(lblOfflineBuffer);
		
		combOfflineBuffer = new JComboBox<String>();
		// viewUpdate and deviceUpdate map index 0 to offlineBuffer true and index 1 to false, so
		// Enable must stay first.
		combOfflineBuffer.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combOfflineBuffer.setSelectedIndex(1);
		combOfflineBuffer.setBounds(166, 318, 137, 21);
		panel_1.add(combOfflineBuffer);
		
		chckModbusTime = new JCheckBox("Auto");
		chckModbusTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chckModbusTimeChanged();
			}
		});
		// Starts checked and disabled; combUartProtoChanged enables it only while the UART
		// protocol is Modbus.
		chckModbusTime.setSelected(true);
		chckModbusTime.setEnabled(false);
		chckModbusTime.setBounds(176, 225, 68, 27);
		panel_1.add(chckModbusTime);
		
		txtModbusTime = new JTextField();
		txtModbusTime.setText("0");
		txtModbusTime.setHorizontalAlignment(SwingConstants.RIGHT);
		// Stays disabled with text 0 unless Modbus is chosen and Auto is unchecked. updateCheck
		// validates it only while enabled, so the 0 that deviceUpdate then stores as modbusTime is
		// never range-checked.
		txtModbusTime.setEnabled(false);
		txtModbusTime.setEditable(false);
		txtModbusTime.setColumns(10);
		txtModbusTime.setBounds(248, 228, 55, 21);
		panel_1.add(txtModbusTime);
		
		JLabel lblModbusTimeout = new JLabel(Lang.MODBUSTIME[Lang.lang] + "(ms):");
		lblModbusTimeout.setBounds(14, 231, 163, 15);
		panel_1.add(lblModbusTimeout);
		
		JPanel panel_2 = new JPanel();
		panel_2.setLayout(null);
		panel_2.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_2.setBounds(341, 10, 327, 440);
		contentPanel.add(panel_2);
		
		JLabel label_13 = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		label_13.setBounds(10, 30, 117, 15);
		panel_2.add(label_13);
		
		comboSockName = new JComboBox<String>();
		comboSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					comboSockNameChanged();
				}
			}
		});
		comboSockName.setBounds(168, 27, 145, 21);
		panel_2.add(comboSockName);
		
		JLabel label_14 = new JLabel(Lang.PROTO[Lang.lang] + ":");
		label_14.setBounds(10, 57, 76, 15);
		panel_2.add(label_14);
		
		combProtocol = new JComboBox<String>();
		combProtocol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					combProtocolChanged();
				}
			}
		});
		combProtocol.setBounds(134, 54, 179, 21);
		panel_2.add(combProtocol);
		
		JLabel label_15 = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		label_15.setBounds(10, 84, 95, 15);
		panel_2.add(label_15);
		
		txtServAddress = new JTextField();
		txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServAddress.setColumns(10);
		txtServAddress.setBounds(116, 81, 197, 21);
		panel_2.add(txtServAddress);
		
		JLabel label_16 = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		label_16.setBounds(10, 111, 95, 15);
		panel_2.add(label_16);
		
		txtServerPort = new JTextField();
		txtServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServerPort.setColumns(10);
		txtServerPort.setBounds(116, 108, 197, 21);
		panel_2.add(txtServerPort);
		
		JLabel lblBurstTimeout = new JLabel(Lang.BURSTTIME[Lang.lang] + ":");
		lblBurstTimeout.setBounds(10, 165, 104, 15);
		panel_2.add(lblBurstTimeout);
		
		txtSockBurstTimeout = new JTextField();
		// Starts disabled; combProtocolChanged and combSockConnModeChanged decide when it becomes
		// usable.
		txtSockBurstTimeout.setEnabled(false);
		txtSockBurstTimeout.setEditable(false);
		txtSockBurstTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockBurstTimeout.setColumns(10);
		txtSockBurstTimeout.setBounds(116, 162, 197, 21);
		panel_2.add(txtSockBurstTimeout);
		
		JLabel label_20 = new JLabel(Lang.ROUT[Lang.lang] + ":");
		label_20.setBounds(10, 192, 95, 15);
		panel_2.add(label_20);
		
		combRout = new JComboBox<String>();
		combRout.setBounds(134, 189, 179, 21);
		panel_2.add(combRout);
		
		btnHttp = new JButton("");
		btnHttp.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Edits are made on a clone of the stored socket, never on the device, so
				// sub-dialog changes live only in sockHttpNew until Confirm merges them. The
				// clone's protocol is overwritten with the combo choice first, so picking a new
				// protocol and pressing the pen opens that protocol's editor. Protocols other than
				// HTTP, WEBSOCKET, MQTT and ALI-IOT open nothing, and a socket name missing from
				// the device does nothing at all.
				String		sockName = (String)comboSockName.getSelectedItem();
				SockSetup	sock = device.findSockSetup(sockName);
				if(sock != null){
					sockHttpNew = SockSetup.clone(sock, device.status.productID);
					String proto = (String)combProtocol.getSelectedItem();
					sockHttpNew.protocol = proto;
					if(proto.equalsIgnoreCase("HTTP")){			
						DlgHttpHead httpDlg = new DlgHttpHead(getBounds(), sockHttpNew);
						httpDlg.setVisible(true);
					}else if(proto.equalsIgnoreCase("WEBSOCKET")){
						DlgWSHead	dlg = new DlgWSHead(getBounds(), sockHttpNew);
						dlg.setVisible(true);
					}else if(proto.equalsIgnoreCase("MQTT")){
						DlgMqttHead dlg = new DlgMqttHead(getBounds(), sockHttpNew, dev.status.productID);
						dlg.setVisible(true);
					}else if(proto.equalsIgnoreCase("ALI-IOT")){
						DlgAlitHead dlg = new DlgAlitHead(getBounds(), sockHttpNew);
						dlg.setVisible(true);
					}
				}
			}
		});
		btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
		btnHttp.setBounds(102, 52, 25, 25);
		panel_2.add(btnHttp);
		
		JLabel lblConnectMode = new JLabel(Lang.CONNECTMODE[Lang.lang] + ":");
		lblConnectMode.setBounds(10, 138, 104, 15);
		panel_2.add(lblConnectMode);
		
		combSockConnMode = new JComboBox<String>();
		combSockConnMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					combSockConnModeChanged();
				}
			}
		});
		// The item texts are matched against sock.connectMode by setSelectedItem, and deviceUpdate
		// compares the chosen text with Burst, so they must match the stored strings exactly.
		combSockConnMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Always", "Burst"}));
		combSockConnMode.setSelectedIndex(0);
		combSockConnMode.setBounds(134, 135, 179, 21);
		panel_2.add(combSockConnMode);
		
		JLabel label = new JLabel(Lang.HEARTBEATTIME[Lang.lang] + ":");
		label.setBounds(10, 219, 104, 15);
		panel_2.add(label);
		
		txtSockHeartBeatTime = new JTextField();
		txtSockHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatTime.setColumns(10);
		txtSockHeartBeatTime.setBounds(116, 216, 197, 21);
		panel_2.add(txtSockHeartBeatTime);
		
		JLabel label_1 = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		label_1.setBounds(10, 246, 104, 15);
		panel_2.add(label_1);
		
		txtSockHeartBeatCode = new JTextField();
		txtSockHeartBeatCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockHeartBeatCode.setColumns(10);
		txtSockHeartBeatCode.setBounds(144, 243, 169, 21);
		panel_2.add(txtSockHeartBeatCode);
		
		JLabel lblRegistMode = new JLabel(Lang.REGISTMODE[Lang.lang] + ":");
		lblRegistMode.setBounds(10, 273, 95, 15);
		panel_2.add(lblRegistMode);
		
		combRegistMode = new JComboBox<String>();
		// The listener is a separate class given this dialog. combRegistModeChanged and the other
		// handlers it may call are package-private rather than private for that reason.
		combRegistMode.addItemListener(new DlgEditGprs$9(this));
		// The selected index is stored directly as sock.registMode, so index 0, Disable, is what
		// combRegistModeChanged and deviceUpdate treat as off.
		combRegistMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Link", "Data", "Both"}));
		combRegistMode.setBounds(134, 270, 179, 21);
		panel_2.add(combRegistMode);
		
		JLabel lblRegistCode = new JLabel(Lang.REGISTCODE[Lang.lang] + ":");
		lblRegistCode.setBounds(10, 300, 104, 15);
		panel_2.add(lblRegistCode);
		
		txtRegistCode = new JTextField();
		txtRegistCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtRegistCode.setColumns(10);
		txtRegistCode.setBounds(144, 297, 169, 21);
		panel_2.add(txtRegistCode);
		
		JLabel lblDatatag = new JLabel(Lang.DATATAGEN[Lang.lang] + ":");
		lblDatatag.setBounds(10, 327, 95, 15);
		panel_2.add(lblDatatag);
		
		combDataTagEn = new JComboBox<String>();
		combDataTagEn.addItemListener(new DlgEditGprs$10(this));
		// Index 0 means dataTagEn true in comboSockNameChanged and deviceUpdate, so Enable must
		// stay first.
		combDataTagEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combDataTagEn.setBounds(134, 324, 179, 21);
		panel_2.add(combDataTagEn);
		
		txtDataTagCode = new JTextField();
		txtDataTagCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDataTagCode.setColumns(10);
		txtDataTagCode.setBounds(116, 351, 197, 21);
		panel_2.add(txtDataTagCode);
		
		JLabel lblDataTagCode = new JLabel(Lang.DATATAG[Lang.lang] + ":");
		lblDataTagCode.setBounds(10, 354, 104, 15);
		panel_2.add(lblDataTagCode);
		
		btnRegistCode = new JButton("...");
		btnRegistCode.addActionListener(new DlgEditGprs$11(this));
		btnRegistCode.setBounds(115, 294, 25, 27);
		panel_2.add(btnRegistCode);
		
		btnHBCode = new JButton("...");
		btnHBCode.addActionListener(new DlgEditGprs$12(this));
		btnHBCode.setBounds(116, 240, 25, 27);
		panel_2.add(btnHBCode);
		
		JLabel lblSecurity = new JLabel(Lang.SECURITY[Lang.lang] + ":");
		lblSecurity.setBounds(10, 381, 95, 15);
		panel_2.add(lblSecurity);
		
		combSecurity = new JComboBox<String>();
		combSecurity.addItemListener(new DlgEditGprs$13(this));
		// Items are matched by name against sock.security. updateCheck treats index 1 as AES with
		// a 16-character key and index 2 as DES3 with a 24-character key.
		combSecurity.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "AES", "DES3"}));
		combSecurity.setBounds(134, 378, 179, 21);
		panel_2.add(combSecurity);
		
		JLabel lblSecurityKey = new JLabel(Lang.SECUKEY[Lang.lang] + ":");
		lblSecurityKey.setBounds(10, 408, 104, 15);
		panel_2.add(lblSecurityKey);
		
		txtSecuKey = new JTextField();
		txtSecuKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSecuKey.setColumns(10);
		txtSecuKey.setBounds(116, 405, 197, 21);
		panel_2.add(txtSecuKey);
		// Hidden until a socket is loaded. comboSockNameChanged and combProtocolChanged show it
		// only for protocols that have a sub-dialog.
		btnHttp.setVisible(false);
		
		{
			JPanel panel_3 = new JPanel();
			panel_3.setLayout(null);
			panel_3.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panel_3.setBounds(10, 545, 317, 110);
			contentPanel.add(panel_3);
			{
				JButton button = new JButton(Lang.CONFIRM[Lang.lang]);
        		// A device flagged cfgProtected gets a disabled Confirm button, so no settings can
        		// be written from this dialog.
        		if(device.status.cfgProtected){
        			button.setEnabled(false);
        		}
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// Input is validated before the confirmation alert, so bad values are
						// reported without asking first. After the user confirms, all edits go
						// into a clone of the device, so a rejected or failed write leaves device
						// unchanged.
						boolean check = updateCheck();
						if(!check) return;
						DlgAlert alert = new DlgAlert(instance.getBounds(),
								3, 
								Lang.ALERTCONFIRM[Lang.lang],
								Lang.ALERTDOCONFIG[Lang.lang],
								new DlgAlertCB(){
									public void cb(int state) {
										if(state == 1){
											System.out.println("Alert Confirmed");
											// update device config & status firstly
											Device	newDev = Device.clone(device); 
											// Sub-dialog edits are merged only when sockHttpNew
											// was made for the socket that is still selected. If
											// the user used the pen button and then switched
											// sockets, those edits are dropped here.
											String sName = (String)comboSockName.getSelectedItem();
											SockSetup sock = null;
											if(sockHttpNew != null && sName.equals(sockHttpNew.name)){							
												sock =  newDev.findSockSetup(sockHttpNew.name);
												// If the clone has no socket by that name, a new
												// SockSetup is added to the clone's list so the
												// merge has a target.
												if(sock == null){
													sock = new SockSetup(sockHttpNew.name, device.status.productID);
													newDev.sockSetupList.add(sock);
												}
												
												if(sock != null){	
													String proto = (String)combProtocol.getSelectedItem();
													// Each copy needs both conditions: the sub-dialog
													// edited this protocol, and the combo still shows
													// it. For example, editing MQTT and then switching
													// the combo to TCP-CLIENT merges nothing.
													if(sock != null && sockHttpNew.protocol.equalsIgnoreCase("HTTP") && sockHttpNew.protocol.equalsIgnoreCase(proto)){
														sock.copyHttp(sockHttpNew);
													}else if(sock != null && sockHttpNew.protocol.equalsIgnoreCase("WEBSOCKET") && sockHttpNew.protocol.equalsIgnoreCase(proto)){
														sock.copyWebsocket(sockHttpNew);
													}else if(sock != null && sockHttpNew.protocol.equalsIgnoreCase("MQTT") && sockHttpNew.protocol.equalsIgnoreCase(proto)){
														sock.copyMqtt(sockHttpNew);
													}else if(sock != null && sockHttpNew.protocol.equalsIgnoreCase("ALI-IOT") && sockHttpNew.protocol.equalsIgnoreCase(proto)){
														sock.copyAliiot(sockHttpNew);
													}
												}
											}else{	
												sock = newDev.findSockSetup(sName);
											}
											// Runs on the clone's socket before deviceUpdate, so
											// it sees the socket's existing localPort, not the 0
											// that deviceUpdate writes later. A clash shows an
											// alert and stops the save.
											if(sock != null && !checkLocalPort(sock)){
												DlgAlert alert = new DlgAlert(instance.getBounds(),
														1,
														Lang.ALERT[Lang.lang],
														Lang.ALERTSAMELOCALPORT[Lang.lang],
														null);
												alert.setVisible(true);
												return;
											}
											// checkProto2 stops the save only when the chosen
											// protocol is unchanged and its required sub-dialog
											// fields are blank; it shows its own alert.
											if(!checkProto2(newDev)){
												return;
											}
											// Widget values are copied into the clone only after
											// both checks pass, so a failed check leaves the clone
											// partly merged but never sent.
											deviceUpdate(newDev);
											// The waiting view is shown before the command is
											// sent, and the callback hides it first on every path.
											Waiting.showView(getBounds(), 35000, instance, device.status.mac);
											device.doSetConfig(10000,
												new JcmdCB(){
													@Override
													public void cb(int state) {
														Waiting.hideView();
														// State 0 copies the clone into device, hides the
														// dialog and refreshes the status view. State 8 only
														// hides the waiting view and keeps the dialog open
														// for another try. Any other state hides the dialog
														// without copying anything.
														if(state == 0){
															device.copy(newDev);
															instance.setVisible(false);
															DlgHelper.udpateDlgStatus(device);
														}else if(state != 8){
															System.out.println("Update Do nothing!");
															instance.setVisible(false);
														}
													}
												},
												newDev);	
										}else{
											System.out.println("Alert Canceled");
										}
									}
								});
						alert.setVisible(true);
					}
				});
				button.setBounds(28, 10, 117, 23);
				panel_3.add(button);
			}
			{
				JButton button2 = new JButton(Lang.EXPORT[Lang.lang]);
				// Export is offered only for products that DevType.XmlSupport accepts.
				if(!DevType.XmlSupport(dev.status.productID)){
					button2.setEnabled(false);
				}
				button2.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent arg0) {		
						// The chooser starts in the data folder under the work home and filters
						// for xml files.
						JFileChooser jfc=new JFileChooser();
						jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						String workHome = EUtil.getWorkHome();
				        File dir = new File(workHome + "/data/");
						jfc.setCurrentDirectory(dir);
						FileNameExtensionFilter filter  = new FileNameExtensionFilter(".xml", "xml");
						jfc.setFileFilter(filter);
						int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
						 if (state != JFileChooser.APPROVE_OPTION){
				        	 return;
				         }
						File file=jfc.getSelectedFile();
						if(file != null){
							String name = file.getAbsolutePath();
							int len = name.length();
							// .xml is appended when the path does not already end with it. For
							// example, /home/u/cfg becomes /home/u/cfg.xml, while /home/u/cfg.xml
							// is kept as it is. The comparison is case-sensitive.
							if(!(name.substring(len - 4).equals(".xml"))){
								name = name + ".xml";
							}
							Waiting.showView(getBounds(), 40000, instance, device.status.mac);
							device.doGetConfigXml(10000, new JcmdCB() {	
								@Override
								public void cb(int state) {
									Waiting.hideView();
									// The result alert is built inside invokeLater, so it is
									// created on the Swing event thread whichever thread runs the
									// callback.
									SwingUtilities.invokeLater(()->{
										DlgAlert alert = null;
										if(state == 0){
											alert = new DlgAlert(getBounds(),
													2,
													Lang.INFOMATION[Lang.lang],
													Lang.ALERTEXPORTOK[Lang.lang],
													null);
										}else{
											alert = new DlgAlert(getBounds(),
													2,
													Lang.INFOMATION[Lang.lang],
													Lang.ALERTEXPORTFAIL[Lang.lang],
													null);
										}
										alert.setVisible(true);
									});
									
								}
							}, name);
						}
					}
				});
				button2.setBounds(28, 70, 117, 23);
        		panel_3.add(button2);
			}
			{
				JButton button3 = new JButton(Lang.IMPORT[Lang.lang]);
				// Import is blocked for protected devices as well as for products without XML
				// support.
				if(dev.status.cfgProtected || !DevType.XmlSupport(dev.status.productID)){
					button3.setEnabled(false);
				}
				button3.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						JFileChooser jfc=new JFileChooser();
						jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						String workHome = EUtil.getWorkHome();
				        File dir = new File(workHome + "/data/");
						jfc.setCurrentDirectory(dir);
						FileNameExtensionFilter filter  = new FileNameExtensionFilter(".xml", "xml");
						jfc.setFileFilter(filter);
						int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
						 if (state != JFileChooser.APPROVE_OPTION){
				        	 return;
				         }
						File file=jfc.getSelectedFile();
						// A missing selection, a path that does not exist, or a directory gets an
						// alert instead of being sent to the device.
						if(file == null || !file.exists() || !file.isFile()){
							DlgAlert dlg = new DlgAlert(getBounds(),
									1,
									Lang.ALERT[Lang.lang],
									Lang.ALERTSELECTFILE[Lang.lang],
									null);
							dlg.setVisible(true);
						}else{
							String name = file.getAbsolutePath();
							fileName = name;
							String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], file.getName());
							DlgAlert alert = new DlgAlert(getBounds(),
									3, 
									Lang.ALERTCONFIRM[Lang.lang],
									word,
									new DlgAlertCB(){
										public void cb(int state) {
											if(state == 1){
												// Only state 0 is acted on: the finished alert is
												// shown, this dialog is hidden, and an open status
												// dialog is hidden too. Any other state shows
												// nothing.
												device.doSetConfigXml(60000, new JcmdCB() {
													@Override
													public void cb(int state) {
														if(state == 0){
															DlgAlert alert = new DlgAlert(getBounds(),
																	2, 
																	Lang.ALERTCONFIRM[Lang.lang],
																	Lang.ALERTIMPORTFINISHED[Lang.lang],
																	null);
															alert.setVisible(true);
															instance.setVisible(false);
															DlgStatusGprs status = DlgStatusGprs.sharedInstance();
															if(status != null && status.isVisible()){
																status.setVisible(false);
															}
														}
													}
												}, name);
											}
										}
								});
								alert.setVisible(true);
						}
					}
				});
				button3.setBounds(28, 40, 117, 23);
				panel_3.add(button3);
			}
			{
				JButton button4 = new JButton(Lang.CANCEL[Lang.lang]);
				button4.addActionListener(new DlgEditGprs$17(this));
				button4.setBounds(175, 10, 117, 23);
				panel_3.add(button4);
			}	
			
			{
				JButton btnVcom = new JButton(Lang.VPATH[Lang.lang]);
				// The virtual path button is disabled for protected devices and for products that
				// DevType.isNBSerial accepts.
				if(dev.status.cfgProtected || DevType.isNBSerial(dev.status.productID)){
					btnVcom.setEnabled(false);
				}
				btnVcom.addActionListener(new DlgEditGprs$18(this));
				btnVcom.setBounds(175, 40, 117, 23);
				panel_3.add(btnVcom);
			}	
			btnHis = new JButton(Lang.SCRIPT[Lang.lang]);
			btnHis.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DlgHisPara dlg = new DlgHisPara(getBounds(), device);
					dlg.setVisible(true);
					// If the script dialog reports a reset, the flag is passed on and this dialog
					// closes itself, so its loaded values are not used again.
					if(dlg.reseted){
						reseted = true;
						setVisible(false);
					}
				}
			});
			btnHis.setBounds(175, 70, 117, 23);
			panel_3.add(btnHis);
			// The script button is enabled only when DevType.hisSupport accepts the product.
			if(DevType.hisSupport(dev.status.productID)){
				btnHis.setEnabled(true);
			}else{
				btnHis.setEnabled(false);
			}
		}
		
		JPanel panel_4 = new JPanel();
		panel_4.setLayout(null);
		panel_4.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.NETWORK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_4.setBounds(341, 453, 327, 202);
		contentPanel.add(panel_4);
		
		JLabel lblApn = new JLabel("APN:");
		lblApn.setBounds(16, 33, 76, 15);
		panel_4.add(lblApn);
		
		JLabel lblApnUser = new JLabel("APN " + Lang.USER[Lang.lang] + ":");
		lblApnUser.setBounds(16, 61, 76, 15);
		panel_4.add(lblApnUser);
		
		combAPN = new JComboBox<String>();
		combAPN.setModel(new DefaultComboBoxModel<String>(new String[] {"CMNET", "3GNET", "CTNET"}));
		// Editable, so any APN text can be entered. viewUpdate can show a stored APN that is not
		// one of the three listed, and deviceUpdate saves whatever item is shown.
		combAPN.setEditable(true);
		combAPN.setBounds(126, 30, 187, 21);
		panel_4.add(combAPN);
		
		JLabel lblApnPassword = new JLabel("APN " + Lang.PASSWORD[Lang.lang] + ":");
		lblApnPassword.setBounds(16, 90, 104, 15);
		panel_4.add(lblApnPassword);
		
		txtAPNPasswd = new JTextField();
		txtAPNPasswd.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNPasswd.setColumns(10);
		txtAPNPasswd.setBounds(126, 87, 187, 21);
		panel_4.add(txtAPNPasswd);
		
		JLabel lblSmsStatus = new JLabel("SMS " + Lang.STATE[Lang.lang] + ":");
		lblSmsStatus.setBounds(14, 170, 90, 15);
		panel_4.add(lblSmsStatus);
		
		JLabel lblSmsId = new JLabel("SMS ID:");
		lblSmsId.setBounds(16, 117, 88, 15);
		panel_4.add(lblSmsId);
		
		txtSMSID = new JTextField();
		txtSMSID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSMSID.setColumns(10);
		txtSMSID.setBounds(126, 114, 187, 21);
		panel_4.add(txtSMSID);
		
		JLabel lblSmsPhone = new JLabel("SMS " + Lang.PHONE[Lang.lang] + ":");
		lblSmsPhone.setBounds(16, 144, 88, 15);
		panel_4.add(lblSmsPhone);
		
		txtSMSPhone = new JTextField();
		txtSMSPhone.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSMSPhone.setColumns(10);
		txtSMSPhone.setBounds(126, 141, 187, 21);
		panel_4.add(txtSMSPhone);
		
		txtAPNUser = new JTextField();
		txtAPNUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNUser.setColumns(10);
		txtAPNUser.setBounds(126, 58, 187, 21);
		panel_4.add(txtAPNUser);
		
		combSMSStatus = new JComboBox<String>();
		// The selected index is stored as smsStatus, so the items must stay 0 and 1 in that order.
		combSMSStatus.setModel(new DefaultComboBoxModel<String>(new String[] {"0", "1"}));
		combSMSStatus.setSelectedIndex(1);
		combSMSStatus.setBounds(126, 167, 187, 21);
		panel_4.add(combSMSStatus);
		
		// _init must run last: it starts the device read and calls handlers that touch every
		// widget built above.
		_init(dev);
	}

	/**
	 * Registers this dialog, sets inited, and builds one "UART n" entry per uartSetup element. It
	 * then calls device.deleteSocket(true), shows the waiting view and schedules doGetConfig on a
	 * Timer after 500. A callback state of 0 fills the widgets through viewUpdate; any other state
	 * shows a connection-failed alert and hides the dialog.
	 */
	private void _init(Device dev){

		instance = this;
		inited = true;
		device = dev;
		
		strSockName = DevHelper.getStrSockName(device);

		String[] list = new String[dev.uartSetup.length];
		for(int i = 0; i < dev.uartSetup.length; i++){
			// Labels count from 1 while indexes count from 0. For example, two uartSetup entries
			// give "UART 1" at index 0 and "UART 2" at index 1, and that index is used directly
			// into uartSetup.
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART the selector is disabled, since there is nothing to switch to.
		if(list.length == 1){
			combUartNo.setEnabled(false);
		}else{
			combUartNo.setEnabled(true);
		}
		
		// combProtocol has no items at this point, so this call runs before any socket has been
		// loaded.
		combProtocolChanged();

		device.deleteSocket(true);
		Waiting.showView(getBounds(), 40000, this, device.status.mac);
		Timer	timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				// The task cancels its own Timer at the start of its only run, so no further task
				// can be scheduled on that Timer thread.
				timer.cancel();
				device.doGetConfig(35000, new JcmdCB(){
					@Override
					public void cb(int state) {
						if(state == 0){
					        viewUpdate();
					        Waiting.hideView();
						}else{
							DlgAlert alert = new DlgAlert(getBounds(),
									1,
									Lang.ALERTCONNFAILED[Lang.lang],
									Lang.ALERTDOAGAIN[Lang.lang],
									null);
							Waiting.hideView();
							alert.setVisible(true);
							DlgEditGprs.this.setVisible(false);
						}
					}	
				});
			}
		}, 500);
	}
	
	/**
	 * Fills the widgets from device after a successful read. UART widgets show the entry chosen in
	 * combUartNo. The socket name selected before the refresh is read from the old strSockName,
	 * the list is rebuilt, and the same name is reselected. If the name is gone, cnvFromSockName
	 * falls back to index 0; if there was no previous name, index 0 is used.
	 */
	public void viewUpdate(){
		txtWelcome.setText(device.sysSetup.welCome);
		txtHostName.setText(device.sysSetup.hostName);
		
		int uartNo = combUartNo.getSelectedIndex();
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		// Any proto value other than exactly NONE is shown as Modbus.
		combUartProto.setSelectedIndex(device.uartSetup[uartNo].proto.equals("NONE")? 0 : 1);
		txtUartHeartBeatTime.setText("" + device.uartSetup[uartNo].heartBeatTime);
		txtUartHeartBeatCode.setText(device.uartSetup[uartNo].heartBeatCode);

		String name = cnvToSockName(comboSockName.getSelectedIndex());
		strSockName = DevHelper.getStrSockName(device);
		// With no sockets, the socket combo keeps its old model and comboSockNameChanged is not
		// run.
		if(strSockName.length > 0){
			comboSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			if(name == null){
				comboSockName.setSelectedIndex(0);
			}else{
				comboSockName.setSelectedIndex(cnvFromSockName(name));
			}
			comboSockNameChanged();
		}
		
		txtLongitude.setText("" + device.sysSetup.longitude);
		txtLatitude.setText("" + device.sysSetup.latitude);
		// IOT times are stored as hour:minute. A value that does not split into exactly two parts
		// leaves the fields as they are; for example, 8:30 fills 8 and 30, but 830 is ignored.
		if(!EUtil.isBlank(device.sysSetup.iotStart)){
			String[] splits = device.sysSetup.iotStart.split(":");
			if(splits.length == 2){
				txtIOTTimeStartHour.setText(splits[0]);
				txtIOTTimeStartMin.setText(splits[1]);
			}
		}
		if(!EUtil.isBlank(device.sysSetup.iotEnd)){
			String[] splits = device.sysSetup.iotEnd.split(":");
			if(splits.length == 2){
				txtIOTTimeEndHour.setText(splits[0]);
				txtIOTTimeEndMin.setText(splits[1]);
			}
		}
		
		combAPN.setSelectedItem(device.sysSetup.apn);
		txtAPNUser.setText(device.sysSetup.apnUser);
		txtAPNPasswd.setText(device.sysSetup.apnPasswrod);
		txtSMSID.setText(device.sysSetup.smsId);
		txtSMSPhone.setText(device.sysSetup.smsPhone);
		// smsStatus is used as an index into the two items, so only 0 or 1 can be shown.
		combSMSStatus.setSelectedIndex(device.sysSetup.smsStatus);
		if(device.sysSetup.offlineBuffer){
			combOfflineBuffer.setSelectedIndex(0);
		}else{
			combOfflineBuffer.setSelectedIndex(1);
		}
	}
	
	/**
	 * Modbus, index 1, enables Auto and checks it when the stored modbusTime is 0, then lets
	 * chckModbusTimeChanged set the field. NONE disables Auto and the field and resets the text to
	 * 0, which deviceUpdate then saves as modbusTime 0.
	 */
	private void combUartProtoChanged(){
		int index = combUartProto.getSelectedIndex();
		if(index == 1){
			chckModbusTime.setEnabled(true);
			chckModbusTime.setSelected(device.sysSetup.modbusTime == 0);
			chckModbusTimeChanged();
		}else{
			chckModbusTime.setEnabled(false);
			EUtil.textDisable(txtModbusTime);
			txtModbusTime.setText("0");
		}
	}
	
	/**
	 * With Auto checked, the field gets 0 and false is passed to EUtil.textEnable; with Auto
	 * unchecked, true is passed and the stored modbusTime is shown. For example, with a stored
	 * 500, choosing Modbus leaves Auto unchecked and shows 500, and checking Auto turns it into 0.
	 */
	private void chckModbusTimeChanged(){
		if(chckModbusTime.isSelected()){
			EUtil.textEnable(txtModbusTime, false);
			txtModbusTime.setText("0");
		}else{
			EUtil.textEnable(txtModbusTime, true);
			txtModbusTime.setText("" + device.sysSetup.modbusTime);
		}
	}
	
    /**
     * Reloads the UART widgets from the uartSetup entry at the new index, the same way viewUpdate
     * does. Unsaved edits to the previously shown UART are lost, since deviceUpdate writes only
     * the UART selected at Confirm time.
     */
    private void combUartNoChanged(){
    	if(!inited) return;

    	int uartNo = combUartNo.getSelectedIndex();

    	combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
    	combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
    	combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
    	combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
    	combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		combUartProto.setSelectedIndex(device.uartSetup[uartNo].proto.equals("NONE")? 0 : 1);
    	txtUartHeartBeatTime.setText("" + device.uartSetup[uartNo].heartBeatTime);
    	txtUartHeartBeatCode.setText(device.uartSetup[uartNo].heartBeatCode);
    }
	
	/**
	 * Decides from whether the connection-mode combo is enabled, not from which mode is chosen, so
	 * Always and Burst leave the burst timeout field in the same state.
	 */
	private void combSockConnModeChanged(){
		if(combSockConnMode.isEnabled()){
			EUtil.textEnable(txtSockBurstTimeout);
		}else{
			EUtil.textDisable(txtSockBurstTimeout);
		}
	}
	
	/**
	 * The registration code field and its button are usable only when the combo is enabled and its
	 * selection is not Disable, index 0.
	 */
	final void  combRegistModeChanged(){
		if(combRegistMode.isEnabled() && combRegistMode.getSelectedIndex() != 0){
			EUtil.textEnable(txtRegistCode);
			btnRegistCode.setEnabled(true);
		}else{
			EUtil.textDisable(txtRegistCode);
			btnRegistCode.setEnabled(false);
		}
	}
	
	/**
	 * The data tag field is usable only when the combo is enabled and Enable, index 0, is chosen.
	 */
	final void  combDataTagEnChanged(){
		if(combDataTagEn.isEnabled() && combDataTagEn.getSelectedIndex() == 0){
			EUtil.textEnable(txtDataTagCode);
		}else{
			EUtil.textDisable(txtDataTagCode);
		}
	}
	
	/**
	 * The key field is usable only when the combo is enabled and AES or DES3 is chosen; Disable or
	 * no selection turns it off.
	 */
	final void  combSecurityChanged(){
		if(combSecurity.isEnabled() && combSecurity.getSelectedIndex() != 0 && combSecurity.getSelectedIndex() != 3){
			EUtil.textEnable(txtSecuKey);
		}else{
			EUtil.textDisable(txtSecuKey);
		}
	}
    
    private void comboSockNameChanged(){
    	// The pen button is hidden before the inited check, so it is hidden even during
    	// construction, when the rest of the method does not run.
    	btnHttp.setVisible(false);
    	
    	if(!inited) return;
    	
    	// Every socket widget is re-enabled first; combProtocolChanged and updateForVcom below
    	// disable whatever the new socket does not allow.
    	EUtil.textEnable(txtServAddress);
    	EUtil.textEnable(txtServerPort);
    	EUtil.textEnable(txtSockBurstTimeout);
    	EUtil.textEnable(txtSockHeartBeatTime);
    	EUtil.textEnable(txtRegistCode);
    	EUtil.textEnable(txtDataTagCode);
    	
    	combProtocol.setEnabled(true);
    	combRout.setEnabled(true);
    	combSockConnMode.setEnabled(true);
    	combRegistMode.setEnabled(true);
    	combSecurity.setEnabled(true);
    	combDataTagEn.setEnabled(true);
    	
    	String name = (String)comboSockName.getSelectedItem();
    	// The selected name is expected to exist in the device's socket list, since sock is used
    	// below without a null check.
    	SockSetup sock = device.findSockSetup(name);
    	// A socket with non-zero vcomEn may only be UDP-CLIENT or OFF. Socket A gets the protocol
    	// list built with false, and other sockets get the list built with true.
    	if(sock.vcomEn  != 0){
    		combProtocol.setModel(new DefaultComboBoxModel<String>(new String[] {"UDP-CLIENT", "OFF"}));
    	}else if(name.equals("A")){
    		combProtocol.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto(device.status.productID, device.status.swVer, false)));
    	}else{
    		combProtocol.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto(device.status.productID, device.status.swVer, true)));
    	}
    	txtServAddress.setText(sock.servAddress);
    	txtServerPort.setText("" + sock.servPort);
    	txtSockBurstTimeout.setText("" + sock.timeOut);
    	// The explicit call that follows makes the widget states follow the stored protocol even
    	// when selecting the item fires no event, for example because it was already selected.
    	combProtocol.setSelectedItem(sock.protocol);
    	combProtocolChanged();
    	
    	strRout = DevHelper.getStrRout(device, sock);
        combRout.setModel(new DefaultComboBoxModel<String>(strRout));
        // A null route selects the first entry; a route name that is not in strRout also falls to
        // index 0 through cnvFromRout.
        if(sock.rout == null){
        	combRout.setSelectedIndex(0);
        }else{
        	combRout.setSelectedIndex(cnvFromRout(sock.rout));
        }
        
        if(!sock.protocol.equals("HTTP") && !sock.protocol.equals("MQTT") && !sock.protocol.equals("WEBSOCKET") && !sock.protocol.equals("ALI-IOT")){
        	btnHttp.setVisible(false);
        }else{
        	btnHttp.setVisible(true);
        }
		// Each value is set after its combo handler has run, so values are written into fields
		// whatever enabled state the handlers left them in.
		combSockConnMode.setSelectedItem(sock.connectMode);
		combSockConnModeChanged();
		txtSockBurstTimeout.setText("" + sock.timeOut);
        txtSockHeartBeatTime.setText("" + sock.heartBeatTime);
        // The heartbeat code is shown only when the time is positive. When the time is 0,
        // deviceUpdate keeps the stored heartBeatSerial, so clearing the text here does not erase
        // it.
        if(sock.heartBeatTime > 0){
        	txtSockHeartBeatCode.setText(sock.heartBeatSerial);
        }else{
        	txtSockHeartBeatCode.setText("");
        }
        // registMode is used as an index, so it must fall within the four items.
        combRegistMode.setSelectedIndex(sock.registMode);
    	combRegistModeChanged();  
        txtRegistCode.setText(sock.registCode);
        combSecurity.setSelectedItem(sock.security);
        combSecurityChanged();
        txtSecuKey.setText(sock.secuKey);
        combDataTagEn.setSelectedIndex(sock.dataTagEn? 0 : 1);
        combDataTagEnChanged();
        txtDataTagCode.setText(sock.dataTag);
        
    	// Runs last, because the handlers above re-enable widgets that a socket with non-zero
    	// vcomEn must keep disabled.
    	updateForVcom(sock);
    }
    
    /**
     * For a socket with non-zero vcomEn, disables every socket field except the socket name and
     * protocol combos, so only the protocol can still change. A socket with vcomEn 0 is left as it
     * is.
     */
    private void updateForVcom(SockSetup sock){
    	if(sock.vcomEn != 0){
        	EUtil.textDisable(txtServAddress);
        	EUtil.textDisable(txtServerPort);
        	EUtil.textDisable(txtSockBurstTimeout);
        	EUtil.textDisable(txtSockHeartBeatTime);
        	EUtil.textDisable(txtSockHeartBeatCode);
        	EUtil.textDisable(txtRegistCode);
        	EUtil.textDisable(txtSecuKey);
        	EUtil.textDisable(txtDataTagCode);
        	btnHBCode.setEnabled(false);
        	
        	combRout.setEnabled(false);
        	combSockConnMode.setEnabled(false);
        	combRegistMode.setEnabled(false);
        	combSecurity.setEnabled(false);
        	combDataTagEn.setEnabled(false);
        }
    }
    
	/**
	 * Linear search by exact string, with 0 for no match. For example, with strRout {X, Y}, Y
	 * gives 1 and Z gives 0. r must not be null.
	 */
	public int cnvFromRout(String r){
		int num = strRout.length;
		for(int i = 0; i < num; i++){
			if(r.equals(strRout[i])){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Any index out of range, including -1 for no selection, returns the first route; strRout
	 * needs at least one entry.
	 */
	public String cnvToRout(int idx){
		int num = strRout.length;
		if(idx >= 0 && idx < num){
			return strRout[idx];
		}
		return strRout[0];
	}
    
	/**
	 * Same search as cnvFromRout, but over socket names; an unknown name maps to 0.
	 */
	public int cnvFromSockName(String r){
		int num = strSockName.length;
		for(int i = 0; i < num; i++){
			if(r.equals(strSockName[i])){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns null only when the list is empty, which viewUpdate reads as no previous selection.
	 * Any other out-of-range index gives the first name.
	 */
	public String cnvToSockName(int idx){
		int num = strSockName.length;
		if(num == 0) return null;
		
		if(idx >= 0 && idx < num){
			return strSockName[idx];
		}
		return strSockName[0];
	}
	
	/**
	 * Sets which socket widgets are usable for the chosen protocol. OFF disables everything. HTTP,
	 * WEBSOCKET and MQTT enable everything and show the pen button. ALI-IOT disables the
	 * connection, registration, security and tag fields but keeps the pen button for its
	 * sub-dialog. TCP-CLIENT enables all fields; UDP-CLIENT turns off connection mode and burst
	 * timeout. Any other protocol keeps only address, port, route, security and data tag.
	 */
	private void combProtocolChanged(){
		if(!inited) return;
		
		String 	proto = (String)combProtocol.getSelectedItem();
		
		if(EUtil.isBlank(proto)) return;
		// Reset to enabled and visible before branching; only the OFF and ALI-IOT branches change
		// them again.
		btnHBCode.setEnabled(true);
		btnHBCode.setVisible(true);
		btnRegistCode.setVisible(true);
		
		if(proto.equals("OFF")){
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			combSockConnMode.setEnabled(false);
			EUtil.textDisable(txtSockBurstTimeout);
			combRout.setEnabled(false);
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			combRegistMode.setEnabled(false);
			EUtil.textDisable(txtRegistCode);
			combSecurity.setEnabled(false);
			EUtil.textDisable(txtSecuKey);
			combDataTagEn.setEnabled(false);
			EUtil.textDisable(txtDataTagCode);
			
			btnHttp.setVisible(false);
			btnHBCode.setEnabled(false);
		}else if(proto.equals("HTTP")){
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			combSockConnMode.setEnabled(true);
			// Dependent handlers run right after their combos are enabled, so the registration,
			// security and data tag fields follow the combos' current selections.
			combSockConnModeChanged();
			combRout.setEnabled(true);
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			btnHBCode.setVisible(true);
			combRegistMode.setEnabled(true);
			combRegistModeChanged();	
			combSecurity.setEnabled(true);
			combSecurityChanged();
			combDataTagEn.setEnabled(true);
			combDataTagEnChanged();
			btnHttp.setVisible(true);
		}else if(proto.equals("WEBSOCKET")){
			combRout.setEnabled(true);
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			combSockConnMode.setEnabled(true);
			combSockConnModeChanged();
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			btnHBCode.setVisible(true);
			combRegistMode.setEnabled(true);
			combRegistModeChanged();
			combSecurity.setEnabled(true);
			combSecurityChanged();
			combDataTagEn.setEnabled(true);
			combDataTagEnChanged();
			btnHttp.setVisible(true);
		}else if(proto.equals("MQTT")){
			combRout.setEnabled(true);
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			combSockConnMode.setEnabled(true);
			combSockConnModeChanged();
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			btnHBCode.setVisible(true);
			combRegistMode.setEnabled(true);
			combRegistModeChanged();
			combSecurity.setEnabled(true);
			combSecurityChanged();
			combDataTagEn.setEnabled(true);
			combDataTagEnChanged();
			btnHttp.setVisible(true);
		}else if(proto.equals("ALI-IOT")){
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			combSockConnMode.setEnabled(false);
			EUtil.textDisable(txtSockBurstTimeout);
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			btnHBCode.setVisible(false);
			combRegistMode.setEnabled(false);
			EUtil.textDisable(txtRegistCode);
			combSecurity.setEnabled(false);
			EUtil.textDisable(txtSecuKey);
			btnRegistCode.setVisible(false);
			combDataTagEn.setEnabled(false);
			EUtil.textDisable(txtDataTagCode);
			
			btnHttp.setVisible(true);
			
		}else{
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			if(proto.equals("TCP-CLIENT")){
				combSockConnMode.setEnabled(true);
				combSockConnModeChanged();
				EUtil.textEnable(txtSockBurstTimeout);
				EUtil.textEnable(txtSockHeartBeatTime);
				EUtil.textEnable(txtSockHeartBeatCode);
				btnHBCode.setVisible(true);
				combRegistMode.setEnabled(true);
				combRegistModeChanged();
				combSecurity.setEnabled(true);
				combSecurityChanged();
			}else if(proto.equals("UDP-CLIENT")){
				combSockConnMode.setEnabled(false);
				EUtil.textDisable(txtSockBurstTimeout);
				EUtil.textEnable(txtSockHeartBeatTime);
				EUtil.textEnable(txtSockHeartBeatCode);
				combRegistMode.setEnabled(true);
				combRegistModeChanged();	
				combSecurity.setEnabled(true);
				combSecurityChanged();
			}else{
				combSockConnMode.setEnabled(false);
				EUtil.textDisable(txtSockBurstTimeout);
				EUtil.textDisable(txtSockHeartBeatTime);
				EUtil.textDisable(txtSockHeartBeatCode);
				combRegistMode.setEnabled(false);
				EUtil.textDisable(txtRegistCode);
				combSecurity.setEnabled(true);
				combSecurityChanged();
			}
			combRout.setEnabled(true);
			combDataTagEn.setEnabled(true);
			combDataTagEnChanged();
			btnHttp.setVisible(false);
		}
		
    	// updateForVcom runs last, so a socket with non-zero vcomEn stays locked whatever the
    	// branch above enabled.
    	String name = (String)comboSockName.getSelectedItem();
    	SockSetup sock = device.findSockSetup(name);
    	if(sock != null){
    		updateForVcom(sock);
    	}
	}
	
	/**
	 * Stops Confirm when the selected socket keeps its protocol and that protocol's sub-dialog
	 * data is incomplete. WEBSOCKET needs a path and a protocol; MQTT needs a client ID and both
	 * topics; ALI-IOT needs product key, device name, upload and down topics, and at least one of
	 * the two secrets. Because it runs before deviceUpdate writes the new protocol, a protocol
	 * changed in the combo always passes, as does a socket missing from newDev.
	 */
	private boolean checkProto2(Device newDev){
		String name = (String)comboSockName.getSelectedItem();
		SockSetup sock = newDev.findSockSetup(name);
		String protoSel = (String)combProtocol.getSelectedItem();
		if(sock == null || !sock.protocol.equals(protoSel)) return true;
		if(sock != null && sock.protocol.equalsIgnoreCase("WEBSOCKET")){
			if(EUtil.isBlank(sock.wsPath) || EUtil.isBlank(sock.wsProtocol)){
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.WEBSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(),
						1,
						Lang.ALERT[Lang.lang],
						word,
						null);
				dlg.setVisible(true);
				return false;
			}
		}else if(sock != null && sock.protocol.equalsIgnoreCase("MQTT")){
			if(EUtil.isBlank(sock.mqClientID) || EUtil.isBlank(sock.mqPublishTopic) || EUtil.isBlank(sock.mqSubscribeTopic)){
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.MQTTSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(),
						1,
						Lang.ALERT[Lang.lang],
						word,
						null);
				dlg.setVisible(true);
				return false;
			}
		}else if(sock != null && sock.protocol.equalsIgnoreCase("ALI-IOT")){
			if(EUtil.isBlank(sock.productKey)
			|| EUtil.isBlank(sock.deviceName)
			|| (EUtil.isBlank(sock.productSecret) && EUtil.isBlank(sock.deviceSecret))
			|| EUtil.isBlank(sock.uploadTopic)
			|| EUtil.isBlank(sock.downTopic)){
				String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.ALIIOTSOCKINFO[Lang.lang]);
				DlgAlert dlg = new DlgAlert(getBounds(),
						1,
						Lang.ALERT[Lang.lang],
						word,
						null);
				dlg.setVisible(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies widget values into newDev. Only the UART and the socket selected now are written;
	 * every other UART and socket keeps the clone's values.
	 */
	private void deviceUpdate(Device newDev){
		newDev.sysSetup.welCome = txtWelcome.getText();
		newDev.sysSetup.hostName = txtHostName.getText();
		
		int baud = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
    	int databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
    	int stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex());
    	String parity = DevHelper.cnvToParity(combParity.getSelectedIndex());
    	int uartNo = combUartNo.getSelectedIndex();
    	// The framing fields and the uartCfg summary are rewritten only when one of the four
    	// values differs. The summary joins them with commas: baud 115200, 8 data bits, 1 stop bit
    	// and parity string p give "115200,8,1,p". Flow control is written afterwards either way.
    	if(baud != newDev.uartSetup[uartNo].baudrate 
    	|| databits != newDev.uartSetup[uartNo].databits
    	|| stopbits	!= newDev.uartSetup[uartNo].stopbits
    	|| !parity.equals(newDev.uartSetup[uartNo].parity)){
    		newDev.uartSetup[uartNo].baudrate = baud;
    		newDev.uartSetup[uartNo].databits = databits;
    		newDev.uartSetup[uartNo].stopbits = stopbits;
    		newDev.uartSetup[uartNo].parity = parity;
    		
    		newDev.status.uartStatus[uartNo].uartCfg = "" + baud + "," 
    												  + databits + ","
    												  + stopbits + ","
    												  + parity;
    	}
    	newDev.uartSetup[uartNo].proto = (combUartProto.getSelectedIndex() == 0)? "NONE" : "Modbus";
    	newDev.uartSetup[uartNo].heartBeatTime = EUtil.strToi(txtUartHeartBeatTime.getText());
		// The heartbeat type is set only for codes of three or more characters: 2 when
		// DlgAlert.textIsHexString accepts the field, 1 otherwise. A shorter or blank code keeps
		// the stored type.
		if(!EUtil.isBlank(txtUartHeartBeatCode.getText()) && txtUartHeartBeatCode.getText().length() >= 3){
			newDev.uartSetup[uartNo].heartBeatType = DlgAlert.textIsHexString(txtUartHeartBeatCode)? 2 : 1;
		}
    	newDev.uartSetup[uartNo].heartBeatCode = txtUartHeartBeatCode.getText();
    	newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex());
		
		newDev.sysSetup.longitude = EUtil.strTof(txtLongitude.getText());
		newDev.sysSetup.latitude = EUtil.strTof(txtLatitude.getText());
		newDev.sysSetup.iotStart = txtIOTTimeStartHour.getText() + ":" + txtIOTTimeStartMin.getText();
		newDev.sysSetup.iotEnd = txtIOTTimeEndHour.getText() + ":" + txtIOTTimeEndMin.getText();
		
		newDev.sysSetup.apn = (String)combAPN.getSelectedItem();
		newDev.sysSetup.apnUser = txtAPNUser.getText();
		newDev.sysSetup.apnPasswrod = txtAPNPasswd.getText();
		newDev.sysSetup.smsId = txtSMSID.getText();
		newDev.sysSetup.smsPhone = txtSMSPhone.getText();
		newDev.sysSetup.smsStatus = combSMSStatus.getSelectedIndex();
		
		newDev.sysSetup.modbusTime = EUtil.strToi(txtModbusTime.getText());
		
		newDev.sysSetup.offlineBuffer = (combOfflineBuffer.getSelectedIndex() == 0);
		
		int idx = comboSockName.getSelectedIndex();
		// The index is -1 when nothing is selected, and then no socket is written.
		if(idx >= 0){
    		String name = strSockName[comboSockName.getSelectedIndex()];
    		SockSetup sock = newDev.findSockSetup(name);
    		String protoUpdate = (String)combProtocol.getSelectedItem();
    		// A socket with vcomEn 0 is always written. A socket with non-zero vcomEn is written
    		// only when OFF is chosen, and then vcomEn is cleared. Writing also sets maxClientNum
    		// to 5 and localPort to 0.
    		if(sock != null && (sock.vcomEn == 0 || (sock.vcomEn != 0 && protoUpdate.equalsIgnoreCase("OFF")))){	
    			sock.vcomEn = 0;
    			sock.maxClientNum = 5;
    			if(!sock.protocol.equals(protoUpdate)){
    				sock.protocol = protoUpdate;
    			}
    			SockStatus sockStatus = newDev.findSockStatus(name);
    			if(sockStatus != null){
    				// The matching status entry gets the same protocol, so the status view agrees
    				// with the setup without another read.
    				sockStatus.protocol = sock.protocol;
    			}
    			sock.servAddress = txtServAddress.getText();
    			sock.servPort = EUtil.strToInt(txtServerPort.getText());
    			sock.localPort = 0;
    			sock.timeOut = EUtil.strToInt(txtSockBurstTimeout.getText());
    			sock.rout = strRout[combRout.getSelectedIndex()];
    			sock.connectMode = (String)combSockConnMode.getSelectedItem();
    			if(sock.connectMode.equals("Burst")){
    				sock.timeOut = EUtil.strToi(txtSockBurstTimeout.getText());
    			}
    			
    			sock.heartBeatTime = EUtil.strToi(txtSockHeartBeatTime.getText());
    			// Fields tied to a switch keep their stored values when the switch is off: the
    			// heartbeat serial when the time is 0, the registration code when the mode is 0,
    			// the key unless AES or DES3 is chosen, and the tag when tagging is disabled.
    			if(sock.heartBeatTime > 0){
        			sock.heartBeatSerial =txtSockHeartBeatCode.getText();
    			}
    			sock.registMode = combRegistMode.getSelectedIndex();
    			if(sock.registMode != 0){
    				sock.registCode = txtRegistCode.getText();
    			}
    			
    			sock.security = (String)combSecurity.getSelectedItem();
    			if(sock.security.equals("AES") || sock.security.equals("DES3")){
    				sock.secuKey = txtSecuKey.getText();
    			}
    			
    			sock.dataTagEn = combDataTagEn.getSelectedIndex() == 0;
    			if(sock.dataTagEn){
        			sock.dataTag = txtDataTagCode.getText();
    			}
    		}
		}
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, showing one alert for it;
	 * returns true when every check passes. System, UART, APN, SMS and Modbus fields are always
	 * checked. The socket checks are skipped when no socket name is selected or the protocol is
	 * OFF.
	 */
	private boolean updateCheck(){
		boolean check;
		check = DlgAlert.textCheckString(txtHostName, 1, 29);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.HOSTNAME[Lang.lang], ">=1 <=29");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckHexString(txtWelcome, 0, 10);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.WELCOME[Lang.lang], ">=0 <=10");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// Hours are checked against 0 and 24 and minutes against 0 and 60, as passed to
		// textCheckNumber.
		check = DlgAlert.textCheckNumber(txtIOTTimeStartHour, 0, 24);
		if(!check){
			String word[]={"Wrong IOT Time!", "IOT时间错误!"};
			DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeEndHour, 0, 24);
		if(!check){
			String word[]={"Wrong IOT Time!", "IOT时间错误!"};
			DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeStartMin, 0, 60);
		if(!check){
			String word[]={"Wrong IOT Time!", "IOT时间错误!"};
			DlgAlert.showCheckAlert(word[Lang.lang],  getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtIOTTimeEndMin, 0, 60);
		if(!check){
			String word[]={"Wrong IOT Time!", "IOT时间错误!"};
			DlgAlert.showCheckAlert(word[Lang.lang],  getBounds());
			return false;
		}	
		
		// APN, user and password share one limit: their combined length must not exceed 69. For
		// example, CMNET (5) plus a 30-character user and a 35-character password totals 70 and
		// fails.
		String strTmp = (String)combAPN.getSelectedItem();
		strTmp = strTmp + (txtAPNUser.getText()==null?"":txtAPNUser.getText());
		strTmp = strTmp + (txtAPNPasswd.getText()==null?"":txtAPNPasswd.getText());
		if(!EUtil.isBlank(strTmp) && strTmp.length() > 69){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "APN/APNUser/APNPwd", "<=69");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckString(txtSMSID, 0, 10);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "SMS ID", ">=0, <=10");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtSMSPhone, 0, 20);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "SMS Phone", ">=0, <=20");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// Checked only while enabled, that is, with Modbus chosen and Auto unchecked.
		if(txtModbusTime.isEnabled()){
			check = DlgAlert.textCheckNumber(txtModbusTime, 200, 10000);
			if(!check){
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.MODBUSTIME[Lang.lang], ">=200 <=10000");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

    	String  sockName = (String)comboSockName.getSelectedItem();
    	String  proto = (String)combProtocol.getSelectedItem();
    	if(EUtil.isBlank(sockName) || proto.equalsIgnoreCase("OFF")) return true;
    	
    	
    	// A server address containing a space is rejected before the length check.
    	if(txtServAddress.getText().indexOf(" ") >= 0){
    		String[] word = {"Server Address shall not include BLANK character!",
    						 "服务器地址不能包含空格!"};
			DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
			return false;
    	}
		check = DlgAlert.textCheckString(txtServAddress, 1, 99);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// The port is range-checked only while its field is editable; when the protocol has
		// disabled it, the field is not checked.
		if(txtServerPort.isEditable()){
			check = DlgAlert.textCheckNumber(txtServerPort, 0, 65535);
			if(!check){
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.SERVPORT[Lang.lang], ">=0 <=65535");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		check = DlgAlert.textCheckNumber(txtSockHeartBeatTime, 0, 65535);
		if(!check){
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.HEARTBEATTIME[Lang.lang], ">=0 <=65535");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// Each heartbeat code is checked only when its matching heartbeat time is non-zero, the
		// same rule deviceUpdate uses when deciding whether to store the socket serial.
		if(EUtil.strToi(txtSockHeartBeatTime.getText()) != 0){
			check = DlgAlert.textCheckHexString(txtSockHeartBeatCode, 0, 38);
			if(!check){
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "SOCK " + Lang.HEARTBEATSERIAL[Lang.lang], ">=0 <=38");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			} 
		}
		if(EUtil.strToi(txtUartHeartBeatTime.getText()) != 0){
			check = DlgAlert.textCheckHexString(txtUartHeartBeatCode, 0, 40);
			if(!check){
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "SOCK " + Lang.HEARTBEATSERIAL[Lang.lang], ">=0 <=40");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			} 
		}
		check = DlgAlert.textCheckNumber(txtSockBurstTimeout, 0, 600);
		if(!check){
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.TIMEOUT[Lang.lang], ">=0 <=600");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckHexString(txtRegistCode, 0, 128);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.REGISTCODE[Lang.lang], ">=0 <=128");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		} 
		
		check = DlgAlert.textCheckHexString(txtDataTagCode, 0, 10);
		if(!check){
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.DATATAG[Lang.lang], ">=0 <=10");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		} 
		
		// The key length depends on the algorithm: 16 for AES at index 1 and 24 for DES3 at index
		// 2. Disable skips the key check.
		if(combSecurity.getSelectedIndex() != 0 && combSecurity.getSelectedIndex() != 3){
			if(combSecurity.getSelectedIndex() == 1){
				check = DlgAlert.textCheckHexString(txtSecuKey, 16, 16);
				if(!check){
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "AES", "=16-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				} 
			}else if(combSecurity.getSelectedIndex() == 2){
				check = DlgAlert.textCheckHexString(txtSecuKey, 24, 24);
				if(!check){
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "DES3", "=24-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				} 
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false when another socket in device's current list, not the edited clone, uses the
	 * same non-zero local port; a port of 0 never conflicts. For example, sockets A and B both on
	 * 5000 make a check of A fail, while A on 5000 and B on 0 passes.
	 */
	private boolean checkLocalPort(SockSetup sock){
		if(sock.localPort == 0) return true;
		ArrayList<SockSetup>	list = device.sockSetupList;
		for(int i = 0; i < list.size(); i++){
			SockSetup	tmp = list.get(i);
			if(tmp.localPort != 0){
				if(tmp.localPort == sock.localPort && !sock.name.equals(tmp.name)){
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * Static accessors for the private members that the listener classes DlgEditGprs$N (in their own
	 * files) use.
	 */
	static SockSetup sockHttpNew(DlgEditGprs dlg) {
		// Each accessor forwards to the same-named member of the dialog passed in, so dlg must not
		// be null.
		return dlg.sockHttpNew;
	}

	static boolean checkProto2(DlgEditGprs dlg, Device newDev) {
		return dlg.checkProto2(newDev);
	}

	static void deviceUpdate(DlgEditGprs dlg, Device newDev) {
		dlg.deviceUpdate(newDev);
	}

	static boolean checkLocalPort(DlgEditGprs dlg, SockSetup sock) {
		return dlg.checkLocalPort(sock);
	}
}

