/*
 * A Swing window for configuring a device over a PC serial port. The user opens a port, either by
 * hand or by an automatic scan of baud rates and parities. The user can then put the device into
 * command mode, read its settings into the form, edit them, and write back only the values that
 * changed as device commands. The shared DeviceSerial field holds the device model that the read,
 * display and write code all use. The isConnected flag feeds updateButtons, which enables or
 * disables every device action. Slow work (reading, auto-detect, batch-file replay, script
 * transfer) runs on java.util.Timer threads, and closing the window hides it and shows the main
 * frame again.
 */
package iotservice.ui.serial;

import common.Callback;

import iotservice.IOTService;
import iotservice.device.DevHelper;
import iotservice.device.DevType;
import iotservice.device.serial.DeviceSerial;
import iotservice.device.serial.Xmodem;
import iotservice.device.setup.SockSetup;
import iotservice.device.setup.UartSetup;
import iotservice.itf.serial.SerialItf;
import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;
import iotservice.ui.DlgHttpHead;
import iotservice.ui.DlgWSHead;
import iotservice.ui.FrameMain;
import iotservice.ui.Waiting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import util.EUtil;
import util.Lang;
import util.LoadFilePack;
import util.MFileReadLine;
import util.MFileWriter;

public class FrmMainSerail extends JFrame {
	/**
	 * Folder for the blue theme's icons. The constructor appends each ICON_* suffix below to it,
	 * or to the green folder, to build the relative file paths that ImageIcon loads.
	 */
	private static final String ICON_DIR = "res/serial";
	/**
	 * Each suffix starts with a slash because it is joined directly onto a folder name without a
	 * separator, e.g. "res/serial" + "/openCom.png".
	 */
	private final String ICON_OPEN_COM = "/openCom.png";
	private final String ICON_CLOSE_COM = "/closeCom.png"; 
	private final String ICON_INCMD = "/incmd.png";
	private final String ICON_ENTM = "/entm.png";
	private final String ICON_READ = "/read.png";
	private final String ICON_SAVE = "/save.png";
	private final String ICON_Z = "/z.png";
	private final String ICON_MASS = "/mass.png";
	private final String ICON_RELD = "/reld.png";
	private final String ICON_AUTO = "/auto.png";
	private final String ICON_UPGRADE = "/upgrade.png";
	private final String ICON_SCRIPT = "/script.png";
	
	/**
	 * Relative path of the command file shared by two buttons. Write-parameters empties it and
	 * refills it while doConfirm runs, and batch-set replays it one line per command.
	 */
	private final String atcmdFile = "data/atcmd.txt";
	/**
	 * The full protocol list, offered only for socket A when DevType.SockProto2Support accepts the
	 * product ID and firmware version. Other sockets and older firmware get protoNotA. These
	 * strings are compared literally in combSockProtoChanged, combSockNameChanged, btnHttp and
	 * setNetp, so renaming one means changing all of those.
	 */
	private String[] protoA = new String[] { "TCP-CLIENT", "UDP-CLIENT", "HTTP", "WEBSOCKET", "MQTT", "ALI-IOT", "OFF" };
	/**
	 * The reduced list; index 3 is "OFF", which init() relies on to start the form with socket
	 * fields disabled.
	 */
	private String[] protoNotA = new String[] { "TCP-CLIENT", "UDP-CLIENT", "HTTP", "OFF" };

	private static final long serialVersionUID = 1L;

	/**
	 * Owns the serial command exchanges and the parsed model in device.device (status, sysSetup,
	 * uartSetup, socket setups). The read, display, validation and write code all go through this
	 * one instance, and the PC port parameters are copied into its pc* fields when a port opens.
	 */
	DeviceSerial device = new DeviceSerial();
	private JPanel contentPane;
	private JTextField txtUartHeartBeatTime;
	private JTextField txtUartHeartBeatCode;
	private JTextField txtSockServAddr;
	private JTextField txtSockServPort;
	private JTextField txtSockBurstTime;
	private JTextField txtSockHeartBeatTime;
	private JTextField txtSockHeartBeatCode;
	private JTextField txtSockRegistCode;
	private JTextField txtSockDataTagCode;
	private JTextField txtIMEI;
	private JTextField txtICCID;
	private JTextField txtGSMLink;
	private JTextField txtGSLQ;
	private JTextField txtModuleSN;
	private JTextField txtWelcome;
	private JTextField txtHostName;
	private JTextField txtAPNUser;
	private JTextField txtAPNPasswd;
	private JTextField txtCmdSend;

	private JTextArea txtCmdLog;
	private JComboBox<String> combPCCom;
	private JComboBox<String> combPCBaudrate;
	private JComboBox<String> combPCDatabits;
	private JComboBox<String> combPCParity;
	private JComboBox<String> combPCStopbits;

	private JComboBox<String> combDevUartNo;
	private JComboBox<String> combDevBaudrate;
	private JComboBox<String> combDevDataBits;
	private JComboBox<String> combDevParity;
	private JComboBox<String> combDevStopbits;
	private JComboBox<String> combDevFlowCtrl;
	private JComboBox<String> combDevUartProto;

	private JComboBox<String> combSockName;
	private JComboBox<String> combSockProto;
	private JComboBox<String> combSockRout;
	private JComboBox<String> combSockConnectMode;
	private JComboBox<String> combSockRegistMode;
	private JComboBox<String> combSockDataTagEn;
	private JComboBox<String> combAPN;
	private JComboBox<String> combSecurity;

	private JButton btnPCComOpen;
	private JButton btnAutoCheck;
	private JButton btnGetinCmd;
	private JButton btnQuitCmd;
	private JButton btnReload;
	private JButton btnRestart;
	private JButton btnUpgrade;

	private JButton btnRead;
	private JButton btnSetConfig;
	private JButton btnMass;
	
	private JButton btnHttp;
	private JButton btnRegistCode;
	private JButton btnHBCode;
	private JButton btnUartHBCode;

	private JButton btnDetail;
	private JButton btnGsmRefresh;
	private JButton btnScript;

	private JLabel lblGver;

	private JLabel lblVersion;
	
	/**
	 * True after the port opens or auto-detect succeeds, false after closing. It is the value
	 * every handler passes to updateButtons.
	 */
	boolean isConnected = false;
	
	/**
	 * Scratch copy of socket A that the protocol dialogs edit, so cancelling a dialog never
	 * touches the device model. setNetp copies its protocol-specific fields into the real
	 * SockSetup when writing. It is cleared on entering or leaving command mode and before a read,
	 * so edits made against older data are dropped.
	 */
	private SockSetup sockHttpNew;
	/**
	 * Set to atcmdFile by both the write and the batch button before use.
	 */
	private String fileName;
	
	public int action = 0;

	/**
	 * Background of the section header strips (UART, socket, SIM, others). It is picked together
	 * with the icon set by COLOR_TYPE.
	 */
	private Color pnlBackColor;	
	
	/**
	 * Fixed theme selector compared in the constructor to choose between the blue and green colour
	 * and icon sets.
	 */
	private final String COLOR_TYPE = "blue";
	private String icon_open_com;
	private String icon_close_com; 
	private String icon_incmd;
	private String icon_entm;
	private String icon_read;
	private String icon_save;
	private String icon_z;
	private String icon_mass;
	private String icon_reld;
	private String icon_auto;
	private String icon_upgrade;
	private String icon_script;
	private JButton btnSend;
	
	/**
	 * The bounds argument is the caller's window rectangle; the new frame is centred on its
	 * centre. The constructor builds the toolbar, the PC port row, the device parameter form and
	 * the command log in that order, wires their listeners to the methods below, and finishes with
	 * init() to put the socket section into its "OFF" state.
	 */
	public FrmMainSerail(Rectangle bounds) {	
		// 定制
		if(COLOR_TYPE.equalsIgnoreCase("blue")) {
			// Light blue for header strips, paired with icons from ICON_DIR.
			pnlBackColor = new Color(135, 206, 250);	
			icon_open_com = ICON_DIR+ICON_OPEN_COM;
			icon_close_com = ICON_DIR+ICON_CLOSE_COM;
			icon_incmd = ICON_DIR+ICON_INCMD;
			icon_entm = ICON_DIR+ICON_ENTM;
			icon_read = ICON_DIR+ICON_READ;
			icon_save = ICON_DIR+ICON_SAVE;
			icon_z = ICON_DIR+ICON_Z;
			icon_mass = ICON_DIR+ICON_MASS;
			icon_reld = ICON_DIR+ICON_RELD;
			icon_auto = ICON_DIR+ICON_AUTO;
			icon_upgrade = ICON_DIR+ICON_UPGRADE;
			icon_script =  ICON_DIR+ICON_SCRIPT;
		} else {
			// Green theme: same icon file names, different folder.
			pnlBackColor = new Color(204, 255, 204);
			icon_open_com = "res/serial_green"+ICON_OPEN_COM;
			icon_close_com = "res/serial_green"+ICON_CLOSE_COM;
			icon_incmd = "res/serial_green"+ICON_INCMD;
			icon_entm = "res/serial_green"+ICON_ENTM;
			icon_read = "res/serial_green"+ICON_READ;
			icon_save = "res/serial_green"+ICON_SAVE;
			icon_z = "res/serial_green"+ICON_Z;
			icon_mass = "res/serial_green"+ICON_MASS;
			icon_reld = "res/serial_green"+ICON_RELD;
			icon_auto = "res/serial_green"+ICON_AUTO;
			icon_upgrade = "res/serial_green"+ICON_UPGRADE;
			icon_script =  "res/serial_green"+ICON_SCRIPT;
		}
		
		// Stores this frame in ELog's static field; the script button sets it back to null before
		// opening its file dialog.
		ELog.frm = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.EPTOOLSERIAL[Lang.lang]);
		// Closing is handled entirely by the windowClosing listener below, which hides the frame
		// instead of disposing it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 1153, 859);
		
		/** 根据当前屏幕大小调整 */
		Rectangle viewBounds = getBounds();
		// The frame is designed 1153x859. On a screen shorter than 822 pixels its height is cut to
		// the screen height, e.g. a 768-pixel screen gives a 1153x768 frame; the width is never
		// changed.
		int screenHeight = (int) (IOTService.screenBound.getHeight());
		if(screenHeight<822) {
			viewBounds.height = screenHeight;
		}		
		// EUtil.uiBoundFit places the (possibly shortened) rectangle around the caller's centre
		// point.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), viewBounds));	
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// The button label doubles as the connection flag: if it shows the close-port text
				// the port is open, so it is disconnected and the buttons reset before the frame
				// hides. The main frame is then shown again and IOTService.toolShowing is cleared.
				if(btnPCComOpen.getText().equals(Lang.CLOSECOM[Lang.lang])) {
		        	SerialItf serialItf = SerialItf.sharedInstance();						
					serialItf.disconnect();
					isConnected = false;
					updateButtons(isConnected);
				}
				
				setVisible(false);
				FrameMain fm = FrameMain.sharedInstance();
				fm.setVisible(true);
				IOTService.toolShowing = false;
			}
			@Override
			public void windowClosed(WindowEvent e) {
			}
			@Override
			public void windowActivated(WindowEvent e) {
			}			
		});
		
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		btnPCComOpen = new JButton(Lang.OPENCOM[Lang.lang]);
		// One button toggles the port, choosing the action from its current label.
		btnPCComOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	        	SerialItf serialItf = SerialItf.sharedInstance();	        	
	        	// The port name is read from the combo's editor rather than the selection, so a
	        	// typed name that the scan did not list is used too.
	        	String pcCom = (String) combPCCom.getEditor().getItem();
	        	int pcBaudrate = EUtil.strToi((String) combPCBaudrate.getSelectedItem());
	        	int pcDatabits = EUtil.strToi((String) combPCDatabits.getSelectedItem());
	        	int pcStopbits = EUtil.strToi((String) combPCStopbits.getSelectedItem());
	        	String pcParity = (String) combPCParity.getSelectedItem();
	        	// Parameters are pushed into the shared SerialItf before the branch, so connect()
	        	// uses the values currently on screen.
	        	serialItf.set(pcCom, pcBaudrate, pcDatabits, pcStopbits, pcParity);
	        	
	        	if(btnPCComOpen.getText().equals(Lang.OPENCOM[Lang.lang])) {
		        	// Only on a successful connect are the values copied into device, so
		        	// device.pc* always describes the port that is actually open.
		        	if(serialItf.connect()) {
		        		device.pcBaudrate = pcBaudrate;
		        		device.pcDatabits = pcDatabits;
		        		device.pcStopbits = pcStopbits;
		        		device.pcParity = pcParity;
		        		device.pcCOM = pcCom;
		        		
		        		ELog.Log(0, "UART Connected!");
		        		isConnected = true;
		        		updateButtons(isConnected);	
		        	} else {
		        		// On failure the labels and the isConnected flag are left as they were and
		        		// an alert is shown.
		        		DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.OPENCOMFAILED[Lang.lang], null);
		        		dlg.setVisible(true);
		        		
		        		ELog.Log(0, "UART Connect Failed!");
		        	}
	        	} else {
	        		// Close path: disconnect, then updateButtons(false) re-enables the PC
	        		// parameter combos and disables all device actions.
	        		serialItf.disconnect();
	        		ELog.Log(0, "UART disConnected!");
	        		isConnected = false;
	        		updateButtons(isConnected);	
	        	}
			}
		});
		btnPCComOpen.setFocusable(false);
		btnPCComOpen.setIcon(new ImageIcon(icon_open_com));
		btnPCComOpen.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPCComOpen.setVerticalTextPosition(SwingConstants.BOTTOM);
		panel.add(btnPCComOpen);
		
		btnAutoCheck = new JButton(Lang.AUTODETECT[Lang.lang]);
		// Like the open button, the label chooses the action: the first click starts the
		// background scan and relabels the button to stop.
		btnAutoCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				device.pcCOM = (String) combPCCom.getSelectedItem();
				if(btnAutoCheck.getText().equals(Lang.AUTODETECT[Lang.lang])) {
					startAutoCheck();
					btnAutoCheck.setText(Lang.AUTOSTOP[Lang.lang]);
				} else {
					// The scan reads this flag only after a probe fails, so stopping takes effect
					// after the current baud/parity attempt, not immediately.
					autoCheckStop = true;
				}
			}
		});
		btnAutoCheck.setFocusable(false);
		btnAutoCheck.setIcon(new ImageIcon(icon_auto));
		btnAutoCheck.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnAutoCheck.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnAutoCheck);
		
		btnGetinCmd = new JButton(Lang.GETINCMD[Lang.lang]);
		btnGetinCmd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Leaving any pending protocol-dialog edits would mix them into a later write, so
				// they are dropped here.
				sockHttpNew = null;
				
				// 判断是否在CMD命令中
				int state = device.checkDevice();
				// checkDevice returning 1 means the device is in command mode; only then are the
				// buttons refreshed. -1 shows the only-for-AT alert, and any other value shows the
				// get-in-command failure alert. Most device buttons below use the same three-way
				// pattern.
				if(state == 1) {
					updateButtons(isConnected);
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnGetinCmd.setEnabled(false);
		btnGetinCmd.setFocusable(false);
		btnGetinCmd.setIcon(new ImageIcon(icon_incmd));
		btnGetinCmd.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnGetinCmd.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnGetinCmd);
		
		btnQuitCmd = new JButton(Lang.QUITCMD[Lang.lang]);
		btnQuitCmd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				sockHttpNew = null;
				
		    	// Leaves command mode without a callback; the buttons are refreshed straight
		    	// after.
		    	device.cmd_ENTM(null);		    			    	
	            updateButtons(isConnected);
			}
		});
		btnQuitCmd.setEnabled(false);
		btnQuitCmd.setFocusable(false);
		btnQuitCmd.setIcon(new ImageIcon(icon_entm));
		btnQuitCmd.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnQuitCmd.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnQuitCmd);
		
		btnReload = new JButton(Lang.RELOAD[Lang.lang]);
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int state = device.checkDevice();
				if(state == 1) {
					// Dialog type 3 is a confirmation; the reload command is sent only if the user
					// did not cancel.
					DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKRELOAD[Lang.lang], null);
					dlg.setVisible(true);
					if(!dlg.isCaneled) {
						device.cmd_RELD(null);
					}
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnReload.setEnabled(false);
		btnReload.setFocusable(false);
		btnReload.setIcon(new ImageIcon(icon_reld));
		btnReload.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnReload.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnReload);
		
		btnRestart = new JButton(Lang.RESTART[Lang.lang]);
		btnRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				int state = device.checkDevice();
				if(state == 1) {
					// Same confirm-then-send flow as reload, but sending the restart command.
					DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKRESTART[Lang.lang], null);
					dlg.setVisible(true);
					if(!dlg.isCaneled) {
						device.cmd_Z(null);
					}
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnRestart.setEnabled(false);
		btnRestart.setFocusable(false);
		btnRestart.setIcon(new ImageIcon(icon_z));
		btnRestart.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnRestart.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnRestart);			
		
		btnUpgrade = new JButton(Lang.UPGRADE[Lang.lang]);
		btnUpgrade.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				int state = device.checkDevice();
				if(state == 1) {		
					// Fetches the product ID first, entering command mode if needed, so the
					// Upgrade dialog gets a device whose status describes the attached product.
					sendGetPID();
					
					Upgrade dlg = new Upgrade(getBounds(), device);
					dlg.setVisible(true);
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnUpgrade.setEnabled(false);
		btnUpgrade.setFocusable(false);
		btnUpgrade.setIcon(new ImageIcon(icon_upgrade));
		btnUpgrade.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnUpgrade.setHorizontalTextPosition(SwingConstants.CENTER);
		panel.add(btnUpgrade);			
		
		btnScript = new JButton(Lang.DOWNSCRIPT[Lang.lang]);
		btnScript.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnScript.setHorizontalTextPosition(SwingConstants.CENTER);
		btnScript.setIcon(new ImageIcon(icon_script));
		btnScript.setFocusable(false);
		btnScript.setEnabled(false);
		panel.add(btnScript);
		btnScript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 关闭所有的DIALOG
				ELog.frm = null;				
				DlgRemind.closeAll();
				
				FileDialog fd = new FileDialog(FrmMainSerail.this);
				fd.setVisible(true);
				// A cancelled FileDialog returns null for the file or directory, which ends the
				// action with nothing sent.
				if (fd.getFile() == null || fd.getDirectory() == null) {
					return;
				}

				String fileName = fd.getDirectory() + fd.getFile();
				int state = device.checkDevice();
				if(state == 1) {
					// doUpdate packs the chosen file, tells the device a script is coming and then
					// sends it by XMODEM.
					doUpdate(fileName, null);					
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		
		JPanel panel_1 = new JPanel();
		panel.add(panel_1);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_2 = new JPanel();
		panel_1.add(panel_2, BorderLayout.EAST);
		GridBagLayout gbl_panel_2 = new GridBagLayout();
		gbl_panel_2.columnWidths = new int[]{0, 0, 0, 0};
		// One 60-pixel row holds the three configuration buttons side by side in columns 0 to 2.
		gbl_panel_2.rowHeights = new int[]{60, 0};
		gbl_panel_2.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panel_2.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		panel_2.setLayout(gbl_panel_2);
		
		btnRead = new JButton(Lang.READPARA[Lang.lang]);
		btnRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int state = device.checkDevice();
				if(state == 1) {
					// The waiting view is shown with a 30000 ms limit while the read runs on a
					// timer thread.
					Waiting.showView(getBounds(), 30000, null, null);
					
					sockHttpNew = null;
					// The read runs on a one-shot Timer after 100 ms so this handler returns and
					// the waiting view can paint. The task cancels its own Timer first, so the
					// timer thread ends after this single run.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							// Enters command mode first; everything else happens in the callback
							// once the device answers.
							device.cmdGetinCmdPPPE(new Callback() {
								@Override
								public void cb(boolean state) {
									if(state) {
										System.out.println("GetinCmd OK!");
										// The model is cleared before sycCmdReadAll refills it, so
										// values left over from a previous device do not survive a
										// partial read.
										device.doClean(true);
										boolean sta = device.sycCmdReadAll();
										// When a product ID was read, the device baud and data-bit
										// lists are replaced by that product's supported values
										// from DevHelper, before updateDevice selects the read
										// values in them.
										if(device!=null && device.device!=null && device.device.status!=null 
											 && !EUtil.isBlank(device.device.status.productID)) {								
										   combDevBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(device.device.status.productID)));
										   combDevDataBits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.device.status.productID)));
										}
										
										// The quit-command button label follows the device's
										// actual mode after the read.
										if(device.isIncmd()) {
											btnQuitCmd.setText(Lang.QUITCMD[Lang.lang]);
										} else {
											btnQuitCmd.setText(Lang.GETINCMD[Lang.lang]);
										}
										
										// Only a complete read repopulates the form. On failure
										// the waiting view closes and the old form contents stay.
										if (sta) {
											Waiting.hideView();
											System.out.println("ReadUart End!");
											updateDevice();											
										} else {		
											Waiting.hideView();
											System.out.println("ReadUart Failed!");
										}
									} else {
										ELog.Log(0, "GetinCmd Err!");
										Waiting.hideView();
									}
									// Buttons are refreshed on every outcome, including the
									// failure to enter command mode.
									FrmMainSerail.this.updateButtons(FrmMainSerail.this.isConnected);
								}
							});
						}
					}, 100);
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGETINCMDFAIL[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnRead.setEnabled(false);
		btnRead.setFocusable(false);
		btnRead.setIcon(new ImageIcon(icon_read));
		btnRead.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnRead.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_btnRead = new GridBagConstraints();
		gbc_btnRead.insets = new Insets(0, 0, 0, 5);
		gbc_btnRead.gridx = 0;
		gbc_btnRead.gridy = 0;
		panel_2.add(btnRead, gbc_btnRead);
		
		btnSetConfig = new JButton(Lang.WRITEPARA[Lang.lang]);
		btnSetConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtWelcome.requestFocus();
				
				// The confirmation is shown first but only checked at the end, after the
				// local-port and field checks have passed.
				DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], Lang.CHECKCONFIRM[Lang.lang], null);
				dlg.setVisible(true);
				
				String sockName = (String) combSockName.getSelectedItem();
				// Before writing, the selected socket's local port is checked against the other
				// sockets.
				SockSetup sock = device.device.findSockSetup(sockName);
				if(sock != null) {
					boolean ok = checkLocalPort(sock);
					if(!ok) {
						DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSAMELOCALPORT[Lang.lang], null);
						alert.setVisible(true);
						return;
					}
				}
				
				// updateCheck shows its own alert for the first bad field, so returning here just
				// ends the write.
				boolean check = updateCheck();				
				if(!check) {
					return;
				}
				
				if(!dlg.isCaneled) {
					fileName = atcmdFile;
					
					// Deleting and then opening and closing leaves an empty command file. It is
					// refilled while ELog's command file is set during doConfirm, and AT+CFGTF is
					// appended last before it is closed.
					if (EUtil.fileExist(fileName)) {
						EUtil.fileRemove(fileName);
					}
					
					MFileWriter mfw = new MFileWriter();
					mfw.open(fileName);
					mfw.close();
					
					ELog.setCmdFile(fileName);					
					doConfirm();
					ELog.addCmdFile("AT+CFGTF\n");
					ELog.closeCmdFile();
				}
			}
		});
		btnSetConfig.setEnabled(false);
		btnSetConfig.setFocusable(false);
		btnSetConfig.setIcon(new ImageIcon(icon_save));
		btnSetConfig.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnSetConfig.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_btnSetConfig = new GridBagConstraints();
		gbc_btnSetConfig.fill = GridBagConstraints.VERTICAL;
		gbc_btnSetConfig.insets = new Insets(0, 0, 0, 5);
		gbc_btnSetConfig.gridx = 1;
		gbc_btnSetConfig.gridy = 0;
		panel_2.add(btnSetConfig, gbc_btnSetConfig);
				
		btnMass = new JButton(Lang.BATCHSET[Lang.lang]);
		btnMass.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				// Both write and batch use the same file, so batch-set replays whatever the last
				// write produced.
				fileName = atcmdFile;
				
				int state = device.checkDevice();
				if(state == 1) {
					doSetWithFile(fileName);
				} else if(state == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					dlg.setVisible(true);
				} else {
					// Unlike the other buttons, any state other than 1 or -1 here reports the
					// batch-set failure message.
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETWITHFILENOK[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		});
		btnMass.setEnabled(false);
		btnMass.setFocusable(false);
		btnMass.setIcon(new ImageIcon(icon_mass));
		btnMass.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnMass.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_btnMass = new GridBagConstraints();
		gbc_btnMass.fill = GridBagConstraints.VERTICAL;
		gbc_btnMass.gridx = 2;
		gbc_btnMass.gridy = 0;
		panel_2.add(btnMass, gbc_btnMass);
		
		JPanel panel_3 = new JPanel();
		contentPane.add(panel_3, BorderLayout.CENTER);
		GridBagLayout gbl_panel_3 = new GridBagLayout();
		// The left column (842 pixels, weight 1) takes extra width; the right log column stays 300
		// pixels.
		gbl_panel_3.columnWidths = new int[]{842, 300, 0};
		gbl_panel_3.rowHeights = new int[]{58, 0, 0};
		gbl_panel_3.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panel_3.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		panel_3.setLayout(gbl_panel_3);
		
		JPanel panel_5 = new JPanel();
		panel_5.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.PCPARA[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_5 = new GridBagConstraints();
		gbc_panel_5.insets = new Insets(0, 0, 5, 5);
		gbc_panel_5.fill = GridBagConstraints.BOTH;
		gbc_panel_5.gridx = 0;
		gbc_panel_5.gridy = 0;
		panel_3.add(panel_5, gbc_panel_5);
		GridBagLayout gbl_panel_5 = new GridBagLayout();
		gbl_panel_5.columnWidths = new int[]{0, 80, 0, 0, 0, 70, 0, 0, 0, 50, 0};
		gbl_panel_5.rowHeights = new int[]{0, 0};
		gbl_panel_5.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_panel_5.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		panel_5.setLayout(gbl_panel_5);
		
		JLabel lblCom = new JLabel(Lang.COM[Lang.lang] + ":");
		GridBagConstraints gbc_lblCom = new GridBagConstraints();
		gbc_lblCom.insets = new Insets(0, 0, 0, 10);
		gbc_lblCom.anchor = GridBagConstraints.EAST;
		gbc_lblCom.gridx = 0;
		gbc_lblCom.gridy = 0;
		panel_5.add(lblCom, gbc_lblCom);
		
		combPCCom = new JComboBox<String>();
		// editable, so a port the scan does not list (a pseudo-terminal such as /dev/pts/3) can be typed
		combPCCom.setEditable(true);
		// The initial port list comes from SerialItf.getPcUartList. When it is empty the model
		// stays empty and the user can only type a port name.
		String[] comList = SerialItf.getPcUartList();
		if(comList.length>0) {
			combPCCom.setModel(new DefaultComboBoxModel<String>(comList));
			combPCCom.setSelectedIndex(0);					
		}
		combPCCom.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
				System.out.println("combPCCom popupMenuWillBecomeVisible!!");
				String com = (String) FrmMainSerail.this.combPCCom.getSelectedItem();
				String[] comList = SerialItf.getPcUartList();
				if(comList.length>0) {
					FrmMainSerail.this.combPCCom.setModel(new DefaultComboBoxModel<String>(comList));
					for(int i=0;i<comList.length; i++) {
						if(comList[i].equals(com)) {
							FrmMainSerail.this.combPCCom.setSelectedIndex(i);
							break;
						}				
					}					
				}		
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {				
				
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent arg0) {				
				
			}
		});
		GridBagConstraints gbc_combPCCom = new GridBagConstraints();
		gbc_combPCCom.insets = new Insets(0, 0, 0, 20);
		gbc_combPCCom.fill = GridBagConstraints.HORIZONTAL;
		gbc_combPCCom.gridx = 1;
		gbc_combPCCom.gridy = 0;
		panel_5.add(combPCCom, gbc_combPCCom);		
		
		JLabel lblNewLabel = new JLabel(Lang.BAUDRATE[Lang.lang]+":");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel.gridx = 2;
		gbc_lblNewLabel.gridy = 0;
		panel_5.add(lblNewLabel, gbc_lblNewLabel);
		
		combPCBaudrate = new JComboBox<String>();
		combPCBaudrate.setModel(new DefaultComboBoxModel<String>(
				new String[] { "600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400",
						"460800" }));
		// Index 8 of the list is "115200", the default PC baud rate.
		combPCBaudrate.setSelectedIndex(8);
		GridBagConstraints gbc_combPCBaudrate = new GridBagConstraints();
		gbc_combPCBaudrate.insets = new Insets(0, 0, 0, 20);
		gbc_combPCBaudrate.fill = GridBagConstraints.HORIZONTAL;
		gbc_combPCBaudrate.gridx = 3;
		gbc_combPCBaudrate.gridy = 0;
		panel_5.add(combPCBaudrate, gbc_combPCBaudrate);
		
		JLabel lblNewLabel_1 = new JLabel(Lang.DATABITS[Lang.lang]+":");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_1.gridx = 4;
		gbc_lblNewLabel_1.gridy = 0;
		panel_5.add(lblNewLabel_1, gbc_lblNewLabel_1);
		
		combPCDatabits = new JComboBox<String>();
		combPCDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		// Index 3 is "8" data bits; with the default NONE parity and 1 stop bit this gives
		// 115200-8-N-1.
		combPCDatabits.setSelectedIndex(3);
		GridBagConstraints gbc_combPCDatabits = new GridBagConstraints();
		gbc_combPCDatabits.insets = new Insets(0, 0, 0, 20);
		gbc_combPCDatabits.fill = GridBagConstraints.HORIZONTAL;
		gbc_combPCDatabits.gridx = 5;
		gbc_combPCDatabits.gridy = 0;
		panel_5.add(combPCDatabits, gbc_combPCDatabits);
		
		JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang]+":");
		GridBagConstraints gbc_lblParity = new GridBagConstraints();
		gbc_lblParity.anchor = GridBagConstraints.EAST;
		gbc_lblParity.insets = new Insets(0, 0, 0, 5);
		gbc_lblParity.gridx = 6;
		gbc_lblParity.gridy = 0;
		panel_5.add(lblParity, gbc_lblParity);
		
		combPCParity = new JComboBox<String>();		
		combPCParity.setModel(new DefaultComboBoxModel<String>(new String[] { "NONE", "EVEN", "ODD" }));
		GridBagConstraints gbc_combPCParity = new GridBagConstraints();
		gbc_combPCParity.insets = new Insets(0, 0, 0, 20);
		gbc_combPCParity.fill = GridBagConstraints.HORIZONTAL;
		gbc_combPCParity.gridx = 7;
		gbc_combPCParity.gridy = 0;
		panel_5.add(combPCParity, gbc_combPCParity);
		
		JLabel lblStopBits = new JLabel(Lang.STOPBITS[Lang.lang]+":");
		GridBagConstraints gbc_lblStopBits = new GridBagConstraints();
		gbc_lblStopBits.anchor = GridBagConstraints.EAST;
		gbc_lblStopBits.insets = new Insets(0, 0, 0, 5);
		gbc_lblStopBits.gridx = 8;
		gbc_lblStopBits.gridy = 0;
		panel_5.add(lblStopBits, gbc_lblStopBits);
		
		combPCStopbits = new JComboBox<String>();
		combPCStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		GridBagConstraints gbc_combPCStopbits = new GridBagConstraints();
		gbc_combPCParity.insets = new Insets(0, 0, 0, 10);
		gbc_combPCStopbits.fill = GridBagConstraints.HORIZONTAL;
		gbc_combPCStopbits.gridx = 9;
		gbc_combPCStopbits.gridy = 0;
		panel_5.add(combPCStopbits, gbc_combPCStopbits);		
		
		JScrollPane scrollPane_1 = new JScrollPane();
		GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
		gbc_scrollPane_1.insets = new Insets(0, 0, 0, 5);
		gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_1.gridx = 0;
		gbc_scrollPane_1.gridy = 1;
		panel_3.add(scrollPane_1, gbc_scrollPane_1);		
				
		JPanel panel_4 = new JPanel();
		scrollPane_1.setViewportView(panel_4);
		panel_4.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DTUPARA[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_panel_4 = new GridBagLayout();
		gbl_panel_4.columnWidths = new int[]{0, 0};
		// Alternating header and body rows: 36/100 for UART, 36/215 for socket, 36/70 for SIM,
		// 36/96 for others. Only the last row has weight, so it takes any extra height.
		gbl_panel_4.rowHeights = new int[]{36, 100, 36, 215, 36, 70, 36, 96, 0};
		gbl_panel_4.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panel_4.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel_4.setLayout(gbl_panel_4);
		
		JPanel panel_7 = new JPanel();
		panel_7.setBackground(pnlBackColor);
		// Header strips and section bodies use a null layout, so every child is placed with
		// absolute setBounds coordinates.
		panel_7.setLayout(null);
		GridBagConstraints gbc_panel_7 = new GridBagConstraints();
		gbc_panel_7.insets = new Insets(0, 0, 5, 0);
		gbc_panel_7.fill = GridBagConstraints.BOTH;
		gbc_panel_7.gridx = 0;
		gbc_panel_7.gridy = 0;
		panel_4.add(panel_7, gbc_panel_7);
		
		JLabel lblNewLabel_2 = new JLabel("<html><b><u>" + Lang.UARTPARA[Lang.lang] + "</html>");
		lblNewLabel_2.setBounds(0, 0, 169, 26);
		panel_7.add(lblNewLabel_2);
		
		JPanel panel_8 = new JPanel();
		panel_8.setLayout(null);
		GridBagConstraints gbc_panel_8 = new GridBagConstraints();
		gbc_panel_8.insets = new Insets(0, 0, 5, 0);
		gbc_panel_8.fill = GridBagConstraints.BOTH;
		gbc_panel_8.gridx = 0;
		gbc_panel_8.gridy = 1;
		panel_4.add(panel_8, gbc_panel_8);
		
		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 3, 70, 18);
		panel_8.add(lblUartNo);
		
		// Left empty here; setCombUart fills it with "uart1".."uartN" after a read.
		combDevUartNo = new JComboBox<String>();		
		combDevUartNo.setBounds(125, 0, 54, 24);
		panel_8.add(combDevUartNo);
		
		JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		lblBaudrate.setBounds(205, 3, 70, 18);
		panel_8.add(lblBaudrate);
		
		// Same baud list as the PC side; a read may replace it with a product-specific list from
		// DevHelper.
		combDevBaudrate = new JComboBox<String>();
		combDevBaudrate.setModel(new DefaultComboBoxModel<String>(
				new String[] { "600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400",
						"460800" }));
		combDevBaudrate.setSelectedIndex(8);
		combDevBaudrate.setBounds(275, 0, 91, 24);
		panel_8.add(combDevBaudrate);
		
		JLabel lblDataBits = new JLabel(Lang.DATABITS[Lang.lang] + ":");
		lblDataBits.setBounds(390, 3, 70, 18);
		panel_8.add(lblDataBits);
		
		combDevDataBits = new JComboBox<String>();
		combDevDataBits.setModel(new DefaultComboBoxModel<String>(new String[] { "5", "6", "7", "8" }));
		combDevDataBits.setSelectedIndex(3);
		combDevDataBits.setBounds(459, 0, 37, 24);
		panel_8.add(combDevDataBits);
		
		JLabel label = new JLabel(Lang.PARITY[Lang.lang] + ":");
		label.setBounds(513, 3, 54, 18);
		panel_8.add(label);
		
		combDevParity = new JComboBox<String>();
		combDevParity.setModel(new DefaultComboBoxModel<String>(new String[] { "NONE", "EVEN", "ODD" }));
		combDevParity.setBounds(567, 0, 70, 24);
		panel_8.add(combDevParity);
		
		JLabel label_1 = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
		label_1.setBounds(657, 3, 70, 18);
		panel_8.add(label_1);
		
		combDevStopbits = new JComboBox<String>();
		combDevStopbits.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2" }));
		combDevStopbits.setBounds(727, 0, 45, 24);
		panel_8.add(combDevStopbits);
		
		JLabel lblFlowControl = new JLabel(Lang.FLOWCTRL[Lang.lang] + ":");
		lblFlowControl.setBounds(14, 35, 99, 18);
		panel_8.add(lblFlowControl);
		
		combDevFlowCtrl = new JComboBox<String>();
		// These strings are compared with UartSetup.flowCtrl in doConfirm and selected from it in
		// combDevUartNoChanged, so they must match the model's spelling.
		combDevFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] { "Disable", "FlowCtrl", "Half-Duplex" }));
		combDevFlowCtrl.setBounds(125, 32, 140, 24);
		panel_8.add(combDevFlowCtrl);
		
		JLabel lblUartProtocol = new JLabel(Lang.UARTPROTO[Lang.lang] + ":");
		lblUartProtocol.setBounds(277, 35, 117, 18);
		panel_8.add(lblUartProtocol);
		
		combDevUartProto = new JComboBox<String>();
		// Compared with UartSetup.proto in doConfirm to decide whether the Modbus command is sent.
		combDevUartProto.setModel(new DefaultComboBoxModel<String>(new String[] { "NONE", "Modbus" }));
		combDevUartProto.setBounds(405, 32, 91, 24);
		panel_8.add(combDevUartProto);
		
		JLabel lblHearbeatTimer = new JLabel(Lang.HEARTBEATTIME[Lang.lang] + ":");
		lblHearbeatTimer.setBounds(14, 67, 99, 18);
		panel_8.add(lblHearbeatTimer);
		
		txtUartHeartBeatTime = new JTextField();
		txtUartHeartBeatTime.setBounds(125, 64, 140, 24);
		panel_8.add(txtUartHeartBeatTime);
		txtUartHeartBeatTime.setColumns(10);
		
		txtUartHeartBeatCode = new JTextField();
		txtUartHeartBeatCode.setColumns(10);
		txtUartHeartBeatCode.setBounds(435, 64, 337, 24);
		panel_8.add(txtUartHeartBeatCode);
		
		JLabel label_2 = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		label_2.setBounds(277, 67, 120, 18);
		panel_8.add(label_2);
		
		btnUartHBCode = new JButton("...");
		btnUartHBCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The editor dialog starts from the current field text and the product ID. Its
				// result is copied back only when the user confirms. The same pattern serves the
				// socket heartbeat and registration code buttons.
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtUartHeartBeatCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					txtUartHeartBeatCode.setText(dlg.registCode);
				}				
			}
		});
		btnUartHBCode.setBounds(405, 64, 30, 24);
		panel_8.add(btnUartHBCode);
		
		JPanel panel_9 = new JPanel();
		panel_9.setBackground(pnlBackColor);
		panel_9.setLayout(null);
		GridBagConstraints gbc_panel_9 = new GridBagConstraints();
		gbc_panel_9.insets = new Insets(0, 0, 5, 0);
		gbc_panel_9.fill = GridBagConstraints.BOTH;
		gbc_panel_9.gridx = 0;
		gbc_panel_9.gridy = 2;
		panel_4.add(panel_9, gbc_panel_9);
		
		JLabel label_3 = new JLabel("<html><b><u>" + Lang.SOCKPARA[Lang.lang] + "</html>");
		label_3.setBounds(0, 0, 169, 26);
		panel_9.add(label_3);
		
		JPanel panel_10 = new JPanel();
		panel_10.setLayout(null);
		GridBagConstraints gbc_panel_10 = new GridBagConstraints();
		gbc_panel_10.insets = new Insets(0, 0, 5, 0);
		gbc_panel_10.fill = GridBagConstraints.BOTH;
		gbc_panel_10.gridx = 0;
		gbc_panel_10.gridy = 3;
		panel_4.add(panel_10, gbc_panel_10);
		
		JLabel lblSocketName = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		lblSocketName.setBounds(14, 3, 100, 18);
		panel_10.add(lblSocketName);
		
		combSockName = new JComboBox<String>();
		// Reacting only to SELECTED skips the DESELECTED event that accompanies every change, so
		// the handler runs once per switch.
		combSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockNameChanged();
				}
			}
		});
		// Index 0, 1 and 2 map to sockets "A", "B" and "C" in combSockNameChanged and
		// getSelectSockSetup, so this order must not change.
		combSockName.setModel(new DefaultComboBoxModel<String>(new String[] { "A", "B", "C" }));
		combSockName.setBounds(125, 0, 56, 24);
		panel_10.add(combSockName);
		
		JLabel lblProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
		lblProtocol.setBounds(273, 3, 74, 18);
		panel_10.add(lblProtocol);
		
		combSockProto = new JComboBox<String>();
		// A protocol change looks up the socket currently shown, so the route list is rebuilt for
		// that socket.
		combSockProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {	
					SockSetup ss = getSelectSockSetup();
					combSockProtoChanged(ss);
				}
			}
		});
		// Starts with the reduced list; combSockNameChanged swaps in protoA for socket A on
		// supporting firmware.
		combSockProto.setModel(new DefaultComboBoxModel<String>(protoNotA));
		combSockProto.setBounds(396, 0, 109, 24);
		panel_10.add(combSockProto);
		
		JLabel lblServerAddr = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		lblServerAddr.setBounds(14, 33, 100, 18);
		panel_10.add(lblServerAddr);
		
		txtSockServAddr = new JTextField();
		txtSockServAddr.setColumns(10);
		txtSockServAddr.setBounds(125, 30, 422, 24);
		panel_10.add(txtSockServAddr);
		
		JLabel lblServerPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		lblServerPort.setBounds(569, 33, 103, 18);
		panel_10.add(lblServerPort);
		
		txtSockServPort = new JTextField();
		txtSockServPort.setColumns(10);
		txtSockServPort.setBounds(688, 30, 84, 24);
		panel_10.add(txtSockServPort);
		
		btnHttp = new JButton("...");
		btnHttp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The extra-settings dialogs always edit socket A; the button is made visible only
				// when socket A is selected.
				SockSetup sock = device.device.findSockSetup("A");
				if(sock != null) {
					// The clone is made once and reused, so edits from several dialog openings add
					// up until sockHttpNew is cleared by a read or a mode change.
					if(sockHttpNew == null) {
						sockHttpNew = SockSetup.clone(sock, device.device.status.productID);						
					}
					
					String proto = (String) combSockProto.getSelectedItem();
					if(proto.equalsIgnoreCase("HTTP")) {
						// The clone's protocol is set to the combo's value so the dialog shows the
						// fields for the protocol chosen on screen, even before it is written.
						sockHttpNew.protocol = proto;
						DlgHttpHead http = new DlgHttpHead(getBounds(), sockHttpNew);
						http.setVisible(true);						
					} else if(proto.equalsIgnoreCase("WEBSOCKET")) {
						sockHttpNew.protocol = proto;
						DlgWSHead ws = new DlgWSHead(getBounds(), sockHttpNew);
						ws.setVisible(true);		
					} else if(proto.equalsIgnoreCase("MQTT")) {
						sockHttpNew.protocol = proto;
						DlgSerialMqttHead mqtt = new DlgSerialMqttHead(getBounds(), sockHttpNew);
						mqtt.setVisible(true);
					} else if(proto.equalsIgnoreCase("ALI-IOT")) {
						sockHttpNew.protocol = proto;
						DlgSerialAlitHead ali = new DlgSerialAlitHead(getBounds(), sockHttpNew);
						ali.setVisible(true);
					}
				}				
			}
		});
		btnHttp.setBounds(365, 0, 30, 24);
		panel_10.add(btnHttp);
		// Hidden until combSockNameChanged or combSockProtoChanged shows it for socket A with
		// HTTP, WEBSOCKET, MQTT or ALI-IOT.
		btnHttp.setVisible(false);
		
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
		lblRout.setBounds(569, 3, 74, 18);
		panel_10.add(lblRout);
		
		combSockRout = new JComboBox<String>();		
		combSockRout.setBounds(688, 0, 84, 24);
		panel_10.add(combSockRout);
		
		JLabel lblConnectMode = new JLabel(Lang.CONNECTMODE[Lang.lang] + ":");
		lblConnectMode.setBounds(14, 63, 100, 18);
		panel_10.add(lblConnectMode);
		
		combSockConnectMode = new JComboBox<String>();
		combSockConnectMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockConnectModeChanged();
				}
			}
		});
		// setNetp compares the selected item with "Always" when deciding whether to send the TCP
		// timeout.
		combSockConnectMode.setModel(new DefaultComboBoxModel<String>(new String[] { "Always", "Burst" }));
		combSockConnectMode.setBounds(125, 60, 129, 24);
		panel_10.add(combSockConnectMode);
		
		JLabel lblBurstTime = new JLabel(Lang.BURSTTIME[Lang.lang] + ":");
		lblBurstTime.setBounds(273, 63, 103, 18);
		panel_10.add(lblBurstTime);
		
		txtSockBurstTime = new JTextField();
		txtSockBurstTime.setColumns(10);
		txtSockBurstTime.setBounds(396, 60, 148, 24);
		panel_10.add(txtSockBurstTime);
		
		JLabel label_4 = new JLabel(Lang.HEARTBEATTIME[Lang.lang] + ":");
		label_4.setBounds(14, 93, 109, 18);
		panel_10.add(label_4);	
		
		txtSockHeartBeatTime = new JTextField();
		txtSockHeartBeatTime.setColumns(10);
		txtSockHeartBeatTime.setBounds(125, 90, 129, 24);
		panel_10.add(txtSockHeartBeatTime);
		
		JLabel label_5 = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		label_5.setBounds(273, 93, 120, 18);
		panel_10.add(label_5);
		
		btnHBCode = new JButton("...");
		btnHBCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtSockHeartBeatCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					txtSockHeartBeatCode.setText(dlg.registCode);
				}				
			}
		});
		btnHBCode.setBounds(396, 90, 30, 24);
		panel_10.add(btnHBCode);
		
		txtSockHeartBeatCode = new JTextField();
		txtSockHeartBeatCode.setColumns(10);
		txtSockHeartBeatCode.setBounds(426, 90, 346, 24);
		panel_10.add(txtSockHeartBeatCode);
		
		JLabel lblRegistMode = new JLabel(Lang.REGISTMODE[Lang.lang] + ":");
		lblRegistMode.setBounds(14, 123, 120, 18);
		panel_10.add(lblRegistMode);
		
		JLabel lblRegistCode = new JLabel(Lang.REGISTCODE[Lang.lang] + ":");
		lblRegistCode.setBounds(273, 123, 120, 18);
		panel_10.add(lblRegistCode);
		
		btnRegistCode = new JButton("...");
		btnRegistCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgRegistMode dlg = new DlgRegistMode(getBounds(), txtSockRegistCode.getText(), device.device.status.productID);
				dlg.setVisible(true);
				if(dlg.isConfirm) {
					txtSockRegistCode.setText(dlg.registCode);
				}	
			}
		});
		btnRegistCode.setBounds(396, 120, 30, 24);
		panel_10.add(btnRegistCode);
		// Shown only when the registration mode is not disabled; see combSockRegistModeChanged.
		btnRegistCode.setVisible(false);
		
		txtSockRegistCode = new JTextField();
		txtSockRegistCode.setColumns(10);
		txtSockRegistCode.setBounds(426, 120, 346, 24);
		panel_10.add(txtSockRegistCode);	
		
		combSockRegistMode = new JComboBox<String>();
		combSockRegistMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockRegistModeChanged();
				}
			}
		});
		// The selected index is stored directly as SockSetup.registMode (0 to 3), and index 0
		// means disabled.
		combSockRegistMode.setModel(new DefaultComboBoxModel<String>(new String[] { Lang.REGISTMODEDISABLE[Lang.lang], Lang.REGISTMODELINK[Lang.lang], Lang.REGISTMODEDATA[Lang.lang], Lang.REGISTMODEBOTH[Lang.lang]}));
		combSockRegistMode.setBounds(125, 120, 129, 24);
		panel_10.add(combSockRegistMode);
		
		JLabel lblDataTag = new JLabel(Lang.DATATAGEN[Lang.lang] + ":");
		lblDataTag.setBounds(14, 153, 120, 18);
		panel_10.add(lblDataTag);
		
		combSockDataTagEn = new JComboBox<String>();
		combSockDataTagEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockDataTagEnChanged();
				}
			}
		});
		// Index 0 is enable and index 1 is disable; combSockNameChanged maps dataTagEn true to 0
		// and setNetpTag maps index 0 back to true.
		combSockDataTagEn.setModel(new DefaultComboBoxModel<String>(new String[] { Lang.ENABLE[Lang.lang], Lang.DISABLE[Lang.lang]}));
		combSockDataTagEn.setBounds(125, 150, 129, 24);
		panel_10.add(combSockDataTagEn);
		
		JLabel lblDatatagCode = new JLabel(Lang.DATATAG[Lang.lang] + ":");
		lblDatatagCode.setBounds(273, 153, 120, 18);
		panel_10.add(lblDatatagCode);
		
		txtSockDataTagCode = new JTextField();
		txtSockDataTagCode.setColumns(10);
		txtSockDataTagCode.setBounds(396, 150, 376, 24);
		panel_10.add(txtSockDataTagCode);
		
		combSecurity = new JComboBox<String>();
		combSecurity.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSecurityChanged();
				}
			}
		});
		// Index 1 (AES) requires a 16-character hex key and index 2 (DES3) a 24-character one in
		// updateCheck. The item text itself is stored into SockSetup.security.
		combSecurity.setModel(new DefaultComboBoxModel<String>(new String[] { "Disable", "AES", "DES3" }));
		combSecurity.setBounds(125, 180, 129, 24);
		panel_10.add(combSecurity);
		
		JLabel lblSecurity = new JLabel(Lang.SECURITY[Lang.lang] + ":");
		lblSecurity.setBounds(14, 183, 120, 18);
		panel_10.add(lblSecurity);
		
		JLabel lblSecuritykey = new JLabel(Lang.SECUKEY[Lang.lang] + ":");
		lblSecuritykey.setBounds(273, 183, 120, 18);
		panel_10.add(lblSecuritykey);
		
		txtSecuKey = new JTextField();
		txtSecuKey.setColumns(10);
		txtSecuKey.setBounds(396, 180, 376, 24);
		panel_10.add(txtSecuKey);
		
		JPanel panel_12 = new JPanel();
		panel_12.setBackground(pnlBackColor);
		panel_12.setLayout(null);
		GridBagConstraints gbc_panel_12 = new GridBagConstraints();
		gbc_panel_12.insets = new Insets(0, 0, 5, 0);
		gbc_panel_12.fill = GridBagConstraints.BOTH;
		gbc_panel_12.gridx = 0;
		gbc_panel_12.gridy = 4;
		panel_4.add(panel_12, gbc_panel_12);
		
		JLabel label_6 = new JLabel("<html><b><u>" + Lang.SIMPARA[Lang.lang] + "</html>");
		label_6.setBounds(0, 0, 169, 26);
		panel_12.add(label_6);
		
		JPanel panel_13 = new JPanel();
		panel_13.setLayout(null);
		GridBagConstraints gbc_panel_13 = new GridBagConstraints();
		gbc_panel_13.insets = new Insets(0, 0, 5, 0);
		gbc_panel_13.fill = GridBagConstraints.BOTH;
		gbc_panel_13.gridx = 0;
		gbc_panel_13.gridy = 5;
		panel_4.add(panel_13, gbc_panel_13);
		
		JLabel lblImei = new JLabel("IMEI:");
		lblImei.setBounds(14, 3, 53, 18);
		panel_13.add(lblImei);
		
		txtIMEI = new JTextField();
		// The SIM section fields are read-only; they show status values from the last read or
		// refresh.
		txtIMEI.setEditable(false);
		txtIMEI.setColumns(10);
		txtIMEI.setBounds(86, 0, 299, 24);
		panel_13.add(txtIMEI);
		
		JLabel lblIccid = new JLabel("ICCID:");
		lblIccid.setBounds(400, 3, 63, 18);
		panel_13.add(lblIccid);
		
		txtICCID = new JTextField();
		txtICCID.setEditable(false);
		txtICCID.setColumns(10);
		txtICCID.setBounds(455, 0, 317, 24);
		panel_13.add(txtICCID);
		
		JLabel lblStatus = new JLabel(Lang.STATUS[Lang.lang] + ":");
		lblStatus.setBounds(14, 35, 53, 18);
		panel_13.add(lblStatus);
		
		txtGSMLink = new JTextField();
		txtGSMLink.setEditable(false);
		txtGSMLink.setColumns(10);
		txtGSMLink.setBounds(86, 32, 97, 24);
		panel_13.add(txtGSMLink);
		
		JLabel lblRssi = new JLabel(Lang.RSSI[Lang.lang] + ":");
		lblRssi.setBounds(215, 35, 63, 18);
		panel_13.add(lblRssi);
		
		txtGSLQ = new JTextField();
		txtGSLQ.setEditable(false);
		txtGSLQ.setColumns(10);
		txtGSLQ.setBounds(278, 32, 107, 24);
		panel_13.add(txtGSLQ);
		
		lblGver = new JLabel("");
		lblGver.setBounds(474, 35, 162, 18);
		panel_13.add(lblGver);
		
		btnGsmRefresh = new JButton(Lang.REFRESH[Lang.lang]);
		btnGsmRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Re-reads only the GSM status, then copies it into the SIM fields. gsmConnect is
				// shown as the connected or disconnected text.
				device.sysCmdReadGsm();
				txtIMEI.setText(device.device.status.imei);
				txtICCID.setText(device.device.status.iccid);
				txtGSMLink.setText(device.device.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
				txtGSLQ.setText(device.device.status.gslq + "");
				lblGver.setText(device.device.status.gver);	
			}
		});
		btnGsmRefresh.setEnabled(false);
		btnGsmRefresh.setBounds(659, 31, 113, 27);
		panel_13.add(btnGsmRefresh);
		
		JPanel panel_14 = new JPanel();
		panel_14.setBackground(pnlBackColor);
		panel_14.setLayout(null);
		GridBagConstraints gbc_panel_14 = new GridBagConstraints();
		gbc_panel_14.insets = new Insets(0, 0, 5, 0);
		gbc_panel_14.fill = GridBagConstraints.BOTH;
		gbc_panel_14.gridx = 0;
		gbc_panel_14.gridy = 6;
		panel_4.add(panel_14, gbc_panel_14);
		
		JLabel label_7 = new JLabel("<html><b><u>" + Lang.OTHERS[Lang.lang] + "</html>");
		label_7.setBounds(0, 0, 169, 26);
		panel_14.add(label_7);
		
		JPanel panel_15 = new JPanel();
		panel_15.setLayout(null);
		GridBagConstraints gbc_panel_15 = new GridBagConstraints();
		gbc_panel_15.fill = GridBagConstraints.BOTH;
		gbc_panel_15.gridx = 0;
		gbc_panel_15.gridy = 7;
		panel_4.add(panel_15, gbc_panel_15);
		
		JLabel lblModulesn = new JLabel(Lang.MODULESN[Lang.lang] + ":");
		lblModulesn.setBounds(14, 3, 72, 18);
		panel_15.add(lblModulesn);
		
		txtModuleSN = new JTextField();
		txtModuleSN.setEditable(false);
		txtModuleSN.setColumns(10);
		txtModuleSN.setBounds(86, 0, 148, 24);
		panel_15.add(txtModuleSN);
		
		JLabel lblWelcome = new JLabel(Lang.WELCOME[Lang.lang] + ":");
		lblWelcome.setBounds(260, 3, 74, 18);
		panel_15.add(lblWelcome);
		
		txtWelcome = new JTextField();
		txtWelcome.setColumns(10);
		txtWelcome.setBounds(335, 0, 180, 24);
		panel_15.add(txtWelcome);
		
		JLabel lblHostname = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
		lblHostname.setBounds(535, 3, 70, 18);
		panel_15.add(lblHostname);
		
		txtHostName = new JTextField();
		txtHostName.setColumns(10);
		txtHostName.setBounds(617, 0, 154, 24);
		panel_15.add(txtHostName);
		
		JLabel lblApn = new JLabel("APN:");
		lblApn.setBounds(14, 35, 72, 18);
		panel_15.add(lblApn);
		
		JLabel lblApnUser = new JLabel("APN " + Lang.USER[Lang.lang] + ":");
		lblApnUser.setBounds(260, 35, 74, 18);
		panel_15.add(lblApnUser);
		
		txtAPNUser = new JTextField();
		txtAPNUser.setColumns(10);
		txtAPNUser.setBounds(335, 32, 180, 24);
		panel_15.add(txtAPNUser);
		
		JLabel lblApnPassword = new JLabel("APN " + Lang.PASSWORD[Lang.lang] + ":");
		lblApnPassword.setBounds(535, 35, 77, 18);
		panel_15.add(lblApnPassword);
		
		txtAPNPasswd = new JTextField();
		txtAPNPasswd.setColumns(10);
		txtAPNPasswd.setBounds(617, 32, 154, 24);
		panel_15.add(txtAPNPasswd);
		
		combAPN = new JComboBox<String>();
		combAPN.setModel(new DefaultComboBoxModel<String>(new String[] { "3gnet", "cmnet", "ctnet" }));
		// Editable so an APN outside the three presets can be typed; doConfirm and updateCheck
		// read it through getSelectedItem.
		combAPN.setEditable(true);
		combAPN.setBounds(86, 32, 148, 24);
		panel_15.add(combAPN);
		
		btnDetail = new JButton(Lang.DETAIL[Lang.lang]);
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				// Detail values are fetched from the device before the dialog that shows them is
				// built.
				device.sysCmdReadDetail();				
				
				DlgSerialDetail2 dlg = new DlgSerialDetail2(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnDetail.setEnabled(false);
		btnDetail.setBounds(659, 63, 113, 27);
		panel_15.add(btnDetail);
		
		lblVersion = new JLabel("");
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVersion.setBounds(409, 96, 362, 18);
		panel_15.add(lblVersion);
		
		JLabel lblLatitude = new JLabel(Lang.LATITUDE[Lang.lang] + ":");
		lblLatitude.setBounds(14, 67, 74, 18);
		panel_15.add(lblLatitude);
		
		txtLatitude = new JTextField();
		txtLatitude.setColumns(10);
		txtLatitude.setBounds(86, 64, 148, 24);
		panel_15.add(txtLatitude);
		
		JLabel lblLongitude = new JLabel(Lang.LONGITUDE[Lang.lang] + ":");
		lblLongitude.setBounds(248, 67, 86, 18);
		panel_15.add(lblLongitude);
		
		txtLongitude = new JTextField();
		txtLongitude.setColumns(10);
		txtLongitude.setBounds(335, 64, 180, 24);
		panel_15.add(txtLongitude);
		
		JPanel panel_6 = new JPanel();
		GridBagConstraints gbc_panel_6 = new GridBagConstraints();
		gbc_panel_6.gridheight = 2;
		// Spanning both rows lets the log column run the full height next to the PC parameters and
		// the device form.
		gbc_panel_6.fill = GridBagConstraints.BOTH;
		gbc_panel_6.gridx = 1;
		gbc_panel_6.gridy = 0;
		panel_3.add(panel_6, gbc_panel_6);
		GridBagLayout gbl_panel_6 = new GridBagLayout();
		gbl_panel_6.columnWidths = new int[]{300, 0};
		gbl_panel_6.rowHeights = new int[]{701, 36, 38, 0};
		gbl_panel_6.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panel_6.rowWeights = new double[]{1.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_6.setLayout(gbl_panel_6);
		
		JScrollPane scrollPane = new JScrollPane();
		// No horizontal scrolling, so long log lines are cut off at the column width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		panel_6.add(scrollPane, gbc_scrollPane);
		
		txtCmdLog = new JTextArea();
		scrollPane.setViewportView(txtCmdLog);
		
		txtCmdSend = new JTextField();
		GridBagConstraints gbc_txtCmdSend = new GridBagConstraints();
		gbc_txtCmdSend.insets = new Insets(0, 0, 5, 0);
		gbc_txtCmdSend.fill = GridBagConstraints.BOTH;
		gbc_txtCmdSend.gridx = 0;
		gbc_txtCmdSend.gridy = 1;
		panel_6.add(txtCmdSend, gbc_txtCmdSend);
		txtCmdSend.setColumns(10);
		
		JPanel panel_16 = new JPanel();
		panel_16.setLayout(null);
		GridBagConstraints gbc_panel_16 = new GridBagConstraints();
		gbc_panel_16.fill = GridBagConstraints.BOTH;
		gbc_panel_16.gridx = 0;
		gbc_panel_16.gridy = 2;
		panel_6.add(panel_16, gbc_panel_16);
		
		JButton btnClear = new JButton(Lang.CLEAR[Lang.lang]);
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtCmdLog.setText("");
				// Moves the caret to the end of the now-empty text, the same positioning addLog
				// uses.
				txtCmdLog.setCaretPosition(txtCmdLog.getText().length());
			}
		});
		btnClear.setBounds(129, 5, 73, 27);
		panel_16.add(btnClear);
		
		btnSend = new JButton(Lang.SEND[Lang.lang]);
		// Makes the send button the frame's default button, so pressing Enter in the window sends
		// the typed command.
		txtCmdSend.getRootPane().setDefaultButton(btnSend);
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				// The text is captured before the field is cleared. The callback does nothing, so
				// this button ignores the send result.
				final String cmd = txtCmdSend.getText();
				
				txtCmdSend.setText("");
				
				device.cmdSend(cmd, new Callback() {
					@Override
					public void cb(boolean state) {
						
					}
				});
			}
		});
		btnSend.setBounds(221, 5, 65, 27);
		panel_16.add(btnSend);
		
		// Runs last, once every combo that combSockProtoChanged touches exists.
		init();
	}
		
	private void init() {
		// Index 3 of protoNotA is "OFF". The explicit combSockProtoChanged(null) then disables all
		// socket fields, because no device has been read yet.
		combSockProto.setSelectedIndex(3);
		combSockProtoChanged(null);
	}
	
	/**
	 * Written on the event thread by the stop click and read on the scan's timer thread, hence
	 * volatile.
	 */
	private volatile boolean autoCheckStop = false;
	/**
	 * Runs autoCheck once on a timer thread after 100 ms and turns its code into an alert. The
	 * codes are 0 for found, -1 for the port failing to open, -2 for every combination tried, -3
	 * for stopped, and -4 for stopped after the last probe returned state -1. Every branch puts
	 * the button label back to auto-detect.
	 */
	private void startAutoCheck() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				int state = autoCheck();
				if (state == 0) {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.INFOMATION[Lang.lang], Lang.ALERTAUTODETECTOK[Lang.lang], null);
					alert.setVisible(true);
					
					
					// On success the detected values are shown in the PC combos as strings, and
					// the port is treated as connected because autoCheck leaves it open.
					combPCBaudrate.setSelectedItem(device.pcBaudrate + "");
					combPCDatabits.setSelectedItem(device.pcDatabits + "");
					combPCStopbits.setSelectedItem(device.pcStopbits + "");										
					combPCParity.setSelectedItem(device.pcParity);					
					isConnected = true;
					updateButtons(isConnected);	
					
					btnAutoCheck.setText(Lang.AUTODETECT[Lang.lang]);
				} else if (state == -2) {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTAUTODETECTNOK[Lang.lang], null);
					alert.setVisible(true);
					
					btnAutoCheck.setText(Lang.AUTODETECT[Lang.lang]);
				} else if (state == -1) {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.OPENCOMFAILED[Lang.lang], null);
					alert.setVisible(true);
					btnAutoCheck.setText(Lang.AUTODETECT[Lang.lang]);
				} else if (state == -3) {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTAUTODETECTSTOP[Lang.lang], null);
					alert.setVisible(true);
					btnAutoCheck.setText(Lang.AUTODETECT[Lang.lang]);
				} else if (state == -4) {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYFORAT[Lang.lang], null);
					alert.setVisible(true);
					btnAutoCheck.setText(Lang.AUTODETECT[Lang.lang]);
				}
			}
		}, 100);
	}
	
	/**
	 * Tries parity in the outer loop and baud in the inner loop, always with 8 data bits and 1
	 * stop bit: 3 x 9 = 27 settings, starting 115200/NONE, 9600/NONE and ending 1200/ODD. Each
	 * probe reconfigures and reopens the port and asks checkDevice. The first state 1 returns 0
	 * with the port still open. A failed open aborts the whole scan with -1.
	 */
	private int autoCheck() {
		int[] baud = new int[] { 115200, 9600, 19200, 57600, 4800, 38400, 2400, 1800, 1200 };
		String[] par = new String[] { "NONE", "EVEN", "ODD" };
		SerialItf serialItf = SerialItf.sharedInstance();
		// Read from the editor, like the open button, so a typed port name is scanned too.
		device.pcCOM = (String) combPCCom.getEditor().getItem();
		device.pcDatabits = 8;
		device.pcStopbits = 1;
		this.autoCheckStop = false;
		for (int i = 0; i < par.length; i++) {
			for (int j = 0; j < baud.length; j++) {
				device.pcBaudrate = baud[j];
				device.pcParity = par[i];

				System.out.println("AuthCheck:" + device.pcCOM + "," + device.pcBaudrate + "," + device.pcParity);
				serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
				// 100 ms pause between applying the settings and reopening the port for each
				// probe.
				EUtil.sleep(100);

				if (!serialItf.connect()) { // 打开串口失败									
					return -1;
				}

				int state = device.checkDevice();
				if(state == 1) {
					return 0;
				} else if(state == -1){ // 不进入配置模式
					// The port is closed after every unsuccessful probe so the next combination
					// can reopen it. The stop flag is checked only here, after a failure.
					serialItf.disconnect();
					if(this.autoCheckStop) {
						return -4;					
					}
				}else {
					serialItf.disconnect();
					if(this.autoCheckStop) {
						return -3;					
					}
				}
			}
		}
		// Reached only when all 27 combinations were tried without a state 1 and without a stop
		// request.
		return -2;
	}
	
	/**
	 * Switches the open button's icon and label, which other handlers read as the connection
	 * state. Device actions are enabled only while connected. The PC parameter combos are disabled
	 * while connected, so the on-screen values keep matching the open port.
	 */
	public void updateButtons(boolean connected) {
		if(connected){
    		btnPCComOpen.setIcon(new ImageIcon(icon_close_com));
    		btnPCComOpen.setText(Lang.CLOSECOM[Lang.lang]);
    		
    		btnGetinCmd.setEnabled(true);
    		btnQuitCmd.setEnabled(true);
    		btnMass.setEnabled(true);
    		btnRead.setEnabled(true);
    		btnReload.setEnabled(true);
    		btnRestart.setEnabled(true);
    		btnSetConfig.setEnabled(true);
    		btnUpgrade.setEnabled(true);
    		btnScript.setEnabled(true);
    		
    		btnDetail.setEnabled(true);
    		btnGsmRefresh.setEnabled(true);
    		
    		combPCCom.setEnabled(false);
    		combPCBaudrate.setEnabled(false);
    		combPCDatabits.setEnabled(false);
    		combPCParity.setEnabled(false);
    		combPCStopbits.setEnabled(false);
    	} else {
    		btnPCComOpen.setIcon(new ImageIcon(icon_open_com));
    		btnPCComOpen.setText(Lang.OPENCOM[Lang.lang]);
    		
    		btnGetinCmd.setEnabled(false);
    		btnQuitCmd.setEnabled(false);
    		btnMass.setEnabled(false);
    		btnRead.setEnabled(false);
    		btnReload.setEnabled(false);
    		btnRestart.setEnabled(false);
    		btnSetConfig.setEnabled(false);
    		btnUpgrade.setEnabled(false);
    		btnScript.setEnabled(false);
    		
    		btnDetail.setEnabled(false);
    		btnGsmRefresh.setEnabled(false);
    		
    		combPCCom.setEnabled(true);
    		combPCBaudrate.setEnabled(true);
    		combPCDatabits.setEnabled(true);
    		combPCParity.setEnabled(true);
    		combPCStopbits.setEnabled(true);
    	}
	}
	
	/**
	 * Blanks the SIM, UART, socket and other fields before updateDevice fills them from the model.
	 * Selecting "OFF" and calling combSockProtoChanged(null) disables the socket fields until a
	 * socket is loaded.
	 */
	private void doClearView() {
		txtIMEI.setText("");
		txtICCID.setText("");
		txtGSMLink.setText("");
		txtGSLQ.setText("");		
		lblGver.setText("");
		
		txtUartHeartBeatTime.setText("");
		txtUartHeartBeatCode.setText("");
		
		combSockName.setSelectedItem(0);
		combSockProto.setSelectedItem("OFF");
		combSockProtoChanged(null);		
		txtSockServAddr.setText("");
		txtSockServPort.setText("");
		txtSockBurstTime.setText("");
		
		txtSockHeartBeatTime.setText("");
		txtSecuKey.setText("");
		txtSockHeartBeatCode.setText("");
		txtSockRegistCode.setText("");
		txtSockDataTagCode.setText("");
		txtModuleSN.setText("");
		txtWelcome.setText("");
		
		txtModuleSN.setText("");
		txtWelcome.setText("");
		
		txtHostName.setText("");		
	}
	
	/**
	 * Repopulates the whole form from device.device after a successful read: it clears the view,
	 * sets the version label and SIM fields, then loads UART 1 and socket A through the same
	 * methods the combos use, and finally fills the system fields.
	 */
	private void updateDevice() {
		doClearView();
		
		Prof prof = Prof.sharedInstance();
		// With a customized profile the label shows the customer ID and firmware version, or only
		// the version if the customer ID is blank. Otherwise it shows the product ID and version.
		if(prof.customized) {
			if(EUtil.isBlank(device.device.status.custID)) {
				lblVersion.setText(device.device.status.swVer);
			} else {
				lblVersion.setText(device.device.status.custID + "    " + device.device.status.swVer);
			}
		} else {
			lblVersion.setText(device.device.status.productID + "    " + device.device.status.swVer);
		}		
		
		txtIMEI.setText(device.device.status.imei);
		txtICCID.setText(device.device.status.iccid);
		txtGSMLink.setText(device.device.status.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
		txtGSLQ.setText(device.device.status.gslq + "");		
		lblGver.setText(device.device.status.gver);
		
		// combDevUartNo has no listener, so after its model and selection are set
		// combDevUartNoChanged must be called explicitly to load UART 1.
		setCombUart();	
		combDevUartNo.setSelectedIndex(0);
		combDevUartNoChanged();
		
		// setSelectedIndex fires the listener only if the selection actually changes. The explicit
		// call makes sure socket A is loaded even when it was already selected.
		combSockName.setSelectedIndex(0);
		combSockNameChanged();	
		txtModuleSN.setText(device.device.status.mac);
		txtWelcome.setText(device.device.sysSetup.welCome);
		
		txtHostName.setText(device.device.sysSetup.hostName + "");
		combAPN.setSelectedItem(device.device.sysSetup.apn);
		txtAPNUser.setText(device.device.sysSetup.apnUser);
		txtAPNPasswd.setText(device.device.sysSetup.apnPasswrod);	
		
		// Seven decimals with Locale.ROOT, so the decimal separator is always a dot whatever the
		// desktop locale; e.g. 31.2 shows as "31.2000000". doConfirm compares with a 1e-7
		// tolerance that matches this precision.
		txtLatitude.setText(String.format(Locale.ROOT, "%.07f", device.device.sysSetup.latitude));
		txtLongitude.setText(String.format(Locale.ROOT, "%.07f", device.device.sysSetup.longitude));		
		
		if(device.isIncmd()) {
			btnQuitCmd.setText(Lang.QUITCMD[Lang.lang]);
		} else {
			btnQuitCmd.setText(Lang.GETINCMD[Lang.lang]);
		}
	}
		
	/**
	 * Builds names from the product's UART count, e.g. 2 gives {"uart1", "uart2"}. Combo index i
	 * then matches uartSetup[i] and the 1-based number i + 1 used in device commands. With a
	 * single UART the combo is disabled.
	 */
	private void setCombUart() {
		int uartNum = DevType.getUartNumber(device.device.status.productID);
		String[] items = new String[uartNum];
		for(int i=0; i<uartNum; i++) {
			items[i] = "uart" + (i + 1);
		}		
		combDevUartNo.setModel(new DefaultComboBoxModel<String>(items));
		combDevUartNo.setSelectedIndex(0);
		if(uartNum == 1) {
			combDevUartNo.setEnabled(false);
		} else {
			combDevUartNo.setEnabled(true);
		}
	}
	
	/**
	 * Loads uartSetup[idx] into the UART fields, converting numbers to strings so they match the
	 * combo items. On these non-editable combos, setSelectedItem with a value not in the list
	 * leaves the previous selection in place.
	 */
	private void combDevUartNoChanged() {
		int idx = combDevUartNo.getSelectedIndex();
		combDevBaudrate.setSelectedItem(device.device.uartSetup[idx].baudrate + "");
		combDevDataBits.setSelectedItem(device.device.uartSetup[idx].databits + "");
		combDevStopbits.setSelectedItem(device.device.uartSetup[idx].stopbits + "");
		combDevParity.setSelectedItem(device.device.uartSetup[idx].parity + "");
		combDevFlowCtrl.setSelectedItem(device.device.uartSetup[idx].flowCtrl);
		combDevUartProto.setSelectedItem(device.device.uartSetup[idx].proto);
		
		txtUartHeartBeatTime.setText(device.device.uartSetup[idx].heartBeatTime + "");
		txtUartHeartBeatCode.setText(device.device.uartSetup[idx].heartBeatCode);		
	}
	
	/**
	 * Maps combo index 0, 1 or 2 to socket "A", "B" or "C". A socket the model lacks shows as
	 * "OFF" with all socket fields disabled.
	 */
	private void combSockNameChanged() {
		SockSetup ss = null;
		int idx = combSockName.getSelectedIndex();
		if (idx == 0) {
			ss = device.device.findSockSetup("A");
		} else if (idx == 1) {
			ss = device.device.findSockSetup("B");
		} else if (idx == 2) {
			ss = device.device.findSockSetup("C");
		}
		if(ss == null) {
			combSockProto.setSelectedItem("OFF");  //初始
			combSockProtoChanged(ss);
			return;
		}		
		
		// Socket A on firmware that DevType.SockProto2Support accepts gets the full protocol list;
		// everything else gets the reduced list.
		if(ss.name.equals("A") && (this.device.device.status != null)
			&& DevType.SockProto2Support(this.device.device.status.productID, device.device.status.swVer)) {
			combSockProto.setModel(new DefaultComboBoxModel<String>(protoA));
		} else {
			combSockProto.setModel(new DefaultComboBoxModel<String>(protoNotA));
		}
		// Replacing the model selects its first entry, so a stored protocol missing from the
		// current list leaves "TCP-CLIENT" selected.
		combSockProto.setSelectedItem(ss.protocol);		
		if(idx == 0 && (combSockProto.getSelectedItem().equals("HTTP") || 
			   combSockProto.getSelectedItem().equals("WEBSOCKET")  ||
			       combSockProto.getSelectedItem().equals("MQTT") ||
			           combSockProto.getSelectedItem().equals("ALI-IOT"))) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
		
		// Called before the route is selected because, for a non-null socket, it rebuilds the
		// route model that combSockRout.setSelectedItem below chooses from.
		combSockProtoChanged(ss);
		txtSockServAddr.setText(ss.servAddress);
		txtSockServPort.setText(ss.servPort + "");
		// The connect-mode value is stored as the item text, "Always" or "Burst".
		combSockConnectMode.setSelectedItem(ss.connectMode);//tcpto
		combSockConnectModeChanged();				
		txtSockBurstTime.setText(ss.timeOut + "");
		combSockRout.setSelectedItem(ss.rout);
		
		txtSockHeartBeatTime.setText(ss.heartBeatTime + "");
		txtSockHeartBeatCode.setText(ss.heartBeatSerial);

		combSecurity.setSelectedItem(ss.security);
		txtSecuKey.setText(ss.secuKey);
		// Called after the key is loaded so the key field's enabled state follows the loaded
		// security choice.
		combSecurityChanged();
		
		combSockRegistMode.setSelectedIndex(ss.registMode);
		combSockRegistModeChanged();		
		txtSockRegistCode.setText(ss.registCode);
		// The model's boolean maps onto index 0 (enable) or 1 (disable).
		combSockDataTagEn.setSelectedIndex(ss.dataTagEn ? 0 : 1);
		combSockDataTagEnChanged();		
		txtSockDataTagCode.setText(ss.dataTag);		
	}
	
	/**
	 * Sets which socket fields are editable for the selected protocol. The general rules come
	 * first and the protocol-specific overrides for socket A last, so the overrides win. ss
	 * supplies the socket whose route list is built; with null the route combo is disabled.
	 */
	private void combSockProtoChanged(SockSetup ss) {
		String proto = (String) combSockProto.getSelectedItem();
		// A blank selection can occur while the combo's model is being replaced; nothing is
		// changed then.
		if(EUtil.isBlank(proto)) {
			return;
		}
		
		if (proto.equalsIgnoreCase("OFF")) {
			EUtil.textDisable(txtSockServAddr);
			EUtil.textDisable(txtSockServPort);
			combSockConnectMode.setEnabled(false);
			EUtil.textDisable(txtSockBurstTime);
			combSockRout.setEnabled(false);			
			EUtil.textDisable(txtSockHeartBeatTime);
			EUtil.textDisable(txtSockHeartBeatCode);
			combSecurity.setEnabled(false);
			EUtil.textDisable(txtSecuKey);
			combSockRegistMode.setEnabled(false);
			EUtil.textDisable(txtSockRegistCode);
			combSockDataTagEn.setEnabled(false);
			EUtil.textDisable(txtSockDataTagCode);
			btnHttp.setVisible(false);
		} else {
			EUtil.textEnable(txtSockServAddr);
			EUtil.textEnable(txtSockServPort);
			// UDP-CLIENT has no connect mode or burst time. Other protocols enable the connect
			// mode and let combSockConnectModeChanged set the burst field.
			if(proto.equalsIgnoreCase("UDP-CLIENT")) {
				combSockConnectMode.setEnabled(false);
				EUtil.textDisable(txtSockBurstTime);
			} else {
				combSockConnectMode.setEnabled(true);
				combSockConnectModeChanged();				
			}		
			combSockRout.setEnabled(true);
			if(ss!=null) {
				// The route choices depend on the device and the socket, so they come from
				// DevHelper.getStrRout each time a socket is loaded.
				String[] strRout = DevHelper.getStrRout(this.device.device, ss);
				combSockRout.setModel(new DefaultComboBoxModel<String>(strRout));
				combSockRout.setEnabled(true);						
			} else {
				combSockRout.setEnabled(false);
			}
			
			EUtil.textEnable(txtSockHeartBeatTime);
			EUtil.textEnable(txtSockHeartBeatCode);
			combSecurity.setEnabled(true);
			combSecurityChanged();
			combSockRegistMode.setEnabled(true);
			combSockRegistModeChanged();
			combSockDataTagEn.setEnabled(true);
			combSockDataTagEnChanged();
			// HTTP, WEBSOCKET, MQTT and ALI-IOT have extra settings only on socket A, via the
			// "..." button. For other sockets these protocols keep the general field rules.
			if((proto.equalsIgnoreCase("HTTP") || proto.equalsIgnoreCase("WEBSOCKET") || proto.equalsIgnoreCase("MQTT") || 
					    proto.equalsIgnoreCase("ALI-IOT")) && combSockName.getSelectedIndex() == 0) {
				btnHttp.setVisible(true);
				// ALI-IOT disables almost the whole socket section; its settings come only from
				// the "..." dialog. combSecurityChanged after disabling security also disables the
				// key field.
				if(proto.equalsIgnoreCase("ALI-IOT")) {
					EUtil.textDisable(txtSockServAddr);
					EUtil.textDisable(txtSockServPort);
					combSockConnectMode.setEnabled(false);
					EUtil.textDisable(txtSockBurstTime);
					combSockRout.setEnabled(false);			
					EUtil.textDisable(txtSockHeartBeatTime);
					EUtil.textDisable(txtSockHeartBeatCode);
					combSecurity.setEnabled(false);
					combSecurityChanged();
					btnHBCode.setVisible(false);			
					combSockRegistMode.setEnabled(false);
					EUtil.textDisable(txtSockRegistCode);
					btnRegistCode.setVisible(false);			
					combSockDataTagEn.setEnabled(false);
					EUtil.textDisable(txtSockDataTagCode);		
				} else if(proto.equalsIgnoreCase("MQTT")) {
					EUtil.textEnable(txtSockHeartBeatTime);
					EUtil.textEnable(txtSockHeartBeatCode);
					combSecurity.setEnabled(true);
					combSecurityChanged();
					btnHBCode.setVisible(true);	
					combSockRegistMode.setEnabled(true);
					combSockRegistModeChanged();
					btnRegistCode.setVisible(true);		
					combSockRout.setEnabled(false);
					combSockDataTagEn.setEnabled(false);
					EUtil.textDisable(txtSockDataTagCode);	
					combSockConnectMode.setEnabled(false);		
					EUtil.textDisable(txtSockBurstTime);
				} else if(proto.equalsIgnoreCase("WEBSOCKET") || proto.equalsIgnoreCase("HTTP")) {
					// 打开Heartbeat
					EUtil.textEnable(txtSockHeartBeatTime);
					EUtil.textEnable(txtSockHeartBeatCode);
					combSecurity.setEnabled(true);
					combSecurityChanged();
					btnHBCode.setVisible(true);	
					combSockRegistMode.setEnabled(true);
					combSockRegistModeChanged();
					btnRegistCode.setVisible(true);		
					// HTTP and WEBSOCKET match MQTT except that connect mode and burst time keep
					// the state set by the general branch above.
					combSockRout.setEnabled(false);
					combSockDataTagEn.setEnabled(false);
					EUtil.textDisable(txtSockDataTagCode);
				}	
			} else {
				btnHttp.setVisible(false);
			}			
		}	
	}
	
	private void combSockConnectModeChanged() {
		// When the combo is disabled, the burst field keeps the disabled state its caller just
		// set.
		if(!combSockConnectMode.isEnabled()) {
			return;
		}
		
		if(combSockConnectMode.getSelectedIndex() == 0) {
			EUtil.textEnable(txtSockBurstTime);
		} else {
			EUtil.textEnable(txtSockBurstTime);
		}
	}
	
	/**
	 * Index 0 is "disabled": the code field and its editor button are turned off. Any other mode
	 * turns both on.
	 */
	private void combSockRegistModeChanged() {
		if(combSockRegistMode.getSelectedIndex() == 0) {
			EUtil.textDisable(txtSockRegistCode);
			btnRegistCode.setVisible(false);
		} else {
			EUtil.textEnable(txtSockRegistCode);
			btnRegistCode.setVisible(true);
		}	
	}
	
	private void combSecurityChanged() {
		// A disabled security combo always disables the key field, whatever is selected.
		if(!combSecurity.isEnabled()) {
			EUtil.textDisable(txtSecuKey);
			return;
		}
		
		// Index 0 ("Disable") turns the key off; AES (1) and DES3 (2) turn it on.
		if(combSecurity.getSelectedIndex()==0 || combSecurity.getSelectedIndex()==3) {
			EUtil.textDisable(txtSecuKey);
		} else {
			EUtil.textEnable(txtSecuKey);
		}		
	}
	
	private void combSockDataTagEnChanged() {
		// Index 1 is "disable", so only the enable choice makes the tag field editable.
		if(combSockDataTagEn.getSelectedIndex() == 1) {
			EUtil.textDisable(txtSockDataTagCode);
		} else {
			EUtil.textEnable(txtSockDataTagCode);
		}
	}
	
	/**
	 * Same index-to-name mapping as combSockNameChanged. It returns null when nothing is selected
	 * or the model has no such socket.
	 */
	private SockSetup getSelectSockSetup() {
		SockSetup ss = null;
		int idx = combSockName.getSelectedIndex();
		if (idx == 0) {
			ss = this.device.device.findSockSetup("A");
		} else if (idx == 1) {
			ss = this.device.device.findSockSetup("B");
		} else if (idx == 2) {
			ss = this.device.device.findSockSetup("C");
		}
		return ss;
	}
	
	/**
	 * When already in command mode the product ID is fetched synchronously. Otherwise a waiting
	 * view with a 5000 ms limit covers entering command mode, and the ID is fetched in the
	 * callback. The waiting view is hidden on both callback outcomes.
	 */
	private void sendGetPID() {
		if(this.device.isIncmd()) {
			this.device.sycCmdGet_PID();
		} else {
			Waiting.showView(getBounds(), 5000, null, "");
			device.cmdGetinCmdPPPE(new Callback() {
				@Override
				public void cb(boolean state) {
					if(state) {					
						device.sycCmdGet_PID();
						Waiting.hideView();
					} else {
						ELog.Log(0, "GetinCmd NOK!");
						Waiting.hideView();
					}
				}
			});		
		}										
	}
	 
	/**
	 * Checks fields in a fixed order and stops at the first failure, showing an alert with the
	 * allowed range. Socket fields are checked only when the protocol is not "OFF". Heartbeat
	 * codes are checked only when their time field is non-zero. It returns true when every check
	 * passes.
	 */
	private boolean updateCheck() {
		boolean check = false;
				
		// The host name must be 1 to 29 characters.
		check = DlgAlert.textCheckString(txtHostName, 1, 29);
		if(!check) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.HOSTNAME[Lang.lang], ">=1 <=29");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}		
		
		String proto = (String) combSockProto.getSelectedItem();
		if(!proto.equalsIgnoreCase("OFF")) {			
			check = DlgAlert.textCheckString(txtSockServAddr, 1, 99);
			if(!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}					
			// Port and heartbeat time must be numbers from 0 to 65535.
			check = DlgAlert.textCheckNumber(txtSockServPort, 0, 65535);
			if(!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.SERVPORT[Lang.lang], ">=0 <=65535");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}						
			check = DlgAlert.textCheckNumber(txtSockHeartBeatTime, 0, 65535);
			if(!check) {
				String word = String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.HEARTBEATTIME[Lang.lang], ">=0 <=65535");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}		
			if(EUtil.strToi(txtSockHeartBeatTime.getText())!= 0) {
				check = DlgAlert.textCheckHexString(txtSockHeartBeatCode, 0, 38);
				if(!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "SOCK " + Lang.HEARTBEATSERIAL[Lang.lang], ">=0 <=38");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}	
			}			

			// The key is checked only when the security combo is enabled; ALI-IOT disables it, so
			// its key text is never validated.
			if(combSecurity.isEnabled() && combSecurity.getSelectedIndex() == 1) {
				check = DlgAlert.textCheckHexString(txtSecuKey, 16, 16);
				if(!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "AES", "=16-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			} else if(combSecurity.isEnabled() && combSecurity.getSelectedIndex() == 2) {
				check = DlgAlert.textCheckHexString(txtSecuKey, 24, 24);
				if(!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "DES3", "=24-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			} 			

			if(combSockRegistMode.getSelectedIndex() != 0) {
				check = DlgAlert.textCheckHexString(txtSockRegistCode, 0, 128);
				if(!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.REGISTCODE[Lang.lang], ">=0 <=128");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}		
			}		

			if(combSockDataTagEn.getSelectedIndex() == 0) {
				check = DlgAlert.textCheckHexString(txtSockDataTagCode, 1, 10);
				if(!check) {
					String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.DATATAG[Lang.lang], ">=1 <=10");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}	
			}
		}
		
		// The UART heartbeat code (0 to 40 hex) is checked only when the UART heartbeat time is
		// non-zero, mirroring the socket rule above.
		if(EUtil.strToi(txtUartHeartBeatTime.getText())!= 0) {
			check = DlgAlert.textCheckHexString(txtUartHeartBeatCode, 0, 40);
			if(!check) {
				String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "UART " + Lang.HEARTBEATSERIAL[Lang.lang], ">=0 <=40");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		check = DlgAlert.textCheckHexString(txtWelcome, 0, 10);
		if(!check) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.WELCOME[Lang.lang], ">=0 <=10");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		String apn = (String) combAPN.getSelectedItem();
		// APN, user and password are concatenated and limited to 69 characters in total, e.g.
		// "cmnet" (5) + user (30) + password (35) = 70 is rejected.
		apn += (txtAPNUser.getText() == null ? "" : txtAPNUser.getText());
		apn += (txtAPNPasswd.getText() == null ? "" : txtAPNPasswd.getText());
		if((!EUtil.isBlank(apn)) && apn.length()>69) {
			String word = String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "APN/APNUser/APNPwd", "<=69");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
			
		return true;
	}

	/**
	 * Writes the form back in a fixed order: welcome, host, APN, location, UART parameters,
	 * Modbus, UART heartbeat, then the selected socket. Each value is compared with device.device
	 * first, and only a changed value updates the model and sends its sycCmdSet_* command.
	 */
	private void doConfirm() {
		String str = txtWelcome.getText();
		if (!str.equals(device.device.sysSetup.welCome)) {
			device.device.sysSetup.welCome = str;
			device.sycCmdSet_WEL();
		}
		
		str = txtHostName.getText();
		if (!str.equals(device.device.sysSetup.hostName)) {
			device.device.sysSetup.hostName = str;
			device.sycCmdSet_HOST();
		}
		
		String apn = (String) combAPN.getSelectedItem();
		String apnUser = txtAPNUser.getText();
		String apnPwd = txtAPNPasswd.getText();
		if (!device.device.sysSetup.apn.equals(apn) || !device.device.sysSetup.apnUser.equals(apnUser)
				|| !device.device.sysSetup.apnPasswrod.equals(apnPwd)) {
			device.device.sysSetup.apn = apn;
			device.device.sysSetup.apnUser = apnUser;
			device.device.sysSetup.apnPasswrod = apnPwd;
			device.sycCmdSet_APN();
		}
		
		double lat = EUtil.strTof(txtLatitude.getText());
		double lon = EUtil.strTof(txtLongitude.getText());
		// Location is compared with a tolerance of 1e-7, matching the seven decimals shown. E.g.
		// model 31.2 and field "31.2000000" count as equal and nothing is sent, while "31.2000002"
		// differs by 2e-7 and is sent.
		if(!(lat > device.device.sysSetup.latitude - 0.0000001) || !(lat < device.device.sysSetup.latitude + 0.0000001) 
			|| !(lon > device.device.sysSetup.longitude - 0.0000001) 
			|| !(lon < device.device.sysSetup.longitude + 0.0000001)) {
			device.device.sysSetup.latitude = lat;
			device.device.sysSetup.longitude = lon;
			device.sycCmdSet_LOCATE();
		}
		
		int idx = this.combDevUartNo.getSelectedIndex();
		// The index is -1 when the UART combo is still empty; UART 1's setup is used instead.
		if(idx<0) {
			idx = 0;
		}
		UartSetup us = this.device.device.uartSetup[idx];
		int baud = EUtil.strToi((String) combDevBaudrate.getSelectedItem());
		int databits = EUtil.strToi((String) combDevDataBits.getSelectedItem());
		int stopbits = EUtil.strToi((String) combDevStopbits.getSelectedItem());
		String parity = (String) combDevParity.getSelectedItem();
		String fc = (String) combDevFlowCtrl.getSelectedItem();
		// With unchanged parameters the UART command is still sent for UART 1 only. Any change
		// updates the model for the selected UART and sends its command.
		if ((baud == us.baudrate) && (databits == us.databits) && (stopbits == us.stopbits)
				&& (us.parity.equals(parity)) && (us.flowCtrl.equals(fc))) {
			if (idx == 0) {
				device.sycCmdSet_UART(idx + 1);
			}
		} else {
			device.device.uartSetup[idx].baudrate = baud;
			device.device.uartSetup[idx].databits = databits;
			device.device.uartSetup[idx].stopbits = stopbits;
			device.device.uartSetup[idx].parity = parity;
			device.device.uartSetup[idx].flowCtrl = fc;			
			device.sycCmdSet_UART(idx + 1);
		}
		
		str = (String) combDevUartProto.getSelectedItem();
		// us is the same object as uartSetup[idx], so assigning proto here updates the model
		// directly.
		if (!us.proto.equals(str)) {
			us.proto = str;
			device.sycCmdSet_MODBUS(idx + 1);
		}
		
		int iTmp = EUtil.strToi(this.txtUartHeartBeatTime.getText());
		// A changed heartbeat time is always sent. The code is stored only with a non-zero time,
		// and a zero time turns the heartbeat off. With the time unchanged and non-zero, a changed
		// code alone triggers a send. With the time at 0, code edits are not sent.
		if (iTmp != us.heartBeatTime) {
			if(iTmp != 0) {
				us.heartBeatTime = iTmp;
				us.heartBeatCode = txtUartHeartBeatCode.getText();
				device.sycCmdSet_HEART(idx + 1);
			} else {
				us.heartBeatTime = iTmp;
				device.sycCmdSet_HEART(idx + 1);
			}
		} else {
			// 设置相关
			if(iTmp != 0) {
				str = txtUartHeartBeatCode.getText();
				if(!us.heartBeatCode.equals(str)) {
					us.heartBeatTime = iTmp;
					us.heartBeatCode = txtUartHeartBeatCode.getText();
					device.sycCmdSet_HEART(idx + 1);
				}
			}
		}		
		
		// Only the socket currently selected on screen is written; the other sockets keep their
		// device values.
		str = (String) combSockName.getSelectedItem();
		SockSetup ss = this.device.device.findSockSetup(str);
		if(ss != null) {
			setNetp(ss);
		}
	}
	
	/**
	 * Copies the general socket fields into ss and sends them. It then sends protocol-specific
	 * commands: for socket A, HTTP, WEBSOCKET, MQTT and ALI-IOT each have their own set. Every
	 * other case, "OFF" included, sends heartbeat and security, adds registration for TCP-CLIENT,
	 * and sends the data tag.
	 */
	private void setNetp(SockSetup ss) {
		// 路由的相关
		ss.rout = (String) (combSockRout.getSelectedItem());
		ss.protocol = (String) combSockProto.getSelectedItem();
		ss.servAddress = txtSockServAddr.getText();
		ss.servPort = EUtil.strToi(txtSockServPort.getText());
		ss.connectMode = (String) (combSockConnectMode.getSelectedItem());
		ss.timeOut = EUtil.strToi(txtSockBurstTime.getText());
		device.sycCmdSet_NETP(ss.name);
		
		// 设置具体协议参数 协议包括HTTP, WEBSOCKET, MQTT, ALI-IOT
		if(ss.name.equals("A") && ss.protocol.equals("HTTP")) {
			// Dialog edits are merged only if a dialog clone exists; otherwise the HTTP fields
			// already in the model are sent as they are.
			if(sockHttpNew != null) {
				ss.httpType = sockHttpNew.httpType;
				ss.httpPath = sockHttpNew.httpPath;
				ss.httpVersion = sockHttpNew.httpVersion;
				ss.httpOther = sockHttpNew.httpOther;				
			}
			
			// 设置参数和Heartbeat			
			device.sycCmdSet_HTPTP("A");
			device.sycCmdSet_HTPURL("A");
			device.sycCmdSet_HTPHEAD("A");	
			setNetpHeartBeat(ss);
			setNetpSecurity(ss);
			setNetpRegist(ss);
			// HTTP and WEBSOCKET also send the TCP timeout from the burst field; MQTT and ALI-IOT
			// do not.
			setNetpTcpTo(ss);
		} else if(ss.name.equals("A") && ss.protocol.equals("WEBSOCKET")) {
			if(sockHttpNew != null) {
				ss.pingTime = sockHttpNew.pingTime;
				ss.wsPath = sockHttpNew.wsPath;
				ss.wsProtocol = sockHttpNew.wsProtocol;				
			}
			
			// 设置参数和Heartbeat和注册包
			device.sycCmdSet_WEBSOCKET("A");
			setNetpHeartBeat(ss);
			setNetpSecurity(ss);
			setNetpRegist(ss);
			setNetpTcpTo(ss);
		} else if(ss.name.equals("A") && ss.protocol.equals("MQTT")) { 
			if(sockHttpNew != null) {
				ss.mqPublishTopic = sockHttpNew.mqPublishTopic;
				ss.mqSubscribeTopic = sockHttpNew.mqSubscribeTopic;
				ss.mqUser = sockHttpNew.mqUser;
				ss.mqPasswd = sockHttpNew.mqPasswd;
				ss.mqClientID = sockHttpNew.mqClientID;				
			}		
			
			// 设置参数和Heartbeat和注册包
			device.sycCmdSet_MQTOPIC("A");
			device.sycCmdSet_MQLOGIN("A");
			device.sycCmdSet_MQID("A");
			setNetpHeartBeat(ss);
			setNetpSecurity(ss);
			setNetpRegist(ss);
		} else if(ss.name.equals("A") && ss.protocol.equals("ALI-IOT")) { 
			if(sockHttpNew != null) {
				ss.uploadTopic = sockHttpNew.uploadTopic;
				ss.downTopic = sockHttpNew.downTopic;
				ss.deviceName = sockHttpNew.deviceName;
				ss.deviceSecret = sockHttpNew.deviceSecret;
				ss.productSecret = sockHttpNew.productSecret;
				ss.productKey =  sockHttpNew.productKey;
				ss.accessMode =  sockHttpNew.accessMode;		
			}		
			
			// 设置参数
			device.sycCmdSet_TOPIC("A");
			device.sycCmdSet_DEVICE("A");
			device.sycCmdSet_PRODUCT("A");
			device.sycCmdSet_ACCESS("A");
		} else {
			// 设置相关
			setNetpHeartBeat(ss);
			setNetpSecurity(ss);
			if(ss.protocol.equals("TCP-CLIENT")) {
				setNetpRegist(ss);
				
				// For TCP-CLIENT the timeout command is sent only in "Always" connect mode.
				if(ss.connectMode.equalsIgnoreCase("Always")) {
					setNetpTcpTo(ss);
				}
			}
			setNetpTag(ss);			
		}		
	}
	
	/**
	 * Reads the timeout from the burst-time field, which setNetp has already stored, and sends the
	 * timeout command for this socket.
	 */
	private void setNetpTcpTo(SockSetup ss) {
		ss.timeOut = EUtil.strToi(txtSockBurstTime.getText());
		device.sycCmdSet_TCPTO(ss.name);
	}
	
	private void setNetpHeartBeat(SockSetup ss) {
		int iTmp = EUtil.strToi(txtSockHeartBeatTime.getText());		
		// A non-zero time enables the heartbeat and stores the code. A time of 0 disables it and
		// leaves the stored code unchanged. The command is sent in both cases.
		if(iTmp != 0) {
			ss.heartBeatEn = true;
			ss.heartBeatTime = iTmp;
			ss.heartBeatSerial = txtSockHeartBeatCode.getText();
			device.sycCmdSet_HEART(ss.name);
		} else {
			ss.heartBeatEn = false;
			ss.heartBeatTime = iTmp;
			device.sycCmdSet_HEART(ss.name);
		}
	}
	
	private void setNetpSecurity(SockSetup ss) {		
		ss.security = (String) combSecurity.getSelectedItem();
		// For "Disable" or "TLS" the key is stored empty; any other choice takes the key text from
		// the field.
		if (ss.security.equals("Disable") || ss.security.equals("TLS")) {
			ss.secuKey = "";
		} else {
			ss.secuKey = this.txtSecuKey.getText();
		}
		device.sycCmdSet_NETPENC(ss.name);
	}
	
	private void setNetpRegist(SockSetup ss) {
		 int idx = this.combSockRegistMode.getSelectedIndex();
		 ss.registMode = idx;
		 // The enable command is always sent. A non-zero mode also sends the send-mode command,
		 // then stores the code before sending the registration-data command.
		 if(idx == 0) {
			 device.sycCmdSet_NREGEN(ss.name);
		 } else {
			 device.sycCmdSet_NREGEN(ss.name);
			 device.sycCmdSet_NREGSND(ss.name);
			 
			 ss.registCode = txtSockRegistCode.getText();
			 device.sycCmdSet_NREGDT(ss.name);
		 }		
	}
	
	private void setNetpTag(SockSetup ss) {
		// Index 0 means enabled. The enable command is always sent; when enabled, the tag text is
		// stored before the tag command that sends it.
		ss.dataTagEn = (this.combSockDataTagEn.getSelectedIndex() == 0);
		if(!ss.dataTagEn) {
			device.sycCmdSet_NETPIDEN(ss.name);
		} else {
			device.sycCmdSet_NETPIDEN(ss.name);
			
			ss.dataTag = txtSockDataTagCode.getText();
			device.sycCmdSet_NETPID(ss.name);			
		}		
	}
	
	/**
	 * Shared between the sending task and the polling task in doSetWithFile.
	 */
	private int fileSetState = 0; // 0: do, 1: ok, -1: error	
	/**
	 * One Timer runs two tasks. After 100 ms the first sends every line of the file with
	 * sycCmdSend; it keeps going after a failure but marks the state -1. The second polls every
	 * second from the first second; once the state is no longer 0 it shows the result and cancels
	 * the Timer. E.g. three lines with the second failing: all three are sent and the failure
	 * alert follows.
	 */
	private void doSetWithFile(final String fileName) {
		// Reset so the poller waits for this run rather than reporting a previous one.
		fileSetState = 0;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				MFileReadLine mfrl = new MFileReadLine();
				mfrl.open(fileName);
				
				String cmd = mfrl.readLine();
				while(cmd!=null) {
					boolean state = device.sycCmdSend(cmd);
					if(!state) {
						System.out.println("Send " + cmd + " failed!");
						fileSetState = -1;
					}					
					cmd = mfrl.readLine();
				}
				
				// Success is recorded only if no line failed.
				if(fileSetState != -1) {
					fileSetState = 1;
				}
			}
		}, 100);
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(fileSetState == -1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETWITHFILENOK[Lang.lang], null);
					dlg.setVisible(true);
					timer.cancel();	
				} else if(fileSetState == 1) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTSETWITHFILEOK[Lang.lang], null);
					dlg.setVisible(true);
					timer.cancel();	
				}
			}
		}, 1000, 1000);
	}
	
	/**
	 * Appends to the log pane and moves the caret to the end, so the scroll pane follows the
	 * newest text.
	 */
	public void addLog(String log) {
		txtCmdLog.append(log);
		txtCmdLog.setCaretPosition(txtCmdLog.getText().length());
	}
	
	/** 脚本升级 **/
	final void doUpdate(String fileName, final Callback cb) {		
		fileName = fileName.replace("\\", "/");
		System.out.println("Update His File:" + fileName);
		
		String tmpPath = EUtil.getWorkHome();		
		tmpPath += "/data/hisTmp/";
		EUtil.createDocumentPath(tmpPath);
		
		int idx = fileName.lastIndexOf("/");
		tmpPath += fileName.substring(idx+1);
		LoadFilePack.packHis(fileName, tmpPath);			
		this.scriptFile = tmpPath;
		
		device.cmd_SCRIPT_SET(new Callback() {
			@Override
			public void cb(boolean state) {
				// _doUpgrade is called on either answer; cb is passed on to run once the transfer
				// ends.
				_doUpgrade(cb);
			}			
		});	
	}
	
	/**
	 * One long-lived Timer for every script transfer; a Timer runs its tasks one after another on
	 * a single thread.
	 */
	private Timer delayTimer = new Timer();
	/**
	 * Handed from doUpdate to doXmodem.
	 */
	private String scriptFile = null;
	private JTextField txtSecuKey;
	private JTextField txtLatitude;
	private JTextField txtLongitude;
	
	/**
	 * Runs the transfer on delayTimer after 100 ms, then reports true to cb if one was given.
	 */
	private void _doUpgrade(final Callback cb) {
		System.out.println("_doUpgrade");
		delayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				doXmodem();
				
				if(cb != null) {
					cb.cb(true);
				}
			}			
		}, 100);
	}
	
	/**
	 * Reads the whole packed file and sends it through the shared Xmodem instance. The last
	 * argument tells it whether the product is RS-485 according to DevType.is485. The result is
	 * shown in an information dialog.
	 */
	private void doXmodem() {		
		String fileName = scriptFile;
		byte[] data = readFile(fileName);
		
		Xmodem xmodem = Xmodem.sharedInstance();
		System.out.println("Send data len=" + data.length);
		if(xmodem.send(data, data.length, null, DevType.is485(device.device.status.productID))) {
			System.out.print("Finished!!!!"); // 成功
			DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTSCRIPTUPDATE[Lang.lang], null);
			dlg.setVisible(true);
		} else {
			System.out.print("Upgrade failed!!!!"); // 失败
			DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTSCRIPTUPDATEFAILED[Lang.lang], null);
			dlg.setVisible(true);
		}				
	}
	
	/**
	 * Copies bytes into a 1 MiB buffer while available() reports data, then returns a copy of
	 * exactly the bytes read, e.g. a 300-byte file gives a 300-byte array. If the file cannot be
	 * opened or read, the stack trace is printed and the bytes read so far are returned, an empty
	 * array if none.
	 */
	private byte[] readFile(String fileName) {
		DataInputStream in = null;
		byte[] b = new byte[1048576];
		byte c;
		int len = 0;
		
		try {
			in = new DataInputStream(new FileInputStream(fileName));
			while(in.available()>0) {
				c = in.readByte();
				b[len] = c;
				len++;
			}
			
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		byte[] ret = new byte[len];
		System.arraycopy(b, 0, ret, 0, len);
		
		return ret;
	}
	
	/**
	 * A local port of 0 means the socket has no fixed local port, so it never conflicts. Otherwise
	 * it fails if another socket has the same non-zero port. E.g. A and B both at 8899 fail, while
	 * a socket at 0 is skipped.
	 */
	private boolean checkLocalPort(SockSetup sock) {
		if(sock.localPort == 0) {
			return true;
		}
		
		ArrayList<SockSetup> list = device.device.sockSetupList;
		for(int i=0; i<list.size(); i++) {
			SockSetup tmp = list.get(i);
			if(tmp.localPort != 0) {
				// The name test skips the socket being checked, which is also in the list.
				if((tmp.localPort == sock.localPort) && (!sock.name.equals(tmp.name))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
}
