/*
 * Swing window for a device upgrade tool. It shows the devices held by the shared UpDeviceList in
 * a table, and lets the user pick a product type, the products under it and a firmware entry, then
 * pushes those choices into UpDeviceList to start or stop automatic upgrades. Choosing a product
 * type fills the product checkboxes from ProfProd, and each checkbox change rebuilds the firmware
 * list from DBFirmware. Scan start and stop reach UpgradeSock from two mirrored sets of controls.
 * Counters start from DBResult and grow through addSuccess and addFailed, while a timer from
 * updateTimerStart queues table rebuilds on the Swing event thread.
 */
package upgrade;

import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

public class MFUpgrade extends JFrame {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JTable mainTable;
	private JCheckBox chckbxAppUpgreage;
	private JCheckBox chckbxWebUpgrade;
	private JCheckBox chckbxCfgUpgrade;
	private JCheckBox chckbxReload;
	private JCheckBox chckbxScript;
	private JComboBox<String> combProductType;
	private JComboBox<String> combCustomerId;
	private JComboBox<String> combFirmware;
	private JLabel lblTestNum;
	private JLabel lblSuccessNum;
	private JLabel lblFailNum;
	/**
	 * These two counts drive the three counter labels, and the test count shown is always their
	 * sum.
	 */
	private int successNum = 0;
	private int failNum = 0;
	/**
	 * Millisecond mark read by the timer from updateTimerStart: the table is rebuilt once more
	 * than 5000 ms have passed since this value, and needUpdate(true) sets it to 0 to force that.
	 */
	private long updateTime;
	/**
	 * Holds the fourteen product checkboxes in layout order, two rows of seven.
	 * combProductTypeChanged, showFirmware and setUpgrade walk it by index, so this order decides
	 * which boxes receive product names first.
	 */
	private JCheckBox[] chckProds = new JCheckBox[14];
	public MFUpgrade(Rectangle bounds) {
		setTitle(Lang.UPGRADETOOL[Lang.lang] + " V2.8b");
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The fixed 826 by 600 size is set first so that uiBoundFit can place a window of that
		// size around the centre of the passed bounds.
		setBounds(100, 100, 826, 600);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout, every component is placed by its own setBounds call, so moving one
		// means editing its coordinates by hand.
		contentPane.setLayout(null);
		
		mainTable = this.setupTable();
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setToolTipText("");
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 184, 649, 363);
		contentPane.add(scrollPane);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SETTING[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(648, 184, 153, 363);
		contentPane.add(panel);
		panel.setLayout(null);
		
		//auto upgrade
		JCheckBox chckbxAuto = new JCheckBox(Lang.AUTOUPGRADE[Lang.lang]);
		// The option fields are assigned only after this listener is created, which works because
		// it runs only on a click after the constructor has finished. Turning auto upgrade on
		// disables the five option boxes and the product type combo before setUpgrade(true) reads
		// them, so they cannot be changed while auto upgrade is on. Turning it off enables them
		// again and calls setUpgrade(false).
		chckbxAuto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(chckbxAuto.isSelected()) {
					chckbxAppUpgreage.setEnabled(false);
					chckbxWebUpgrade.setEnabled(false);
					chckbxCfgUpgrade.setEnabled(false);
					chckbxReload.setEnabled(false);
					chckbxScript.setEnabled(false);
					combProductType.setEnabled(false);
					MFUpgrade.this.setUpgrade(true);
				}
				else {
					chckbxAppUpgreage.setEnabled(true);
					chckbxWebUpgrade.setEnabled(true);
					chckbxCfgUpgrade.setEnabled(true);
					chckbxReload.setEnabled(true);
					chckbxScript.setEnabled(true);
					combProductType.setEnabled(true);
					MFUpgrade.this.setUpgrade(false);
				}
			}
		});
		chckbxAuto.setBounds(10, 34, 133, 27);
		panel.add(chckbxAuto);
		
		chckbxAppUpgreage = new JCheckBox(Lang.UPGRADEAPP[Lang.lang]);
		chckbxAppUpgreage.setBounds(10, 66, 133, 27);
		panel.add(chckbxAppUpgreage);
		
		chckbxWebUpgrade = new JCheckBox(Lang.UPGRADEWEB[Lang.lang]);
		chckbxWebUpgrade.setBounds(10, 98, 133, 27);
		panel.add(chckbxWebUpgrade);
		
		chckbxCfgUpgrade = new JCheckBox(Lang.UPGRADECFG[Lang.lang]);
		chckbxCfgUpgrade.setBounds(10, 130, 133, 27);
		panel.add(chckbxCfgUpgrade);
		
		chckbxReload = new JCheckBox(Lang.RELOAD[Lang.lang]);
		chckbxReload.setBounds(10, 162, 133, 27);
		panel.add(chckbxReload);
		
		chckbxScript = new JCheckBox(Lang.UPGRADESCRIPT[Lang.lang]);
		chckbxScript.setBounds(10, 197, 133, 27);
		panel.add(chckbxScript);
		
		//menubar
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBounds(0, 0, 801, 26);
		contentPane.add(menuBar);
		
		JMenu mnManagement = new JMenu(Lang.MANAGEMENT[Lang.lang]);
		menuBar.add(mnManagement);
		
		JMenuItem mntmStart = new JMenuItem(Lang.START[Lang.lang]);
		JMenuItem mntmStop = new JMenuItem(Lang.STOP[Lang.lang]);
		JButton btnStart = new JButton(Lang.STARTSCAN[Lang.lang]);
		JButton btnStop = new JButton(Lang.STOPSCAN[Lang.lang]);
		
		// Menu items and toolbar buttons form two mirrored start/stop pairs. Each handler sets
		// UpgradeSock's auto scan and flips all four enabled states, so whichever pair is used,
		// the other stays in step. The start controls begin disabled and the stop controls begin
		// enabled.
		mntmStart.setEnabled(false);
		mntmStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.setAutoScan(true);
				mntmStart.setEnabled(false);
				mntmStop.setEnabled(true);
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});
		
		mntmStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.setAutoScan(false);
				mntmStart.setEnabled(true);
				mntmStop.setEnabled(false);
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
			}
		});
		
		mnManagement.add(mntmStart);
		mnManagement.add(mntmStop);
		
		JMenu mnSetting = new JMenu(Lang.SETTING[Lang.lang]);
		menuBar.add(mnSetting);
		
		JMenuItem mntmUpload = new JMenuItem(Lang.FIRMWAREUPLOAD[Lang.lang]);
		mntmUpload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// confirm is read right after setVisible returns. When it is set,
				// combProductTypeChanged rebuilds the product checkboxes and reloads the versions,
				// so an uploaded firmware can appear in the firmware list.
				Upload upload = new Upload(MFUpgrade.this.getBounds());
				upload.setVisible(true);
				
				if(upload.confirm) {
					MFUpgrade.this.combProductTypeChanged();
				}
			}
		});
		mnSetting.add(mntmUpload);
		
		JMenuItem mntmFileList = new JMenuItem(Lang.FIRMWARELIST[Lang.lang]);
		mntmFileList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				DlgFWList fwList = new DlgFWList(MFUpgrade.this.getBounds());
				fwList.setVisible(true);
			}
		});
		mnSetting.add(mntmFileList);
		
		//toolbar
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBounds(0, 27, 801, 41);
		contentPane.add(toolBar);
		
		btnStart.setEnabled(false);
		btnStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.setAutoScan(false);
				mntmStart.setEnabled(true);
				mntmStop.setEnabled(false);
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
			}
		});
		
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.setAutoScan(true);
				mntmStart.setEnabled(false);
				mntmStop.setEnabled(true);
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});
		
		btnStart.setIcon(new ImageIcon(Resource.resFold + "scan.png"));
		toolBar.add(btnStart);
		
		btnStop.setIcon(new ImageIcon(Resource.resFold + "stop.png"));
		toolBar.add(btnStop);
		
		// Right-aligned strip of three caption and number label pairs, fed by initCounts,
		// addSuccess and addFailed, followed by a button that clears the stored counts.
		JPanel btnPanel = new JPanel();
		FlowLayout fl_btnPanel = (FlowLayout) btnPanel.getLayout();
		fl_btnPanel.setAlignment(FlowLayout.RIGHT);
		toolBar.add(btnPanel);
		
		JLabel lblTestCaption = new JLabel("\u6D4B\u8BD5\u6570\u91CF\uFF1A");
		btnPanel.add(lblTestCaption);
		
		lblTestNum = new JLabel("0");
		lblTestNum.setFont(new Font("\ufffd\ufffd\ufffd\ufffd", Font.PLAIN, 20));
		btnPanel.add(lblTestNum);
		
		JLabel lblSuccessCaption = new JLabel("  \u6210\u529F\u6570\u91CF\uFF1A");
		btnPanel.add(lblSuccessCaption);
		
		lblSuccessNum = new JLabel("0");
		lblSuccessNum.setFont(new Font("\ufffd\ufffd\ufffd\ufffd", Font.PLAIN, 20));
		btnPanel.add(lblSuccessNum);
		
		JLabel lblFailCaption = new JLabel("  \u5931\u8D25\u6570\u91CF\uFF1A");
		btnPanel.add(lblFailCaption);
		
		lblFailNum = new JLabel("0");
		lblFailNum.setFont(new Font("\ufffd\ufffd\ufffd\ufffd", Font.PLAIN, 20));
		btnPanel.add(lblFailNum);
		
		JLabel lblSpacer = new JLabel("  ");
		lblSpacer.setFont(new Font("\ufffd\ufffd\ufffd\ufffd", Font.PLAIN, 20));
		btnPanel.add(lblSpacer);
		
		JButton btnClear = new JButton("\u6E05\u96F6");
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// combCustomerId is created empty and nothing in this class adds items to it, so
				// custId is null here. DBResult.clear runs for the selected type, then initCounts
				// reloads the success count and zeroes failures.
				String productId = (String) combProductType.getSelectedItem();
				String custId = (String) combCustomerId.getSelectedItem();
				
				DBResult.clear(productId, custId);
				initCounts();
			}
		});
		btnPanel.add(btnClear);
		
		JPanel productPanel = new JPanel();
		productPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		productPanel.setBounds(0, 68, 801, 110);
		contentPane.add(productPanel);
		productPanel.setLayout(null);
		
		JLabel lblProductType = new JLabel("\u578B\u53F7\u9009\u62E9:");
		lblProductType.setBounds(14, 17, 77, 18);
		productPanel.add(lblProductType);
		
		combProductType = new JComboBox<String>();
		combProductType.setBounds(85, 14, 133, 24);
		productPanel.add(combProductType);
		
		// setSelectedIndex(0) needs ProfProd to return at least one key, because JComboBox throws
		// IllegalArgumentException for an out-of-range index. The item listener is added
		// afterwards, so this first selection fires no change. The constructor instead calls
		// combProductTypeChanged itself once all fourteen checkboxes exist.
		combProductType.setModel(new DefaultComboBoxModel<String>(this.getDevTypeList()));
		combProductType.setSelectedIndex(0);
		combProductType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				// Switching items also fires a DESELECTED event for the old item. Handling only
				// SELECTED keeps one switch from rebuilding the checkboxes twice.
				if (arg0.getStateChange() == ItemEvent.SELECTED) {
					MFUpgrade.this.combProductTypeChanged();
				}
			}
		});
		
		// Each product checkbox only calls showFirmware, so ticking or unticking one rebuilds the
		// firmware list from the boxes that are ticked at that moment. Boxes sit 101 px apart from
		// x 10 to x 616, with row one at y 44 and row two at y 76. Their initial texts are
		// replaced by combProductTypeChanged for every box it shows.
		JCheckBox chckProd1 = new JCheckBox("E20-PIN");
		chckProd1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd1.setBounds(10, 44, 95, 27);
		productPanel.add(chckProd1);
		chckProds[0] = chckProd1;
		
		JCheckBox chckProd2 = new JCheckBox("HF8104W");
		chckProd2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd2.setBounds(111, 44, 95, 27);
		productPanel.add(chckProd2);
		chckProds[1] = chckProd2;
		
		JCheckBox chckProd3 = new JCheckBox("E20-PIN");
		chckProd3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd3.setBounds(212, 44, 95, 27);
		productPanel.add(chckProd3);
		chckProds[2] = chckProd3;
		
		JCheckBox chckProd4 = new JCheckBox("HF8104W");
		chckProd4.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd4.setBounds(313, 44, 95, 27);
		productPanel.add(chckProd4);
		chckProds[3] = chckProd4;
		
		JCheckBox chckProd5 = new JCheckBox("E20-PIN");
		chckProd5.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd5.setBounds(414, 44, 95, 27);
		productPanel.add(chckProd5);
		chckProds[4] = chckProd5;
		
		JCheckBox chckProd6 = new JCheckBox("HF8104W");
		chckProd6.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd6.setBounds(515, 44, 95, 27);
		productPanel.add(chckProd6);
		chckProds[5] = chckProd6;
		
		JCheckBox chckProd7 = new JCheckBox("E20-PIN");
		chckProd7.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProd7.setBounds(616, 44, 95, 27);
		productPanel.add(chckProd7);
		chckProds[6] = chckProd7;
		
		JLabel lblCustomerid = new JLabel(Lang.CUSTOMERID[Lang.lang] + ":");
		lblCustomerid.setEnabled(false);
		lblCustomerid.setBounds(232, 17, 119, 18);
		productPanel.add(lblCustomerid);
		
		combCustomerId = new JComboBox<String>();
		combCustomerId.setEnabled(false);
		combCustomerId.setBounds(334, 14, 133, 24);
		productPanel.add(combCustomerId);
		
		JLabel lblFirmware = new JLabel("\u9009\u62E9\u56FA\u4EF6\uFF1A");
		lblFirmware.setBounds(500, 17, 77, 18);
		productPanel.add(lblFirmware);
		
		combFirmware = new JComboBox<String>();
		combFirmware.setBounds(571, 14, 133, 24);
		productPanel.add(combFirmware);
		
		JCheckBox chckProd8 = new JCheckBox("E20-PIN");
		chckProd8.setBounds(10, 76, 95, 27);
		chckProd8.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[7] = chckProd8;
		productPanel.add(chckProd8);
		
		JCheckBox chckProd9 = new JCheckBox("HF8104W");
		chckProd9.setBounds(111, 76, 95, 27);
		chckProd9.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[8] = chckProd9;
		productPanel.add(chckProd9);
		
		JCheckBox chckProd10 = new JCheckBox("HF8104W");
		chckProd10.setBounds(212, 76, 95, 27);
		chckProd10.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[9] = chckProd10;
		productPanel.add(chckProd10);
		
		JCheckBox chckProd11 = new JCheckBox("HF8104W");
		chckProd11.setBounds(313, 76, 95, 27);
		chckProd11.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[10] = chckProd11;
		productPanel.add(chckProd11);
		
		JCheckBox chckProd12 = new JCheckBox("HF8104W");
		chckProd12.setBounds(414, 76, 95, 27);
		chckProd12.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[11] = chckProd12;
		productPanel.add(chckProd12);
		
		JCheckBox chckProd13 = new JCheckBox("HF8104W");
		chckProd13.setBounds(515, 76, 95, 27);
		chckProd13.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[12] = chckProd13;
		productPanel.add(chckProd13);
		
		JCheckBox chckProd14 = new JCheckBox("HF8104W");
		chckProd14.setBounds(616, 76, 95, 27);
		chckProd14.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MFUpgrade.this.showFirmware();
			}
		});
		chckProds[13] = chckProd14;
		productPanel.add(chckProd14);
		
		// This call must come after all fourteen chckProds entries are set, since
		// combProductTypeChanged touches every one. initCounts then reads the type the combo
		// already holds.
		this.combProductTypeChanged();
		this.initCounts();
	}
	// end of constructor
	
	private void initCounts() {
		// The success count comes from DBResult for the selected type and customer id, while
		// failures restart at 0, so only successes carry over. For example, a stored count of 12
		// shows test 12, success 12 and fail 0.
		String productId = (String) combProductType.getSelectedItem();
		String custId = (String) combCustomerId.getSelectedItem();
		
		this.successNum = DBResult.getSuccessNum(productId, custId);
		this.failNum = 0;
		
		lblTestNum.setText((this.successNum + this.failNum) + "");
		lblSuccessNum.setText(this.successNum + "");
		lblFailNum.setText(this.failNum + "");
	}
	//end of private void initCounts()
	
	public void addSuccess() {
		// Only this window's fields and labels change. All three labels are redrawn so that test
		// stays equal to success plus fail: 12 successes and 3 failures become 13 and 3, and test
		// shows 16.
		this.successNum++;
		lblTestNum.setText((this.successNum + this.failNum) + "");
		lblSuccessNum.setText(this.successNum + "");
		lblFailNum.setText(this.failNum + "");
	}
	//end of public void addSuccess()
	
	public void addFailed() {
		// Mirrors addSuccess for failures: 12 and 3 become 12 and 4, and test shows 16.
		this.failNum++;
		lblTestNum.setText((this.successNum + this.failNum) + "");
		lblSuccessNum.setText(this.successNum + "");
		lblFailNum.setText(this.failNum + "");
	}
	//end of public void addFailed()
	
	private void combProductTypeChanged() {
		// With no selected type, all fourteen boxes are hidden and the firmware list is left as it
		// was. Otherwise, the first prods.length boxes get the names from ProfProd and are ticked,
		// and the rest are hidden. For example, 3 products show boxes 0 to 2 and hide 3 to 13, and
		// names past the fourteenth are not shown.
		String compType = (String) combProductType.getSelectedItem();
		
		if(compType == null || compType.equals("")) {
			for (int i = 0; i < chckProds.length; i++) {
				JCheckBox chckProd = chckProds[i];
				chckProd.setVisible(false);
			}
		}
		else {
			ProfProd pp = ProfProd.sharedInstance();
			String[] prods = pp.getCompProduct(compType);
			
			for (int i = 0; i < chckProds.length; i++) {
				if(i < prods.length) {
					JCheckBox chckProd = chckProds[i];
					chckProd.setText(prods[i]);
					chckProd.setSelected(true);
					chckProd.setVisible(true);
				}
				else {
					JCheckBox chckProd = chckProds[i];
					chckProd.setVisible(false);
				}
			}
			
			this.showFirmware();
		}
	}
	//end of combProductTypeChanged()
	
	private void showFirmware() {
		ArrayList<String> fwList = new ArrayList<String>();
		// A box counts only when it is both visible and ticked, so a hidden box left ticked from
		// an earlier type adds nothing. Each version becomes "product-version": HF8104W with
		// versions 1.0_abc and 2.0 yields HF8104W-1.0_abc and HF8104W-2.0, in checkbox order and
		// then version order. A null or empty version list adds nothing for that product.
		for (int i = 0; i < chckProds.length; i++) {
			JCheckBox chckProd = chckProds[i];
			if(chckProd.isVisible() && chckProd.isSelected()) {
				String prod = chckProd.getText();
				ArrayList<String> verList = DBFirmware.getAppVersion(prod, "");
				
				if(verList != null && verList.size() > 0) {
					for (int j = 0; j < verList.size(); j++) {
						fwList.add(prod + "-" + verList.get(j));
					}
				}
			}
		}
		
		String[] fws = new String[fwList.size()];
		for (int i = 0; i < fws.length; i++) {
			fws[i] = fwList.get(i);
		}
		
		// When no version is found, the list is emptied, so no firmware of an earlier choice stays
		// selected.
		combFirmware.setModel(new DefaultComboBoxModel<String>(fws));
		if(fws.length > 0) {
			// The first entry is selected, so a firmware is chosen as soon as any exists.
			// setUpgrade reads this selection.
			combFirmware.setSelectedIndex(0);
		}
	}
	
	private String[] getDevTypeList() {
		ProfProd pp = ProfProd.sharedInstance();
		// The keys are returned as ProfProd gives them, so their order becomes the combo order and
		// index 0 is the initial type.
		String[] keys = pp.getKeys();
		
		return keys;
	}
	
	//start or stop auto upgrade
	private void setUpgrade(boolean upgrade) {
		UpDeviceList list = UpDeviceList.sharedInstance();
		
		if(upgrade) {
			// Each of the five option checkboxes is copied to the matching act flag on
			// UpDeviceList, true when ticked and false otherwise. Flags left from an earlier run
			// are therefore overwritten on every start.
			if(this.chckbxAppUpgreage.isSelected()) {
				list.actAppUpgrade = true;
			}
			else {
				list.actAppUpgrade = false;
			}
			
			if(this.chckbxWebUpgrade.isSelected()) {
				list.actWebUpgrade = true;
			}
			else {
				list.actWebUpgrade = false;
			}
			
			if(this.chckbxCfgUpgrade.isSelected()) {
				list.actCfgUpgrade = true;
			}
			else {
				list.actCfgUpgrade = false;
			}
			
			if(this.chckbxReload.isSelected()) {
				list.actReload = true;
			}
			else {
				list.actReload = false;
			}
			
			if(this.chckbxScript.isSelected()) {
				list.actScript = true;
			}
			else {
				list.actScript = false;
			}
			
			// Every visible selected checkbox is added; ones hidden by combProductTypeChanged keep
			// an earlier selection and are skipped. upgradeType is appended to here and only
			// replaced with a new list when auto upgrade is turned off.
			for (int i = 0; i < chckProds.length; i++) {
				JCheckBox chckProd = chckProds[i];
				if(chckProd != null && chckProd.isVisible() && chckProd.isSelected()) {
					list.upgradeType.add(chckProd.getText());
				}
			}
			
			// Both error dialogs below return after the product names above have been appended,
			// and setAutoStart is not called in either case.
			String dest = (String) combFirmware.getSelectedItem();
			if(EUtil.isBlank(dest)) {
				DlgAlert dlg = new DlgAlert(this.getBounds(), 3, Lang.CONFIRM[Lang.lang], "没有选择Firmware!", null);
				dlg.setVisible(true);
				return;
			}
			
			// The entry is split at its last "-": "HF8104W-1.0_abc" sets destType "HF8104W",
			// destVersion "1.0" and destCustId "abc", and "E20-PIN-1.0" sets destType "E20-PIN".
			String[] splits = dest.split("-(?=[^-]*$)");
			// A name with no "-", or one ending in "-", gives a single part, because String.split
			// drops trailing empty strings. That case leads to the format error dialog.
			if(splits.length == 2) {
				list.destType = splits[0];

				// Splitting on "_" decides the version and customer id. A single part means there
				// is no customer id, so destCustId becomes "". With more than one "_", neither
				// branch runs: destVersion and destCustId keep their previous values and
				// setAutoStart still runs.
				String[] sv = splits[1].split("_");
				if(sv.length == 2) {
					list.destVersion = sv[0];
					list.destCustId = sv[1];
				}
				else if(sv.length == 1) {
					list.destVersion = splits[1];
					list.destCustId = "";
				}
				
				list.setAutoStart();
			}
			else {
				DlgAlert dlg = new DlgAlert(this.getBounds(), 3, Lang.CONFIRM[Lang.lang], "Firmware格式错误!", null);
				dlg.setVisible(true);
				return;
			}
		}
		else {
			// Turning auto upgrade off replaces upgradeType with a fresh empty list and then shows
			// a confirmation dialog. Whether that dialog was cancelled picks the argument passed
			// to setAutoStop.
			list.upgradeType = new ArrayList<String>();
			DlgAlert dlg = new DlgAlert(this.getBounds(), 3, Lang.CONFIRM[Lang.lang], "", null);
			dlg.setVisible(true);
			if(dlg.isCaneled) {
				list.setAutoStop(false);
			}
			else {
				list.setAutoStop(true);
			}
		}
	}
	//end of private void setUpgrade(boolean upgrade)
	
	private JTable setupTable() {
		// updateTable fills rowData by index, and the width and renderer calls below also use
		// column indexes, so all of them must follow this column order.
		Object[] columnNames = { Lang.SN[Lang.lang], Lang.DEVTYPE[Lang.lang],
				Lang.MAC[Lang.lang], Lang.IP[Lang.lang],
				Lang.SWVER[Lang.lang], Lang.STATUS[Lang.lang] };
		Object[][] rowData = new Object[0][];
		// isCellEditable returns false for every cell, which makes the table display only. Rows
		// change only through updateTable.
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		table.setModel(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
			}
		});

		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setPreferredWidth(57);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(80);
		table.getColumnModel().getColumn(4).setPreferredWidth(90);
		table.getColumnModel().getColumn(5).setPreferredWidth(120);

		// Column 5 is the status column, so this renderer receives the values from
		// geStringtStatus.
		StatusCellRenderer statusRenderer = new StatusCellRenderer();
		table.getColumnModel().getColumn(5).setCellRenderer(statusRenderer);
		
		return table;
	}
	//end of private JTable setupTable()

	private boolean updating = false;

	/**
	 * The updating flag makes a call that arrives during a rebuild return at once. The model is
	 * emptied, and fireTableDataChanged tells the table the old rows are gone before new rows are
	 * added. Reachable devices are listed first, then unreachable ones.
	 */
	public void updateTable() {
		if(updating) {
			return;
		}

		updating = true;

		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		model.getDataVector().clear();
		model.fireTableDataChanged();
		
		// One array is reused for every row, and each slot is overwritten before addRow, so these
		// initial texts never reach the table.
		Object[] rowData = {
				"SN", "DevType", "MAC Address", "IP", "SW Ver", "Status"
		};

		UpDeviceList list = UpDeviceList.sharedInstance();

		for (int i = 0; i < list.reachableDevList.size(); i++) {
			UpDevice dev = list.reachableDevList.get(i);

			rowData[0] = (i + 1);
			// A non-empty customer id takes the place of devType in the type column.
			if(dev.customerId != null && !dev.customerId.equals("")) {
				rowData[1] = dev.customerId;
			}
			else {
				rowData[1] = dev.devType;
			}
			rowData[2] = dev.devMac;
			rowData[3] = dev.strIp;
			rowData[4] = dev.version;
			rowData[5] = dev.geStringtStatus();

			model.addRow(rowData);
		}

		for (int i = 0; i < list.unReachableDevList.size(); i++) {
			UpDevice dev = list.unReachableDevList.get(i);
			
			// Numbering restarts for unreachable devices: 3 reachable and 2 unreachable rows show
			// 1, 2, 3, 1, 2. Their type and version cells are left blank.
			rowData[0] = (i + 1);
			rowData[1] = "";
			rowData[2] = dev.devMac;
			rowData[3] = dev.strIp;
			rowData[4] = "";
			rowData[5] = dev.geStringtStatus();

			model.addRow(rowData);
		}

		updating = false;
	}
	// end of public void updateTable()
	
	public void updateTimerStart() {
		// Each call creates a new java.util.Timer that first ticks after 1000 ms and then every
		// 1000 ms on the timer's own thread. updateTime is set only here and zeroed only by
		// needUpdate. So once the gap passes 5000 ms, first at the 6000 ms tick, every later tick
		// queues a rebuild.
		updateTime = EUtil.getNowMillis();
		Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(EUtil.getNowMillis() - updateTime > 5000L) {
					// the table is rebuilt on the event thread, which also paints it
					SwingUtilities.invokeLater(() -> updateTable());
				}
			}
		}, 1000, 1000);
	}
	// end of public void updateTimerStart()
	
	public void needUpdate(boolean update) {
		// Only true has an effect. An updateTime of 0 makes the elapsed time exceed 5000 ms, so
		// the timer's next tick queues a rebuild; false leaves updateTime unchanged.
		if(update) {
			updateTime = 0L;
		}
	}
	//end of public void needUpdate(boolean update) 
}
