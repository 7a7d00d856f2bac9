/*
 * Settings dialog for one device that edits a copy and commits it only when the device accepts it.
 * The constructor builds system, UART and socket panels and a button panel. It then calls _init,
 * which shows a waiting view and, half a second later on a timer thread, reads the configuration.
 * That read's callback may require the device password before viewUpdate copies the model into the
 * form. Confirm validates the form with updateCheck, writes it into a Device.clone with
 * deviceUpdate and sends the clone with sendConfig. Sockets are added and deleted one at a time
 * through their own device calls, and XML import and export also go through the device.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.main.Resource;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.EUtil;
import util.Lang;

/**
 * Modal settings dialog for the products that are neither WiFi nor GPort (Ethernet serial
 * servers): system, UART and socket settings, with the advanced ones in DlgDetail. It works like
 * DlgEditWifi: opening it reads the configuration, the form edits a clone, and Confirm sends only
 * what changed; the live model takes the clone when the device accepts it.
 */
public class DlgEdit extends DlgForm {
	private static final long serialVersionUID = 1L;
	/**
	 * Set to the newest dialog in _init and never cleared here, so sharedInstance can return a
	 * dialog that is already hidden.
	 */
	static DlgEdit instance = null;
	/**
	 * uartViewUpdate, comboSockNameChanged and combProtocolChanged return at once while this is
	 * false. It becomes true at the start of _init, before the UART list is installed.
	 */
	private boolean inited = false;

	public static DlgEdit sharedInstance() {
		return instance;
	}

	private Device device;
	/**
	 * Set when a reset came back from DlgDetail (script parameters); the caller then hides the
	 * status dialog.
	 */
	public boolean reseted = false;

	private JTextField txtUser;
	private JTextField txtPassword;
	private JTextField txtHostName;
	private JComboBox<String> combDhcp;
	private JTextField txtIpAddress;
	private JTextField txtMask;
	private JTextField txtGateway;
	private JTextField txtDns;
	private JComboBox<String> combUartNo;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combFlowCtrl;
	private JTextField txtUartBufsize;
	private JComboBox<String> comboSockName;
	private JComboBox<String> combProtocol;
	private JTextField txtServAddress;
	private JTextField txtServerPort;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtTimeout;
	private JComboBox<String> combRout;
	private JTextField txtSockBufsize;
	private JButton btnHttp;
	private JButton btnNewSock;
	/**
	 * Route choices for the selected socket, rebuilt by comboSockNameChanged. It starts empty, so
	 * the route combo box has no items until a socket is shown.
	 */
	private String[] strRout = new String[0];
	/**
	 * Protocol settings from the pen button, kept on a clone of the selected socket until Confirm.
	 */
	private SockSetup sockHttpNew;

	public DlgEdit(Rectangle bounds, Device dev) {
		super(bounds, Lang.DEVICESETTING[Lang.lang], 900, 470);
		device = dev;

		JPanel pnlSystem = addPanel(Lang.SYSTEM[Lang.lang], 10, 10, 280, 300);
		txtUser = addField(pnlSystem, Lang.USER[Lang.lang], 0);
		txtPassword = addField(pnlSystem, Lang.PASSWORD[Lang.lang], 1);
		txtHostName = addField(pnlSystem, Lang.HOSTNAME[Lang.lang], 2);
		combDhcp = addCombo(pnlSystem, Lang.DHCP[Lang.lang], DevHelper.getStrEnable(), 3);
		txtIpAddress = addField(pnlSystem, Lang.IPADRESS[Lang.lang], 4);
		txtMask = addField(pnlSystem, Lang.MASK[Lang.lang], 5);
		txtGateway = addField(pnlSystem, Lang.GATEWAY[Lang.lang], 6);
		txtDns = addField(pnlSystem, Lang.DNS[Lang.lang], 7);
		combDhcp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combDhcpChanged();
				}
			}
		});

		JPanel pnlUart = addPanel(Lang.UART[Lang.lang], 300, 10, 280, 300);
		combUartNo = addCombo(pnlUart, Lang.UARTNO[Lang.lang], new String[0], 0);
		// The baud-rate and data-bit lists depend on the product ID, so the index conversions in
		// uartViewUpdate and deviceUpdate are given the same product ID. The protocol list also
		// depends on the firmware version.
		combBaudrate = addCombo(pnlUart, Lang.BAUDRATE[Lang.lang], DevHelper.getStrBaudrate(dev.status.productID), 1);
		combDatabits = addCombo(pnlUart, Lang.DATABITS[Lang.lang], DevHelper.getStrDatabits(dev.status.productID), 2);
		combStopbits = addCombo(pnlUart, Lang.STOPBITS[Lang.lang], DevHelper.getStrStopbits(), 3);
		combParity = addCombo(pnlUart, Lang.PARITY[Lang.lang], DevHelper.getStrParity(), 4);
		combFlowCtrl = addCombo(pnlUart, Lang.FLOWCTRL[Lang.lang], DevHelper.getStrFlowCtrl(), 5);
		txtUartBufsize = addField(pnlUart, Lang.BUFSIZE[Lang.lang], 6);
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					uartViewUpdate();
				}
			}
		});

		JPanel pnlSock = addPanel(Lang.SOCK[Lang.lang], 590, 10, 290, 390);
		comboSockName = addCombo(pnlSock, Lang.SOCKNAME[Lang.lang], new String[0], 0);
		combProtocol = addCombo(pnlSock, Lang.PROTO[Lang.lang], DevHelper.getStrSockProto(dev.status.productID, dev.status.swVer, false), 1);
		txtServAddress = addField(pnlSock, Lang.SERVADDR[Lang.lang], 2);
		txtServerPort = addField(pnlSock, Lang.SERVPORT[Lang.lang], 3);
		txtLocalPort = addField(pnlSock, Lang.LOCALPORT[Lang.lang], 4);
		txtKeepAlive = addField(pnlSock, Lang.KEEPALIVE[Lang.lang], 5);
		txtTimeout = addField(pnlSock, Lang.TIMEOUT[Lang.lang], 6);
		combRout = addCombo(pnlSock, Lang.ROUT[Lang.lang], strRout, 7);
		txtSockBufsize = addField(pnlSock, Lang.BUFSIZE[Lang.lang], 8);
		comboSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					comboSockNameChanged();
				}
			}
		});
		combProtocol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combProtocolChanged();
				}
			}
		});

		btnHttp = new JButton("");
		btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
		// Placed between the protocol label and its combo box on row 1 of the socket panel (fields
		// there start at y 54). It stays hidden until combProtocolChanged shows it.
		btnHttp.setBounds(100, 52, 25, 25);
		btnHttp.setVisible(false);
		btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editProtocol();
			}
		});
		pnlSock.add(btnHttp);

		JButton btnDelSock = new JButton(Lang.SOCKDEL[Lang.lang]);
		btnDelSock.setBounds(150, 350, 125, 25);
		// On a config-protected device, delete socket, Confirm, Detail, the virtual-path button
		// and Import are disabled, and viewUpdate keeps New Socket disabled too. Export stays
		// enabled whenever the product supports XML.
		btnDelSock.setEnabled(!dev.status.cfgProtected);
		btnDelSock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSocket();
			}
		});
		pnlSock.add(btnDelSock);

		btnNewSock = new JButton(Lang.NEWSOCK[Lang.lang]);
		btnNewSock.setBounds(14, 350, 125, 25);
		btnNewSock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newSocket();
			}
		});
		pnlSock.add(btnNewSock);

		JPanel pnlButtons = addPanel("", 10, 320, 570, 80);
		JButton btnConfirm = addButton(pnlButtons, Lang.CONFIRM[Lang.lang], 0, 0);
		btnConfirm.setEnabled(!dev.status.cfgProtected);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		addButton(pnlButtons, Lang.CANCEL[Lang.lang], 1, 0).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JButton btnDetail = addButton(pnlButtons, Lang.DETAIL[Lang.lang], 2, 0);
		btnDetail.setEnabled(!dev.status.cfgProtected);
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDetail();
			}
		});
		JButton btnVcom = addButton(pnlButtons, Lang.VPATH[Lang.lang], 3, 0);
		btnVcom.setEnabled(!dev.status.cfgProtected && dev.canVcomAccess());
		btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList vpathList = new DlgVPathList(getBounds(), device.status.mac);
				vpathList.setVisible(true);
			}
		});
		JButton btnExport = addButton(pnlButtons, Lang.EXPORT[Lang.lang], 0, 1);
		btnExport.setEnabled(DevType.XmlSupport(dev.status.productID));
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportXml();
			}
		});
		JButton btnImport = addButton(pnlButtons, Lang.IMPORT[Lang.lang], 1, 1);
		btnImport.setEnabled(!dev.status.cfgProtected && DevType.XmlSupport(dev.status.productID));
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importXml();
			}
		});

		// _init starts the configuration read, so every control that it or its callback touches
		// must already exist at this point.
		_init(dev);
	}

	private JPanel addPanel(String title, int x, int y, int w, int h) {
		JPanel pnl = new JPanel();
		pnl.setLayout(null);
		pnl.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), title, TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnl.setBounds(x, y, w, h);
		contentPanel.add(pnl);
		return pnl;
	}

	private JTextField addField(JPanel pnl, String label, int row) {
		JLabel lbl = new JLabel(label + ":");
		// Row n puts the label at y 25+32n and the field 3 px higher, at 22+32n; for example, row
		// 4 is at 153 and 150. Fields stretch to the panel width minus 145, so the panel's bounds
		// must be set first, as addPanel does.
		lbl.setBounds(14, 25 + row * 32, 120, 15);
		pnl.add(lbl);
		JTextField txt = new JTextField();
		txt.setBounds(130, 22 + row * 32, pnl.getWidth() - 145, 21);
		pnl.add(txt);
		return txt;
	}

	private JComboBox<String> addCombo(JPanel pnl, String label, String[] items, int row) {
		JLabel lbl = new JLabel(label + ":");
		lbl.setBounds(14, 25 + row * 32, 120, 15);
		pnl.add(lbl);
		JComboBox<String> comb = new JComboBox<String>();
		comb.setModel(new DefaultComboBoxModel<String>(items));
		comb.setBounds(130, 22 + row * 32, pnl.getWidth() - 145, 21);
		pnl.add(comb);
		return comb;
	}

	private JButton addButton(JPanel pnl, String text, int col, int row) {
		JButton btn = new JButton(text);
		// Buttons sit on a grid of 138-px columns and 30-px rows; for example, column 2, row 1
		// starts at (286, 44).
		btn.setBounds(10 + col * 138, 14 + row * 30, 128, 23);
		pnl.add(btn);
		return btn;
	}

	/**
	 * Same start as DlgEditWifi: the form is filled once the configuration read answers, and a
	 * device password other than "admin" or the key already accepted must be entered first.
	 */
	private void _init(Device dev) {
		instance = this;
		inited = true;
		// One entry per element of uartSetup, numbered from 1, so two UARTs give "UART 1" and
		// "UART 2". The selector is locked when there is only one UART.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setEnabled(list.length > 1);
		// New Socket stays disabled until viewUpdate knows the socket count from the read.
		btnNewSock.setEnabled(false);

		device.deleteSocket(true);
		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		final Timer timer = new Timer();
		// The read starts 500 ms later on a java.util.Timer thread. The task cancels its own
		// timer, so the timer thread ends after this one run.
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				device.doGetConfig(5000, new JcmdCB() {
					public void cb(int state) {
						Waiting.hideView();
						if (state == 0) {
							// No password is asked when the device password is "admin" or equals
							// the key already accepted in this process. Otherwise the entered
							// password must equal the one just read. A match is stored in
							// IOTService.devEditKey for later dialogs; a mismatch or a cancel
							// closes this dialog without filling the form.
							if (!device.sysSetup.password.equals("admin") && !device.sysSetup.password.equals(IOTService.devEditKey)) {
								DlgInputPwd dlg = new DlgInputPwd(getBounds());
								dlg.setVisible(true);
								if (dlg.confirmed && dlg.pwd.equals(device.sysSetup.password)) {
									IOTService.devEditKey = dlg.pwd;
								} else {
									DlgEdit.this.setVisible(false);
									return;
								}
							}
							viewUpdate();
						} else {
							// A failed read reports the connection failure and closes the dialog,
							// so the form is never shown with unread values.
							DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
							alert.setVisible(true);
							DlgEdit.this.setVisible(false);
						}
					}
				});
			}
		}, 500);
	}

	/**
	 * Copies the live model into the form; unsaved edits are overwritten.
	 */
	public void viewUpdate() {
		// Device callbacks may call this from another thread, so it re-posts itself to the event
		// dispatch thread and touches the controls only there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					viewUpdate();
				}
			});
			return;
		}
		txtUser.setText(device.sysSetup.user);
		txtPassword.setText(device.sysSetup.password);
		txtHostName.setText(device.sysSetup.hostName);
		combDhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.dhcpEn));
		txtIpAddress.setText(device.sysSetup.ipAddress);
		txtMask.setText(device.sysSetup.mask);
		txtGateway.setText(device.sysSetup.gateWay);
		txtDns.setText(device.sysSetup.dns);
		// Called directly because setSelectedIndex fires no item event when the index is
		// unchanged, so the address fields could otherwise keep a stale enabled state.
		combDhcpChanged();
		uartViewUpdate();

		// The selected socket name is carried across the rebuild of the list. If it no longer
		// exists (for example, just deleted), the new model's default selection is used.
		String name = (String) comboSockName.getSelectedItem();
		String[] names = DevHelper.getStrSockName(device);
		comboSockName.setModel(new DefaultComboBoxModel<String>(names));
		if (name != null && device.findSockSetup(name) != null) {
			comboSockName.setSelectedItem(name);
		}
		comboSockNameChanged();
		// New Socket is allowed only below the product's socket limit; with a limit of 2 and two
		// sockets, the button is disabled.
		btnNewSock.setEnabled(device.sockSetupList.size() < DevType.maxSockNum(device.status.productID) && !device.status.cfgProtected);
	}

	private void uartViewUpdate() {
		// Values come from the live model, and deviceUpdate writes only the selected UART.
		// Switching UARTs therefore discards unconfirmed edits to the one shown before.
		int uartNo = combUartNo.getSelectedIndex();
		if (!inited || uartNo < 0) {
			return;
		}
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
		txtUartBufsize.setText("" + device.uartSetup[uartNo].bufSize);
	}

	private void combDhcpChanged() {
		// Index 0 is DHCP on: the static address fields are then locked.
		boolean fixed = combDhcp.getSelectedIndex() != 0;
		EUtil.textEnable(txtIpAddress, fixed);
		EUtil.textEnable(txtMask, fixed);
		EUtil.textEnable(txtGateway, fixed);
	}

	private void comboSockNameChanged() {
		if (!inited) {
			return;
		}
		// With no sockets the selection is null and so is sock. The route list is still rebuilt
		// before returning.
		SockSetup sock = device.findSockSetup((String) comboSockName.getSelectedItem());
		strRout = DevHelper.getStrRout(device, sock);
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		if (sock == null) {
			btnHttp.setVisible(false);
			return;
		}
		combProtocol.setSelectedIndex(DevHelper.cnvFromSockProto(sock.protocol, device.status.productID, device.status.swVer));
		txtServAddress.setText(sock.servAddress);
		txtServerPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
		txtKeepAlive.setText("" + sock.keepAlive);
		txtTimeout.setText("" + sock.timeOut);
		txtSockBufsize.setText("" + sock.bufSize);
		// On this non-editable combo box, a route that is not in strRout is ignored and the
		// previous selection stays.
		combRout.setSelectedItem(sock.rout);
		// Called directly so the field states match the protocol even when the index did not
		// change and no item event fired.
		combProtocolChanged();
	}

	/**
	 * Server protocols have no server address or port; the protocols with their own settings show
	 * the pen button.
	 */
	private void combProtocolChanged() {
		if (!inited) {
			return;
		}
		String proto = (String) combProtocol.getSelectedItem();
		// deviceUpdate and updateCheck test txtServAddress.isEnabled(), so this state decides
		// whether the server address is validated and whether address and port are copied.
		boolean server = proto.equals("TCP-SERVER") || proto.equals("UDP-SERVER") || proto.equals("TELNETD");
		EUtil.textEnable(txtServAddress, !server);
		EUtil.textEnable(txtServerPort, !server);
		btnHttp.setVisible(proto.equals("HTTP") || proto.equals("WEBSOCKET") || proto.equals("MQTT") || proto.equals("ALI-IOT"));
	}

	private void editProtocol() {
		SockSetup sock = device.findSockSetup((String) comboSockName.getSelectedItem());
		if (sock == null) {
			return;
		}
		String proto = (String) combProtocol.getSelectedItem();
		// Works on a clone carrying the protocol now selected, which may differ from the saved
		// one. The sub-dialog therefore edits settings for that protocol, and the live socket
		// stays unchanged.
		SockSetup ss = SockSetup.clone(sock, device.status.productID);
		ss.protocol = proto;
		boolean confirmed = false;
		if (proto.equals("HTTP")) {
			DlgHttpHead dlg = new DlgHttpHead(getBounds(), ss);
			dlg.setVisible(true);
			confirmed = dlg.confirmed;
		} else if (proto.equals("WEBSOCKET")) {
			DlgWSHead dlg = new DlgWSHead(getBounds(), ss);
			dlg.setVisible(true);
			confirmed = dlg.confirmed;
		} else if (proto.equals("MQTT")) {
			DlgMqttHead dlg = new DlgMqttHead(getBounds(), ss, device.status.productID);
			dlg.setVisible(true);
			confirmed = dlg.confirmed;
		} else if (proto.equals("ALI-IOT")) {
			DlgAlitHead dlg = new DlgAlitHead(getBounds(), ss);
			dlg.setVisible(true);
			confirmed = dlg.confirmed;
		}
		if (confirmed) {
			// Kept until Confirm. The address and ports it may have changed are put into the form,
			// so deviceUpdate writes them into the socket as well.
			sockHttpNew = ss;
			txtServAddress.setText(ss.servAddress);
			txtServerPort.setText("" + ss.servPort);
			txtLocalPort.setText("" + ss.localPort);
		}
	}

	private void newSocket() {
		// DlgNewSock fills this empty socket in place. The socket joins the model only after the
		// device has accepted doAddSock.
		final SockSetup sock = new SockSetup("", device.status.productID);
		DlgNewSock dlg = new DlgNewSock(getBounds(), sock, DevHelper.getStrRout(device, null), device.status.productID, device.status.swVer,
				device.hasNewSockType(null));
		dlg.setVisible(true);
		if (!dlg.confirmed) {
			return;
		}
		// Name and local-port clashes are checked against the live list before anything is sent.
		if (device.findSockSetup(sock.name) != null) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTSAMESOCKNAME[Lang.lang], sock.name), getBounds());
			return;
		}
		if (!checkLocalPort(sock)) {
			DlgAlert.showCheckAlert(Lang.ALERTSAMELOCALPORT[Lang.lang], getBounds());
			return;
		}
		device.doAddSock(5000, new JcmdCB() {
			public void cb(int state) {
				if (state == 0) {
					device.sockSetupList.add(sock);
					// A status entry with the same name is added alongside, so status views get a
					// row for the new socket.
					device.status.sockStatusList.add(new SockStatus(sock.name));
					viewUpdate();
					DlgHelper.udpateDlgStatus(device);
				} else {
					DlgAlert.showCheckAlert(Lang.ALERTSETFAILED[Lang.lang], getBounds());
				}
			}
		}, sock);
	}

	/**
	 * The socket leaves the model only when the device accepted the delete.
	 */
	private void deleteSocket() {
		final String sockName = (String) comboSockName.getSelectedItem();
		if (sockName == null) {
			return;
		}
		// Deleting asks for confirmation first; cancelling sends nothing.
		DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], String.format(Lang.ALERTSOCKDEL[Lang.lang], sockName), null);
		alert.setVisible(true);
		if (alert.isCaneled) {
			return;
		}
		device.doDelSock(5000, new JcmdCB() {
			public void cb(int state) {
				if (state == 0) {
					// Both entries are looked up by name in the callback, against the live lists.
					device.sockSetupList.remove(device.findSockSetup(sockName));
					device.status.sockStatusList.remove(device.findSockStatus(sockName));
					viewUpdate();
					DlgHelper.udpateDlgStatus(device);
				} else {
					DlgAlert.showCheckAlert(Lang.ALERTSETFAILED[Lang.lang], getBounds());
				}
			}
		}, sockName);
	}

	private void confirm() {
		if (!updateCheck()) {
			return;
		}
		DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], null);
		alert.setVisible(true);
		if (alert.isCaneled) {
			return;
		}
		// All edits go into this clone. The live device changes only in sendConfig's callback,
		// when the state is 0.
		final Device newDev = Device.clone(device);
		String sName = (String) comboSockName.getSelectedItem();
		SockSetup sock = newDev.findSockSetup(sName);
		// Protocol settings apply only to the socket they were made for, under the same protocol.
		if (sock != null && sockHttpNew != null && sName.equals(sockHttpNew.name) && sockHttpNew.protocol.equals(combProtocol.getSelectedItem())) {
			if (sockHttpNew.protocol.equals("HTTP")) {
				sock.copyHttp(sockHttpNew);
			} else if (sockHttpNew.protocol.equals("WEBSOCKET")) {
				sock.copyWebsocket(sockHttpNew);
			} else if (sockHttpNew.protocol.equals("MQTT")) {
				sock.copyMqtt(sockHttpNew);
			} else if (sockHttpNew.protocol.equals("ALI-IOT")) {
				sock.copyAliiot(sockHttpNew);
			}
		}
		// The form is copied after the protocol settings, so the address and ports in the form win
		// over those from the sub-dialog.
		deviceUpdate(newDev, sock);
		// Runs after the copy so it sees the edited local port; the live list is scanned, skipping
		// the socket with the same name.
		if (sock != null && !checkLocalPort(sock)) {
			DlgAlert.showCheckAlert(Lang.ALERTSAMELOCALPORT[Lang.lang], getBounds());
			return;
		}
		// Cleared only once every check has passed, so a rejected Confirm keeps the pending
		// protocol settings for the next try.
		sockHttpNew = null;
		sendConfig(newDev, true);
	}

	/**
	 * State 0 commits the clone (and closes the dialog when asked); 8 (nothing changed) keeps the
	 * dialog; anything else reports the failure.
	 */
	private void sendConfig(final Device newDev, final boolean close) {
		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		device.doSetConfig(5000, new JcmdCB() {
			public void cb(int state) {
				Waiting.hideView();
				if (state == 0) {
					// device.copy moves the accepted clone into the live model. When close is
					// false (the DlgDetail path), the form is refreshed instead of closed.
					device.copy(newDev);
					if (close) {
						setVisible(false);
					} else {
						viewUpdate();
					}
					DlgHelper.udpateDlgStatus(device);
				} else if (state != 8) {
					DlgAlert.showCheckAlert(Lang.ALERTSETFAILED[Lang.lang], getBounds());
				}
			}
		}, newDev);
	}

	private void showDetail() {
		DlgDetail dlg = new DlgDetail(getBounds(), device);
		dlg.setVisible(true);
		// A reset closes this dialog and leaves reseted set for the caller. Otherwise DlgDetail's
		// own clone is sent and this dialog stays open.
		if (dlg.reseted) {
			reseted = true;
			setVisible(false);
		} else if (dlg.confirmed) {
			sendConfig(dlg.newDev, false);
		}
	}

	private void deviceUpdate(Device newDev, SockSetup sock) {
		newDev.sysSetup.user = txtUser.getText();
		newDev.sysSetup.password = txtPassword.getText();
		newDev.sysSetup.hostName = txtHostName.getText();
		// Host name and DHCP flag are also written into status, so status views show them without
		// a new read.
		newDev.status.hostName = txtHostName.getText();
		newDev.sysSetup.dhcpEn = DevHelper.cnvToBool(combDhcp.getSelectedIndex());
		newDev.status.dhcpEn = newDev.sysSetup.dhcpEn;
		// With DHCP on, the static address fields are not copied and the clone keeps its old
		// address, mask and gateway; DNS is always copied.
		if (!newDev.sysSetup.dhcpEn) {
			newDev.sysSetup.ipAddress = txtIpAddress.getText();
			newDev.sysSetup.mask = txtMask.getText();
			newDev.sysSetup.gateWay = txtGateway.getText();
		}
		newDev.sysSetup.dns = txtDns.getText();

		// Only the UART selected now is written.
		int uartNo = combUartNo.getSelectedIndex();
		newDev.uartSetup[uartNo].baudrate = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
		newDev.uartSetup[uartNo].databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
		newDev.uartSetup[uartNo].stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex());
		newDev.uartSetup[uartNo].parity = DevHelper.cnvToParity(combParity.getSelectedIndex());
		newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex());
		newDev.uartSetup[uartNo].bufSize = EUtil.strToi(txtUartBufsize.getText());
		// uartCfg is rebuilt as "baud,databits,stopbits,parity". For example, 115200 with 8 data
		// bits and 1 stop bit gives "115200,8,1," followed by the parity value.
		newDev.status.uartStatus[uartNo].uartCfg = "" + newDev.uartSetup[uartNo].baudrate + "," + newDev.uartSetup[uartNo].databits + ","
				+ newDev.uartSetup[uartNo].stopbits + "," + newDev.uartSetup[uartNo].parity;

		// Sockets whose vcomEn is not 0 keep all their socket settings, and the form's socket
		// values are ignored for them.
		if (sock != null && sock.vcomEn == 0) {
			sock.protocol = (String) combProtocol.getSelectedItem();
			SockStatus sockStatus = newDev.findSockStatus(sock.name);
			if (sockStatus != null) {
				sockStatus.protocol = sock.protocol;
			}
			if (txtServAddress.isEnabled()) {
				sock.servAddress = txtServAddress.getText();
				sock.servPort = EUtil.strToi(txtServerPort.getText());
			}
			sock.localPort = EUtil.strToi(txtLocalPort.getText());
			sock.keepAlive = EUtil.strToi(txtKeepAlive.getText());
			sock.timeOut = EUtil.strToi(txtTimeout.getText());
			sock.bufSize = EUtil.strToi(txtSockBufsize.getText());
			// An empty route list gives a null selection, which leaves the old route.
			if (combRout.getSelectedItem() != null) {
				sock.rout = (String) combRout.getSelectedItem();
			}
		}
	}

	private boolean updateCheck() {
		// Checks stop at the first failure, which is reported with the field's name. User,
		// password and host name must be 1 to 29 characters long.
		if (!DlgAlert.textCheckString(txtUser, 1, 29) || !DlgAlert.textCheckString(txtPassword, 1, 29)
				|| !DlgAlert.textCheckString(txtHostName, 1, 29)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.USER[Lang.lang] + "/" + Lang.PASSWORD[Lang.lang] + "/"
					+ Lang.HOSTNAME[Lang.lang], ">=1 <=29"), getBounds());
			return false;
		}
		JTextField[] ips = { txtIpAddress, txtMask, txtGateway };
		String[] ipNames = { Lang.IPADRESS[Lang.lang], Lang.MASK[Lang.lang], Lang.GATEWAY[Lang.lang] };
		for (int i = 0; i < ips.length; i++) {
			// Disabled address fields (DHCP on) are skipped, and DNS may be left blank.
			if (ips[i].isEnabled() && !DlgAlert.textCheckIP(ips[i])) {
				DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], ipNames[i]), getBounds());
				return false;
			}
		}
		if (!EUtil.isBlank(txtDns.getText()) && !DlgAlert.textCheckIP(txtDns)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.DNS[Lang.lang]), getBounds());
			return false;
		}
		int maxSize = DevType.getBufferSize(device.status.productID);
		// Both buffer sizes have 32 as the minimum and the product's buffer size as the maximum.
		if (!DlgAlert.textCheckNumber(txtUartBufsize, 32, maxSize)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "UART " + Lang.BUFSIZE[Lang.lang], ">=32 <=" + maxSize), getBounds());
			return false;
		}
		// Without a selected socket, none of the socket fields are checked.
		if (comboSockName.getSelectedItem() == null) {
			return true;
		}
		if (txtServAddress.isEnabled() && (!DlgAlert.textCheckString(txtServAddress, 1, 99) || txtServAddress.getText().indexOf(" ") >= 0)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99"), getBounds());
			return false;
		}
		// The server port is range-checked whether or not its field is enabled.
		if (!DlgAlert.textCheckNumber(txtServerPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.SERVPORT[Lang.lang]), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtLocalPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.LOCALPORT[Lang.lang]), getBounds());
			return false;
		}
		String proto = (String) combProtocol.getSelectedItem();
		// TCP-SERVER and UDP-SERVER need a nonzero local port; TELNETD is not part of this check.
		if ((proto.equals("TCP-SERVER") || proto.equals("UDP-SERVER")) && EUtil.strToi(txtLocalPort.getText()) == 0) {
			DlgAlert.showCheckAlert("Local Port can't be 0, when TCP-SERVER/UDP-SERVER!", getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.KEEPALIVE[Lang.lang], ">=0 <=10000000"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtTimeout, 0, 600)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.TIMEOUT[Lang.lang], ">=0 <=600"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtSockBufsize, 32, maxSize)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "SOCK " + Lang.BUFSIZE[Lang.lang], ">=32 <=" + maxSize), getBounds());
			return false;
		}
		return true;
	}

	/**
	 * Port 0 never clashes; otherwise no other socket may use the same local port.
	 */
	private boolean checkLocalPort(SockSetup sock) {
		if (sock.localPort == 0) {
			return true;
		}
		// For a new socket every existing socket counts; for an edited socket its own entry is
		// skipped by name.
		for (int i = 0; i < device.sockSetupList.size(); i++) {
			SockSetup tmp = device.sockSetupList.get(i);
			if (tmp.localPort == sock.localPort && !sock.name.equals(tmp.name)) {
				return false;
			}
		}
		return true;
	}

	private String chooseXml(boolean mustExist) {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The chooser starts in <work home>/data/.
		jfc.setCurrentDirectory(new File(EUtil.getWorkHome() + "/data/"));
		jfc.setFileFilter(new FileNameExtensionFilter(".xml", "xml"));
		// Cancelling or choosing nothing returns null, and both callers then stop.
		if (jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]) != JFileChooser.APPROVE_OPTION || jfc.getSelectedFile() == null) {
			return null;
		}
		File file = jfc.getSelectedFile();
		if (mustExist && (!file.exists() || !file.isFile())) {
			DlgAlert.showCheckAlert(Lang.ALERTSELECTFILE[Lang.lang], getBounds());
			return null;
		}
		String name = file.getAbsolutePath();
		// When saving, .xml is added if missing, so "cfg" becomes "cfg.xml". When opening, the
		// chosen path is returned unchanged.
		return (mustExist || name.endsWith(".xml")) ? name : name + ".xml";
	}

	private void exportXml() {
		String name = chooseXml(false);
		if (name == null) {
			return;
		}
		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		// The outcome is only reported; the form and the model are unchanged.
		device.doGetConfigXml(5000, new JcmdCB() {
			public void cb(int state) {
				Waiting.hideView();
				DlgAlert.showCheckAlert(state == 0 ? Lang.ALERTEXPORTOK[Lang.lang] : Lang.ALERTEXPORTFAIL[Lang.lang], getBounds());
			}
		}, name);
	}

	/**
	 * A successful import closes this dialog and the status dialog, whose values are stale.
	 */
	private void importXml() {
		String name = chooseXml(true);
		if (name == null) {
			return;
		}
		DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], new File(name).getName()), null);
		alert.setVisible(true);
		if (alert.isCaneled) {
			return;
		}
		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		// On failure the dialog stays open with its current form.
		device.doSetConfigXml(5000, new JcmdCB() {
			public void cb(int state) {
				Waiting.hideView();
				if (state == 0) {
					DlgAlert.showCheckAlert(Lang.ALERTIMPORTFINISHED[Lang.lang], getBounds());
					setVisible(false);
					DlgStatus status = DlgStatus.sharedInstance();
					if (status != null && status.isVisible()) {
						status.setVisible(false);
					}
				} else {
					DlgAlert.showCheckAlert(Lang.ALERTSETFAILED[Lang.lang], getBounds());
				}
			}
		}, name);
	}
}
