/*
 * Modal Swing dialog in which the user chooses how to reach a device: as a TCP server, as a TCP
 * client, or over a serial UART port, with an optional MAC and Modbus device ID. Pressing Connect
 * reads the fields on the selected tab and writes the protocol and device ID into the DevIO. It
 * then calls the matching setAdapt method, followed by initData, appIO.setInitOK and startRefresh,
 * in that order. Disconnect closes and clears devIO.adapt when it is connected. After the modal
 * dialog returns, the caller reads isOK to learn which outcome happened.
 */
package iotservice.app.io.dev;

import iotservice.app.io.dev.ui.FMAppIO;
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

import util.EUtil;
import util.Lang;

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
	/**
	 * Stays 0 after Cancel or closing the window. It becomes 1 only after a connect path finishes
	 * without an exception, and -1 after Disconnect.
	 */
	public int isOK = 0; //0 not set, 1 try set, -1 request disconnect
	private JTextField txtDevMac;
	private JTextField txtUartDevID;

	
	public DlgItfSetup(Rectangle bounds, FMAppIO appIO, DevIO devIO) {
		// Being modal, setVisible(true) blocks the caller until one of the buttons hides the
		// dialog, so isOK is ready to read when that call returns.
		setModal(true);
		setBounds(100, 100, 482, 450);
		// The fixed 482x450 rectangle is passed, with the centre of the caller's bounds, to
		// EUtil.uiBoundFit, and the result becomes the dialog's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every component below is placed by its own setBounds call.
		contentPanel.setLayout(null);
		
		// Tab indexes 0, 1 and 2 (server, client, UART) are what the Connect handler branches on,
		// so adding or reordering tabs changes which setup runs.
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
		txtTcpsLocalPort.setBounds(208, 23, 214, 24);
		pnlTcpServer.add(txtTcpsLocalPort);
		txtTcpsLocalPort.setColumns(10);
		
		JLabel lblNewLabel_1 = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblNewLabel_1.setBounds(14, 76, 147, 18);
		pnlTcpServer.add(lblNewLabel_1);
		
		combTcpsProto = new JComboBox();
		// The chosen text is stored as-is into devIO.protocol when connecting.
		combTcpsProto.setModel(new DefaultComboBoxModel(new String[] {"Modbus RTU", "Modbus TCP"}));
		combTcpsProto.setBounds(208, 73, 214, 24);
		pnlTcpServer.add(combTcpsProto);
		
		JLabel lblDevId = new JLabel(Lang.DEVID[Lang.lang]+":");
		lblDevId.setBounds(14, 123, 147, 18);
		pnlTcpServer.add(lblDevId);
		
		txtTcpsDevID = new JTextField();
		txtTcpsDevID.setColumns(10);
		txtTcpsDevID.setBounds(208, 120, 214, 24);
		pnlTcpServer.add(txtTcpsDevID);
		
		JPanel pnlTcpClient = new JPanel();
		tabbedPane.addTab("TCP Client", null, pnlTcpClient, null);
		pnlTcpClient.setLayout(null);
		
		// Starts disabled and is parsed only while chckLocalPort is ticked; otherwise the client
		// uses local port 0.
		txtTcpcLocalPort = new JTextField();
		txtTcpcLocalPort.setEnabled(false);
		txtTcpcLocalPort.setEditable(false);
		txtTcpcLocalPort.setColumns(10);
		txtTcpcLocalPort.setBounds(214, 93, 196, 24);
		pnlTcpClient.add(txtTcpcLocalPort);
		
		JLabel lblProto = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblProto.setBounds(14, 135, 154, 18);
		pnlTcpClient.add(lblProto);
		
		txtTcpcDevID = new JTextField();
		txtTcpcDevID.setColumns(10);
		txtTcpcDevID.setBounds(214, 171, 196, 24);
		pnlTcpClient.add(txtTcpcDevID);
		// Starts disabled through EUtil.textDisable; if the field is left blank, the previous
		// devIO.modbusDevId is kept.
		EUtil.textDisable(txtTcpcDevID);
		
		combTcpcProto = new JComboBox();
		combTcpcProto.setModel(new DefaultComboBoxModel(new String[] {"Modbus RTU", "Modbus TCP"}));
		combTcpcProto.setBounds(214, 132, 196, 24);
		pnlTcpClient.add(combTcpcProto);
		
		JLabel lblServAddr = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblServAddr.setBounds(14, 18, 175, 18);
		pnlTcpClient.add(lblServAddr);
		
		txtServAddr = new JTextField();
		txtServAddr.setColumns(10);
		txtServAddr.setBounds(214, 15, 196, 24);
		pnlTcpClient.add(txtServAddr);
		
		JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		lblServPort.setBounds(14, 57, 175, 18);
		pnlTcpClient.add(lblServPort);
		
		txtServPort = new JTextField();
		txtServPort.setColumns(10);
		txtServPort.setBounds(214, 54, 196, 24);
		pnlTcpClient.add(txtServPort);
		
		chckLocalPort = new JCheckBox(Lang.LOCALPORT[Lang.lang]);
		// Ticking enables the local port field and unticking disables it again.
		chckLocalPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(chckLocalPort.isSelected()){
					EUtil.textEnable(txtTcpcLocalPort);
				}else{
					EUtil.textDisable(txtTcpcLocalPort);
				}
			}
		});
		chckLocalPort.setBounds(10, 92, 133, 27);
		pnlTcpClient.add(chckLocalPort);
		
		JLabel lblDevIdClient = new JLabel(Lang.DEVID[Lang.lang]+":");
		lblDevIdClient.setBounds(14, 174, 175, 18);
		pnlTcpClient.add(lblDevIdClient);
		
		JPanel pnlUart = new JPanel();
		tabbedPane.addTab("UART", null, pnlUart, null);
		pnlUart.setLayout(null);
		
		JLabel lblBaudreate = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		lblBaudreate.setBounds(14, 50, 175, 18);
		pnlUart.add(lblBaudreate);
		
		combBaud = new JComboBox();
		combBaud.setModel(new DefaultComboBoxModel(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
		// Index 3 selects "9600", the same value the Connect handler falls back to if parsing
		// fails.
		combBaud.setSelectedIndex(3);
		combBaud.setBounds(219, 47, 186, 24);
		pnlUart.add(combBaud);
		
		JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang]+":");
		lblDatabits.setBounds(14, 84, 175, 18);
		pnlUart.add(lblDatabits);
		
		combDatabits = new JComboBox();
		combDatabits.setModel(new DefaultComboBoxModel(new String[] {"5", "6", "7", "8"}));
		// Index 3 selects "8" data bits.
		combDatabits.setSelectedIndex(3);
		combDatabits.setBounds(219, 81, 186, 24);
		pnlUart.add(combDatabits);
		
		JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		lblStopbits.setBounds(14, 118, 175, 18);
		pnlUart.add(lblStopbits);
		
		combStopbits = new JComboBox();
		combStopbits.setModel(new DefaultComboBoxModel(new String[] {"1", "2"}));
		combStopbits.setSelectedIndex(0);
		combStopbits.setBounds(219, 115, 186, 24);
		pnlUart.add(combStopbits);
		
		JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang]+":");
		lblParity.setBounds(14, 152, 175, 18);
		pnlUart.add(lblParity);
		
		combParity = new JComboBox();
		combParity.setModel(new DefaultComboBoxModel(new String[] {"NONE", "EVEN", "ODD"}));
		combParity.setSelectedIndex(0);
		combParity.setBounds(219, 149, 186, 24);
		pnlUart.add(combParity);
		
		JLabel lblUartProto = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblUartProto.setBounds(14, 186, 175, 18);
		pnlUart.add(lblUartProto);
		
		// Disabled and fixed at index 0, so the UART path always stores "Modbus RTU" as the
		// protocol.
		final JComboBox<String> combUartProto = new JComboBox();
		combUartProto.setEnabled(false);
		combUartProto.setModel(new DefaultComboBoxModel(new String[] {"Modbus RTU", "Modbus TCP"}));
		combUartProto.setSelectedIndex(0);
		combUartProto.setBounds(219, 183, 186, 24);
		pnlUart.add(combUartProto);
		
		JLabel lblComPort = new JLabel(Lang.COMPORT[Lang.lang]+":");
		lblComPort.setBounds(14, 13, 175, 18);
		pnlUart.add(lblComPort);
		
		// Starts with no entries; only the Refresh button fills it, so before a refresh the
		// selected port passed to setAdaptUART is null.
		combComPort = new JComboBox();
		combComPort.setBounds(219, 10, 132, 24);
		pnlUart.add(combComPort);
		
		JButton btnPortUpdate = new JButton("Refresh");
		btnPortUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the list of serial ports is empty, the model is cleared and nothing is
				// selected; otherwise the first port is chosen.
				String[] comList = SerialItf.getPcUartList();
				combComPort.setModel(new DefaultComboBoxModel(comList));
				if(comList.length > 0)
					combComPort.setSelectedIndex(0);
			}
		});
		btnPortUpdate.setActionCommand("OK");
		btnPortUpdate.setBounds(366, 9, 39, 27);
		pnlUart.add(btnPortUpdate);
		
		JLabel lblUartDevId = new JLabel("Device ID:");
		lblUartDevId.setBounds(14, 223, 175, 18);
		pnlUart.add(lblUartDevId);
		
		txtUartDevID = new JTextField();
		txtUartDevID.setColumns(10);
		txtUartDevID.setBounds(219, 220, 186, 24);
		pnlUart.add(txtUartDevID);
		
		// Placed on the content panel above the tabs, so the MAC option applies to all three
		// connection types.
		final JCheckBox chckSetMac = new JCheckBox(Lang.SETDEVMAC[Lang.lang]+":");
		chckSetMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(chckSetMac.isSelected()){
					EUtil.textEnable(txtDevMac);
				}else{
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
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnConnect = new JButton(Lang.CONNECT[Lang.lang]);
				btnConnect.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The MAC is applied first, only when ticked and non-empty, and it stays
						// set even if the connection below then fails.
						String mac = "";
						if(chckSetMac.isSelected()){
							mac = txtDevMac.getText();
							if(mac != null && !mac.equals(""))
								devIO.setDevMac(mac);
						}
						// waitForConnect runs before any adapter is built; setInitOK is reached
						// only after initData succeeds on the chosen path.
						appIO.waitForConnect();
						int selPnl = tabbedPane.getSelectedIndex();
						// Any exception, such as a NumberFormatException from an empty or
						// non-numeric port or ID, is printed and the handler returns. The dialog
						// stays open and isOK is unchanged, so the user can correct the input and
						// try again.
						try{
							if(selPnl==0){ //tcp server connection
								int localPort = Integer.parseInt(txtTcpsLocalPort.getText());
								devIO.protocol = (String) combTcpsProto.getSelectedItem();
								String strTmp = txtTcpsDevID.getText();
								// A blank device ID keeps whatever modbusDevId the DevIO already
								// held.
								if(strTmp!=null && !strTmp.equals(""))
									devIO.modbusDevId = Integer.parseInt(strTmp);
								devIO.setAdaptTCPServer(localPort);
								devIO.initData();
								appIO.setInitOK();
								devIO.startRefresh();
							}else if(selPnl==1){ //tcp client connection
								String servAddr = txtServAddr.getText();
								int servPort = Integer.parseInt(txtServPort.getText());
								// Zero is passed when no local port is requested.
								int localPort = 0;
								if(chckLocalPort.isSelected())
									localPort = Integer.parseInt(txtTcpcLocalPort.getText());
								devIO.protocol = (String) combTcpcProto.getSelectedItem();
								String strTmp = txtTcpcDevID.getText();
								if(strTmp!=null && !strTmp.equals(""))
									devIO.modbusDevId = Integer.parseInt(strTmp);
								devIO.setAdaptTCPClient(servAddr, servPort, localPort);
								devIO.initData();
								appIO.setInitOK();
								devIO.startRefresh();
							}else{ //uart connection
								String port = (String) combComPort.getSelectedItem();
								int baud = 9600;
								int databits = 8;
								int stopbits = 1;
								// Each parse overwrites its default only if it succeeds. If, say,
								// the baud parse throws, baud stays 9600 and the data and stop
								// bits keep 8 and 1, because the later lines are skipped.
								try{
									baud = Integer.parseInt((String) combBaud.getSelectedItem());
									databits = Integer.parseInt((String) combDatabits.getSelectedItem());
									stopbits = Integer.parseInt((String) combStopbits.getSelectedItem());
								}catch(Exception e1){
									e1.printStackTrace();
								}
								// Parity is handed over as the text "NONE", "EVEN" or "ODD" rather
								// than a number.
								String parity = (String) combParity.getSelectedItem();
								devIO.protocol = (String) combUartProto.getSelectedItem();
								String strTmp = txtUartDevID.getText();
								if(strTmp!=null && !strTmp.equals(""))
									devIO.modbusDevId = Integer.parseInt(strTmp);
								devIO.setAdaptUART(port, baud, databits, stopbits, parity);
								devIO.initData();
								appIO.setInitOK();
								devIO.startRefresh();
							}
						}catch(Exception e1){
							e1.printStackTrace();
							return;
						}
						// The dialog is hidden only on success, which releases the caller blocked
						// in setVisible.
						setVisible(false);
						isOK = 1;
					}
				});
				{
					btnDisconnect = new JButton(Lang.DODISCONNECT[Lang.lang]);
					btnDisconnect.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The adapter is closed and dropped only when it exists and reports a
							// connection; in every case the dialog hides with isOK set to -1.
							if(devIO.adapt!=null && devIO.adapt.isConnect()){
								devIO.adapt.doClose();
								devIO.adapt = null;
							}
							setVisible(false);
							isOK = -1;
						}
					});
					btnDisconnect.setActionCommand("OK");
					buttonPane.add(btnDisconnect);
				}
				btnConnect.setActionCommand("OK");
				buttonPane.add(btnConnect);
				// Pressing Enter in the dialog fires Connect as the root pane's default button.
				getRootPane().setDefaultButton(btnConnect);
			}
			{
				JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Hiding without touching isOK leaves it at its current value, 0 for a
						// fresh dialog.
						setVisible(false);
					}
				});
				btnCancel.setActionCommand("Cancel");
				buttonPane.add(btnCancel);
			}
		}
		
		// Must run last, because it enables or disables btnConnect and btnDisconnect, which exist
		// only after the blocks above.
		init(devIO);
	}

	/**
	 * When the DevIO's adapter is already connected, only Disconnect is enabled; when there is no
	 * adapter or it is not connected, only Connect is enabled.
	 */
	private void init(DevIO devIO) {
		if(devIO.adapt!=null && devIO.adapt.isConnect()){
			btnDisconnect.setEnabled(true);
			btnConnect.setEnabled(false);
		}else{
			btnDisconnect.setEnabled(false);
			btnConnect.setEnabled(true);
		}	
	}
}
