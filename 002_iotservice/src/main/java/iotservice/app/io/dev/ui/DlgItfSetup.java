/*
 * A modal Swing dialog that chooses how a DevIO reaches its device: as a TCP server, as a TCP
 * client, or over a serial UART, with an optional device MAC applied to any of them. The
 * constructor builds three tabs, and the selected tab index (0 server, 1 client, 2 UART) picks the
 * branch in the Connect handler, in init, in saveItfSetup and in loadItfSetup. When the dialog
 * opens, init shows the current adapter's settings, or restores the last saved settings from a
 * JSON file if there is no adapter. Connect first saves the chosen tab to that file, then sets
 * DevIO's adapter and starts it. The caller reads isOK after the modal dialog returns.
 */
package iotservice.app.io.dev.ui;

import iotservice.app.io.adapt.TcpClient;
import iotservice.app.io.adapt.TcpServer;
import iotservice.app.io.dev.DevIO;
import iotservice.itf.serial.SerialItf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.Lang;
import util.MFileWriter;

/**
 * The dialog works on the DevIO and FMAppIO passed to the constructor; it keeps no reference to
 * them outside the listeners and init.
 */
public class DlgItfSetup extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	
	private JTextField txtTcpsLocalPort;
	private JComboBox<String> combTcpsProto;
	private JTextField txtTcpcLocalPort;
	private JTextField txtServAddr;
	private JComboBox<String> combTcpcProto;
	private JTextField txtServPort;
	private JButton btnDisconnect;
	private JButton btnConnect;
	private JTabbedPane tabbedPane;
	private JTextField txtTcpsDevID;
	private JTextField txtTcpcDevID;
	private JCheckBox chckLocalPort;
	private JComboBox<String> combBaud;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combComPort;
	private JComboBox<String> combUartProto;
	
	/**
	 * Result code the caller reads after setVisible returns: it stays 0 after Cancel or a failed
	 * connect, becomes 1 after a successful connect, and -1 after Disconnect.
	 */
	public int isOK = 0;
	
	private JTextField txtDevMac;
	private JTextField txtUartDevID;
	private JCheckBox chckSetMac;
	/**
	 * This path is relative. saveItfSetup rewrites it on every Connect, and loadItfSetup reads it
	 * only when DevIO has no adapter.
	 */
	private static final String ITFSETUP_FILE = "res/appIoMain/itfSetup.txt";
	/**
	 * Create the dialog.
	 */
	public DlgItfSetup(Rectangle bounds, FMAppIO appIO, DevIO devIO) {
		setTitle("连接设置");	
		// Because the dialog is modal, the caller's setVisible(true) blocks until one of the
		// buttons hides the dialog, which is why isOK can be read right afterwards.
		setModal(true);
		setBounds(100, 100, 482, 450);
		// The first setBounds only gives the size. The centre of the caller's bounds and this size
		// go to EUtil.uiBoundFit, whose result becomes the final bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every component is placed in absolute pixels by setBounds, so
		// resizing the dialog does not reflow anything.
		contentPanel.setLayout(null);
		
		
		// Tab order is a contract: index 0 TCP Server, 1 TCP Client, 2 UART. The Connect handler,
		// init, saveItfSetup and loadItfSetup all branch on these indices.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(14, 61, 441, 292);
		contentPanel.add(tabbedPane);
		
		JPanel pnlTcpServer = new JPanel();
		tabbedPane.addTab("TCP Server", null, pnlTcpServer, null);
		pnlTcpServer.setLayout(null);
		
		JLabel lblNewLabel = new JLabel(Lang.LOCALPORT[Lang.lang]+":");
		lblNewLabel.setBounds(14, 26, 147, 18);
		pnlTcpServer.add(lblNewLabel);
				
		txtTcpsLocalPort = new JTextField();
		txtTcpsLocalPort.setText("40123");
		txtTcpsLocalPort.setBounds(208, 23, 214, 24);
		pnlTcpServer.add(txtTcpsLocalPort);
		txtTcpsLocalPort.setColumns(10);
				
		JLabel lblNewLabel_1 = new JLabel(Lang.PROTO[Lang.lang] + ":");
		lblNewLabel_1.setBounds(14, 76, 147, 18);
		pnlTcpServer.add(lblNewLabel_1);
		
		combTcpsProto = new JComboBox<String>();
		// These item strings must equal the "proto" values written by saveItfSetup. A non-editable
		// combo ignores setSelectedItem for a string not in its list.
		combTcpsProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
		combTcpsProto.setBounds(208, 73, 214, 24);
		pnlTcpServer.add(combTcpsProto);
		
		JLabel label = new JLabel(Lang.DEVID[Lang.lang] + ":");
		label.setBounds(14, 123, 147, 18);
		pnlTcpServer.add(label);
		
		txtTcpsDevID = new JTextField();
		txtTcpsDevID.setText("1");
		txtTcpsDevID.setColumns(10);
		txtTcpsDevID.setBounds(208, 120, 214, 24);
		pnlTcpServer.add(txtTcpsDevID);
						
				
		JPanel pnlTcpClient = new JPanel();
		tabbedPane.addTab("TCP Client", null, pnlTcpClient, null);
		pnlTcpClient.setLayout(null);
			
		txtTcpcLocalPort = new JTextField();
		// The client local port stays disabled until chckLocalPort is ticked. While it is
		// unticked, Connect and saveItfSetup use local port 0.
		txtTcpcLocalPort.setEnabled(false);
		txtTcpcLocalPort.setEditable(false);							
		txtTcpcLocalPort.setColumns(10);
		txtTcpcLocalPort.setBounds(214, 93, 196, 24);
		pnlTcpClient.add(txtTcpcLocalPort);
		
		JLabel label1 = new JLabel(Lang.PROTO[Lang.lang]+":");
		label1.setBounds(14, 135, 154, 18);
		pnlTcpClient.add(label1);
		
		txtTcpcDevID = new JTextField();
		txtTcpcDevID.setText("1");
		txtTcpcDevID.setColumns(10);
		txtTcpcDevID.setBounds(214, 171, 196, 24);
		pnlTcpClient.add(txtTcpcDevID);
		
		combTcpcProto = new JComboBox<String>();
		combTcpcProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
		combTcpcProto.setBounds(214, 132, 196, 24);
		pnlTcpClient.add(combTcpcProto);
						
			
		JLabel label2 = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		label2.setBounds(14, 18, 175, 18);
		pnlTcpClient.add(label2);
				
		txtServAddr = new JTextField();
		txtServAddr.setText("127.0.0.1");						
		txtServAddr.setColumns(10);
		txtServAddr.setBounds(214, 15, 196, 24);
		pnlTcpClient.add(txtServAddr);
				
		JLabel label3 = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		label3.setBounds(14, 57, 175, 18);
		pnlTcpClient.add(label3);
				
		txtServPort = new JTextField();
		txtServPort.setText("40123");
		txtServPort.setColumns(10);
		txtServPort.setBounds(214, 54, 196, 24);
		pnlTcpClient.add(txtServPort);
				
		chckLocalPort = new JCheckBox(Lang.LOCALPORT[Lang.lang]);
		// Ticking and unticking the box is the only path by which the user can enable or disable
		// the local-port field.
		chckLocalPort.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		if(chckLocalPort.isSelected()) {
        			EUtil.textEnable(txtTcpcLocalPort);
				} else {
				    EUtil.textDisable(txtTcpcLocalPort);
				}
        	}
        		
		});
				
		chckLocalPort.setBounds(10, 92, 133, 27);
		pnlTcpClient.add(chckLocalPort);
		
		JLabel label4 = new JLabel(Lang.DEVID[Lang.lang]+":");
		label4.setBounds(14, 174, 175, 18);
		pnlTcpClient.add(label4);		
				
				
		JPanel pnlUart = new JPanel();
		tabbedPane.addTab("UART", null, pnlUart, null);
		pnlUart.setLayout(null);	
				
		JLabel lblBaudreate = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		lblBaudreate.setBounds(14, 50, 175, 18);
		pnlUart.add(lblBaudreate);
				
		combBaud = new JComboBox<String>();
		combBaud.setModel(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
		// Index 7 selects "115200" as the default baud rate.
		combBaud.setSelectedIndex(7);
		combBaud.setBounds(219, 47, 186, 24);
		pnlUart.add(combBaud);
				
		JLabel label5 = new JLabel(Lang.DATABITS[Lang.lang]+":");
		label5.setBounds(14, 84, 175, 18);
		pnlUart.add(label5);
				
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		// Index 3 selects "8" data bits.
		combDatabits.setSelectedIndex(3);
		combDatabits.setBounds(219, 81, 186, 24);
		pnlUart.add(combDatabits);
				
		JLabel label6 = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		label6.setBounds(14, 118, 175, 18);
		pnlUart.add(label6);
				
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combStopbits.setSelectedIndex(0);
		combStopbits.setBounds(219, 115, 186, 24);
		pnlUart.add(combStopbits);
		
		JLabel label7 = new JLabel(Lang.PARITY[Lang.lang]+":");
		label7.setBounds(14, 152, 175, 18);
		pnlUart.add(label7);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "EVEN", "ODD"}));
		combParity.setSelectedIndex(0);
		combParity.setBounds(219, 149, 186, 24);
		pnlUart.add(combParity);
		
		JLabel label8 = new JLabel(Lang.PROTO[Lang.lang]+":");
		label8.setBounds(14, 186, 175, 18);
		pnlUart.add(label8);
		
		combUartProto = new JComboBox<String>();
		// The UART protocol combo is disabled, so the user always gets index 0 ("Modbus RTU").
		// Only loadItfSetup can change it, programmatically.
		combUartProto.setEnabled(false);
		combUartProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
		combUartProto.setSelectedIndex(0);
		combUartProto.setBounds(219, 183, 186, 24);
		pnlUart.add(combUartProto);
		
		JLabel label9 = new JLabel(Lang.COMPORT[Lang.lang]+":");
		label9.setBounds(14, 13, 175, 18);
		pnlUart.add(label9);
		
		combComPort = new JComboBox<String>();
		// editable, so a port the scan does not list (a pseudo-terminal such as /dev/pts/3) can be typed
		combComPort.setEditable(true);
		combComPort.setBounds(219, 10, 132, 24);
		pnlUart.add(combComPort);
		// Ports are scanned once at construction. If the scan returns null or nothing, the combo
		// stays empty and the port has to be typed.
		String[] comList = SerialItf.getPcUartList();
		if(comList != null && comList.length > 0) {
			combComPort.setModel(new DefaultComboBoxModel<String>(comList));
			combComPort.setSelectedIndex(0);
		}
		
		JButton btnPortUpdate = new JButton("Refresh");
		btnPortUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
        		// A refresh replaces the list only when ports are found. An empty scan keeps the
        		// previous list and selection.
        		String[] comList = SerialItf.getPcUartList();
				if(comList != null && comList.length > 0) {
					combComPort.setModel(new DefaultComboBoxModel<String>(comList));
					combComPort.setSelectedIndex(0);
				}
        	}
		});
		// Nothing reads this action command; the listener above does the work.
		btnPortUpdate.setActionCommand("OK");
		btnPortUpdate.setBounds(366, 9, 39, 27);
		pnlUart.add(btnPortUpdate);
		
		JLabel label_1 = new JLabel("Device ID:");	
		label_1.setBounds(14, 223, 175, 18);
		pnlUart.add(label_1);
		
		txtUartDevID = new JTextField();
		txtUartDevID.setColumns(10);
		txtUartDevID.setBounds(219, 220, 186, 24);
		pnlUart.add(txtUartDevID);
		
		// The MAC box sits on the content panel above the tabs, so it applies to whichever
		// interface is chosen.
		chckSetMac = new JCheckBox(Lang.SETDEVMAC[Lang.lang] + ":");
		chckSetMac.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		if(chckSetMac.isSelected()) {
        			EUtil.textEnable(txtDevMac);
				} else {
				    EUtil.textDisable(txtDevMac);
				}
        	}				
		});
		chckSetMac.setBounds(14, 15, 166, 27);
		contentPanel.add(chckSetMac);
		
		txtDevMac = new JTextField();
		txtDevMac.setEnabled(false);
		txtDevMac.setEditable(false);
		txtDevMac.setBounds(207, 16, 243, 24);
		contentPanel.add(txtDevMac);
		txtDevMac.setColumns(10);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(0, 52, 464, 10);
		contentPanel.add(separator);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		btnConnect = new JButton(Lang.CONNECT[Lang.lang]);
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				// The MAC goes to devIO before anything else, and only when the box is ticked and
				// the text is non-empty. An unticked box leaves devIO's current MAC unchanged.
				String mac = "";
				if(chckSetMac.isSelected()) {
					mac = txtDevMac.getText();
					if(mac != null && !mac.equals("")) {
						devIO.setDevMac(mac);
					}
				} 
				appIO.waitForConnect();
				// Saving happens before any field is parsed, so the file holds the entered values
				// even if parsing below fails and the dialog stays open.
				saveItfSetup();
				
				int selPnl = tabbedPane.getSelectedIndex();
				try {
					if(selPnl == 0) {
						//TCP Server
						int localPort = Integer.parseInt(txtTcpsLocalPort.getText());
						devIO.protocol = (String)combTcpsProto.getSelectedItem();
						
						String strTmp = txtTcpsDevID.getText();
						// An empty device ID leaves devIO.modbusDevId at its previous value
						// instead of resetting it.
						if(strTmp != null && !strTmp.equals("")) {
							devIO.modbusDevId = Integer.parseInt(strTmp);
						}
						
						// The order matters: the adapter has to exist before initData, then the
						// app is marked initialised, and only then does the refresh start.
						devIO.setAdaptTCPServer(localPort);
						devIO.initData();
						appIO.setInitOK();
						devIO.startRefresh(); 
					} else if(selPnl == 1) {
						//TCP Client
						String servAddr = txtServAddr.getText();
						int servPort = Integer.parseInt(txtServPort.getText());
						// 0 stands for "no fixed local port" whenever the checkbox is unticked.
						// init and loadItfSetup read 0 back the same way.
						int localPort = 0;
						if(chckLocalPort.isSelected()) {
							localPort = Integer.parseInt(txtTcpcLocalPort.getText());
						}
						
						devIO.protocol = (String)combTcpcProto.getSelectedItem();
						
						String strTmp = txtTcpcDevID.getText();
						if(strTmp != null && !strTmp.equals("")) {
							devIO.modbusDevId = Integer.parseInt(strTmp);
						}
						
						devIO.setAdaptTCPClient(servAddr, servPort, localPort);	
						devIO.initData();
						appIO.setInitOK();
						devIO.startRefresh(); 
					} else {
						//UART
						String port = (String)combComPort.getSelectedItem();
						// These defaults only survive if a parse fails. For example, if the
						// stop-bits parse threw, baud and data bits would keep their parsed values
						// and stop bits would stay 1.
						int baud = 9600, databits = 8, stopbits = 1;
						
						try {
							baud = Integer.parseInt((String)combBaud.getSelectedItem());
							databits = Integer.parseInt((String)combDatabits.getSelectedItem());
							stopbits = Integer.parseInt((String)combStopbits.getSelectedItem());
						} catch(Exception ex) {
							ex.printStackTrace();
						}
						String parity = (String)combParity.getSelectedItem();
						
						devIO.protocol = (String)combUartProto.getSelectedItem();
						
						String strTmp = txtUartDevID.getText();
						if(strTmp != null && !strTmp.equals("")) {
							devIO.modbusDevId = Integer.parseInt(strTmp);
						}
						devIO.setAdaptUART(port, baud, databits, stopbits, parity);
						
						devIO.initData();
						appIO.setInitOK();
						devIO.startRefresh();
						
					}
				} catch(Exception ex) {
					ex.printStackTrace();
					return;
				}
				// This is reached only when no exception was thrown, so isOK becomes 1 only after
				// the adapter has been set and the refresh started.
				setVisible(false);
				isOK = 1;
			}
		});
		
		btnDisconnect = new JButton(Lang.DODISCONNECT[Lang.lang]);
		btnDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The adapter is removed and cleared only while it reports a connection. In every
				// case the dialog closes with isOK -1.
				if(devIO.adapt != null && devIO.adapt.isConnect()) {
					devIO.adapt.doRemove();
					devIO.adapt = null;
				}
				setVisible(false);				
				isOK = -1;
			}
		});
		btnDisconnect.setActionCommand("OK");
		buttonPane.add(btnDisconnect);
		
		btnConnect.setActionCommand("OK");
		buttonPane.add(btnConnect);
		// Pressing Enter anywhere in the dialog triggers Connect.
		getRootPane().setDefaultButton(btnConnect);
		
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setActionCommand("Cancel");
		buttonPane.add(btnCancel);
		
		// init must run last, because it writes into the components created above.
		init(devIO);
	}
	
	private void init(DevIO devIO) {
		// Connect and Disconnect are made mutually exclusive by the current connection state.
		if(devIO.adapt != null && devIO.adapt.isConnect()) {
			btnDisconnect.setEnabled(true);
			btnConnect.setEnabled(false);
		} else {
			btnDisconnect.setEnabled(false);
			btnConnect.setEnabled(true);
		}
		
		if(devIO != null) {
			String mac = devIO.getDevMac();
			// A stored MAC is shown, and its box ticked, only if it is non-blank and passes
			// EUtil.isMac. Otherwise the field stays empty and disabled.
			if(EUtil.isBlank(mac) || !EUtil.isMac(mac)) {
				
			} else {
				txtDevMac.setText(devIO.getDevMac());
				chckSetMac.setSelected(true);
				EUtil.textEnable(txtDevMac);
			}
		}
		
		// With no adapter, the last saved settings are restored from the file. Otherwise the
		// dialog mirrors the live adapter, and the file is not read.
		if(devIO == null || devIO.adapt == null) {
			loadItfSetup(devIO);
		} else {
			if(devIO.adapt == null) {
				return;
			}
			// adapt.type chooses the tab: 0 is the UART tab, 2 the TCP client tab, and any other
			// value the TCP server tab.
			if(devIO.adapt.type == 0) {//uart
				tabbedPane.setSelectedIndex(2);
				
				// Only the baud rate and device ID come from devIO. Data bits, stop bits and
				// parity are reset to 8, 1 and NONE, and the port combo is left untouched.
				combBaud.setSelectedItem(devIO.baudrate + "");
				combDatabits.setSelectedItem("8");
				combStopbits.setSelectedIndex(0);
				combParity.setSelectedIndex(0);
				txtUartDevID.setText(devIO.modbusDevId + "");
				
				// While connected, the tabs and fields are locked, so the user can only disconnect
				// or cancel.
				if(devIO.isConnect()) {//in connect, disable other optional 
					tabbedPane.setEnabled(false);
					combComPort.setEnabled(false);
					
					combBaud.setEnabled(false);
					combDatabits.setEnabled(false);
					combStopbits.setEnabled(false);
					combParity.setEnabled(false);
					combUartProto.setEnabled(false);
					EUtil.textDisable(txtUartDevID);
				}
			} else if(devIO.adapt.type == 2) {//tcpc
				tabbedPane.setSelectedIndex(1);
				TcpClient tcpc = (TcpClient)devIO.adapt;
				txtServAddr.setText(tcpc.getServAddr());
				txtServPort.setText(tcpc.getServPort() + "");
				
				// A local port of 0 means no fixed port was requested, so the box is unticked. The
				// field still receives the text "0" below.
				if(tcpc.getLocalPort() == 0) {
					chckLocalPort.setSelected(false);
					EUtil.textDisable(txtTcpcLocalPort);
				}
				else {
					chckLocalPort.setSelected(true);
					EUtil.textEnable(txtTcpcLocalPort);
				}
				
				txtTcpcLocalPort.setText(tcpc.getLocalPort() + "");
				
				// Any protocol string containing "TCP" selects index 1 ("Modbus TCP"). For
				// example, "Modbus RTU" gives indexOf -1, which selects index 0.
				combTcpcProto.setSelectedIndex(devIO.protocol.indexOf("TCP") >= 0 ? 1 : 0);
				txtTcpcDevID.setText(devIO.modbusDevId + "");
				
				if(devIO.isConnect()) {//in connect, disable other optional 
					tabbedPane.setEnabled(false);
					EUtil.textDisable(txtServAddr);
					EUtil.textDisable(txtServPort);
					chckLocalPort.setEnabled(false);
					EUtil.textDisable(txtTcpcLocalPort);
					combTcpcProto.setEnabled(false);
					EUtil.textDisable(txtTcpcDevID);
				}
			} else {//tcps
				tabbedPane.setSelectedIndex(0);
				TcpServer tcps = (TcpServer)devIO.adapt;
				
				txtTcpsLocalPort.setText(tcps.getLocalPort() + "");
				combTcpsProto.setSelectedIndex(devIO.protocol.indexOf("TCP") >= 0 ? 1 : 0);
				txtTcpsDevID.setText(devIO.modbusDevId + "");
				
				if(devIO.isConnect()) {//in connect, disable other optional 
					tabbedPane.setEnabled(false);
					EUtil.textDisable(txtTcpsLocalPort);
					combTcpsProto.setEnabled(false);
					EUtil.textDisable(txtTcpsDevID);
				}
			}
		}	
	}
	
	/**
	 * Builds one JSON object for the selected tab, keyed by "type" ("tcps", "tcpc" or "uart"). For
	 * example, the server defaults give type tcps, localPort 40123, proto "Modbus RTU" and devId
	 * 1.
	 */
	private void saveItfSetup() {
		int selPnl = tabbedPane.getSelectedIndex();
		JSONObject jsn = new JSONObject();
		try {
			if(selPnl == 0) {
				//TCP Server
				int localPort = EUtil.strToi(txtTcpsLocalPort.getText());				
				// proto is derived from the selected index rather than from the item string, so it
				// is always one of the two names that loadItfSetup can reselect.
				String proto = (combTcpsProto.getSelectedIndex() == 0 ? "Modbus RTU" : "Modbus TCP");							
				int devId = EUtil.strToi(txtTcpsDevID.getText());
				
				jsn.put("type", "tcps");
				jsn.put("localPort", localPort);
				jsn.put("proto", proto);				
				jsn.put("devId", devId);
				
			} else if(selPnl == 1) {
				//TCP Client
				String servAddr = txtServAddr.getText();
				int servPort = EUtil.strToi(txtServPort.getText());
				int localPort = 0;
				if(chckLocalPort.isSelected()) {
					localPort = EUtil.strToi(txtTcpcLocalPort.getText());
				}
				String proto = (combTcpcProto.getSelectedIndex() == 0 ? "Modbus RTU" : "Modbus TCP");
				int devId = EUtil.strToi(txtTcpcDevID.getText());
				
				jsn.put("type", "tcpc");
				jsn.put("servAddr", servAddr);
				jsn.put("servPort", servPort);
				jsn.put("localPort", localPort);
				jsn.put("proto", proto);				
				jsn.put("devId", devId);
				
			} else {
				//UART
				String port = (String)combComPort.getSelectedItem();
				// The key is spelled "buad" here and in loadItfSetup, and both must stay the same.
				// The UART numbers are stored as strings, which jsn.getInt reads back as ints.
				int buad = EUtil.strToi((String)combBaud.getSelectedItem());
				int databits = EUtil.strToi((String)combDatabits.getSelectedItem());
				int stopbits = EUtil.strToi((String)combStopbits.getSelectedItem());
				String parity = (String)combParity.getSelectedItem();
				
				String proto =  (combUartProto.getSelectedIndex() == 0 ? "Modbus RTU" : "Modbus TCP");
				int devId = EUtil.strToi(txtUartDevID.getText());
				
				jsn.put("type", "uart");
				jsn.put("port", port);
				jsn.put("buad", buad+"");
				jsn.put("databits", databits+"");
				jsn.put("stopbits", stopbits+"");
				jsn.put("parity", parity+"");
				jsn.put("proto", proto);					
				jsn.put("devId", devId);
			}
			
			// The file is written only if every put succeeded. Only JSONException is caught here.
			MFileWriter mfw = new MFileWriter();
			mfw.open(ITFSETUP_FILE);
			mfw.write(jsn.toString());
			mfw.close();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadItfSetup(DevIO devIO) {
		// A missing or empty file, or blank text, leaves the constructor defaults in place.
		byte[] b = EUtil.fileReadByte(ITFSETUP_FILE);
		if(b != null && b.length > 0) {
			String str = EUtil.byteToString(b, "utf-8");
			if(!EUtil.isBlank(str)) {
				try {
					JSONObject jsn = new JSONObject(str);
					// A missing key makes a getter throw JSONException. The catch below then
					// leaves any fields already set by this method as they are.
					String type = jsn.getString("type");
					
					if(type.equalsIgnoreCase("tcps")) {//TCP Server
						tabbedPane.setSelectedIndex(0);
						txtTcpsLocalPort.setText(jsn.getInt("localPort") + "");
						combTcpsProto.setSelectedItem(jsn.getString("proto"));
						txtTcpsDevID.setText(jsn.getInt("devId") + "");
						if(devIO != null) {
							// The protocol is read back from the combo rather than from the JSON,
							// so a string the combo rejected yields the combo's current item.
							devIO.protocol = (String)combTcpsProto.getSelectedItem();
							devIO.modbusDevId = jsn.getInt("devId");
						}
						
					} else if(type.equalsIgnoreCase("tcpc")) {//TCP Client
						tabbedPane.setSelectedIndex(1);
						txtServAddr.setText(jsn.getString("servAddr"));
						txtServPort.setText(jsn.getInt("servPort") + "");
						int localPort = jsn.getInt("localPort");
						// A saved local port of 0 unticks the box and leaves the field text
						// unchanged. A non-zero port ticks the box and fills the field.
						if(localPort == 0) {
							chckLocalPort.setSelected(false);
							EUtil.textDisable(txtTcpcLocalPort);
						} else {
							chckLocalPort.setSelected(true);
							EUtil.textEnable(txtTcpcLocalPort);
							txtTcpcLocalPort.setText(localPort+"");
						}
						
						combTcpcProto.setSelectedItem(jsn.getString("proto"));
						txtTcpcDevID.setText(jsn.getInt("devId") + "");
						if(devIO != null) {
							devIO.protocol = (String)combTcpcProto.getSelectedItem();
							devIO.modbusDevId = jsn.getInt("devId");
						}
						
					} else if(type.equalsIgnoreCase("uart")) {//UART
						tabbedPane.setSelectedIndex(2);
						// The port combo is editable, so a saved port that the current scan does
						// not list is still shown as the selected text.
						combComPort.setSelectedItem(jsn.getString("port"));
						combBaud.setSelectedItem(jsn.getInt("buad") + "");
						combDatabits.setSelectedItem(jsn.getInt("databits") + "");
						combStopbits.setSelectedItem(jsn.getInt("stopbits") + "");
						combParity.setSelectedItem(jsn.getString("parity"));
						
						combUartProto.setSelectedItem(jsn.getString("proto"));
						txtUartDevID.setText(jsn.getInt("devId") + "");
						
						if(devIO != null) {
							// Unlike the TCP branches, the UART branch also copies the baud rate
							// into devIO, which init reads back when an adapter exists.
							devIO.baudrate = jsn.getInt("buad");
							devIO.protocol = (String)combUartProto.getSelectedItem();
							devIO.modbusDevId = jsn.getInt("devId");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
