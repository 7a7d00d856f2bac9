/*
 * Modal Swing dialog that shows one device's system, UART, socket, WiFi roaming and MQTT settings,
 * lets the user edit them, and on Confirm writes the edits into a clone of the device. The
 * constructor places every control at fixed coordinates and then calls _init. _init loads the
 * device's values and sets inited so that the combo-box handlers start acting. Each handler
 * enables or disables the fields that depend on its combo, and most also reload those fields' text
 * from the stored device, keyed by the selected UART or socket name. Confirm runs updateCheck,
 * which stops at the first invalid field with an alert, then updateDetail copies the values into
 * newDev. The public fields confirmed, newDev and reseted carry the outcome back once the modal
 * dialog hides.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.SockSetup;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import util.EUtil;
import util.Lang;

/**
 * Controls are fields so that _init, the change handlers, updateCheck and updateDetail can read
 * and rewrite them after the constructor returns; labels and panels that nothing reads again stay
 * local to the constructor.
 */
public class DlgDetail extends JDialog {
	/**
	 * Set to this in _init; the Confirm and Cancel listeners reach the dialog through it to hide
	 * it or take its bounds for an alert.
	 */
	private DlgDetail instance;
	/**
	 * Stays false for the whole constructor, so guarded handlers return at once while models and
	 * default selections are set; _init flips it before loading the device's values.
	 * combNTPEnChanged, combHeartBeatEnChanged, combRegistModeChanged and combMqttEnChanged have
	 * no guard, and their listeners are attached only after each combo's initial selection.
	 */
	private boolean inited = false;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtTelnetPort;
	private JTextField txtWebPort;
	private JTextField txtIpv6Addr;
	private JComboBox<String> combTelnetEn;
	private JComboBox<String> combTelnetEcho;
	private JComboBox<String> combWebEn;
	private JComboBox<String> combIpv6En;
	private JComboBox<String> combIpv6Dhcp;
	private JComboBox<String> combSockName;
	private JComboBox<String> combSecurity;
	private JComboBox<String> combNTPEn;
	private JComboBox<String> combNTPGmt;
	private JComboBox<String> combUartNo;
	private JTextField txtSecurityKey;
	private JComboBox<String> combConnectMode;
	private JTextField txtStopSerial;
	private JTextField txtFrameLength;
	private JTextField txtTagStart;
	private JTextField txtFrameTime;
	private JTextField txtTagEnd;
	private JTextField txtXon;
	private JTextField txtXoff;
	private JTextField txtSerialString;
	private JTextField txtCliWaitTime;
	private JComboBox<String> combUartProto;
	private JComboBox<String> combTagEn;
	private JComboBox<String> combSwFlowCtrl;
	private JComboBox<String> combCliGetin;
	private JComboBox<String> combWiFiRoamingEn;
	/**
	 * Device the dialog was opened for. Most handlers reload field text from it, so a value typed
	 * into a field is replaced whenever its controlling combo changes.
	 */
	private Device device;
	/**
	 * Socket names in the same order as combSockName's items; updateDetail maps the selected index
	 * back to a name through this array to find the socket in the clone.
	 */
	private String[] strSockName;
	private JTextField txtNTPServer;
	private JTextField txtNTPPort;
	private JTextField txtHeartBeatTime;
	private JComboBox<String> combHeartBeatEn;

	/**
	 * Set only after updateCheck passes and updateDetail has written newDev; it stays false for
	 * Cancel, for the history-parameter reset and when validation fails.
	 */
	public boolean confirmed = false;
	/**
	 * Given a fresh Device.clone of device on each Confirm press, before validation, so it can be
	 * non-null while confirmed is still false; read it only when confirmed is true.
	 */
	public Device newDev;
	private JTextField txtMaxClientNum;
	private JTextField txtUartGapTime;
	private JTextField txtScanRSSIThreshold;
	private JTextField txtConnectRSSIThreshold;
	private JTextField txtMqttServer;
	private JTextField txtMqttServerPort;
	private JTextField txtMqttUserName;
	private JTextField txtMqttPassword;
	private JTextField txtMqttAccount;
	private JTextField txtMqttGatewayId;
	private JComboBox<String> combMqttEnable;
	/**
	 * Its visibility is set in _init from DevType.isSupportMqtt, and updateDetail writes MQTT
	 * settings only while it is visible, so visibility also acts as the support test on save.
	 */
	private JPanel pnlMqtt;
	private JTextField txtHeartBeatSerial;
	private JTextField txtRegistCode;
	private JComboBox<String> combRegistMode;
	private JButton btnRegistCode;
	private JButton btnHeartBeatCode;
	private JComboBox<String> combOfflineBuffer;
	private JCheckBox chckModbusTime;
	/**
	 * Set when the history-parameter dialog reports a reset; this dialog then hides without
	 * touching confirmed or newDev.
	 */
	public boolean reseted = false;
	private JTextField txtModbusTime;

	public DlgDetail(Rectangle bounds, Device dev) {
		setResizable(false);
		setTitle(Lang.SETUPDETAIL[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The first call fixes the 1011 by 675 size; the second replaces the rectangle with the
		// one EUtil.uiBoundFit builds from the caller's centre point and that size.
		setBounds(100, 100, 1011, 675);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: each child is placed by its own setBounds in pixels, so moving or resizing
		// one control means adjusting its neighbours by hand.
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), 
				Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(10, 10, 314, 336);
		contentPanel.add(panel);
		
		JLabel label = new JLabel(Lang.TELNET[Lang.lang] + ":");
		label.setBounds(10, 30, 81, 15);
		panel.add(label);
		
		combTelnetEn = new JComboBox<String>();
		// Only SELECTED events are handled, because JComboBox also delivers a DESELECTED event for
		// the old item, which would otherwise run the handler twice per change.
		combTelnetEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combTelnetEnChanged();
				}
			}
		});
		// In every two-item list written out here, index 0 is Enable and 1 is Disable; the
		// handlers and updateDetail treat index 0 as the enabled case.
		combTelnetEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combTelnetEn.setBounds(219, 27, 81, 21);
		panel.add(combTelnetEn);
		
		JLabel label_1 = new JLabel(Lang.TELNETPORT[Lang.lang] + ":");
		label_1.setBounds(10, 63, 81, 15);
		panel.add(label_1);
		
		txtTelnetPort = new JTextField();
		// Placeholder only; combTelnetEnChanged replaces it with the stored port when _init runs
		// the handler.
		txtTelnetPort.setText("23");
		txtTelnetPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTelnetPort.setColumns(10);
		txtTelnetPort.setBounds(203, 60, 97, 21);
		panel.add(txtTelnetPort);

		JLabel label_2 = new JLabel(Lang.TELNETECHO[Lang.lang] + ":");
		label_2.setBounds(10, 96, 81, 15);
		panel.add(label_2);
		
		combTelnetEcho = new JComboBox<String>();
		combTelnetEcho.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combTelnetEcho.setBounds(219, 93, 81, 21);
		panel.add(combTelnetEcho);

		JLabel label_3 = new JLabel(Lang.EMBEDDEDWEB[Lang.lang] + ":");
		label_3.setBounds(10, 129, 131, 15);
		panel.add(label_3);
		
		combWebEn = new JComboBox<String>();
		combWebEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combWebEnChanged();
				}
			}
		});
		combWebEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combWebEn.setBounds(219, 126, 81, 21);
		panel.add(combWebEn);

		JLabel label_4 = new JLabel(Lang.WEBPORT[Lang.lang] + ":");
		label_4.setBounds(10, 162, 81, 15);
		panel.add(label_4);
		
		txtWebPort = new JTextField();
		// Placeholder only; combWebEnChanged replaces it with the stored web port during _init.
		txtWebPort.setText("80");
		txtWebPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtWebPort.setColumns(10);
		txtWebPort.setBounds(203, 159, 97, 21);
		panel.add(txtWebPort);

		JLabel lblNtp = new JLabel("NTP:");
		lblNtp.setBounds(10, 195, 131, 15);
		panel.add(lblNtp);

		combNTPEn = new JComboBox<String>();
		combNTPEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		// Index 1 is overridden two lines down by the device's ntpEn. The listener is attached
		// only afterwards, so neither selection runs combNTPEnChanged.
		combNTPEn.setSelectedIndex(1);
		combNTPEn.setBounds(219, 192, 81, 21);
		combNTPEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.ntpEn));
		panel.add(combNTPEn);
		combNTPEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combNTPEnChanged();
				}
			}
		});
		
		JLabel lblNtpServer = new JLabel(Lang.NTPSERVER[Lang.lang] + ":");
		lblNtpServer.setBounds(10, 229, 100, 15);
		panel.add(lblNtpServer);
		
		txtNTPServer = new JTextField();
		// A null server is shown as an empty field, which updateCheck rejects if NTP is left
		// enabled, because it requires a length of 1 to 49.
		if (dev.sysSetup.ntpServer != null) {
			txtNTPServer.setText(dev.sysSetup.ntpServer);
		} else {
			txtNTPServer.setText("");
		}
		txtNTPServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtNTPServer.setColumns(10);
		txtNTPServer.setBounds(124, 226, 176, 21);
		panel.add(txtNTPServer);
		
		JLabel lblNtpPort = new JLabel(Lang.NTPPORT[Lang.lang] + ":");
		lblNtpPort.setBounds(10, 259, 81, 15);
		panel.add(lblNtpPort);
		
		txtNTPPort = new JTextField();
		// A stored port of 0 is shown as 123, and any other value is shown as stored, for example
		// 5 shows 5; the field is written back only while NTP is enabled.
		if (dev.sysSetup.ntpPort != 0) {
			txtNTPPort.setText("" + dev.sysSetup.ntpPort);
		} else {
			txtNTPPort.setText("123");
		}
		txtNTPPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtNTPPort.setColumns(10);
		txtNTPPort.setBounds(203, 256, 97, 21);
		panel.add(txtNTPPort);
		
		// The NTP fields' enable state is set directly here, because no NTP handler runs during
		// construction.
		if (dev.sysSetup.ntpEn) {
			EUtil.textEnable(txtNTPServer);
			EUtil.textEnable(txtNTPPort);
		} else {
			EUtil.textDisable(txtNTPServer);
			EUtil.textDisable(txtNTPPort);
		}
		
		JLabel lblGmt = new JLabel(Lang.NTPGMT[Lang.lang] + ":");
		lblGmt.setBounds(10, 290, 131, 15);
		panel.add(lblGmt);
		
		combNTPGmt = new JComboBox<String>();
		combNTPGmt.setModel(new DefaultComboBoxModel<String>(new String[] {
				"-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0",
				"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"}));
		combNTPGmt.setBounds(219, 287, 81, 21);
		// Only offsets from -12 to 14 are restored from the device; any other stored value shows
		// as 0. On save, the selected text is parsed with strToInt, so "-5" stores -5.
		if (dev.sysSetup.ntpGmt < -12 || dev.sysSetup.ntpGmt > 14) {
			combNTPGmt.setSelectedItem("0");
		} else {
			combNTPGmt.setSelectedItem("" + dev.sysSetup.ntpGmt);
		}
		panel.add(combNTPGmt);
		
		JLabel label_5 = new JLabel(Lang.IPV6[Lang.lang] + ":");
		label_5.setBounds(10, 167, 81, 15);
		
		combIpv6En = new JComboBox<String>();
		combIpv6En.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combIpv6EnChanged();
				}
			}
		});
		combIpv6En.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combIpv6En.setSelectedIndex(1);
		combIpv6En.setBounds(157, 161, 81, 21);

		JLabel label_6 = new JLabel(Lang.IPV6ADDR[Lang.lang] + ":");
		label_6.setBounds(10, 195, 81, 15);
		
		txtIpv6Addr = new JTextField();
		txtIpv6Addr.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtIpv6Addr);
		txtIpv6Addr.setColumns(10);
		txtIpv6Addr.setBounds(141, 189, 97, 21);

		JLabel label_7 = new JLabel(Lang.IPV6DHCP[Lang.lang] + ":");
		label_7.setBounds(10, 223, 81, 15);
		
		combIpv6Dhcp = new JComboBox<String>();
		combIpv6Dhcp.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combIpv6Dhcp.setSelectedIndex(1);
		combIpv6Dhcp.setEnabled(false);
		combIpv6Dhcp.setBounds(157, 217, 81, 21);

		JPanel panel_1 = new JPanel();
		panel_1.setLayout(null);
		panel_1.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), 
				Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_1.setBounds(626, 10, 365, 376);
		contentPanel.add(panel_1);

		JLabel label_8 = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		label_8.setBounds(14, 26, 112, 15);
		panel_1.add(label_8);
		
		combSockName = new JComboBox<String>();
		combSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockNameChanged();
				}
			}
		});
		// Starts with an empty model; _init installs the socket names, and a device without
		// sockets leaves it empty.
		combSockName.setBounds(223, 23, 128, 21);
		panel_1.add(combSockName);
		
		JLabel label_9 = new JLabel(Lang.SECURITY[Lang.lang] + ":");
		label_9.setBounds(14, 56, 112, 15);
		panel_1.add(label_9);
		
		combSecurity = new JComboBox<String>();
		combSecurity.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSecurityChanged();
				}
			}
		});
		// Starts with the list for sockets other than TCP-CLIENT. combSockNameChanged swaps in the
		// TCP-CLIENT list when such a socket is selected, so the meaning of an index depends on
		// the socket's protocol.
		combSecurity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSecurity(false)));
		combSecurity.setSelectedIndex(1);
		combSecurity.setBounds(223, 53, 128, 21);
		panel_1.add(combSecurity);
		
		JLabel label_10 = new JLabel(Lang.SECUKEY[Lang.lang] + ":");
		label_10.setBounds(14, 85, 112, 15);
		panel_1.add(label_10);
		
		txtSecurityKey = new JTextField();
		// Placeholder; combSecurityChanged replaces it with the selected socket's secuKey.
		txtSecurityKey.setText("01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 00");
		txtSecurityKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSecurityKey.setColumns(10);
		txtSecurityKey.setBounds(14, 106, 337, 21);
		panel_1.add(txtSecurityKey);
		
		JLabel label_11 = new JLabel(Lang.CONNECTMODE[Lang.lang] + ":");
		label_11.setBounds(14, 141, 107, 15);
		panel_1.add(label_11);
		
		combConnectMode = new JComboBox<String>();
		combConnectMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combConnectModeChanged();
				}
			}
		});
		combConnectMode.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrConnMode()));
		combConnectMode.setBounds(223, 138, 128, 21);
		panel_1.add(combConnectMode);

		JLabel label_12 = new JLabel(Lang.STOPSERIAL[Lang.lang] + ":");
		label_12.setBounds(14, 171, 112, 15);
		panel_1.add(label_12);
		
		txtStopSerial = new JTextField();
		txtStopSerial.setHorizontalAlignment(SwingConstants.RIGHT);
		// Starts disabled; combConnectModeChanged enables it for any connect mode other than index
		// 0.
		EUtil.textDisable(txtStopSerial);
		txtStopSerial.setColumns(10);
		txtStopSerial.setBounds(150, 168, 201, 21);
		panel_1.add(txtStopSerial);
		
		JLabel lblHeartbeat = new JLabel(Lang.HEARTBEAT[Lang.lang] + ":");
		lblHeartbeat.setBounds(14, 201, 107, 15);
		panel_1.add(lblHeartbeat);
		
		combHeartBeatEn = new JComboBox<String>();
		combHeartBeatEn.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));;
		combHeartBeatEn.setBounds(223, 198, 128, 21);
		combHeartBeatEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combHeartBeatEnChanged();
				}
			}
		});
		panel_1.add(combHeartBeatEn);
		
		txtHeartBeatTime = new JTextField();
		txtHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatTime.setColumns(10);
		txtHeartBeatTime.setBounds(150, 228, 201, 21);
		panel_1.add(txtHeartBeatTime);
		
		JLabel lblHeartbeatSerial = new JLabel(Lang.HEARTBEATTIME[Lang.lang] + ":");
		lblHeartbeatSerial.setBounds(14, 231, 136, 15);
		panel_1.add(lblHeartbeatSerial);
		
		txtMaxClientNum = new JTextField();
		txtMaxClientNum.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMaxClientNum.setColumns(10);
		txtMaxClientNum.setBounds(150, 344, 201, 21);
		panel_1.add(txtMaxClientNum);
		
		JLabel lblMaxClient = new JLabel(Lang.MAXCLIENTNUM[Lang.lang] + ":");
		lblMaxClient.setBounds(14, 347, 136, 15);
		panel_1.add(lblMaxClient);
		
		txtHeartBeatSerial = new JTextField();
		txtHeartBeatSerial.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatSerial.setColumns(10);
		txtHeartBeatSerial.setBounds(178, 258, 173, 21);
		panel_1.add(txtHeartBeatSerial);
		
		JLabel label_13 = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		label_13.setBounds(14, 262, 136, 15);
		panel_1.add(label_13);
		
		JLabel label_14 = new JLabel(Lang.REGISTMODE[Lang.lang] + ":");
		label_14.setBounds(12, 289, 107, 15);
		panel_1.add(label_14);
		
		combRegistMode = new JComboBox<String>();
		// updateDetail stores the selected index itself as sock.registMode, and
		// combSockNameChanged selects sock.registMode back, so these four items must keep this
		// order.
		combRegistMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Link", "Data", "Both"}));
		combRegistMode.setSelectedIndex(0);
		combRegistMode.setBounds(223, 286, 128, 21);
		panel_1.add(combRegistMode);
		combRegistMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combRegistModeChanged();
				}
			}
		});

		txtRegistCode = new JTextField();
		// Filled with the socket's registCode by combSockNameChanged.
		txtRegistCode.setText(null);
		txtRegistCode.setHorizontalAlignment(SwingConstants.RIGHT);
		txtRegistCode.setColumns(10);
		txtRegistCode.setBounds(178, 316, 173, 21);
		panel_1.add(txtRegistCode);

		btnRegistCode = new JButton("...");
		btnRegistCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens DlgRegistMode with the current code and the device's product ID. The text
				// is replaced only if that dialog reports confirmation, so cancelling it keeps the
				// typed value.
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtRegistCode.getText(), device.status.productID);
				dlg.setVisible(true);
				if (dlg.isConfirm) {
					txtRegistCode.setText(dlg.registCode);
				}
			}
		});
		btnRegistCode.setBounds(146, 313, 25, 27);
		panel_1.add(btnRegistCode);
		
		JLabel lblRegistCode = new JLabel(Lang.REGISTCODE[Lang.lang] + ":");
		lblRegistCode.setBounds(12, 319, 104, 15);
		panel_1.add(lblRegistCode);
		
		btnHeartBeatCode = new JButton("...");
		btnHeartBeatCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the same DlgRegistMode editor for the heartbeat serial, and again only a
				// confirmed result replaces the text.
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtHeartBeatSerial.getText(), device.status.productID);
				dlg.setVisible(true);
				if (dlg.isConfirm) {
					txtHeartBeatSerial.setText(dlg.registCode);
				}
			}
		});
		btnHeartBeatCode.setBounds(146, 255, 25, 27);
		panel_1.add(btnHeartBeatCode);

		JPanel panel2 = new JPanel();
		panel2.setLayout(null);
		panel2.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), 
				Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel2.setBounds(338, 10, 274, 530);
		contentPanel.add(panel2);
		
		JLabel label_15 = new JLabel(Lang.UARTPROTO[Lang.lang] + ":");
		label_15.setBounds(14, 58, 135, 15);
		panel2.add(label_15);
		
		combUartProto = new JComboBox<String>();
		combUartProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartProtoChanged();
				}
			}
		});
		// The protocol list depends on the product ID, so the same productID is passed to
		// cnvFromUartProto and cnvToUartProto to map between stored values and indexes. In the
		// handlers, index 1 turns on the Modbus timeout controls and index 2 the frame and tag
		// fields.
		combUartProto.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrUartProto(dev.status.productID)));
		combUartProto.setSelectedIndex(1);
		combUartProto.setBounds(177, 53, 81, 21);
		panel2.add(combUartProto);
		
		JLabel lblModbusTimeout = new JLabel(Lang.MODBUSTIME[Lang.lang] + "(ms):");
		lblModbusTimeout.setBounds(14, 85, 135, 15);
		panel2.add(lblModbusTimeout);
		
		txtFrameLength = new JTextField();
		txtFrameLength.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtFrameLength);
		txtFrameLength.setColumns(10);
		txtFrameLength.setBounds(177, 111, 81, 21);
		panel2.add(txtFrameLength);
		
		JLabel lblFrameTime = new JLabel(Lang.FRAMETIME[Lang.lang] + ":");
		lblFrameTime.setBounds(14, 143, 81, 15);
		panel2.add(lblFrameTime);
		
		txtFrameTime = new JTextField();
		txtFrameTime.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtFrameTime);
		txtFrameTime.setColumns(10);
		txtFrameTime.setBounds(177, 140, 81, 21);
		panel2.add(txtFrameTime);
		
		JLabel label_16 = new JLabel(Lang.TAGEN[Lang.lang] + ":");
		label_16.setBounds(14, 172, 81, 15);
		panel2.add(label_16);
		
		combTagEn = new JComboBox<String>();
		combTagEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combTagEnChanged();
				}
			}
		});
		combTagEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		// Enabled only by combUartProtoChanged when protocol index 2 is selected; while it is
		// disabled, combTagEnChanged greys both tag fields whatever its selection.
		combTagEn.setEnabled(false);
		combTagEn.setBounds(177, 169, 81, 21);
		panel2.add(combTagEn);

		JLabel label_17 = new JLabel(Lang.TAGSTART[Lang.lang] + ":");
		label_17.setBounds(14, 201, 81, 15);
		panel2.add(label_17);
		
		txtTagStart = new JTextField();
		txtTagStart.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtTagStart);
		txtTagStart.setColumns(10);
		txtTagStart.setBounds(203, 198, 55, 21);
		panel2.add(txtTagStart);
		
		JLabel label_18 = new JLabel(Lang.TAGEND[Lang.lang] + ":");
		label_18.setBounds(14, 230, 81, 15);
		panel2.add(label_18);
		
		txtTagEnd = new JTextField();
		txtTagEnd.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtTagEnd);
		txtTagEnd.setColumns(10);
		txtTagEnd.setBounds(203, 227, 55, 21);
		panel2.add(txtTagEnd);

		JLabel label_19 = new JLabel(Lang.SWFLOWCTRL[Lang.lang] + ":");
		label_19.setBounds(14, 259, 135, 15);
		panel2.add(label_19);
		
		combSwFlowCtrl = new JComboBox<String>();
		combSwFlowCtrl.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSwFlowCtrlChanged();
				}
			}
		});
		combSwFlowCtrl.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combSwFlowCtrl.setSelectedIndex(1);
		combSwFlowCtrl.setBounds(177, 256, 81, 21);
		panel2.add(combSwFlowCtrl);

		JLabel label_20 = new JLabel(Lang.XON[Lang.lang] + ":");
		label_20.setBounds(14, 288, 81, 15);
		panel2.add(label_20);
		
		txtXon = new JTextField();
		txtXon.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtXon);
		txtXon.setColumns(10);
		txtXon.setBounds(203, 285, 55, 21);
		panel2.add(txtXon);

		JLabel label_21 = new JLabel(Lang.XOFF[Lang.lang] + ":");
		label_21.setBounds(14, 317, 81, 15);
		panel2.add(label_21);
		
		txtXoff = new JTextField();
		txtXoff.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtXoff);
		txtXoff.setColumns(10);
		txtXoff.setBounds(203, 314, 55, 21);
		panel2.add(txtXoff);
		
		JLabel label_22 = new JLabel(Lang.CLIGETIN[Lang.lang] + ":");
		label_22.setBounds(14, 346, 97, 15);
		panel2.add(label_22);
		
		combCliGetin = new JComboBox<String>();
		combCliGetin.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combCliGetinChanged();
				}
			}
		});
		// Index 0 disables both the serial string and the wait time, index 1 enables both, and
		// index 2 enables only the wait time; updateCheck and updateDetail test the same indexes.
		combCliGetin.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Serial-String", "Always"}));
		combCliGetin.setSelectedIndex(1);
		combCliGetin.setBounds(144, 343, 114, 21);
		panel2.add(combCliGetin);
		
		JLabel label_23 = new JLabel(Lang.SERIALSTRING[Lang.lang] + ":");
		label_23.setBounds(14, 375, 97, 15);
		panel2.add(label_23);
		
		txtSerialString = new JTextField();
		// Placeholder; combCliGetinChanged replaces it with the selected UART's serialString.
		txtSerialString.setText("01020304050607080900");
		txtSerialString.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSerialString.setColumns(10);
		txtSerialString.setBounds(101, 372, 157, 21);
		panel2.add(txtSerialString);
		
		JLabel lblCliWaitTime = new JLabel(Lang.CLIWAITTIME[Lang.lang] + ":");
		lblCliWaitTime.setBounds(14, 404, 97, 15);
		panel2.add(lblCliWaitTime);
		
		txtCliWaitTime = new JTextField();
		txtCliWaitTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtCliWaitTime.setColumns(10);
		txtCliWaitTime.setBounds(177, 401, 81, 21);
		panel2.add(txtCliWaitTime);
		
		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 27, 135, 15);
		panel2.add(lblUartNo);
		
		combUartNo = new JComboBox<String>();
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartNoChanged();
				}
			}
		});
		combUartNo.setBounds(177, 24, 81, 21);
		panel2.add(combUartNo);
		
		txtUartGapTime = new JTextField();
		txtUartGapTime.setBounds(177, 430, 81, 21);
		panel2.add(txtUartGapTime);
		// Replaced by the selected UART's gapTime in combUartProtoChanged; updateCheck requires 10
		// to 1000 on every confirm.
		txtUartGapTime.setText("0");
		txtUartGapTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartGapTime.setColumns(10);
		
		JLabel lblGapTime = new JLabel("Gap Time:");
		lblGapTime.setBounds(14, 433, 85, 15);
		panel2.add(lblGapTime);
		
		JLabel label_24 = new JLabel("Frame Length:");
		label_24.setBounds(14, 114, 135, 15);
		panel2.add(label_24);
		
		txtModbusTime = new JTextField();
		// The field and the Auto box start disabled; only combUartProtoChanged turns the box on,
		// and only for protocol index 1.
		txtModbusTime.setEnabled(false);
		txtModbusTime.setEditable(false);
		txtModbusTime.setText("0");
		txtModbusTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtModbusTime.setColumns(10);
		txtModbusTime.setBounds(203, 82, 55, 21);
		panel2.add(txtModbusTime);
		
		chckModbusTime = new JCheckBox("Auto");
		chckModbusTime.setEnabled(false);
		// An ActionListener fires on user clicks, not on setSelected calls, so any code that
		// changes the box must call chckModbusTimeChanged itself.
		chckModbusTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chckModbusTimeChanged();
			}
		});
		chckModbusTime.setSelected(true);
		chckModbusTime.setBounds(141, 79, 68, 27);
		panel2.add(chckModbusTime);
		
		JLabel lblOfflineBuffer = new JLabel(Lang.OFFLINEBUFFER[Lang.lang] + ":");
		lblOfflineBuffer.setBounds(14, 462, 97, 15);
		panel2.add(lblOfflineBuffer);

		combOfflineBuffer = new JComboBox<String>();
		combOfflineBuffer.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combOfflineBuffer.setSelectedIndex(1);
		combOfflineBuffer.setBounds(144, 459, 114, 21);
		panel2.add(combOfflineBuffer);

		JPanel panel3 = new JPanel();
		panel3.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel3.setBounds(10, 553, 602, 64);
		contentPanel.add(panel3);
		panel3.setLayout(null);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		// For a configuration-protected device, Confirm is disabled, which leaves only Cancel and
		// the history-parameter editor.
		if (dev.status.cfgProtected) {
			btnConfirm.setEnabled(false);
		}
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Looks up the socket by its visible name in the original device, only to decide
				// whether the chosen security index is allowed.
				SockSetup sock = device.findSockSetup((String)combSockName.getSelectedItem());
				// Security index 3 is accepted only when the selected socket is TCP-CLIENT or no
				// socket is found; in every other case an error alert appears and the dialog stays
				// open.
				if (sock == null || sock.protocol.equals("TCP-CLIENT") || combSecurity.getSelectedIndex() != 3) {
					// A new clone is taken on every press, so a press that fails validation leaves
					// no partial edits for the next attempt.
					newDev = Device.clone(device);
					if (updateDetail(newDev)) {
						confirmed = true;
						// Hiding the modal dialog returns control to the code that showed it, with
						// confirmed and newDev already set.
						instance.setVisible(false);
					}
					return;
				} else {
					DlgAlert alert = new DlgAlert(instance.getBounds(), 1, 
							Lang.ALERTERROR[Lang.lang], Lang.ALERTERRORTLS[Lang.lang], null);
					alert.setVisible(true);
				}
			}
		});
		btnConfirm.setBounds(231, 20, 137, 30);
		panel3.add(btnConfirm);
		
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides without touching confirmed, newDev or reseted.
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(416, 20, 137, 30);
		panel3.add(btnCancel);
		
		JButton btnHisPara = new JButton(Lang.EDITHISPARA[Lang.lang]);
		btnHisPara.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// DlgHisPara receives the original device; if it reports a reset, this dialog
				// closes at once with reseted set and confirmed left false.
				DlgHisPara dlg = new DlgHisPara(getBounds(), device);
				dlg.setVisible(true);
				if (dlg.reseted) {
					reseted = true;
					setVisible(false);
				}
			}
		});
		btnHisPara.setBounds(48, 20, 135, 30);
		panel3.add(btnHisPara);
		
		JPanel panel_1_1 = new JPanel();
		panel_1_1.setLayout(null);
		panel_1_1.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "WiFi Roaming", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_1_1.setBounds(10, 359, 314, 181);
		contentPanel.add(panel_1_1);
		
		JLabel lblWifiRoaming = new JLabel(Lang.WIFIROAMING[Lang.lang] + ":");
		lblWifiRoaming.setBounds(14, 40, 112, 15);
		panel_1_1.add(lblWifiRoaming);
		
		combWiFiRoamingEn = new JComboBox<String>();
		combWiFiRoamingEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combWiFiRoamingEn.setSelectedIndex(1);
		combWiFiRoamingEn.setBounds(223, 37, 81, 21);
		panel_1_1.add(combWiFiRoamingEn);
		combWiFiRoamingEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combWiFiRoamingEnChanged();
				}
			}
		});
		
		JLabel lblScanRssiThreshold = new JLabel(Lang.SCANRSSITHRESHOLD[Lang.lang] + ":");
		lblScanRssiThreshold.setBounds(14, 74, 164, 15);
		panel_1_1.add(lblScanRssiThreshold);
		
		txtScanRSSIThreshold = new JTextField();
		// Both threshold fields start disabled; _init enables them through
		// combWiFiRoamingEnChanged only when the product supports roaming and roaming is selected.
		txtScanRSSIThreshold.setEnabled(false);
		txtScanRSSIThreshold.setEditable(false);
		txtScanRSSIThreshold.setHorizontalAlignment(SwingConstants.RIGHT);
		txtScanRSSIThreshold.setColumns(10);
		txtScanRSSIThreshold.setBounds(192, 71, 112, 21);
		panel_1_1.add(txtScanRSSIThreshold);
		
		JLabel lblConnectRssiThreshold = new JLabel(Lang.CONNECTRSSITHRESHOLD[Lang.lang] + ":");
		lblConnectRssiThreshold.setBounds(14, 108, 176, 15);
		panel_1_1.add(lblConnectRssiThreshold);
		
		txtConnectRSSIThreshold = new JTextField();
		txtConnectRSSIThreshold.setEnabled(false);
		txtConnectRSSIThreshold.setEditable(false);
		txtConnectRSSIThreshold.setHorizontalAlignment(SwingConstants.RIGHT);
		txtConnectRSSIThreshold.setColumns(10);
		txtConnectRSSIThreshold.setBounds(192, 105, 112, 21);
		panel_1_1.add(txtConnectRSSIThreshold);
		
		pnlMqtt = new JPanel();
		pnlMqtt.setLayout(null);
		pnlMqtt.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "MQTT", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlMqtt.setBounds(626, 389, 365, 228);
		contentPanel.add(pnlMqtt);
		// Hidden until _init confirms MQTT support for the product and firmware version.
		pnlMqtt.setVisible(false);
		
		JLabel lblMqttEnable = new JLabel("MQTT " + Lang.ENABLE[Lang.lang] + ":");
		lblMqttEnable.setBounds(14, 28, 112, 15);
		pnlMqtt.add(lblMqttEnable);
		
		combMqttEnable = new JComboBox<String>();
		combMqttEnable.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combMqttEnable.setSelectedIndex(1);
		combMqttEnable.setBounds(223, 25, 128, 21);
		combMqttEnable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combMqttEnChanged();
				}
			}
		});
		pnlMqtt.add(combMqttEnable);
		
		JLabel lblMqttServer = new JLabel(Lang.SERVERADDR[Lang.lang] + ":");
		lblMqttServer.setBounds(14, 56, 112, 15);
		pnlMqtt.add(lblMqttServer);
		
		txtMqttServer = new JTextField();
		txtMqttServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttServer.setColumns(10);
		txtMqttServer.setBounds(128, 53, 223, 21);
		pnlMqtt.add(txtMqttServer);
		
		JLabel lblMqttPort = new JLabel(Lang.PORT[Lang.lang] + ":");
		lblMqttPort.setBounds(14, 84, 112, 15);
		pnlMqtt.add(lblMqttPort);
		
		txtMqttServerPort = new JTextField();
		txtMqttServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttServerPort.setColumns(10);
		txtMqttServerPort.setBounds(128, 81, 223, 21);
		pnlMqtt.add(txtMqttServerPort);
		
		JLabel lblUserName = new JLabel(Lang.USER[Lang.lang] + ":");
		lblUserName.setBounds(14, 112, 112, 15);
		pnlMqtt.add(lblUserName);
		
		txtMqttUserName = new JTextField();
		txtMqttUserName.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttUserName.setColumns(10);
		txtMqttUserName.setBounds(128, 109, 223, 21);
		pnlMqtt.add(txtMqttUserName);
		
		JLabel lblPassword = new JLabel(Lang.PASSWORD[Lang.lang] + ":");
		lblPassword.setBounds(14, 140, 112, 15);
		pnlMqtt.add(lblPassword);
		
		txtMqttPassword = new JTextField();
		txtMqttPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttPassword.setColumns(10);
		txtMqttPassword.setBounds(128, 137, 223, 21);
		pnlMqtt.add(txtMqttPassword);
		
		JLabel lblAccount = new JLabel(Lang.ACCOUNT[Lang.lang] + ":");
		lblAccount.setBounds(14, 171, 112, 15);
		pnlMqtt.add(lblAccount);
		
		txtMqttAccount = new JTextField();
		txtMqttAccount.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttAccount.setColumns(10);
		txtMqttAccount.setBounds(128, 168, 223, 21);
		pnlMqtt.add(txtMqttAccount);
		
		JLabel lblGatewayId = new JLabel(Lang.GATEWAY[Lang.lang] + ":");
		lblGatewayId.setBounds(14, 202, 112, 15);
		pnlMqtt.add(lblGatewayId);
		
		txtMqttGatewayId = new JTextField();
		txtMqttGatewayId.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMqttGatewayId.setColumns(10);
		txtMqttGatewayId.setBounds(128, 199, 223, 21);
		pnlMqtt.add(txtMqttGatewayId);

		// Called last, after every control exists, because it selects values and runs handlers
		// that touch all of them.
		_init(dev);
	}
	
	/**
	 * Loads values in dependency order. The UART list comes first because the UART handlers read
	 * combUartNo's index; then come the system combos, the socket names, the per-UART settings and
	 * roaming. Each handler then runs once, and MQTT and the offline buffer are set last.
	 */
	private void _init(Device dev) {
		device = dev;
		instance = this;
		// Set before any setSelectedIndex below, so these selections now reach the guarded
		// handlers.
		inited = true;

		// One entry per UART, numbered from 1, so two UARTs give UART 1 and UART 2. uartSetup must
		// hold at least one entry, because index 0 is selected and then used to read uartSetup.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART there is nothing to switch, so the selector is disabled.
		if (list.length == 1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}

		combTelnetEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.telnetEn));
		combWebEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.webEn));
		combIpv6En.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.ipv6En));

		strSockName = DevHelper.getStrSockName(device);
		// With no sockets the combo keeps its empty model, getSelectedIndex returns -1, and
		// updateDetail skips the socket settings.
		if (strSockName.length > 0) {
			combSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			combSockName.setSelectedIndex(0);
		}

		int uartNo = combUartNo.getSelectedIndex();
		combUartProto.setSelectedIndex(DevHelper.cnvFromUartProto(dev.uartSetup[uartNo].proto, dev.status.productID));
		// Software flow control shows as enabled only when flowCtrl is FlowCtrl and swFlowCtrl is
		// true; any other combination shows it as disabled.
		if (dev.uartSetup[uartNo].flowCtrl.equals("FlowCtrl") && dev.uartSetup[uartNo].swFlowCtrl == true) {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(true));
		} else {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(false));
		}
		combCliGetin.setSelectedIndex(DevHelper.cnvFromCliGetin(device.uartSetup[uartNo].cliGetin));

		combWiFiRoamingEn.setSelectedIndex(dev.sysSetup.wifiRoadmingEn ? 0 : 1);

		// setSelectedIndex fires an ItemEvent only when the selection actually changes, so each
		// handler is run once here. This sets enable states and loads field text even when the
		// device's value equals the combo's default.
		combTelnetEnChanged();
		combWebEnChanged();
		combIpv6EnChanged();
		combSockNameChanged();
		combUartProtoChanged();
		combSwFlowCtrlChanged();
		combCliGetinChanged();
		combWiFiRoamingEnChanged();
		
		// For products without roaming support, the combo and both threshold fields are disabled
		// whatever the stored flag; updateCheck and updateDetail still act on the combo's index.
		if (!DevType.isSupportRoaming(dev.status.productID)) {
			combWiFiRoamingEn.setEnabled(false);
			EUtil.textDisable(txtScanRSSIThreshold);
			EUtil.textDisable(txtConnectRSSIThreshold);
		} else {
			combWiFiRoamingEn.setEnabled(true);
			combWiFiRoamingEnChanged();
		}

		// Thresholds are shown even while the fields are disabled; updateDetail writes them back
		// only while roaming is selected.
		txtScanRSSIThreshold.setText("" + dev.sysSetup.scanRssiThreshold);
		txtConnectRSSIThreshold.setText("" + dev.sysSetup.connectRssiThreshold);

		// MQTT support depends on both the product ID and the firmware version.
		if (DevType.isSupportMqtt(dev.status.productID, dev.status.swVer)) {
			pnlMqtt.setVisible(true);
			
			// Index 0 means enabled. The handler is called directly, because selecting the already
			// selected index 1 fires no event.
			combMqttEnable.setSelectedIndex(dev.sysSetup.mqttEn ? 0 : 1);
			combMqttEnChanged();
			
			// These texts are loaded after the enable state is set; combMqttEnChanged only toggles
			// the fields and never reloads them.
			txtMqttServer.setText(dev.sysSetup.mqttServer);
			txtMqttServerPort.setText("" + dev.sysSetup.mqttServerPort);
			txtMqttUserName.setText(dev.sysSetup.mqttUserName);
			txtMqttPassword.setText(dev.sysSetup.mqttPassword);
			txtMqttAccount.setText(dev.sysSetup.mqttAccount);
			txtMqttGatewayId.setText(dev.sysSetup.mqttGateWayId);
		} else {
			pnlMqtt.setVisible(false);
		}

		// True selects index 0 and false index 1; updateDetail stores index 0 as true.
		if (dev.sysSetup.offlineBuffer) {
			combOfflineBuffer.setSelectedIndex(0);
		} else {
			combOfflineBuffer.setSelectedIndex(1);
		}
	}
	
	/**
	 * Auto checked resets the text to 0, which is what updateDetail stores as modbusTime.
	 * Unchecked restores the stored modbusTime for editing, and updateCheck then requires 200 to
	 * 10000; for example, 500 entered with Auto off is stored as 500.
	 */
	private void chckModbusTimeChanged() {
		if (chckModbusTime.isSelected()) {
			EUtil.textEnable(txtModbusTime, false);
			txtModbusTime.setText("0");
		} else {
			EUtil.textEnable(txtModbusTime, true);
			txtModbusTime.setText("" + device.sysSetup.modbusTime);
		}
	}
	
	/**
	 * Loads the newly selected UART's protocol, flow control and CLI settings from the stored
	 * device, not from values typed for the previous UART. updateDetail writes only the UART
	 * selected at confirm time, so edits made to another UART are lost when switching.
	 */
	private void combUartNoChanged() {
		int uartNo = combUartNo.getSelectedIndex();
		combUartProto.setSelectedIndex(DevHelper.cnvFromUartProto(device.uartSetup[uartNo].proto, device.status.productID));
		combUartProtoChanged();
		if (device.uartSetup[uartNo].flowCtrl.equals("FlowCtrl") && device.uartSetup[uartNo].swFlowCtrl == true) {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(true));
		} else {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(false));
		}
		combSwFlowCtrlChanged();
		combCliGetin.setSelectedIndex(DevHelper.cnvFromCliGetin(device.uartSetup[uartNo].cliGetin));
		combCliGetinChanged();
		combUartProtoChanged();
	}

	/**
	 * Index 0 enables the port and echo, and any other index disables them. Both are reloaded from
	 * the stored device on every change, so a typed port is replaced when telnet is toggled.
	 */
	private void combTelnetEnChanged() {
		if (!inited)
			return;
		int index = combTelnetEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtTelnetPort);
			combTelnetEcho.setEnabled(true);
		} else {
			EUtil.textDisable(txtTelnetPort);
			combTelnetEcho.setEnabled(false);
		}
		txtTelnetPort.setText("" + device.sysSetup.telnetPort);
		combTelnetEcho.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.telnetEcho));
	}
	
	/**
	 * Same pattern as telnet: index 0 enables the web port, and the stored port is reloaded on
	 * every change.
	 */
	private void combWebEnChanged() {
		if (!inited)
			return;
		int index = combWebEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtWebPort);
		} else {
			EUtil.textDisable(txtWebPort);
		}
		txtWebPort.setText("" + device.sysSetup.webPort);
	}

	/**
	 * Only toggles the two threshold fields; their text is set once in _init and survives
	 * toggling.
	 */
	private void combWiFiRoamingEnChanged() {
		if (!inited)
			return;
		int index = combWiFiRoamingEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtScanRSSIThreshold);
			EUtil.textEnable(txtConnectRSSIThreshold);
		} else {
			EUtil.textDisable(txtScanRSSIThreshold);
			EUtil.textDisable(txtConnectRSSIThreshold);
		}
	}
	
	/**
	 * Index 0 enables the address and the DHCP combo; both are reloaded from the stored device on
	 * every change.
	 */
	private void combIpv6EnChanged() {
		if (!inited)
			return;
		int index = combIpv6En.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtIpv6Addr);
			combIpv6Dhcp.setEnabled(true);
		} else {
			EUtil.textDisable(txtIpv6Addr);
			combIpv6Dhcp.setEnabled(false);
		}
		txtIpv6Addr.setText(device.sysSetup.ipv6Addr);
		combIpv6Dhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.ipv6DhcpEn));
	}

	/**
	 * Sets up the socket panel for the selected socket's protocol. Connect mode and max clients
	 * are loaded first, then the heartbeat, registration and security settings for that protocol.
	 * Nothing happens when the name matches no socket.
	 */
	private void combSockNameChanged() {
		if (!inited)
			return;
		String name = (String)combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {
			combConnectMode.setSelectedIndex(DevHelper.cnvFromConnMode(sock.connectMode));
			combConnectModeChanged();
			txtMaxClientNum.setText("" + sock.maxClientNum);
			// ALI-IOT locks every socket control, with security forced to index 0; the security
			// list is left as it was.
			if (sock.protocol.equals("ALI-IOT")) {
				combSecurity.setEnabled(false);
				combSecurity.setSelectedIndex(0);
				EUtil.textDisable(txtSecurityKey);
				combConnectMode.setEnabled(false);
				EUtil.textDisable(txtStopSerial);
				combHeartBeatEn.setEnabled(false);
				EUtil.textDisable(txtHeartBeatTime);
				EUtil.textDisable(txtHeartBeatSerial);
				combRegistMode.setEnabled(false);
				EUtil.textDisable(txtRegistCode);
				EUtil.textDisable(txtMaxClientNum);
				btnHeartBeatCode.setEnabled(false);
				btnRegistCode.setEnabled(false);
			} else if (sock.protocol.equals("MQTT")) {
				combSecurity.setEnabled(true);
				combHeartBeatEn.setEnabled(true);
				combSecurityChanged();
				combConnectMode.setEnabled(true);
				combConnectModeChanged();
				// Heartbeat enabled maps to index 0 and disabled to index 1, matching
				// updateDetail, which tests the item text Enable.
				int sel = sock.heartBeatEn ? 0 : 1;
				combHeartBeatEn.setSelectedIndex(sel);
				txtHeartBeatTime.setText("" + sock.heartBeatTime);
				txtHeartBeatSerial.setText(sock.heartBeatSerial);
				combHeartBeatEnChanged();
				combRegistMode.setEnabled(true);
				// registMode is used directly as the index into the four-item Disable, Link, Data,
				// Both list.
				combRegistMode.setSelectedIndex(sock.registMode);
				combRegistModeChanged();
				txtRegistCode.setText(sock.registCode);
				EUtil.textDisable(txtMaxClientNum);
			} else if (sock.protocol.equals("WEBSOCKET")) {
				combSecurity.setEnabled(true);
				combHeartBeatEn.setEnabled(true);
				combSecurityChanged();
				combConnectMode.setEnabled(true);
				combConnectModeChanged();
				int sel = sock.heartBeatEn ? 0 : 1;
				combHeartBeatEn.setSelectedIndex(sel);
				txtHeartBeatTime.setText("" + sock.heartBeatTime);
				txtHeartBeatSerial.setText(sock.heartBeatSerial);
				combHeartBeatEnChanged();
				combRegistMode.setEnabled(true);
				combRegistMode.setSelectedIndex(sock.registMode);
				combRegistModeChanged();
				txtRegistCode.setText(sock.registCode);
				EUtil.textDisable(txtMaxClientNum);
			} else if (sock.protocol.equals("TCP-CLIENT") ||
					   sock.protocol.equals("UDP-CLIENT") ||
					   sock.protocol.equalsIgnoreCase("HTTP")) {
				combSecurity.setEnabled(true);
				EUtil.textEnable(txtSecurityKey);
				combConnectMode.setEnabled(true);
				combConnectModeChanged();
				combHeartBeatEn.setEnabled(true);
				int sel = sock.heartBeatEn ? 0 : 1;
				combHeartBeatEn.setSelectedIndex(sel);
				txtHeartBeatTime.setText("" + sock.heartBeatTime);
				txtHeartBeatSerial.setText(sock.heartBeatSerial);
				combHeartBeatEnChanged();
				EUtil.textDisable(txtMaxClientNum);
				combRegistMode.setEnabled(true);
				combRegistMode.setSelectedIndex(sock.registMode);
				combRegistModeChanged();
				txtRegistCode.setText(sock.registCode);
			} else {
				combSecurity.setEnabled(true);
				EUtil.textEnable(txtSecurityKey);
				combConnectMode.setEnabled(true);
				combConnectModeChanged();
				combHeartBeatEn.setSelectedIndex(1);
				txtHeartBeatTime.setText("");
				txtHeartBeatSerial.setText("");
				combHeartBeatEn.setEnabled(false);
				EUtil.textDisable(txtHeartBeatTime);
				EUtil.textDisable(txtHeartBeatSerial);
				btnHeartBeatCode.setEnabled(false);
				if (sock.protocol.equals("TCP-SERVER")) {
					EUtil.textEnable(txtMaxClientNum);
				} else {
					EUtil.textDisable(txtMaxClientNum);
				}
				combRegistMode.setEnabled(false);
				EUtil.textDisable(txtRegistCode);
				btnRegistCode.setEnabled(false);
			}
			// TCP-CLIENT uses a different security list, so the model is replaced before the index
			// is set, because the same stored security can map to different indexes in the two
			// lists. ALI-IOT keeps the current list.
			if (sock.protocol.equals("TCP-CLIENT")) {
				combSecurity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSecurity(true)));
				combSecurity.setSelectedIndex(DevHelper.cnvFromSecurity(sock.security, true));
			} else if (sock.protocol.equals("ALI-IOT")) {
			} else {
				combSecurity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSecurity(false)));
				combSecurity.setSelectedIndex(DevHelper.cnvFromSecurity(sock.security, false));
			}
			// Run explicitly because replacing the model fires no ItemEvent and the new index may
			// equal the old one. It sets the key field's enable state and loads sock.secuKey.
			combSecurityChanged();
		}
	}
	
	/**
	 * Has no inited guard and is also called from combSockNameChanged; index 0 enables the time,
	 * the serial and its editor button.
	 */
	private void combHeartBeatEnChanged() {
		if (combHeartBeatEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtHeartBeatTime);
			EUtil.textEnable(txtHeartBeatSerial);
			btnHeartBeatCode.setEnabled(true);
		} else {
			EUtil.textDisable(txtHeartBeatTime);
			EUtil.textDisable(txtHeartBeatSerial);
			btnHeartBeatCode.setEnabled(false);
		}
	}
	
	/**
	 * Index 0 (Disable) greys the code field and its button; Link, Data and Both enable them.
	 */
	private void combRegistModeChanged() {
		if (combRegistMode.getSelectedIndex() == 0) {
			EUtil.textDisable(txtRegistCode);
			btnRegistCode.setEnabled(false);
		} else {
			EUtil.textEnable(txtRegistCode);
			btnRegistCode.setEnabled(true);
		}
	}


	/**
	 * Indexes 0 and 3 disable the key field, and updateCheck and updateDetail skip the key for the
	 * same two indexes. The key is reloaded from the selected socket each time, so a typed key is
	 * replaced when the security changes.
	 */
	private void combSecurityChanged() {
		if (!inited)
			return;
		int index = combSecurity.getSelectedIndex();
		if (index == 0 || index == 3) {
			EUtil.textDisable(txtSecurityKey);
		} else {
			EUtil.textEnable(txtSecurityKey);
		}
		String name = (String)combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {
			txtSecurityKey.setText(sock.secuKey);
		}
	}

	/**
	 * Index 0 disables the stop serial and any other index enables it; the text is reloaded from
	 * the socket's stopSerial.
	 */
	private void combConnectModeChanged() {
		if (!inited)
			return;
		int index = combConnectMode.getSelectedIndex();
		if (index == 0) {
			EUtil.textDisable(txtStopSerial);
		} else {
			EUtil.textEnable(txtStopSerial);
		}
		String name = (String)combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {
			txtStopSerial.setText(sock.stopSerial);
		}
	}

	/**
	 * Reloads the current UART's frame fields from the stored device, then sets up the Modbus
	 * timeout controls, which stay editable only for protocol index 1.
	 */
	private void combUartProtoChanged() {
		if (!inited)
			return;
		int index = combUartProto.getSelectedIndex();
		if (index == 2) {
			EUtil.textEnable(txtFrameLength);
			EUtil.textEnable(txtFrameTime);
			combTagEn.setEnabled(true);
		} else {
			EUtil.textDisable(txtFrameLength);
			EUtil.textDisable(txtFrameTime);
			combTagEn.setEnabled(false);
		}

        // Values come from the stored device for the selected UART, so the gap time is also reset
        // whenever the protocol changes.
        int uartNo = combUartNo.getSelectedIndex();
        txtUartGapTime.setText("" + device.uartSetup[uartNo].gapTime);
		txtFrameLength.setText("" + device.uartSetup[uartNo].frameLen);
		txtFrameTime.setText("" + device.uartSetup[uartNo].frameTime);
		combTagEn.setSelectedIndex(DevHelper.cnvFromBool(device.uartSetup[uartNo].tagEn));
		// Runs the tag handler now because combTagEn's enable state has just changed while its
		// selection may not have.
		combTagEnChanged();
		
		if (index == 1) {
			chckModbusTime.setEnabled(true);
			// Auto is stored as 0, so a stored 0 shows Auto checked.
			chckModbusTime.setSelected(device.sysSetup.modbusTime == 0);
			// Refreshes the field to match the checkbox state just set.
			chckModbusTimeChanged();
		} else {
			// For any protocol other than index 1 the field is forced to 0, which updateDetail
			// then stores as modbusTime.
			chckModbusTime.setEnabled(false);
			EUtil.textDisable(txtModbusTime);
			txtModbusTime.setText("0");
		}
	}
	
	/**
	 * A disabled tag combo, meaning the protocol is not index 2, greys both tag fields whatever
	 * its selection; otherwise index 0 enables them.
	 */
	private void combTagEnChanged() {
		if (!inited)
			return;
		if (!combTagEn.isEnabled()) {
			EUtil.textDisable(txtTagStart);
			EUtil.textDisable(txtTagEnd);
		} else {
			int index = combTagEn.getSelectedIndex();
			if (index == 0) {
				EUtil.textEnable(txtTagStart);
				EUtil.textEnable(txtTagEnd);
			} else {
				EUtil.textDisable(txtTagStart);
				EUtil.textDisable(txtTagEnd);
			}
		}

        int uartNo = combUartNo.getSelectedIndex();
		// Tags are shown in lowercase hex without a prefix, so 126 becomes 7e; updateDetail parses
		// them back with radix 16, which turns 7e into 126 again.
		txtTagStart.setText(Integer.toHexString(device.uartSetup[uartNo].tagStart));
		txtTagEnd.setText(Integer.toHexString(device.uartSetup[uartNo].tagEnd));
	}

	/**
	 * Index 0 enables the Xon and Xoff fields; both are reloaded as hex from the selected UART, so
	 * 17 shows as 11.
	 */
	private void combSwFlowCtrlChanged() {
		if (!inited)
			return;
		int index = combSwFlowCtrl.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtXon);
			EUtil.textEnable(txtXoff);
		} else {
			EUtil.textDisable(txtXon);
			EUtil.textDisable(txtXoff);
		}

        int uartNo = combUartNo.getSelectedIndex();
		txtXon.setText(Integer.toHexString(device.uartSetup[uartNo].xon));
		txtXoff.setText(Integer.toHexString(device.uartSetup[uartNo].xoff));
	}
	
	/**
	 * Enable states follow the index rules of the CLI combo, and the serial string and wait time
	 * are reloaded for the selected UART on every change.
	 */
	private void combCliGetinChanged() {
		if (!inited)
			return;
		int index = combCliGetin.getSelectedIndex();
		if (index == 0) {
			EUtil.textDisable(txtCliWaitTime);
		} else {
			EUtil.textEnable(txtCliWaitTime);
		}
		if (index == 1) {
			EUtil.textEnable(txtSerialString);
		} else {
			EUtil.textDisable(txtSerialString);
		}

        int uartNo = combUartNo.getSelectedIndex();
		txtSerialString.setText(device.uartSetup[uartNo].serialString);
		txtCliWaitTime.setText("" + device.uartSetup[uartNo].cliWaitTime);
	}

	/**
	 * Validates first and returns false without writing anything if updateCheck fails. Each enable
	 * flag is always written, but the values behind it only while it is enabled, so a disabled
	 * feature keeps the clone's values; with telnet disabled, telnetEn becomes false and
	 * telnetPort stays as cloned.
	 */
	private boolean updateDetail(Device ndev) {
		boolean check = updateCheck();
		if (!check)
			return false;

		int index = combTelnetEn.getSelectedIndex();
		ndev.sysSetup.telnetEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.telnetPort = EUtil.strToInt(txtTelnetPort.getText());
			ndev.sysSetup.telnetEcho = DevHelper.cnvToBool(combTelnetEcho.getSelectedIndex());
		}
		
		index = combWebEn.getSelectedIndex();
		ndev.sysSetup.webEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.webPort = EUtil.strToInt(txtWebPort.getText());
		}
		
		index = combIpv6En.getSelectedIndex();
		ndev.sysSetup.ipv6En = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.ipv6Addr = txtIpv6Addr.getText();
			ndev.sysSetup.ipv6DhcpEn = DevHelper.cnvToBool(combIpv6Dhcp.getSelectedIndex());
		}
		
		index = combNTPEn.getSelectedIndex();
		ndev.sysSetup.ntpEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.ntpServer = txtNTPServer.getText();
			ndev.sysSetup.ntpPort = EUtil.strToInt(txtNTPPort.getText());
			ndev.sysSetup.ntpGmt = EUtil.strToInt((String)combNTPGmt.getSelectedItem());
		}
		
		ndev.sysSetup.wifiRoadmingEn = combWiFiRoamingEn.getSelectedIndex() == 0;
		if (ndev.sysSetup.wifiRoadmingEn) {
			ndev.sysSetup.scanRssiThreshold = EUtil.strToInt(txtScanRSSIThreshold.getText());
			ndev.sysSetup.connectRssiThreshold = EUtil.strToInt(txtConnectRSSIThreshold.getText());
		}

		// index holds the protocol selection through the UART block below; the Modbus time and
		// offline buffer are written in between.
		index = combUartProto.getSelectedIndex();
		// Written for every protocol: a protocol other than index 1 and a checked Auto both leave
		// the field at 0.
		ndev.sysSetup.modbusTime = EUtil.strToi(txtModbusTime.getText());
		ndev.sysSetup.offlineBuffer = combOfflineBuffer.getSelectedIndex() == 0;
		
        // Only the UART selected at confirm time is written; every other UART keeps the clone's
        // values.
        int uartNo = combUartNo.getSelectedIndex();
        ndev.uartSetup[uartNo].gapTime = EUtil.strToInt(txtUartGapTime.getText());
		ndev.uartSetup[uartNo].proto = DevHelper.cnvToUartProto(index, device.status.productID);
		// Frame length, frame time and tag settings are written only for protocol index 2, and the
		// tag bytes only when tags are enabled.
		if (index == 2) {
			ndev.uartSetup[uartNo].frameLen = EUtil.strToInt(txtFrameLength.getText());
			ndev.uartSetup[uartNo].frameTime = EUtil.strToInt(txtFrameTime.getText());
			int idx = combTagEn.getSelectedIndex();
			ndev.uartSetup[uartNo].tagEn = DevHelper.cnvToBool(idx);
			if (idx == 0) {
				ndev.uartSetup[uartNo].tagStart = Integer.parseInt(txtTagStart.getText(), 16);
				ndev.uartSetup[uartNo].tagEnd = Integer.parseInt(txtTagEnd.getText(), 16);
			}
		}
		index = combSwFlowCtrl.getSelectedIndex();
		ndev.uartSetup[uartNo].swFlowCtrl = DevHelper.cnvToBool(index);
		// Enabling software flow control also sets flowCtrl to FlowCtrl; disabling it clears only
		// swFlowCtrl and leaves flowCtrl as it was.
		if (index == 0) {
			ndev.uartSetup[uartNo].flowCtrl = "FlowCtrl";
			ndev.uartSetup[uartNo].xon = Integer.parseInt(txtXon.getText(), 16);
			ndev.uartSetup[uartNo].xoff = Integer.parseInt(txtXoff.getText(), 16);
		}
		index = combCliGetin.getSelectedIndex();
		ndev.uartSetup[uartNo].cliGetin = DevHelper.cnvToCliGetin(index);
		// The serial string is kept only for index 1, and the wait time for indexes 1 and 2.
		if (index == 1) {
			ndev.uartSetup[uartNo].serialString = txtSerialString.getText();
			ndev.uartSetup[uartNo].cliWaitTime = EUtil.strToInt(txtCliWaitTime.getText());
		} else if (index == 2) {
			ndev.uartSetup[uartNo].cliWaitTime = EUtil.strToInt(txtCliWaitTime.getText());
		}

		index = combSockName.getSelectedIndex();
		// The index is -1 when the socket list is empty, which skips the socket section; otherwise
		// the name is looked up in ndev, so the edits land on the clone's socket.
		SockSetup sock = index < 0 ? null : ndev.findSockSetup(strSockName[index]);
		if (sock != null) {
			index = combSecurity.getSelectedIndex();
			// The flag selects the same list variant that combSockNameChanged showed, so the index
			// converts back to the right security value.
			sock.security = DevHelper.cnvToSecurity(index, sock.protocol.equals("TCP-CLIENT"));
			if (index != 0 && index != 3) {
				sock.secuKey = txtSecurityKey.getText();
			}
			index = combConnectMode.getSelectedIndex();
			sock.connectMode = DevHelper.cnvToConnMode(index);
			if (index != 0)
				sock.stopSerial = txtStopSerial.getText();
			// Protocols with heartbeat and registration take those values from the dialog. Every
			// other protocol has heartbeat turned off, its serial cleared and registMode set to 0,
			// and TCP-SERVER also takes the max client count.
			if (sock.protocol.equals("TCP-CLIENT") || sock.protocol.equals("HTTP") || sock.protocol.equalsIgnoreCase("WEBSOCKET") || 
					sock.protocol.equalsIgnoreCase("MQTT") || sock.protocol.equals("UDP-CLIENT")) {
				String en = (String)combHeartBeatEn.getSelectedItem();
				// Compares the item text with Enable rather than testing the index.
				sock.heartBeatEn = en.equals("Enable");
				sock.heartBeatTime = EUtil.strToi(txtHeartBeatTime.getText());
				sock.heartBeatSerial = txtHeartBeatSerial.getText();
				sock.registMode = combRegistMode.getSelectedIndex();
				int registMode = sock.registMode;
				sock.registCode = txtRegistCode.getText();
			} else {
				sock.heartBeatEn = false;
				sock.heartBeatSerial = "";
				if (sock.protocol.equalsIgnoreCase("TCP-SERVER")) {
					sock.maxClientNum = EUtil.strToInt(txtMaxClientNum.getText());
				}
				sock.registMode = 0;
			}
		}
		
		// MQTT is written only when the product supports it, and the connection details only while
		// MQTT is enabled.
		if (pnlMqtt.isVisible()) {
			ndev.sysSetup.mqttEn = combMqttEnable.getSelectedIndex() == 0;
			if (ndev.sysSetup.mqttEn) {
				ndev.sysSetup.mqttServer = txtMqttServer.getText();
				ndev.sysSetup.mqttServerPort = EUtil.strToi(txtMqttServerPort.getText());
				ndev.sysSetup.mqttUserName = txtMqttUserName.getText();
				ndev.sysSetup.mqttPassword = txtMqttPassword.getText();
				ndev.sysSetup.mqttAccount = txtMqttAccount.getText();
				ndev.sysSetup.mqttGateWayId = txtMqttGatewayId.getText();
			}
		}

		return true;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows one alert built from
	 * a Lang template with the field name and allowed range and then returns false. Fields behind
	 * a disabled option are skipped, but telnet port, web port and gap time are checked on every
	 * confirm.
	 */
	private boolean updateCheck() {
		boolean check = DlgAlert.textCheckNumber(txtTelnetPort, 0, 65535);
		if (!check) {
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.TELNETPORT[Lang.lang], ">=0 <=65535");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtWebPort, 0, 65535);
		if (!check) {
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "Web", ">=0 <=65535");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}

		// Index 1 needs a hex key checked with both bounds 16, reported as 16-byte AES, and index
		// 2 both bounds 24, reported as DES3; indexes 0 and 3 need no key.
		if (combSecurity.getSelectedIndex() != 0 && combSecurity.getSelectedIndex() != 3) {
			if (combSecurity.getSelectedIndex() == 1) {
				check = DlgAlert.textCheckHexString(txtSecurityKey, 16, 16);
				if (!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "AES", "=16-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			} else if (combSecurity.getSelectedIndex() == 2) {
				check = DlgAlert.textCheckHexString(txtSecurityKey, 24, 24);
				if (!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "DES3", "=24-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			}
		}
		
		// The stop serial is checked only for connect mode index 1, as a hex string with bounds 0
		// and 9.
		if (combConnectMode.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtStopSerial, 0, 9);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.STOPSERIAL[Lang.lang], ">=0, <=9");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}			
		}

		// Frame limits apply only to protocol index 2: length 8 to 1400 and time 100 to 10000. Tag
		// bytes are checked only while tags are enabled.
		if (combUartProto.getSelectedIndex() == 2) {
			check = DlgAlert.textCheckNumber(txtFrameLength, 8, 1400);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.FRAMELEN[Lang.lang], ">=8 <=1400");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtFrameTime, 100, 10000);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.FRAMETIME[Lang.lang], ">=100 <=10000");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			if (combTagEn.getSelectedIndex() == 0) {
				check = DlgAlert.textCheckHexByte(txtTagStart);
				if (!check) {
					// Each two-entry message array is indexed by Lang.lang.
					String[] word = {"TagStart shall be one Hex byte", "开始标记应为1字节16进制数"};
					DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
					return false;
				}
				check = DlgAlert.textCheckHexByte(txtTagEnd);
				if (!check) {
					String[] word = {"TagEnd shall be one Hex byte", "结束标记应为1字节16进制数"};
					DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
					return false;
				}
			}
		}
		
		// Runs before updateDetail parses Xon and Xoff with radix 16, and only while software flow
		// control is enabled.
		if (combSwFlowCtrl.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckHexByte(txtXon);
			if (!check) {
				String[] word = {"Xon shall be one Hex byte", "Xon应为1字节16进制数"};
				DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
				return false;
			}
			check = DlgAlert.textCheckHexByte(txtXoff);
			if (!check) {
				String[] word = {"Xoff shall be one Hex byte", "Xoff应为1字节16进制数"};
				DlgAlert.showCheckAlert(word[Lang.lang], getBounds());
				return false;
			}
		}
		
		// The serial string is checked only for index 1, as a hex string with bounds 0 and 9.
		if (combCliGetin.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtSerialString, 0, 9);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERIALSTRING[Lang.lang], ">=0 <=9");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// The wait time must be 0 to 300 for either index that enables it.
		if (combCliGetin.getSelectedIndex() != 0) {
			check = DlgAlert.textCheckNumber(txtCliWaitTime, 0, 300);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.CLIWAITTIME[Lang.lang], ">=0 <=300");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// Both NTP checks run only while NTP is enabled: the server text length must be 1 to 49,
		// and the port is number-checked.
		if (combNTPEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckString(txtNTPServer, 1, 49);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.NTPSERVER[Lang.lang], ">=1 <=49");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtNTPPort, 0, 127);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.NTPPORT[Lang.lang], ">=1 <=127");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// The heartbeat serial is checked as a hex string with bounds 0 and 38, only while
		// heartbeat is enabled.
		if (combHeartBeatEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckHexString(txtHeartBeatSerial, 0, 38);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.HEARTBEATSERIAL[Lang.lang], ">=0 <=38");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// Any mode other than Disable requires the registration code to pass a hex check with
		// bounds 0 and 128.
		if (combRegistMode.getSelectedIndex() > 0) {
			check = DlgAlert.textCheckHexString(txtRegistCode, 0, 128);
			if (!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.REGISTCODE[Lang.lang], ">=0 <=128");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}			
		}
		
		// With roaming enabled, the scan threshold must be 0 to 70 and the connect threshold 40 to
		// 100.
		if (combWiFiRoamingEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckNumber(txtScanRSSIThreshold, 0, 70);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.SCANRSSITHRESHOLD[Lang.lang], ">=0 <=70");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtConnectRSSIThreshold, 40, 100);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.CONNECTRSSITHRESHOLD[Lang.lang], ">=40 <=100");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		check = DlgAlert.textCheckNumber(txtUartGapTime, 10, 1000);
		if (!check) {
			String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "Gap Time", ">=10 <=1000");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// combSockNameChanged enables this field only for TCP-SERVER sockets. The upper bound
		// comes from DevType.maxSockClientNum for this product, so a limit of 4 allows 1 to 4.
		if (txtMaxClientNum.isEnabled()) {
			int maxClientNum = DevType.maxSockClientNum(device.status.productID);
			check = DlgAlert.textCheckNumber(txtMaxClientNum, 1, maxClientNum);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.MAXCLIENTNUM[Lang.lang], ">=1 <=" + maxClientNum);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// Checked only while the field is editable, that is with protocol index 1 and Auto
		// unchecked; the 0 used for Auto is never range-checked.
		if (txtModbusTime.isEnabled()) {
			check = DlgAlert.textCheckNumber(txtModbusTime, 200, 10000);
			if (!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.MODBUSTIME[Lang.lang], ">=200 <=10000");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Has no inited guard and toggles the server, port and GMT offset. Unlike most handlers it
	 * does not reload field text, so typed values survive toggling.
	 */
	private void combNTPEnChanged() {
		if (combNTPEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtNTPServer);
			EUtil.textEnable(txtNTPPort);
			combNTPGmt.setEnabled(true);
		} else {
			EUtil.textDisable(txtNTPServer);
			EUtil.textDisable(txtNTPPort);
			combNTPGmt.setEnabled(false);
		}
	}

	/**
	 * Only toggles the six connection fields; their text is loaded once in _init and survives
	 * toggling.
	 */
	private void combMqttEnChanged() {
		if (combMqttEnable.getSelectedIndex() == 0) {
			EUtil.textEnable(txtMqttServer);
			EUtil.textEnable(txtMqttServerPort);
			EUtil.textEnable(txtMqttUserName);
			EUtil.textEnable(txtMqttPassword);
			EUtil.textEnable(txtMqttAccount);
			EUtil.textEnable(txtMqttGatewayId);
		} else {
			EUtil.textDisable(txtMqttServer);
			EUtil.textDisable(txtMqttServerPort);
			EUtil.textDisable(txtMqttUserName);
			EUtil.textDisable(txtMqttPassword);
			EUtil.textDisable(txtMqttAccount);
			EUtil.textDisable(txtMqttGatewayId);
		}
	}
}
