/*
 * Modal Swing dialog that edits one QoS classification rule. The constructor lays out a
 * four-column grid of labelled inputs, and init then copies an existing rule into them when one is
 * given. Choosing a protocol runs combProtoChanged, which enables the port range fields for TCP
 * and UDP or the application list for the Application entry. Pressing OK runs setValues, which
 * checks the inputs in a fixed order and alerts on the first bad one; if all pass it writes a
 * QosRuleSetup into qosRule, sets confirmed and hides the dialog. The caller reads qosRule and
 * confirmed once its blocking setVisible(true) returns.
 */
package iotservice.ui;

import iotservice.device.setup.QosRuleSetup;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Keeps its widgets as fields so that setValues, init and combProtoChanged can read and update
 * them after the constructor has built them.
 */
public class DlgQosRuleEdit extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtName;
	private JTextField txtMac;
	private JTextField txtSip;
	private JTextField txtDip;
	private JTextField txtPlFrom;
	private JTextField txtPlTo;
	private JTextField txtSrcPortTo;
	private JTextField txtSrcPortFrom;
	private JTextField txtDesPortFrom;
	private JTextField txtDesPortTo;
	private JComboBox<String> combDir;
	private JComboBox<String> combAf;
	private JComboBox<String> combProto;
	private JComboBox<String> combApp;
	private JComboBox<String> combDscp;
	private JComboBox<String> combRemark;
	/**
	 * Application choices shown as "key - description". Only the key before " - " is stored in a
	 * rule (see getCombApp), and setCombApp finds an entry by that key as a prefix. The array
	 * order therefore decides which entry wins when one key begins another, as with skypeout
	 * before skypetoskype.
	 */
	private String[] apps = {
			"bgp - Border Gateway", "bittorrent - P2P tool",
			"ciscovpn - Cisco VPN", "citrix - Citrix ICA", "dhcp - DHCP",
			"dns - DNS", "finger - Finger", "ftp - FTP", "h323 - H.323",
			"http - HTTP", "http-rtsp - RTSP in HTTP", "mute - MUTE",
			"napster - Napster", "nbns - NetBIOS name service",
			"netbios - NetBIOS", "ntp - (S)NTP", "pcanywhere - pcAnywhere",
			"pop3 - POP3", "qq - Tencent QQ Protocol", "rlogin - remote login",
			"rtp - Real time Transport", "rtsp - Real Time Streaming",
			"sip - Session Initiation", "skypeout - Skype to phone",
			"skypetoskype ", "smb - Samba/SMB", "smtp - SMTP", "snmp - SNMP",
			"socks - SOCKS Version 5", "ssdp - SSDP", "ssh - SSH", "ssl - SSL",
			"subversion - Subversion", "telnet - Telnet", "tftp - TFTP",
			"vnc - VNC", "x11 - X Windows Version 11", "xunlei - Xunlei",
			"youtube - Youtube", "zmaap - ZMAAP" };
	/**
	 * The rule being edited. Null means a new rule, which setValues creates on OK; otherwise the
	 * object passed in is handed the new values through its copy method. After a confirmed close
	 * it holds the result.
	 */
	public QosRuleSetup qosRule;
	/**
	 * Set true only when OK passes every check. Cancel, closing the window or rejected input leave
	 * it false, so qosRule should be read as an edit result only when this is true.
	 */
	public boolean confirmed = false;

	public DlgQosRuleEdit(Rectangle bounds, QosRuleSetup qr) {
		qosRule = qr;
		setResizable(false);
		setTitle(Lang.QOSRULEEDIT[Lang.lang]);
		// Modal, so the caller's setVisible(true) blocks until OK or Cancel hides the dialog.
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				Resource.resFold + "iot_title.png"));
		// The first call fixes the size at 700 by 308. The second passes that rectangle and the
		// parent's centre to EUtil.uiBoundFit to place the dialog.
		setBounds(100, 100, 700, 308);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(),
				getBounds()));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Four columns hold label, field, label, field. Only column 1 has weight, so it takes any
		// extra width, while the label columns keep at least 80 pixels. Rows 0 to 6 each hold two
		// labelled inputs.
		gbl_contentPanel.columnWidths = new int[] { 80, 0, 80, 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0,
				Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		JLabel lblNewLabel = new JLabel(Lang.NAME[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);

		txtName = new JTextField();
		GridBagConstraints gbc_txtName = new GridBagConstraints();
		gbc_txtName.insets = new Insets(0, 0, 5, 5);
		gbc_txtName.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtName.gridx = 1;
		gbc_txtName.gridy = 0;
		contentPanel.add(txtName, gbc_txtName);
		txtName.setColumns(10);

		JLabel lblNewLabel_1 = new JLabel(Lang.DIR[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.gridx = 2;
		gbc_lblNewLabel_1.gridy = 0;
		contentPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		combDir = new JComboBox<String>();
		// The selected index is the rule's dir value: 0 for Upload, 1 for Download.
		combDir.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Upload", "Download" }));
		GridBagConstraints gbc_combDir = new GridBagConstraints();
		gbc_combDir.insets = new Insets(0, 0, 5, 0);
		gbc_combDir.fill = GridBagConstraints.HORIZONTAL;
		gbc_combDir.gridx = 3;
		gbc_combDir.gridy = 0;
		contentPanel.add(combDir, gbc_combDir);

		JLabel lblNewLabel1 = new JLabel(Lang.AF[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel1 = new GridBagConstraints();
		gbc_lblNewLabel1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel1.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel1.gridx = 0;
		gbc_lblNewLabel1.gridy = 1;
		contentPanel.add(lblNewLabel1, gbc_lblNewLabel1);

		combAf = new JComboBox<String>();
		combAf.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Highest", "High", "Middle", "Low" }));
		// Index 2 ("Middle") is the default for a new rule. setValues stores the index plus one,
		// so af runs from 1 to 4 and this default is saved as af 3.
		combAf.setSelectedIndex(2);
		GridBagConstraints gbc_combAf = new GridBagConstraints();
		gbc_combAf.insets = new Insets(0, 0, 5, 5);
		gbc_combAf.fill = GridBagConstraints.HORIZONTAL;
		gbc_combAf.gridx = 1;
		gbc_combAf.gridy = 1;
		contentPanel.add(combAf, gbc_combAf);

		JLabel lblNewLabel_11 = new JLabel("MAC:");
		GridBagConstraints gbc_lblNewLabel_11 = new GridBagConstraints();
		gbc_lblNewLabel_11.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_11.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_11.gridx = 2;
		gbc_lblNewLabel_11.gridy = 1;
		contentPanel.add(lblNewLabel_11, gbc_lblNewLabel_11);

		txtMac = new JTextField();
		txtMac.setColumns(10);
		GridBagConstraints gbc_txtMac = new GridBagConstraints();
		gbc_txtMac.insets = new Insets(0, 0, 5, 0);
		gbc_txtMac.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtMac.gridx = 3;
		gbc_txtMac.gridy = 1;
		contentPanel.add(txtMac, gbc_txtMac);

		JLabel lblNewLabel2 = new JLabel(Lang.SIP[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel2 = new GridBagConstraints();
		gbc_lblNewLabel2.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel2.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel2.gridx = 0;
		gbc_lblNewLabel2.gridy = 2;
		contentPanel.add(lblNewLabel2, gbc_lblNewLabel2);

		txtSip = new JTextField();
		txtSip.setColumns(10);
		GridBagConstraints gbc_txtSip = new GridBagConstraints();
		gbc_txtSip.insets = new Insets(0, 0, 5, 5);
		gbc_txtSip.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtSip.gridx = 1;
		gbc_txtSip.gridy = 2;
		contentPanel.add(txtSip, gbc_txtSip);

		JLabel lblNewLabel3 = new JLabel(Lang.DIP[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel3 = new GridBagConstraints();
		gbc_lblNewLabel3.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel3.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel3.gridx = 2;
		gbc_lblNewLabel3.gridy = 2;
		contentPanel.add(lblNewLabel3, gbc_lblNewLabel3);

		txtDip = new JTextField();
		txtDip.setColumns(10);
		GridBagConstraints gbc_txtDip = new GridBagConstraints();
		gbc_txtDip.insets = new Insets(0, 0, 5, 0);
		gbc_txtDip.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDip.gridx = 3;
		gbc_txtDip.gridy = 2;
		contentPanel.add(txtDip, gbc_txtDip);

		JLabel lblNewLabel4 = new JLabel(Lang.MINPLEN[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel4 = new GridBagConstraints();
		gbc_lblNewLabel4.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel4.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel4.gridx = 0;
		gbc_lblNewLabel4.gridy = 3;
		contentPanel.add(lblNewLabel4, gbc_lblNewLabel4);

		txtPlFrom = new JTextField();
		txtPlFrom.setColumns(10);
		GridBagConstraints gbc_txtPlFrom = new GridBagConstraints();
		gbc_txtPlFrom.insets = new Insets(0, 0, 5, 5);
		gbc_txtPlFrom.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtPlFrom.gridx = 1;
		gbc_txtPlFrom.gridy = 3;
		contentPanel.add(txtPlFrom, gbc_txtPlFrom);

		JLabel lblNewLabel5 = new JLabel(Lang.MAXPLEN[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel5 = new GridBagConstraints();
		gbc_lblNewLabel5.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel5.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel5.gridx = 2;
		gbc_lblNewLabel5.gridy = 3;
		contentPanel.add(lblNewLabel5, gbc_lblNewLabel5);

		txtPlTo = new JTextField();
		txtPlTo.setColumns(10);
		GridBagConstraints gbc_txtPlTo = new GridBagConstraints();
		gbc_txtPlTo.insets = new Insets(0, 0, 5, 0);
		gbc_txtPlTo.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtPlTo.gridx = 3;
		gbc_txtPlTo.gridy = 3;
		contentPanel.add(txtPlTo, gbc_txtPlTo);

		JLabel lblNewLabel6 = new JLabel(Lang.PROTO[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel6 = new GridBagConstraints();
		gbc_lblNewLabel6.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel6.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel6.gridx = 0;
		gbc_lblNewLabel6.gridy = 4;
		contentPanel.add(lblNewLabel6, gbc_lblNewLabel6);

		combProto = new JComboBox<String>();
		// Index order matters. setValues and combProtoChanged test 1 and 2 for TCP and UDP and 4
		// for Application, and the index itself is stored as the rule's pro.
		combProto.setModel(new DefaultComboBoxModel<String>(new String[] {
				"NONE", "TCP", "UDP", "ICMP", "Application" }));
		combProto.setSelectedIndex(0);
		// Only the SELECTED half of a change is handled. Each change also fires a DESELECTED event
		// for the old item, which would otherwise run the update a second time.
		combProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED) {
					return;
				}
				combProtoChanged();
			}
		});
		GridBagConstraints gbc_combProto = new GridBagConstraints();
		gbc_combProto.insets = new Insets(0, 0, 5, 5);
		gbc_combProto.fill = GridBagConstraints.HORIZONTAL;
		gbc_combProto.gridx = 1;
		gbc_combProto.gridy = 4;
		contentPanel.add(combProto, gbc_combProto);

		JLabel lblNewLabel7 = new JLabel(Lang.APPLICATION[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel7 = new GridBagConstraints();
		gbc_lblNewLabel7.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel7.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel7.gridx = 2;
		gbc_lblNewLabel7.gridy = 4;
		contentPanel.add(lblNewLabel7, gbc_lblNewLabel7);

		combApp = new JComboBox<String>();
		// Starts disabled because the default protocol is NONE; combProtoChanged enables it only
		// for the Application entry.
		combApp.setEnabled(false);
		combApp.setModel(new DefaultComboBoxModel<String>(apps));
		combApp.setSelectedIndex(0);
		GridBagConstraints gbc_combApp = new GridBagConstraints();
		gbc_combApp.insets = new Insets(0, 0, 5, 0);
		gbc_combApp.fill = GridBagConstraints.HORIZONTAL;
		gbc_combApp.gridx = 3;
		gbc_combApp.gridy = 4;
		contentPanel.add(combApp, gbc_combApp);

		JLabel lblNewLabel8 = new JLabel(Lang.SRCPORT[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel8 = new GridBagConstraints();
		gbc_lblNewLabel8.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel8.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel8.gridx = 0;
		gbc_lblNewLabel8.gridy = 5;
		contentPanel.add(lblNewLabel8, gbc_lblNewLabel8);

		// A nested grid holds from, a dash and to for the source port range. The two field columns
		// share any extra width equally.
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 5, 5);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 5;
		contentPanel.add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 60, 0, 60, 0 };
		gbl_panel.rowHeights = new int[] { 0, 0 };
		gbl_panel.columnWeights = new double[] { 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		txtSrcPortFrom = new JTextField();
		// The port fields start disabled and read-only to match the default NONE protocol;
		// combProtoChanged switches them through EUtil for TCP and UDP.
		txtSrcPortFrom.setEnabled(false);
		txtSrcPortFrom.setEditable(false);
		GridBagConstraints gbc_txtSrcPortFrom = new GridBagConstraints();
		gbc_txtSrcPortFrom.insets = new Insets(0, 0, 0, 5);
		gbc_txtSrcPortFrom.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtSrcPortFrom.gridx = 0;
		gbc_txtSrcPortFrom.gridy = 0;
		panel.add(txtSrcPortFrom, gbc_txtSrcPortFrom);
		txtSrcPortFrom.setColumns(10);

		JLabel lblNewLabel_2 = new JLabel("-");
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_2.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_2.gridx = 1;
		gbc_lblNewLabel_2.gridy = 0;
		panel.add(lblNewLabel_2, gbc_lblNewLabel_2);

		txtSrcPortTo = new JTextField();
		txtSrcPortTo.setEnabled(false);
		txtSrcPortTo.setEditable(false);
		GridBagConstraints gbc_txtSrcPortTo = new GridBagConstraints();
		gbc_txtSrcPortTo.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtSrcPortTo.gridx = 2;
		gbc_txtSrcPortTo.gridy = 0;
		panel.add(txtSrcPortTo, gbc_txtSrcPortTo);
		txtSrcPortTo.setColumns(10);

		JLabel lblNewLabel9 = new JLabel(Lang.DESPORT[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel9 = new GridBagConstraints();
		gbc_lblNewLabel9.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel9.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel9.gridx = 2;
		gbc_lblNewLabel9.gridy = 5;
		contentPanel.add(lblNewLabel9, gbc_lblNewLabel9);

		JPanel panel1 = new JPanel();
		GridBagConstraints gbc_panel1 = new GridBagConstraints();
		gbc_panel1.insets = new Insets(0, 0, 5, 0);
		gbc_panel1.fill = GridBagConstraints.BOTH;
		gbc_panel1.gridx = 3;
		gbc_panel1.gridy = 5;
		contentPanel.add(panel1, gbc_panel1);
		GridBagLayout gbl_panel1 = new GridBagLayout();
		gbl_panel1.columnWidths = new int[] { 60, 0, 60, 0 };
		gbl_panel1.rowHeights = new int[] { 0, 0 };
		gbl_panel1.columnWeights = new double[] { 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_panel1.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		panel1.setLayout(gbl_panel1);

		txtDesPortFrom = new JTextField();
		txtDesPortFrom.setEnabled(false);
		txtDesPortFrom.setEditable(false);
		txtDesPortFrom.setColumns(10);
		GridBagConstraints gbc_txtDesPortFrom = new GridBagConstraints();
		gbc_txtDesPortFrom.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDesPortFrom.insets = new Insets(0, 0, 0, 5);
		gbc_txtDesPortFrom.gridx = 0;
		gbc_txtDesPortFrom.gridy = 0;
		panel1.add(txtDesPortFrom, gbc_txtDesPortFrom);

		JLabel lblNewLabel_21 = new JLabel("-");
		GridBagConstraints gbc_lblNewLabel_21 = new GridBagConstraints();
		gbc_lblNewLabel_21.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_21.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_21.gridx = 1;
		gbc_lblNewLabel_21.gridy = 0;
		panel1.add(lblNewLabel_21, gbc_lblNewLabel_21);

		txtDesPortTo = new JTextField();
		txtDesPortTo.setEnabled(false);
		txtDesPortTo.setEditable(false);
		txtDesPortTo.setColumns(10);
		GridBagConstraints gbc_txtDesPortTo = new GridBagConstraints();
		gbc_txtDesPortTo.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDesPortTo.gridx = 2;
		gbc_txtDesPortTo.gridy = 0;
		panel1.add(txtDesPortTo, gbc_txtDesPortTo);

		JLabel lblDscp = new JLabel("DSCP:");
		GridBagConstraints gbc_lblDscp = new GridBagConstraints();
		gbc_lblDscp.anchor = GridBagConstraints.WEST;
		gbc_lblDscp.insets = new Insets(0, 0, 0, 5);
		gbc_lblDscp.gridx = 0;
		gbc_lblDscp.gridy = 6;
		contentPanel.add(lblDscp, gbc_lblDscp);

		combDscp = new JComboBox<String>();
		// DSCP and remark are stored as the selected text, not the index, and init selects them
		// back by that text.
		combDscp.setModel(new DefaultComboBoxModel<String>(new String[] {
				"NONE", "BE", "AF11", "AF12", "AF13", "AF21", "AF22", "AF23",
				"AF31", "AF32", "AF41", "AF42", "AF43", "EF" }));
		combDscp.setSelectedIndex(0);
		GridBagConstraints gbc_combDscp = new GridBagConstraints();
		gbc_combDscp.insets = new Insets(0, 0, 0, 5);
		gbc_combDscp.fill = GridBagConstraints.HORIZONTAL;
		gbc_combDscp.gridx = 1;
		gbc_combDscp.gridy = 6;
		contentPanel.add(combDscp, gbc_combDscp);

		JLabel lblRemark = new JLabel("Remark:");
		GridBagConstraints gbc_lblRemark = new GridBagConstraints();
		gbc_lblRemark.anchor = GridBagConstraints.WEST;
		gbc_lblRemark.insets = new Insets(0, 5, 0, 5);
		gbc_lblRemark.gridx = 2;
		gbc_lblRemark.gridy = 6;
		contentPanel.add(lblRemark, gbc_lblRemark);

		combRemark = new JComboBox<String>();
		// Lists the same classes as DSCP, but the first and default entry is "Auto" instead of
		// "NONE".
		combRemark.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Auto", "BE", "AF11", "AF12", "AF13", "AF21", "AF22", "AF23",
				"AF31", "AF32", "AF41", "AF42", "AF43", "EF" }));
		combRemark.setSelectedIndex(0);
		GridBagConstraints gbc_combRemark = new GridBagConstraints();
		gbc_combRemark.fill = GridBagConstraints.HORIZONTAL;
		gbc_combRemark.gridx = 3;
		gbc_combRemark.gridy = 6;
		contentPanel.add(combRemark, gbc_combRemark);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The dialog closes on OK only when every check passes. On failure
						// setValues has already shown an alert, and the dialog stays open so the
						// field can be corrected.
						boolean state = setValues();
						if (state) {
							confirmed = true;
							setVisible(false);
						}
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes the Enter key act as OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Hides the dialog without touching qosRule or confirmed, so an existing
						// rule stays as it was.
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		// Runs last because it fills widgets that must already exist.
		init();
	}

	/**
	 * Copies an existing rule into the widgets; with a null rule the constructor's defaults stay.
	 * The index-based combos expect stored values that are valid indices: dir is used as is and af
	 * is shifted down by one, so af 1 selects "Highest".
	 */
	private void init() {
		if (qosRule != null) {
			txtName.setText(qosRule.name);
			combDir.setSelectedIndex(qosRule.dir);
			combAf.setSelectedIndex(qosRule.af - 1);
			txtMac.setText(qosRule.mac);
			txtSip.setText(qosRule.sip);
			txtDip.setText(qosRule.dip);
			txtPlFrom.setText(qosRule.plfr + "");
			txtPlTo.setText(qosRule.plto + "");
			combProto.setSelectedIndex(qosRule.pro);
			// Called directly as well as through the listener, and the listener fires only when
			// the index actually changes. For TCP, UDP or Application the method therefore runs
			// twice, and each pass loads the same ports or application.
			combProtoChanged();
			// Selected by text, matching the strings that setValues stores.
			combDscp.setSelectedItem(qosRule.dscp);
			combRemark.setSelectedItem(qosRule.remark);
		}
	}

	// Validates the inputs and stores them in qosRule; returns false after alerting on bad input
	private boolean setValues() {
		// A blank name is rejected first. Each failing check shows a DlgAlert and returns false
		// before qosRule is touched, so a rejected OK leaves the rule unchanged.
		String name = txtName.getText();
		if (EUtil.isBlank(name)) {
			DlgAlert dlg = new DlgAlert(getBounds(), 1,
					Lang.ALERT[Lang.lang], Lang.ALERTINPUTNAME[Lang.lang], null);
			dlg.setVisible(true);
			return false;
		}
		int dir = combDir.getSelectedIndex();
		// Shifts the 0-based index to the 1-based af stored in the rule; init reverses this.
		int af = combAf.getSelectedIndex() + 1;
		// An empty MAC is accepted as is and skips checkMac; any other text must pass it.
		String mac = (txtMac.getText() == null) ? ("") : (txtMac.getText());
		if (!mac.equals("") && !checkMac(mac)) {
			String word = Lang.ALERTMACFORMAT[Lang.lang];
			DlgAlert dlg = new DlgAlert(getBounds(), 1,
					Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return false;
		}
		// The source address follows the same pattern, with an optional prefix length as checkIp
		// allows. The alert names the field "SIP"; the destination check below uses "DIP".
		String sip = (txtSip.getText() == null) ? ("") : (txtSip.getText());
		if (!sip.equals("") && !checkIp(sip)) {
			String word = String.format(Lang.ALERTIPFORMAT[Lang.lang], "SIP");
			DlgAlert dlg = new DlgAlert(getBounds(), 1,
					Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return false;
		}
		String dip = (txtDip.getText() == null) ? ("") : (txtDip.getText());
		if (!dip.equals("") && !checkIp(dip)) {
			String word = String.format(Lang.ALERTIPFORMAT[Lang.lang], "DIP");
			DlgAlert dlg = new DlgAlert(getBounds(), 1,
					Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return false;
		}
		// The packet length bounds go through EUtil.strToi only; unlike the ports, this method
		// applies no range test to them.
		int plfr = EUtil.strToi(txtPlFrom.getText());
		int plto = EUtil.strToi(txtPlTo.getText());
		int pro = combProto.getSelectedIndex();
		// Ports default to 0 and app to empty, so a rule for any other protocol stores zeros and
		// no application, whatever text the disabled fields still hold.
		int sprf = 0;
		int sprt = 0;
		int dprf = 0;
		int dprt = 0;
		String app = "";
		// Ports apply to TCP/UDP, the application to the "Application" protocol
		if (pro == 1 || pro == 2) {
			sprf = EUtil.strToi(txtSrcPortFrom.getText());
			// Each port must lie in 0 to 65535 inclusive; for example, 65536 fails and the alert
			// is labelled SPRF. The four bounds are checked one at a time: source from, source to,
			// destination from, destination to.
			if (sprf < 0 || sprf > 65535) {
				String word = String.format(Lang.ALERTPORTVALUE[Lang.lang],
						"SPRF");
				DlgAlert dlg = new DlgAlert(getBounds(),
						1, Lang.ALERT[Lang.lang], word,
						null);
				dlg.setVisible(true);
				return false;
			}
			sprt = EUtil.strToi(txtSrcPortTo.getText());
			if (sprt < 0 || sprt > 65535) {
				String word = String.format(Lang.ALERTPORTVALUE[Lang.lang],
						"SPRT");
				DlgAlert dlg = new DlgAlert(getBounds(),
						1, Lang.ALERT[Lang.lang], word,
						null);
				dlg.setVisible(true);
				return false;
			}
			dprf = EUtil.strToi(txtDesPortFrom.getText());
			if (dprf < 0 || dprf > 65535) {
				String word = String.format(Lang.ALERTPORTVALUE[Lang.lang],
						"DPRF");
				DlgAlert dlg = new DlgAlert(getBounds(),
						1, Lang.ALERT[Lang.lang], word,
						null);
				dlg.setVisible(true);
				return false;
			}
			dprt = EUtil.strToi(txtDesPortTo.getText());
			if (dprt < 0 || dprt > 65535) {
				String word = String.format(Lang.ALERTPORTVALUE[Lang.lang],
						"DPRT");
				DlgAlert dlg = new DlgAlert(getBounds(),
						1, Lang.ALERT[Lang.lang], word,
						null);
				dlg.setVisible(true);
				return false;
			}
		} else if (pro == 4) {
			// Stores only the key, for example "dns" for "dns - DNS".
			app = getCombApp();
		}
		String dscp = (String) combDscp.getSelectedItem();
		String remark = (String) combRemark.getSelectedItem();
		// A new rule gets a fresh object. An existing one keeps its identity and receives the new
		// values through copy, so the object the caller passed in is the one that is updated.
		if (qosRule == null) {
			qosRule = new QosRuleSetup(name, dir, af, mac, sip, dip, plfr,
					plto, pro, sprf, sprt, dprf, dprt, app, dscp, remark);
		} else {
			qosRule.copy(new QosRuleSetup(name, dir, af, mac, sip, dip, plfr,
					plto, pro, sprf, sprt, dprf, dprt, app, dscp, remark));
		}
		return true;
	}

	/**
	 * Matches the enabled widgets to the protocol index. TCP or UDP enables the four port fields
	 * and disables the application list; Application does the reverse and selects the rule's
	 * application; NONE or ICMP disables both. Switching back to TCP or UDP on an existing rule
	 * reloads its stored ports, replacing any ports typed since the dialog opened.
	 */
	private void combProtoChanged() {
		int idx = combProto.getSelectedIndex();
		if (idx == 1 || idx == 2) {
			EUtil.textEnable(txtSrcPortFrom);
			EUtil.textEnable(txtSrcPortTo);
			EUtil.textEnable(txtDesPortFrom);
			EUtil.textEnable(txtDesPortTo);
			if (qosRule != null) {
				txtSrcPortFrom.setText(qosRule.sprf + "");
				txtSrcPortTo.setText(qosRule.sprt + "");
				txtDesPortFrom.setText(qosRule.dprf + "");
				txtDesPortTo.setText(qosRule.dprt + "");
			}
			combApp.setEnabled(false);
		} else if (idx == 4) {
			EUtil.textDisable(txtSrcPortFrom);
			EUtil.textDisable(txtSrcPortTo);
			EUtil.textDisable(txtDesPortFrom);
			EUtil.textDisable(txtDesPortTo);
			combApp.setEnabled(true);
			// Runs after enabling, so the list shows the stored rule's application, or the first
			// entry for a new rule.
			setCombApp();
		} else {
			EUtil.textDisable(txtSrcPortFrom);
			EUtil.textDisable(txtSrcPortTo);
			EUtil.textDisable(txtDesPortFrom);
			EUtil.textDisable(txtDesPortTo);
			combApp.setEnabled(false);
		}
	}

	// Selects the entry whose text starts with the rule's application key
	private void setCombApp() {
		// The null check sits inside the loop but returns on the first pass, so a new rule selects
		// index 0. The match is a prefix test (indexOf equal to 0): a stored "http" selects "http
		// - HTTP" at index 9 before reaching "http-rtsp". A key that matches nothing falls through
		// to index 0.
		for (int idx = 0; idx < apps.length; idx++) {
			if (qosRule == null) {
				combApp.setSelectedIndex(0);
				return;
			}
			if (apps[idx].indexOf(qosRule.app) == 0) {
				combApp.setSelectedIndex(idx);
				return;
			}
		}
		combApp.setSelectedIndex(0);
	}

	// Returns the application key, i.e. the text before " - "
	private String getCombApp() {
		String str = (String) combApp.getSelectedItem();
		// Searches for the spaced separator, so a hyphen inside a key survives: "http-rtsp - RTSP
		// in HTTP" gives "http-rtsp". An entry without " - " is returned whole.
		int idx = str.indexOf(" - ");
		if (idx > 0) {
			return str.substring(0, idx);
		} else {
			return str;
		}
	}

	/**
	 * Accepts only six colon-separated, two-character hex bytes; 17 characters is six pairs plus
	 * five colons, as in "00:1A:2B:3C:4D:5E". The length test runs first, so a byte missing its
	 * leading zero fails before any split. The per-part length check catches uneven parts, such as
	 * a "1" beside an "ABC", that still total 17.
	 */
	private boolean checkMac(String mac) {
		if (mac.length() == 17) {
			String[] splits = mac.split(":");
			if (splits.length == 6) {
				for (String str : splits) {
					if (str.length() != 2 || !EUtil.isHexByte(str)) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Accepts an address with an optional "/prefix" of at most 32
	private boolean checkIp(String ip) {
		int idx = ip.indexOf("/");
		String strIp = "";
		String strZone = "";
		if (idx > 0) {
			strIp = ip.substring(0, idx);
			strZone = ip.substring(idx + 1);
		} else {
			strIp = ip;
		}
		if (!EUtil.isIpAddress(strIp)) {
			return false;
		}
		if (!EUtil.isNumber(strZone)) {
			return false;
		}
		int iZone = EUtil.strToi(strZone);
		if (iZone > 32) {
			return false;
		}
		return true;
	}
}
