/*
 * Builds and runs the main device-list window: a menu bar, a toolbar, a sortable device table and
 * a status bar, plus a right-click menu of per-device actions. Selection goes through
 * doTableSelect, which stores the chosen row's MAC in selectMac. Every per-device action looks the
 * device up again in DevManager by that MAC rather than keeping a Device reference. A one-second
 * timer started in _init polls the bridge connection and calls update, which walks DevManager's
 * devices on the Swing event thread and inserts, rewrites or moves rows so that Local rows come
 * first, then online remote rows, then offline rows. The static instance points at the newest
 * frame: a language change builds a replacement frame, _init disposes the old one, and the old
 * frame's timer cancels itself once it is no longer the instance.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.app.io.AppIOHelper;
import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.DeviceManCB;
import iotservice.device.firmware.FirmwareInfoManag;
import iotservice.device.group.DevGroupManager;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.AutoUpgrade;
import iotservice.main.AutoUpgradeCB;
import iotservice.main.CustMenu;
import iotservice.main.Prof;
import iotservice.main.Resource;
import iotservice.nlog.NLog_Parse;
import iotservice.protocol.BridgeCB;
import iotservice.protocol.BridgeProto;
import iotservice.ui.firmware.DlgFirmwareInfo;
import iotservice.ui.group.DlgGroupSetting;
import iotservice.ui.serial.FrmMainSerail;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import util.EUtil;
import util.Lang;
import util.QuickStart;

public class FrameMain extends JFrame {
	private static Logger logger = Logger.getLogger(FrameMain.class);
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JButton toolBarBtnScan;
	private JButton toolBarBtnStop;
	private JButton toolBarBtnEdit;
	private JButton toolBarBtnAbout;
	private JButton toolBarBtnLang;
	
	/**
	 * Device rows, one per MAC. The MAC sits in column colMac (2), the position text in column 5
	 * and the online text in column 7, and the row-placement helpers below read those fixed
	 * indexes.
	 */
	JTable	mainTable;
	private JTextArea textArea;
	/**
	 * Starts at -1 from _init, meaning no row. doTableSelect compares it with the newly selected
	 * row to detect a second press on the same row.
	 */
	private int selected; // Last Selected Item. 
	/**
	 * True for 300 ms after a press that changed the selection. A second press on the same row
	 * while it is true counts as a double click. The flag is cleared from a java.util.Timer
	 * thread, not the event thread.
	 */
	boolean	oneClicked;
	/**
	 * Set in _init to the most recently constructed frame. Older frames compare themselves with it
	 * to stop their polling timer, and sharedInstance returns null until the first frame has
	 * reached _init.
	 */
	static FrameMain instance = null;
	private JButton btnVcom;
	private JMenuBar menuBar;
	private JMenu mnManagement;
	private JMenuItem mntmScan;
	private JMenuItem mntmStop;
	
	private JMenu mnSetting;
	private JMenuItem mntmSoftwareSetting;
	private JMenu mnHelp;
	private JMenuItem mntmAbout;
	private JMenuItem mntmEportSetting;
	private JMenuItem mntmEportStatus;
	private JButton toolBarBtnStatus;
	/**
	 * Stays false until the first tick of the one-second timer in _init, so the update call made
	 * during construction returns at once and the table first fills about a second after start-up.
	 */
	private boolean inited = false;
	private JMenuItem mntmVcom;
	private JMenuItem mntmExit;
	
	private JMenuItem mntmDefault;
	private JMenu mnLanguage;
	private JRadioButtonMenuItem rdmnChinese;
	private JRadioButtonMenuItem rdmnEnglish;
	
	/**
	 * Last bridge state shown in lblLinked. The polling timer calls setConnected only when
	 * ItfManager reports a different value, so the icon is not rebuilt every second.
	 */
	private boolean servConnected = false;
	
	/**
	 * Returns the frame registered by the latest _init, or null if no frame has been constructed
	 * yet.
	 */
	public static FrameMain sharedInstance()
	{
		return instance;
	}
	/**
	 * Every label is read from Lang.lang and Prof once, here, so a language change is done by
	 * constructing a new frame at the same bounds rather than relabelling this one. The
	 * construction order matters: the components are created first, then initCustomerMenu hides
	 * entries, and _init registers the frame and starts polling last.
	 */
	public FrameMain(Rectangle bounds) {
        setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.EPTOOL[Lang.lang]); //$NON-NLS-1$
		final Prof prof = Prof.sharedInstance();
		// With DO_NOTHING_ON_CLOSE the close box does not close the frame itself. The
		// windowClosing handler below opens DlgClosing instead, the same dialog the Exit menu item
		// shows.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 800, 483);
		
		// The fixed 100,100,800,483 rectangle set just before is the size handed to
		// EUtil.uiBoundFit, together with the centre of the bounds passed in. When a language
		// switch rebuilds the frame, those are the old frame's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		addWindowListener(new WindowListener() {

			@Override
			public void windowActivated(WindowEvent arg0) {
				
				
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
				
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				DlgClosing closing = new DlgClosing(getBounds());
				closing.setVisible(true);
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {				
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
				// Only when prof.closeToTray is set does minimising hide the frame completely and
				// call Tray.showInfo. Otherwise the window is left iconified as usual.
				if (prof.closeToTray)
				{
					setVisible(false);
					Tray tray = Tray.sharedInstance();
					tray.showInfo();
				}
				
			}

			@Override
			public void windowOpened(WindowEvent arg0) {
			}
			
		});
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		// The font replaces the UIManager font defaults before any menu, button or table below is
		// created, so every component picks it up. InitGlobalFont leaves the defaults alone when
		// the named font is not installed or cannot draw the Chinese test character.
		if (prof.fontYaheiSupport)
			InitGlobalFont(new Font("微软雅黑", Font.PLAIN, 12)); //$NON-NLS-1$
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		mnManagement = new JMenu(Lang.MANAGEMENT[Lang.lang] + " (M)"); //$NON-NLS-1$
		menuBar.add(mnManagement);
		mnManagement.setMnemonic('M');
		
		// Start and Stop both go through doScanning, which disables whichever menu item matches
		// the current state, so only the opposite action can be chosen.
		mntmScan = new JMenuItem(Lang.BEGINSERVICE[Lang.lang]); //$NON-NLS-1$
		mntmScan.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
		mntmScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(true);
				
			}
		});
		mnManagement.add(mntmScan);
		
		mntmStop = new JMenuItem(Lang.STOPSSERVICE[Lang.lang]); //$NON-NLS-1$
		mntmStop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		mntmStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(false);
			}
		});
		mnManagement.add(mntmStop);
		
		mnManagement.addSeparator();
		
		// This item and the status item below start disabled through doSelect(-1) in _init. They
		// stay enabled only while a table row is selected, and showEdit and showStatus check the
		// matching toolbar button before acting.
		mntmEportSetting = new JMenuItem(Lang.DEVICESETTING[Lang.lang]); //$NON-NLS-1$
		mntmEportSetting.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
		mntmEportSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEdit();
			}
		});
		mnManagement.add(mntmEportSetting);
		
		mntmEportStatus = new JMenuItem(Lang.DEVICESSTATUS[Lang.lang]); //$NON-NLS-1$
		mntmEportStatus.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
		mntmEportStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStatus();
			}
		});
		
		mnManagement.add(mntmEportStatus);
		
		mntmVcom = new JMenuItem(Lang.VPATH[Lang.lang]);
		mnManagement.add(mntmVcom);
		mntmVcom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK));
		mntmVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList dlgList = new DlgVPathList(getBounds(), null);
                dlgList.setVisible(true);
			}
		});
		
		mnManagement.addSeparator();
		
		
		
		mntmExit = new JMenuItem(Lang.EXIT[Lang.lang]);
		mnManagement.add(mntmExit);
		mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgClosing closing = new DlgClosing(getBounds());
				closing.setVisible(true);
				
			}
		});
		
		mnSetting = new JMenu(Lang.SETTING[Lang.lang] + " (C)"); //$NON-NLS-1$
		mnSetting.setMnemonic('C');
		menuBar.add(mnSetting);
				
		mntmSoftwareSetting = new JMenuItem(Lang.SOFTWARESETTING[Lang.lang]); //$NON-NLS-1$
		mntmSoftwareSetting.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
		mntmSoftwareSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgSoftwareSetting softSetting = new DlgSoftwareSetting(getBounds());
                softSetting.setVisible(true);
			}
		});
		
		
		mnSetting.add(mntmSoftwareSetting);
		
		mntmDefault = new JMenuItem(Lang.DEFAULTSETTING[Lang.lang]);
		mnSetting.add(mntmDefault);
		mntmDefault.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
		mntmDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Restoring defaults is confirmed first. On answer 1 it reloads Prof, removes
				// every virtual path and firmware entry, waits 200 ms and ends the process with
				// System.exit(0); nothing here starts it again.
				DlgAlert alert = new DlgAlert(getBounds(),
						3,
						Lang.ALERTCONFIRM[Lang.lang],
						Lang.SOFTWAREDEFAULT[Lang.lang], new DlgAlertCB(){

							@Override
							public void cb(int state) {
								if (state == 1)
								{
									Prof prof = Prof.sharedInstance();
									prof.reload();
									
									VPathManager vpMan = VPathManager.sharedInstance();
									vpMan.removeAll();
									
									FirmwareInfoManag fiMan = FirmwareInfoManag.sharedIntance();
									fiMan.removeAll();
									
									EUtil.sleep(200);
									System.exit(0);
								}
							}});
                alert.setVisible(true);
			}
		});
		
		mntmAddDevice = new JMenuItem(Lang.ADDDEVICE[Lang.lang]);
		mntmAddDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
		mntmAddDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAddDevice dlg = new DlgAddDevice(getBounds());
				dlg.setVisible(true);
				
				// dlg.macList is read as soon as setVisible returns, so the add request only sees
				// the addresses present in the dialog at that moment. The callback only logs and
				// does not refresh the table; new devices appear through the periodic update.
				DalnoVelHelper.doAddDevice(dlg.macList, new BridgeCB(){

					@Override
					public void cb(int state, int cid, JSONObject jsn) {
						logger.info("Add device Finished!");
					}
					
				});
			}
		});
		mnSetting.add(mntmAddDevice);
		
		mntmBroadcastSearch = new JMenuItem(Lang.BROADCASTSCAN[Lang.lang]);
		mntmBroadcastSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgBroadCast dlg = new DlgBroadCast(getBounds());
				dlg.setVisible(true);
			}
		});
		mnSetting.add(mntmBroadcastSearch);
		mnSetting.addSeparator();
		mntmFirmwareUpgradeSetting = new JMenuItem(Lang.FIRMARESETTING[Lang.lang]);//Firmware Upgrade Setting....
		mntmFirmwareUpgradeSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgFirmwareInfo dlg = new DlgFirmwareInfo(getBounds());
				dlg.setVisible(true);
			}
		});
		mnSetting.add(mntmFirmwareUpgradeSetting);
		
		mntmScanList = new JMenuItem(Lang.SCANLISTSETTING[Lang.lang]);
		mntmScanList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgScanList dlg = new DlgScanList(getBounds());
				dlg.setVisible(true);
			}
		});
		mnSetting.add(mntmScanList);
		
		mnSetting.addSeparator();
		mnLanguage = new JMenu(Lang.LANGUAGE[Lang.lang]);//Language
		mnLanguage.setMnemonic('L');
		
		// Each language choice saves prof.lang, switches Lang, hides this frame and builds a new
		// FrameMain at the same bounds. The new frame's _init then disposes this one.
		rdmnChinese = new JRadioButtonMenuItem("中文");
		rdmnChinese.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(true);
				rdmnEnglish.setSelected(false);
				prof.lang = "CN";
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		mnLanguage.add(rdmnChinese);
		
		rdmnEnglish = new JRadioButtonMenuItem("English");
		rdmnEnglish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(false);
				rdmnEnglish.setSelected(true);
				prof.lang = "EN";
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		mnLanguage.add(rdmnEnglish);
		mnSetting.add(mnLanguage);
		
		// The radio state mirrors the saved Prof.lang: "CN" selects Chinese and any other value
		// shows English as selected.
		if (prof.lang.equals("CN"))
		{
			rdmnChinese.setSelected(true);
			rdmnEnglish.setSelected(false);
		}else{
			rdmnChinese.setSelected(false);
			rdmnEnglish.setSelected(true);
		}
		
		mnHelp = new JMenu(Lang.HELP[Lang.lang] + " (H)"); //$NON-NLS-1$
		mnHelp.setMnemonic('H');
		
		chckAutoStart = new JCheckBoxMenuItem(Lang.AUTORUN[Lang.lang]);
		chckAutoStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckAutoStart.isSelected())
				{
					// The folder is the work home up to its last '/', with slashes turned into
					// backslashes. For example "C:/apps/iot/bin" becomes "C:\apps\iot". A path
					// with no '/' gives idx -1, and substring then throws
					// StringIndexOutOfBoundsException.
					String appPath = EUtil.getWorkHome();
					int idx = appPath.lastIndexOf("/");
					appPath = appPath.substring(0, idx);
					appPath = appPath.replace('/', '\\');
					QuickStart.add("IOTService.exe", appPath);
					prof.autoRun = true;
				}else{
					QuickStart.delete("IOTService.lnk");
					prof.autoRun = false;
				}
					
				// prof.autoRun is saved after either branch, so the checkbox and the stored flag
				// change together even though creating and deleting the shortcut are separate
				// QuickStart calls.
				prof.save();
			}
		});
		
		if (prof.autoRun)
		{
			chckAutoStart.setSelected(true);
		}else{
			chckAutoStart.setSelected(false);
		}
		
		mnSetting.add(chckAutoStart);
		
		menuBar.add(mnHelp);
				
		mntmAbout = new JMenuItem(Lang.ABOUTUS[Lang.lang]); //$NON-NLS-1$
		mntmAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAbout about = new DlgAbout(instance.getBounds());
                about.setVisible(true);
			}
		});
		mnHelp.add(mntmAbout);
		
		// panel_2 is added to the menu bar itself, and its EAST slot holds toolBar_1. The language
		// button therefore sits at the right of the panel inside the menu bar row.
		panel_2 = new JPanel();
		menuBar.add(panel_2);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		toolBar_1 = new JToolBar();
		toolBar_1.setFloatable(false);
		panel_2.add(toolBar_1, BorderLayout.EAST);
		
		// The button always offers the language not in use: its label and icon name are for the
		// other language. Pressing it turns "EN" into "CN" and any other value into "EN", then
		// saves and rebuilds the frame.
		btnLanguage = new JButton(prof.lang.equals("EN")?"中文":"English");
		btnLanguage.setFocusable(false);
		btnLanguage.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));     
		btnLanguage.setIcon(new ImageIcon(Resource.resFold+(prof.lang.equals("EN")?"china":"english")+".png"));
		btnLanguage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (prof.lang.equals("EN"))
				{
					prof.lang = "CN";
				}else{
					prof.lang = "EN";
				}
				
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		toolBar_1.add(btnLanguage);
		
		mnLang = new JMenu(Lang.LANGUAGE[Lang.lang]+ " (L)"); //$NON-NLS-1$
		mnLang.setMnemonic('L');
		rdbtnmntmChina = new JRadioButtonMenuItem("中文");
		rdbtnmntmChina.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(true);
				rdmnEnglish.setSelected(false);
				prof.lang = "CN";
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		mnLang.add(rdbtnmntmChina);
		
		
		rdbtnmntmEnglish = new JRadioButtonMenuItem("English");
		rdbtnmntmEnglish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(false);
				rdmnEnglish.setSelected(true);
				prof.lang = "EN";
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		mnLang.add(rdbtnmntmEnglish);
		

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		contentPane.add(toolBar, BorderLayout.NORTH);
		
		
		
		// Despite its literal name, this button opens the serial configuration frame, and
		// translate relabels it with SERIALCONFIG. It sets IOTService.toolShowing and hides this
		// frame before showing FrmMainSerail.
		toolBarBtnScan = new JButton("Scan"); //$NON-NLS-1$ 
		toolBarBtnScan.setFocusable(false);
		toolBarBtnScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IOTService.toolShowing = true;
				instance.setVisible(false);
				FrmMainSerail fsg = new FrmMainSerail(getBounds());
                fsg.setVisible(true);
			}
		});
		toolBarBtnScan.setIcon(new ImageIcon(Resource.resFold + "serialCfg.png")); //$NON-NLS-1$
		toolBar.add(toolBarBtnScan);
		
		toolBarBtnStop = new JButton("Stop"); //$NON-NLS-1$ 
		toolBarBtnStop.setFocusable(false);
		toolBarBtnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		});
		
		toolBarBtnStop.setFocusable(false);
		toolBarBtnStop.setIcon(new ImageIcon(Resource.resFold + "stop.png")); //$NON-NLS-1$

		toolBarBtnEdit = new JButton("Edit"); //$NON-NLS-1$
		toolBarBtnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEdit();
			}
		});
		toolBarBtnEdit.setFocusable(false);
		toolBarBtnEdit.setIcon(new ImageIcon(Resource.resFold + "edit.png")); //$NON-NLS-1$
		toolBar.add(toolBarBtnEdit);

		
		toolBarBtnAbout = new JButton("About"); //$NON-NLS-1$ 
		toolBarBtnAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAbout about = new DlgAbout(instance.getBounds());
                about.setVisible(true);
			}
		});
		toolBarBtnAbout.setFocusable(false);
		// The About button is kept hidden. The Help menu's About item opens the same dialog.
		toolBarBtnAbout.setVisible(false);
		toolBarBtnAbout.setIcon(new ImageIcon(Resource.resFold + "about.png")); //$NON-NLS-1$
		
		btnVcom = new JButton(Lang.VPATH[Lang.lang]);
		btnVcom.setFocusable(false);
		btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList dlgList = new DlgVPathList(getBounds(), null);
                dlgList.setVisible(true);
			}
		});
						
		
		// Besides opening the status dialog, this button's enabled flag is the gate showStatus
		// checks, and doSelect toggles that flag.
		toolBarBtnStatus = new JButton(Lang.STATUS[Lang.lang]);
		toolBarBtnStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStatus();
			}
		});
		toolBarBtnStatus.setFocusable(false);
		toolBarBtnStatus.setIcon(new ImageIcon(Resource.resFold + "search.png"));
		toolBar.add(toolBarBtnStatus);
		btnVcom.setIcon(new ImageIcon(Resource.resFold + "uart.png"));
		toolBar.add(btnVcom);
		
		
		
		toolBarBtnLang = new JButton(prof.lang.equals("EN")?"中文":"English");
		toolBarBtnLang.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (prof.lang.equals("EN"))
				{
					prof.lang = "CN";
				}else{
					prof.lang = "EN";
				}
				
				prof.save();
				Lang.setLang(prof.lang);
				instance.setVisible(false);
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		toolBarBtnLang.setFocusable(false);
		toolBarBtnLang.setIcon(new ImageIcon(Resource.resFold+(prof.lang.equals("EN")?"china":"english")+".png"));
		
		btnStatusIo = new JButton(Lang.IOCONTROL[Lang.lang]);
		btnStatusIo.setFocusable(false);
		btnStatusIo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no row selected the IO window opens with no device; otherwise it opens for
				// the selected MAC.
				if (EUtil.isBlank(selectMac))
				{
					AppIOHelper.StartAppIOMain();
				}else{
					AppIOHelper.StartAppIOMain(selectMac);
				}
				
			}
		});
		btnStatusIo.setIcon(new ImageIcon(Resource.resFold + "i_o.png"));
		toolBar.add(btnStatusIo);
		
		toolBarBtnVNet = new JButton("VNet");
		toolBarBtnVNet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				iotservice.ui.stun.DlgStunTool dlg = new iotservice.ui.stun.DlgStunTool(getBounds());
				dlg.setVisible(true);
			}
		});
		
		toolBarBtnVNet.setIcon(new ImageIcon(Resource.resFold + "i_o.png"));
		
		
		btnGroupEdit = new JButton(Lang.GROUPSETTING[Lang.lang]);
		btnGroupEdit.setIcon(new ImageIcon(Resource.resFold + "group.png"));
		
		// The group button starts disabled. The _init timer enables it once
		// DalnoVelHelper.hasGetGroupList equals 1, and nothing in this class disables it again.
		btnGroupEdit.setEnabled(false);
		btnGroupEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgGroupSetting dlg = new DlgGroupSetting(getBounds(), DevManager.sharedInstance().getDeviceList());
				dlg.setVisible(true);
			}
		});
		toolBar.add(btnGroupEdit);
		
		panel = new JPanel();
		toolBar.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		panel_1 = new JPanel();
		panel.add(panel_1, BorderLayout.EAST);
				
		// The label starts showing the disconnected state. _init corrects it straight away from
		// ItfManager, and the polling timer keeps it current.
		lblLinked = new JLabel("");
		lblLinked.setIcon(new ImageIcon(Resource.resFold + "disconnect.png"));
		lblLinked.setText(Lang.SERVDISCONNECT[Lang.lang]);
		panel_1.add(lblLinked);
		
		// setupTable also adds a mouse listener that calls doTableSelect on every press, with any
		// button. The listener added below handles right presses only, so a right press reaches
		// doTableSelect through both.
		mainTable = setupTable();
		
		JScrollPane scrollPane = new JScrollPane(mainTable);
		mainTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                
              if (SwingUtilities.isRightMouseButton(event))
              {
            	  // The popup actions below act on selectMac, so the clicked row is selected
            	  // through doTableSelect (as a first click) before the menu is built.
            	  final int row = mainTable.rowAtPoint(event.getPoint());
	              mainTable.setRowSelectionInterval(row, row);
	              // Clearing oneClicked before this second doTableSelect call keeps it from being
	              // read as the second press of a double click on the same row, which would open
	              // the status dialog.
	              oneClicked = false;
	              doTableSelect(mainTable);
	              JMenuItem menuItem;
	              final JPopupMenu menu = new JPopupMenu();
	           
	              
	              menuItem = new JMenuItem(Lang.DEVICESETTING[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                 showEdit();
	                }
	              });

	              menuItem = new JMenuItem(Lang.DEVICESSTATUS[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                  showStatus();
	                }
	              });
	              menu.addSeparator();
	              menuItem = new JMenuItem(Lang.UPGRADEDEV[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                	doUpgradeSelected();
	                }
	              });
	              

	              menuItem = new JMenuItem(Lang.UPGRADEDEVWEB[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                	doUpgradeWebSelected();
	                }
	              });
	              
	              menuItem = new JMenuItem(Lang.UPGRADEDEV4G[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                	doUpgrade4GSelected();
	                }
	              });

	              menu.addSeparator();
	              
	              menuItem = new JMenuItem(Lang.CUSTOMERSETTING[Lang.lang]);
	              menu.add(menuItem);
	              // The device is looked up once, when the popup is built. The custom-setting item
	              // is enabled only for a known device whose product is not a sensor, and its
	              // action uses the Device found at that moment.
	              final Device dev = DevManager.sharedInstance().findDeviceByMac(selectMac);
	              menuItem.setEnabled(false);
	              if (dev != null && !DevType.isSensor(dev.status.productID))
	              {
	            	  menuItem.setEnabled(true);
	 	              menuItem.addActionListener(new ActionListener()
		              {
		                public void actionPerformed(ActionEvent e)
		                {
		                	
		                	
			              // The custom options are fetched asynchronously. The dialog opens inside
			              // the callback only when state is above 0, and the JSON reply is passed
			              // to setSplit.
			              DalnoVelHelper.getDeviceCustomOption(dev.status.mac, new BridgeCB(){
							
							@Override
							public void cb(int state, int cid, JSONObject jsn) {
								if (state > 0)
					              {
									
					            	  DlgBasicSetting dlg = new DlgBasicSetting(getBounds(), dev.status.custID);
					                  dlg.setSplit(jsn);
					                  dlg.setVisible(true);
					              }
							}
						});
		                	
		                }
		              });
	              }
	              
	              
	              
	                menuItem = new JMenuItem(Lang.DEVICESLOCATION[Lang.lang]);
	                menu.add(menuItem);
	                menuItem.addActionListener(new ActionListener()
	                {
	                  public void actionPerformed(ActionEvent e)
	                  {
	  	                // The MAC is copied when the item is clicked. The dialog callback looks
	  	                // the device up again by that copy, so a selection change while the dialog
	  	                // is open does not send the location to another device.
	  	                final String selMac = selectMac;
	  	                final DevManager devMan = DevManager.sharedInstance();
	  	                Device dev = devMan.findDeviceByMac(selMac);
	  	                
	  	                if (dev != null)
	  	                {
		  	                DlgDeviceLocation dlg = new DlgDeviceLocation(getBounds());
		  	                dlg.setCb(new DlgDeviceLocationCB(){
								@Override
								public void cb(int state, String en,
										String cn) {
									if (state == DlgDeviceLocationCB.OK)
									{
										Device devV = devMan.findDeviceByMac(selMac);
										devV.location_cn = cn;
										devV.location_en = en;
										devV.saveLocation();
									}
									
								}
								
							});
		  	                
		  	                dlg.setVisible(true);
	  	                }
	                    
	                  }
	                });
	                
	             
	             menu.addSeparator();
	                
	              menuItem = new JMenuItem(Lang.REMOTERESTART[Lang.lang]);
	              menu.add(menuItem);
	              menuItem.addActionListener(new ActionListener()
	              {
	                public void actionPerformed(ActionEvent e)
	                {
	                	// Restart is sent with 0 and a callback that ignores the result, so no
	                	// feedback is shown for success or failure.
	                	String selMac = selectMac;
	                	DevManager devMan = DevManager.sharedInstance();
	                    Device dev = devMan.findDeviceByMac(selMac);
	                    if (dev != null)
	                    {
			                dev.doRestart(0, new JcmdCB(){

								@Override
								public void cb(int state) {
									
									
								}
			                	
			                });
	                    }
	                }
	              });
	              
	              
	                menuItem = new JMenuItem(Lang.FACTORYDEFAULT[Lang.lang]);
	                menu.add(menuItem);
	                menuItem.addActionListener(new ActionListener()
	                {
	                  public void actionPerformed(ActionEvent e)
	                  {
	                	  // Factory reset asks for confirmation first. The MAC is read from
	                	  // selectMac inside the confirm callback, that is, when the user answers,
	                	  // not when the menu was opened.
	                	  DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDEFAULT[Lang.lang], new DlgAlertCB(){

							@Override
							public void cb(int state) {
								if (state == 1)
								{
									String selMac = selectMac;
			                    	DevManager devMan = DevManager.sharedInstance();
			                        Device dev = devMan.findDeviceByMac(selMac);
			                        if (dev != null)
			                        {
						                dev.doReload(0, new JcmdCB(){

											@Override
											public void cb(int state) {
												
												
											}
						                	
						                });
			                        }
									
								}
							}
	                     });
	                    alert.setVisible(true);
	                  }
	                });



	                 menuItem = new JMenuItem(Lang.DELETEDEV[Lang.lang]);
	                 menu.add(menuItem);
	                 menuItem.addActionListener(new ActionListener()
	                 {
	                   public void actionPerformed(ActionEvent e)
	                   {
	                	   
	                	   // DlgAlert.alert returns the answer directly, unlike the callback form
	                	   // used elsewhere. Only 1 goes on to deleteSelDevice.
	                	   int rets = DlgAlert.alert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], Lang.DELETECONFIRMSTR[Lang.lang]);
	                	   if (rets == 1)
	                	   {
	                		   deleteSelDevice();
	                	   }
	                   }
	                 });
	                 
	                 menu.addSeparator();
			             

	                    menuItem = new JMenuItem(Lang.COPYDEV[Lang.lang]);
	                    menu.add(menuItem);
	                    menuItem.addActionListener(new ActionListener()
	                    {
	                      public void actionPerformed(ActionEvent e)
	                      {
	                    	  copyDeviceMac();
	                      }
	                    });
	                    
	                    
	                    menu.addSeparator();
	                    // The extra entries are built by PopMenu for the same MAC. Adding each
	                    // component to this menu takes it out of pop, and getComponents returns an
	                    // array, so the loop is not disturbed. The Modbus entry is enabled only
	                    // for a known device whose product supports Modbus.
	                    PopMenu pop = new PopMenu(selectMac);
	                    pop.setInvoker(FrameMain.this);
	                    pop.setAppModbusEnable(dev != null && DevType.isSupportModbus(dev.status.productID), selectMac);
	                    for (java.awt.Component c : pop.getComponents()) menu.add(c);
			
			 // Coordinates are taken from the press event, so the menu opens where the table was
			 // clicked.
			 menu.show(mainTable,event.getX(),event.getY());
			 
              }

            } 
          });
		
		scrollPane.setToolTipText(""); //$NON-NLS-1$
		// Horizontal scrolling is off, so the nine columns share the visible width instead of
		// keeping their preferred widths.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		statusBar = new JToolBar();
		statusBar.setFloatable(false);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		
		lblStatus = new JLabel(" "); //$NON-NLS-1$
		statusBar.add(lblStatus);
		
		JScrollPane scrollPane_1 = new JScrollPane();
		scrollPane_1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		textArea = new JTextArea();
		textArea.setRows(6);
		scrollPane_1.setViewportView(textArea);
		textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        
        // initCustomerMenu dereferences the menu items and buttons, so it must run after all of
        // them exist. _init comes last because it publishes this frame as instance and starts the
        // timer.
        initCustomerMenu();
    
		_init();
	}
	
	
	/**
	 * Hides the menu items named in CustMenu's mainSetup list and the toolbar controls named in
	 * its state list. Matching is exact and case-sensitive, unknown names and duplicates have no
	 * further effect, and nothing here makes an entry visible again.
	 */
	private void initCustomerMenu()
	{
		CustMenu cm = CustMenu.sharedInstance();
		for (int i = 0; i < cm.mainSetup.size(); i++)
		{
			String str = cm.mainSetup.get(i);
			if (str.equals("SOFTWARE"))
			{
				mntmSoftwareSetting.setVisible(false);
			}else if (str.equals("RESET"))
			{
				mntmDefault.setVisible(false);
			}else if (str.equals("ADDDEVICE"))
			{
				mntmAddDevice.setVisible(false);
			}else if (str.equals("BROADCAST"))
			{
				mntmBroadcastSearch.setVisible(false);
			}else if (str.equals("FIRMWARE"))
			{
				mntmFirmwareUpgradeSetting.setVisible(false);
			}else if (str.equals("SCANLIST"))
			{
				mntmScanList.setVisible(false);
			}else if (str.equals("AUTOSTART"))
			{
				chckAutoStart.setVisible(false);
			}
		}
		
		for (int i = 0; i < cm.state.size(); i++)
		{
			String str = cm.state.get(i);
			if (str.equals("SERIALTOOL"))
			{
				toolBarBtnScan.setVisible(false);
			}else if (str.equals("DEVEDIT"))
			{
				toolBarBtnEdit.setVisible(false);
			}else if (str.equals("DEVSTATE"))
			{
				toolBarBtnStatus.setVisible(false);
			}else if (str.equals("VCOM"))
			{
				btnVcom.setVisible(false);
			}else if (str.equals("DALNOVEL"))
			{
				lblLinked.setVisible(false);
			}
		}
	}
	
	/**
	 * MAC of the selected row, or "" when none. Every per-device action reads it at the moment it
	 * runs, so it acts on whatever row is selected then.
	 */
	String selectMac = "";
	/**
	 * Double-click test: a press on row 3 sets selected to 3 and oneClicked to true, and a timer
	 * clears the flag after 300 ms. A second press on row 3 within that time takes the first
	 * branch and opens the status dialog. That branch does not clear oneClicked, so a third quick
	 * press does the same.
	 */
	protected void doTableSelect(JTable table) {
		int selectRow = table.getSelectedRow();
		// Double Click Test and action
		if (selectRow == selected && oneClicked) {
			System.out.println("Item Double Clicked!"); //$NON-NLS-1$
			showStatus();
		} else {
			selected = selectRow; // Record Last Selected Item. 
			if (selected >= 0) {
				// selectRow comes from the JTable, so it is a view index. Reading through
				// mainTable rather than the model gives the MAC of the row as shown after sorting
				// or filtering.
				selectMac = (String) mainTable.getValueAt(selected, colMac);
				lblStatus.setText(Lang.SELECTEDDEVICE[Lang.lang] + ":" +  selectMac); //$NON-NLS-1$
				Device dev = DevManager.sharedInstance().findDeviceByMac(selectMac);
				// The group name is appended to the status text only for a known device with a
				// non-zero groupId whose name is not blank.
				if (dev != null && dev.groupId != 0)
				{
					String gname = DevGroupManager.getInstance().getGroupName(dev.groupId);
					if (!EUtil.isBlank(gname))
                	{
						String str = lblStatus.getText() + " " + Lang.GROUP[Lang.lang] + ":" + gname;
						lblStatus.setText(str);
                	}
				}
				
			} else {
				selectMac = "";
				lblStatus.setText(" "); //$NON-NLS-1$
			}
			oneClicked = true;
			// Each changing press creates its own java.util.Timer, whose thread runs the 300 ms
			// reset.
			Timer time = new Timer();
			time.schedule(new TimerTask() {
				@Override
				public void run() {
					oneClicked = false;
				}
			}, 300);
		}
		// doSelect runs in both branches, so after a double click the edit and status controls
		// stay enabled for the same row.
		this.doSelect(selected); // Perform Select Action.
	}

	/**
	 * The order matters here. Registering the frame as instance first lets the old frame's timer
	 * see it has been replaced, and disposing the old frame removes the hidden window left by a
	 * language switch. translate then replaces the placeholder labels, scanning is turned on, and
	 * doSelect(-1) disables the selection-only controls. The update call here does nothing while
	 * inited is still false.
	 */
	private void _init() {
		FrameMain old = instance;
		instance = this;
		if (old != null && old != this)
		{
			old.dispose();
		}
		
		selected = -1;
		oneClicked = false;
		
		translate();
		doScanning(true);
		doSelect(selected);
	
		
		ItfManager itfMan = ItfManager.sharedInstance();
		if (itfMan.isBridgeConnected())
		{
			setConnected(true);
			servConnected = true;
		}else{
			setConnected(false);
			servConnected = false;
		}
		
		update();
		
        
		// The task runs first after 1000 ms and then every 1000 ms on the timer thread.
		// setConnected is called from that thread, while update defers its table work to the event
		// thread.
		Timer time = new Timer();
		
		time.schedule(new TimerTask() {

			@Override
			public void run() {
				// Once a newer frame has taken over instance, this timer cancels itself so a
				// replaced frame stops polling and stops touching the table.
				if (instance != FrameMain.this)
				{
					time.cancel();
					return;
				}
				inited = true;
				
				ItfManager itfMan = ItfManager.sharedInstance();
				// The comparison with servConnected means the label changes only on a transition,
				// for example from disconnected to connected.
				if (itfMan.isBridgeConnected() != servConnected)
				{
					servConnected = itfMan.isBridgeConnected();
					setConnected(servConnected);
				}
				update();
				
				if (DalnoVelHelper.hasGetGroupList == 1)
				{
					btnGroupEdit.setEnabled(true);
				}
			}

		}, 1000, 1000);
		
		
		Prof prof = Prof.sharedInstance();
		// With autoUpgrade set, a new-version check runs on start. When it reports AU_NEW the user
		// is asked, and on answer 1 the download starts. When that reports 1, EUtil.StartUpgrade
		// runs and the process exits.
		if (prof.autoUpgrade)
		{
			AutoUpgrade au = AutoUpgrade.sharedInstance();
			au.getNewVersion(new AutoUpgradeCB() {
				
				@Override
				public void cb(int state) {
					if (state == au.AU_NEW)
					{
						DlgAlert alert = new DlgAlert(getBounds(),
								3,
								Lang.NEWVERTITLE[Lang.lang],
								Lang.NEWVERCONTENT[Lang.lang],
								new DlgAlertCB() {

									@Override
									public void cb(int state) {

										if (state == 1) {
											au.DoGetUpgrade(new AutoUpgradeCB() {

												@Override
												public void cb(int state) {
													if (state == 1) {
														EUtil.StartUpgrade();
														System.exit(0);
													}

												}
											});
										}

									}
								});
						alert.setVisible(true);
						
					}
					
				}
			});
		}
	}

	/**
	 * Replaces the literal labels given to the four buttons at construction with Lang strings for
	 * the current language. The other controls already took their labels from Lang when they were
	 * built.
	 */
	private void translate() {
		toolBarBtnScan.setText(Lang.SERIALCONFIG[Lang.lang]);
		toolBarBtnStop.setText(Lang.STOP[Lang.lang]);
		toolBarBtnEdit.setText(Lang.CONFIG[Lang.lang]);
		toolBarBtnAbout.setText(Lang.ABOUT[Lang.lang]);
	}

	// Start or stop scanning
	public void doScanning(boolean toScan) {
		DevManager devMan = DevManager.sharedInstance();
		if (toScan) {
			toolBarBtnScan.setEnabled(true);
			toolBarBtnStop.setEnabled(true);
			mntmScan.setEnabled(false);
			mntmStop.setEnabled(true);
			logger.info("Start to Scan...");
		} else {
			
			toolBarBtnScan.setEnabled(true);
			toolBarBtnStop.setEnabled(false);
			mntmScan.setEnabled(true);
			mntmStop.setEnabled(false);
			logger.info("Stop Scan...");
		}
		devMan.setScan(toScan);
	}

	/**
	 * Enables the edit and status controls for any sel of 0 or more and disables them for negative
	 * values. showEdit and showStatus test these enabled flags, so this is what gates them.
	 */
	private void doSelect(int sel) {
		if (sel < 0) {
			toolBarBtnEdit.setEnabled(false);
			toolBarBtnStatus.setEnabled(false);
			mntmEportSetting.setEnabled(false);
			mntmEportStatus.setEnabled(false);

		} else {
			toolBarBtnEdit.setEnabled(true);
			toolBarBtnStatus.setEnabled(true);
			mntmEportSetting.setEnabled(true);
			mntmEportStatus.setEnabled(true);
		}
	}

	/**
	 * Column reordering is disabled in setupTable, so this index is the same in the model and the
	 * view.
	 */
	private int  colMac = 2;
	/**
	 * The model starts empty with nine columns, whose order the helpers below rely on: 0 SN, 2
	 * MAC, 5 position, 7 state, 8 version. Cells are never editable, selection is single-row, and
	 * a TableRowSorter is attached so headers sort and setTableFilter can filter.
	 */
	private JTable setupTable() {
		Object[] columnNames = { 
				Lang.SN[Lang.lang],
				Lang.DEVTYPE[Lang.lang],
				Lang.MAC[Lang.lang],
				Lang.HOSTNAME[Lang.lang],
				Lang.IP[Lang.lang],
				Lang.POSITION[Lang.lang],
				Lang.VPATH[Lang.lang],
				Lang.STATE[Lang.lang],
				Lang.SWVER[Lang.lang]
				};
		Object[][] rowData = new Object[][] {};
		DefaultTableModel model = new DefaultTableModel(rowData,
				columnNames) {
			
		    public Class<?> getColumnClass(int column) {
		    	// Columns 0 and 8 report Object.class. For such a column TableRowSorter compares
		    	// the toString values, so the SN numbers sort as text, for example "10" before
		    	// "2".
		    	if (column == 0 || column == 8)
		    	{
		    		//Ignore This Object To Sort
		            return Object.class;
		    	}else{
		    		return String.class;
		    	}
		    	
		    }
		    @Override
		    public boolean isCellEditable(int rowIndex, int vColIndex) {
		      return false;
		    }
		};
		
		JTable table = new JTable(model);
		table.setModel(model);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Every press with any mouse button updates the selection through doTableSelect.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				doTableSelect((JTable) e.getSource());
			}
		});


		table.setRowHeight(18);
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setPreferredWidth(57);
		table.getColumnModel().getColumn(2).setPreferredWidth(95);// MAC
		table.getColumnModel().getColumn(3).setPreferredWidth(95);
		table.getColumnModel().getColumn(4).setPreferredWidth(110);//Limit Width
		table.getColumnModel().getColumn(5).setPreferredWidth(95);//Limit Width POSITION
		table.getColumnModel().getColumn(6).setPreferredWidth(165);//Vpath State
		table.getColumnModel().getColumn(7).setPreferredWidth(45);//Limit Width
		table.getColumnModel().getColumn(8).setPreferredWidth(120);//SW Ver
		// Fixed column order keeps colMac, 5 and 7 valid for view reads such as reNumbering's MAC
		// lookup.
		table.getTableHeader().setReorderingAllowed(false);
		
		// Column 8 holds "swVer#mac" strings built in addOneRow and _updateOne, and
		// VersionColRender draws that column.
		VersionColRender chr = new VersionColRender();
        table.getColumnModel().getColumn(8).setCellRenderer(chr);
        
		// setTableFilter casts the row sorter back to TableRowSorter, so it must stay this type.
		TableRowSorter  sorter = new TableRowSorter(table.getModel());  
		table.setRowSorter(sorter);
		
		return table;
	}
	
	
	/**
	 * Returns the model index of the first row whose MAC equals mac, or -1. It works on model
	 * rows, so sorting and filtering do not change the result. mac must not be null, because
	 * equals is called on it.
	 */
	final int isInTable(String mac)
	{
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		int offset = 0;
		int len = model.getRowCount();
		for (int i = offset; i < len; i++) {
			String tmp = (String) model.getValueAt(i, colMac);
			if (mac.equals(tmp)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first model row whose position text is not LOCAL, which is where the Local block
	 * ends. For example, positions [Local, Local, Remote] give 2. An empty table or one with only
	 * Local rows gives -1.
	 */
	final int getRowLocal()
	{
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		int len = model.getRowCount();
		for (int i = 0; i < len; i++) {
			String tmp = (String) model.getValueAt(i, 5);
			if (!tmp.equals(Lang.LOCAL[Lang.lang]))
			{
				return i;
			}
			
		}
		return -1;
	}
	
	/**
	 * Skips the leading Local block, then returns the first row whose state is not ONLINE. For
	 * example [Local/Online, Remote/Online, Remote/Offline] gives 2. It returns -1 when every row
	 * after the Local block is online, or when the whole table is Local.
	 */
	final int getRowOnline()
	{
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		int len = model.getRowCount();
		int i = 0;
		
		for (i = 0; i < len; i++) {
			String tmp = (String) model.getValueAt(i, 5);
			if (!tmp.equals(Lang.LOCAL[Lang.lang]))
			{
				break;
			}
		}
		for (; i < len; i++) {
			String tmp = (String) model.getValueAt(i, 7);
			if (!tmp.equals(Lang.ONLINE[Lang.lang]))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The placeholder array has ten entries and the model has nine columns. Every entry used here
	 * is overwritten, and DefaultTableModel sizes the inserted row to its column count.
	 */
	final void addOneRow(Device dev)
	{
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		int row = model.getRowCount();
		Object[] rowData = new Object[] { "SN", "DevType", "MAC Address",
				"Uptime", "IP", "Position", "", "State", "state", "SW Ver" };
		// The SN written here is only provisional. Callers run reNumbering after inserting, which
		// rewrites column 0 for every row.
		rowData[0] = Integer.valueOf(row + 1);
		// A non-empty custID is shown as the type in place of productID.
		if (dev.status.custID != null && !dev.status.custID.equals(""))
		{
			rowData[1] = dev.status.custID;
		}else{
			rowData[1] = dev.status.productID;
		}
		
		rowData[2] = dev.status.mac;
		rowData[3] = dev.status.hostName;
		
		if (dev.isLocal)
		{
			rowData[4] = dev.localIp;
		}else{
			rowData[4] = dev.wanIp;
		}
		
		// With Lang.lang 0 the English location is used, otherwise the Chinese one. A blank
		// location falls back to the REMOTE text.
		String location = Lang.lang==0?dev.location_en:dev.location_cn;
		if (EUtil.isBlank(location))
		{
			location = Lang.REMOTE[Lang.lang];
		}
		
		// A device whose position is "Local" always shows the LOCAL text, whatever location it has
		// saved.
		rowData[5] = dev.status.position.equals("Local")?Lang.LOCAL[Lang.lang]:location; 
		rowData[6] = "";
		
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(dev.status.mac);
		if (vpList.size() > 0)
		{
			String str = vpNameList(vpList);
			rowData[6] = str;
		}else{
			rowData[6] = "";
		}
		
		rowData[7] = dev.isOnline?Lang.ONLINE[Lang.lang]:Lang.OFFLINE[Lang.lang];
		
		// Version and MAC are joined with '#'. For example swVer "4.0" and mac "m1" give "4.0#m1".
		rowData[8] = dev.status.swVer + "#" + dev.status.mac;
		// The insert position keeps the block order Local, then online remote, then offline. A
		// Local device goes before the first non-Local row. An online remote device goes before
		// the first row after the Local block that is not Online. An offline device is always
		// appended. Each branch falls back to appending when its search returns -1. A module
		// that went silent keeps its "Local" position text but is no longer local, so it goes
		// with the offline rows.
		if (dev.isLocal)
		{
			int rowIns = getRowLocal();
			if (rowIns >= 0)
			{
				model.insertRow(rowIns, rowData);
			}else{
				model.addRow(rowData);
			}
			
		}else{
			
			if (dev.isOnline)
			{
				int rowIns = getRowOnline();
				if (rowIns >= 0)
				{
					model.insertRow(rowIns, rowData);
				}else{
					model.addRow(rowData);
				}
				
			}else{
				model.addRow(rowData);
			}
			
		}
	
	}

	/**
	 * Rewrites columns 1 and 3 to 8 of an existing row in place; atRow is a model index from
	 * isInTable. Column 2, the MAC that identifies the row, and column 0, handled by reNumbering,
	 * are left alone. Callers use this only when stateUpdated says the row can stay in its block.
	 */
	final void _updateOne(Device dev, int atRow)
	{
		
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		
		if (dev.status.custID != null && !dev.status.custID.equals(""))
		{
			model.setValueAt(dev.status.custID, atRow, 1);
		}else{
			model.setValueAt(dev.status.productID, atRow, 1);
		}
		
		
		model.setValueAt(dev.status.hostName, atRow, 3);
		
		model.setValueAt(dev.isLocal?dev.localIp:dev.wanIp, atRow, 4);
		
		String location = Lang.lang==0?dev.location_en:dev.location_cn;
		if (EUtil.isBlank(location))
		{
			location = Lang.REMOTE[Lang.lang];
		}
		
		model.setValueAt(dev.status.position.equals("Local")?Lang.LOCAL[Lang.lang]:location, atRow, 5);
		
		
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(dev.status.mac);
		if (vpList.size() > 0)
		{
			String str = vpNameList(vpList);
			model.setValueAt(str, atRow, 6);
		}else{
			model.setValueAt("", atRow, 6);
		}
		
		model.setValueAt(dev.isOnline?Lang.ONLINE[Lang.lang]:Lang.OFFLINE[Lang.lang], atRow, 7);
		
		model.setValueAt(dev.status.swVer + "#" + dev.status.mac, atRow, 8);
		
	}
	/**
	 * Joins one "sockName/word" entry per path with ';'. For example a connected path "A" and a
	 * disconnected path "B" give "A/Connect;B/DisConn". A VThrough path that is connected but
	 * whose socket check fails shows "Sock Fail". An empty list gives "".
	 */
	private String vpNameList(ArrayList<VPath> vpList)
	{
		String str = "";
		for (int i = 0; i < vpList.size(); i++)
		{
			VPath vp = vpList.get(i);
			if (!EUtil.isBlank(str))
			{
				str += ";";
			}
			String word = "";
			// state 4: connected; type 1: VThrough path
			if (vp.state == 4)
			{
				word = "Connect";
				if (vp.type == 1)
				{
					VThrough vth = (VThrough)vp;
					if (!vth.isVthSockOK())
					{
						word = "Sock Fail";
					}
				}
			}else{
				word = "DisConn";
			}
			str += vp.sockName + "/" + word;
		}
		
		return str;
	}
	
	
	/**
	 * Reports whether a row has to move to a different block. rowLocal is the first non-Local row
	 * and rowOnline is one past the last online row. With rowLocal 2 and rowOnline 5: a local
	 * device at row 3 moves (3 > 2), an offline device at row 1 moves (1 < 5), and an online
	 * remote device at row 1 moves (1 < 2).
	 */
	final boolean stateUpdated(Device dev, int atRow, int rowLocal, int rowOnline)
	{

		if (dev.isLocal)
		{
			if (atRow > rowLocal)
				return true;
		}else{
			if (dev.isOnline && atRow > rowOnline)
				return true;
		}
		if (!dev.isOnline)
		{
			if (atRow < rowOnline)
				return true;
		}else{
			if (!dev.isLocal && atRow < rowLocal)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Writes 1..n into column 0 in model order, so SN follows block order, not the sorted view.
	 * The selection is cleared first and then restored on the view row whose MAC equals selectMac,
	 * because inserts and removals shift row indexes under it. Nothing is reselected when
	 * selectMac is "".
	 */
	final void reNumbering()
	{
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		int len = model.getRowCount();
		mainTable.clearSelection();
		for (int i = 0; i < len; i++) {
			model.setValueAt(i + 1, i, 0);
		}
		
		int tableLen = mainTable.getRowCount();
		for (int i = 0; i < tableLen; i++) {
			String mac = (String) mainTable.getValueAt(i, this.colMac);
			if (mac.equals(selectMac) && !selectMac.equals(""))
				mainTable.setRowSelectionInterval(i, i);
		}
		
	}
	
	
	
	/**
	 * Block boundaries used by stateUpdated: RowLocal is the first non-Local row and RowOnline is
	 * one past the last online row. Both start at 0 and are recomputed in update after each device
	 * is handled.
	 */
	int RowLocal = 0;
	int RowOnline = 0;
	
	private JMenuItem mntmAddDevice;
	private JPanel panel;
	private JPanel panel_1;
	private JLabel lblLinked;
	private JMenuItem mntmBroadcastSearch;
	private JButton btnStatusIo;
	private JMenuItem mntmFirmwareUpgradeSetting;
	private JCheckBoxMenuItem chckAutoStart;
	private JMenu mnLang;
	private JRadioButtonMenuItem rdbtnmntmChina;
	private JRadioButtonMenuItem rdbtnmntmEnglish;
	private JPanel panel_2;
	private JToolBar toolBar_1;
	private JButton btnLanguage;
	private JMenuItem mntmScanList;
	private JButton toolBarBtnVNet;
	private JButton btnGroupEdit;
	private JToolBar statusBar;
	private JLabel lblStatus;
	
	/**
	 * Does nothing until the polling timer has set inited. The work is posted to the event thread.
	 * For each device in DevManager, a MAC not yet in the table is added, a row that stateUpdated
	 * says is in the wrong block is removed and added again at its block position, and any other
	 * row is rewritten in place.
	 */
	public void update()
	{
		if (!inited)
			return;
		
		SwingUtilities.invokeLater(() -> {
			DevManager devMan = DevManager.sharedInstance();
			devMan.deviceEach(new DeviceManCB() {
			
				@Override
				public boolean cb(Device dev) {
					int index = isInTable(dev.status.mac);
					if (index >= 0)
					{
						if (stateUpdated(dev, index, RowLocal, RowOnline))
						{
							//State or Position is Changed.
							
							DefaultTableModel dtm = (DefaultTableModel) mainTable.getModel();
							// Removing and then adding again places the row by addOneRow's block
							// rules. reNumbering then restores the SN order and the selection.
							dtm.removeRow(index);
							addOneRow(dev);
							reNumbering();
						}else{
							_updateOne(dev, index);
						}
						
					}else{
						addOneRow(dev);
						reNumbering();
					}
				
					//Update nextRow@Online/@LocalIO
					DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
					int count = model.getRowCount();
					// RowLocal defaults to the row count when every row is Local. For example
					// positions [Local, Local, Remote, Remote] give 2.
					RowLocal = count;
					for (int i = 0; i < count; i++)
					{
						String position = (String) model.getValueAt(i, 5);
						if (!position.equals(Lang.LOCAL[Lang.lang]))
						{
							RowLocal = i;
							break;
						}
					}
				
					// The backward scan stops at the highest-index row whose state is Online.
					// RowOnline becomes that index plus one (0 when no row is online), so the
					// offline block starts there. For example, with 5 rows where rows 0-2 are
					// online and rows 3-4 offline, RowOnline is 3.
					RowOnline = 0;
					for (int i = count-1; i >= 0; i--)
					{
						String state = (String) model.getValueAt(i, 7);
						if (state.equals(Lang.ONLINE[Lang.lang]))
						{
							RowOnline = i+1;
							break;
						}
					}
					return true;
				}
			
			});
		});
	}
	
	
	/**
	 * Does nothing unless the status button is enabled, which doSelect allows only while a row is
	 * selected, and nothing when the MAC no longer matches a device. A device whose product fails
	 * DevType.isLeagel gets an alert instead of the status dialog.
	 */
	private void showStatus() {
		if (toolBarBtnStatus.isEnabled()) {
			String mac = selectMac;
		
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(mac);
			if (dev != null)
			{
				if (DevType.isLeagel(dev.status.productID))
				{
					DlgHelper.showDlgStatus(dev, getBounds());
					logger.info("Show Device " + dev.status.mac + " Status!"); //$NON-NLS-1$ //$NON-NLS-2$
				}else{
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTPIDNOTSUPPORT[Lang.lang], null);
                    alert.setVisible(true);
				}
			}

		}
	}

	/**
	 * Same gating as showStatus, but checked against the edit button, and it opens the edit dialog
	 * through DlgHelper.
	 */
	private void showEdit() {
		if (toolBarBtnEdit.isEnabled()) {
			String mac = selectMac;
			logger.info("Select Device " + selectMac); //$NON-NLS-1$

			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(mac);
			if (dev != null)
			{
				if (DevType.isLeagel(dev.status.productID))
				{
					logger.info("To Edit Device " + dev.status.mac); //$NON-NLS-1$
					DlgHelper.showDlgEdit(dev, getBounds());
				}else{
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTPIDNOTSUPPORT[Lang.lang], null);
                    alert.setVisible(true);
				}
			}
			
		}
	}
	

	/**
	 * Once the text is longer than 1024 characters it is cleared before the new string is added.
	 * For example, with 1030 characters present the area is emptied and holds only str afterwards.
	 * Moving the caret to the end scrolls to the newest text.
	 */
	public void addTextArea(String str) {
		if (textArea.getText().length() > 1024)
			textArea.setText(""); //$NON-NLS-1$
		textArea.append(str);
		textArea.setCaretPosition(textArea.getText().length());
	}
	
	/**
	 * Compares each installed font's face name exactly with fontName and accepts it only if it can
	 * display the Chinese test character. It returns false when no font matches.
	 */
	private static boolean supportFont(String fontName) {
		GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] fonts = e.getAllFonts(); // 获得本地可用字体
		for (Font font : fonts) {
			String fn = font.getFontName();
			if (fn.equals(fontName)) {
				boolean b = font.canDisplay('中'); //$NON-NLS-1$
				if (b)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces every UIManager default whose value is a FontUIResource with the given font and
	 * leaves other keys untouched. Components created before this call keep their old fonts, so it
	 * must run before the UI is built.
	 */
	private static void InitGlobalFont(Font font) {
		if (!supportFont(font.getName()))
			return;

		FontUIResource fontRes = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys
				.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, fontRes);
			}
		}
	}
	
	/**
	 * Refuses with an alert while an APP or Web upgrade is already flagged on the device. An
	 * unknown MAC does nothing. Any exception thrown on the way is reported with the select-device
	 * alert.
	 */
	public void doUpgradeSelected()
	{
		try{
			String selMac = selectMac;
			DevManager devMan = DevManager.sharedInstance();
            Device dev = devMan.findDeviceByMac(selMac);
            if (dev != null)
            {
            	if (dev.upgrading || dev.upgradingWeb)
            	{
            		DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTDEVISUPGRADEING[Lang.lang], null);
                    alert.setVisible(true);
                    return;
            	}
            	
            	dev.doUpgrade("APP");
            }
		}catch(Exception e)
		{
			DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTSELECTDEV[Lang.lang], null);
            alert.setVisible(true);
		}
	}
	
	/**
	 * The raw file is removed first so that an old copy cannot be taken for a fresh log. The log
	 * request is sent with 5000 and the raw file name. When its callback reports 0, a timer waits
	 * 5 seconds, then checks dev.nlogFileName and either parses the log or shows the failure
	 * notice. Any other state shows the failure notice at once.
	 */
	public void doGetNLog(final String parseFile, final String rawFile, final String logFile)
	{
		String selMac = selectMac;
		DevManager devMan = DevManager.sharedInstance();
        final Device dev = devMan.findDeviceByMac(selMac);
        if (dev != null)
        {
        	String fileName = rawFile;
        	EUtil.fileRemove(fileName);
        	dev.doGetNLog(5000, new JcmdCB(){

				@Override
				public void cb(int state) {
					if (state == 0)
					{
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								if (EUtil.fileExist(dev.nlogFileName)) {
									NLog_Parse.doNLogParse(parseFile, rawFile, logFile);
									DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTNLOGLOAD[Lang.lang], null);
									dlg.setVisible(true);
								} else {
									DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTNLOGLOADFAILED[Lang.lang], null);
									dlg.setVisible(true);
								}
								
							}}, 1000*5);
					}else{
						DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.ALERTNLOGLOADFAILED[Lang.lang], null);
						dlg.setVisible(true);
					}
					
				}}, fileName);
        	
        }
	}
	
	/**
	 * Starts an APP upgrade on each device that deviceEach passes for this type and version and
	 * whose checkVersion is false. Unlike the selected-device version, it does not check the
	 * upgrade flags first.
	 */
	public void doUpgradeAll(String devType, String version)
	{
		DevManager devMan = DevManager.sharedInstance();
		devMan.deviceEach(devType, version, new DeviceManCB(){

			@Override
			public boolean cb(Device dev) {
				if (!dev.checkVersion())
				{
					dev.doUpgrade("APP");
				}
				return true;
			}});
	}
	
	
	/**
	 * Same as the filtered form, but over every device DevManager iterates.
	 */
	public void doUpgradeAll()
	{
		DevManager devMan = DevManager.sharedInstance();
		devMan.deviceEach(new DeviceManCB(){

			@Override
			public boolean cb(Device dev) {
				if (!dev.checkVersion())
				{
					dev.doUpgrade("APP");
				}
				return true;
			}});
	}
	
	/**
	 * Same guard and error handling as doUpgradeSelected, with the "Web" target.
	 */
	public void doUpgradeWebSelected()
	{
		try{
			String selMac = selectMac;
			DevManager devMan = DevManager.sharedInstance();
            final Device dev = devMan.findDeviceByMac(selMac);
            if (dev != null)
            {
            	if (dev.upgrading || dev.upgradingWeb)
            	{
            		DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTDEVISUPGRADEING[Lang.lang], null);
                    alert.setVisible(true);
                    return;
            	}
            	
            	dev.doUpgrade("Web");
            }
		}catch(Exception e)
		{
			DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTSELECTDEV[Lang.lang], null);
            alert.setVisible(true);
		}
	}
		
	/**
	 * Also refuses while upgrading4G is set, not only the APP and Web flags, and upgrades with the
	 * "GUART" target.
	 */
	public void doUpgrade4GSelected()
	{
		try{
			String selMac = selectMac;
			DevManager devMan = DevManager.sharedInstance();
            final Device dev = devMan.findDeviceByMac(selMac);
            if (dev != null)
            {
            	if (dev.upgrading || dev.upgradingWeb || dev.upgrading4G)
            	{
            		DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTDEVISUPGRADEING[Lang.lang], null);
                    alert.setVisible(true);
                    return;
            	}
            	
            	dev.doUpgrade("GUART");
            }
		}catch(Exception e)
		{
			DlgAlert alert = new DlgAlert(instance.getBounds(), 1, Lang.ALERT[Lang.lang],  Lang.ALERTSELECTDEV[Lang.lang], null);
            alert.setVisible(true);
		}
	}
	
	/**
	 * Puts the selected MAC on the system clipboard. It does nothing when no row is selected.
	 */
	public void copyDeviceMac()
	{
		if (selectMac != null && !selectMac.equals(""))
    	{
    		String selMac = selectMac;
	  		Clipboard clipboard = this.getToolkit().getSystemClipboard();  
	        StringSelection text = new StringSelection(selMac);  
	        clipboard.setContents(text,null);
    	}
	}
	
	/**
	 * The delete packet is sent to the server first, then the device is removed from DevManager,
	 * then its row from the model. Removing it from DevManager keeps the next update from adding
	 * the row back. SN values are not rewritten here, only at the next reNumbering, and selectMac
	 * keeps the deleted MAC.
	 */
	public void deleteSelDevice()
	{
		if (selectMac != null && !selectMac.equals(""))
    	{
    		String selMac = selectMac;
    	
    		ArrayList<String> macList = new ArrayList<String>();
			macList.add(selMac);
			
			//Delete Cloud Connection
			String cmd = BridgeProto.packDelDevice(macList);
			ItfManager itfMan = ItfManager.sharedInstance();
			itfMan.sendServ(cmd);
			
			DevManager devMan = DevManager.sharedInstance();
			devMan.removeDeviceByMac(selMac);
			
			int atRow = isInTable(selMac);
			if (atRow >= 0)
			{
				DefaultTableModel dtm = (DefaultTableModel) mainTable.getModel();
				dtm.removeRow(atRow);
			}
    	}
	}
	
	/**
	 * Called from _init and from the polling timer; it swaps both the icon file and the Lang text.
	 */
	public void setConnected(boolean isCnt)
	{
		if (isCnt)
		{
			lblLinked.setIcon(new ImageIcon(Resource.resFold + "connected.png"));
			lblLinked.setText(Lang.SERVCONNECTED[Lang.lang]);
		}else{
			lblLinked.setIcon(new ImageIcon(Resource.resFold + "disconnect.png"));
			lblLinked.setText(Lang.SERVDISCONNECT[Lang.lang]);
		}
	}
	
	/**
	 * A null or empty text removes the filter. Any other text is used as a regular expression on
	 * every column and keeps rows where any cell contains a match, so "Online" shows online rows.
	 * Invalid syntax makes RowFilter.regexFilter throw PatternSyntaxException.
	 */
	public void setTableFilter(String txt)
	{
		TableRowSorter sorter = (TableRowSorter)mainTable.getRowSorter();
		if (txt == null || txt.equals(""))
		{
			sorter.setRowFilter(null);
		}else{
			sorter.setRowFilter(RowFilter.regexFilter(txt));
		}
		
	}
	
}
