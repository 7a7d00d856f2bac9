/*
 * Modal Swing dialog that edits the VPN settings held in a Device's vpnSetup object. The
 * constructor builds a VPN type selector above a two-tab pane (tab 0 for the PPTP/L2TP fields, tab
 * 1 for the IPSec fields) and an OK/Cancel row, then _init copies vpnSetup into the widgets and
 * applies the enable rules for the stored type. combVpnTypeChanged, pnlL2TPEnable and
 * pnlIPSecEnable decide which widgets are usable. The three small combo handlers then lock fields
 * that depend on another combo's choice. Only the OK button calls confirm, which writes every
 * widget back into vpnSetup before the public confirmed flag is set and the dialog is hidden.
 */
package iotservice.ui;

import iotservice.device.Device;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgVpnConfig extends JDialog {

	private static final long serialVersionUID = -7970729761177564873L;
	/**
	 * Holds the type selector row (grid row 0) and the tab pane (grid row 1); the OK/Cancel row
	 * sits outside it, in the SOUTH region of the content pane.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Text fields of the first tab. l2tpViewUpdate fills them and confirm reads them back; the
	 * keep-alive interval, MTU and MRU are numeric and go through EUtil.strToi, the rest are
	 * copied as plain strings.
	 */
	private JTextField txtL2TPServer;
	private JTextField txtL2TPUserName;
	private JTextField txtL2TPPassword;
	private JTextField txtL2TPIpAddr;
	private JTextField txtL2TPMask;
	private JTextField txtL2TPGateway;
	private JTextField txtL2TPKeepAlive;
	private JTextField txtL2TPMtu;
	private JTextField txtL2TPMru;
	private JTextField txtL2TPTunnelId;
	private JTextField txtL2TPTunnelSec;
	/**
	 * Text fields of the IPSec tab; DPD, DPD timeout, ELT and ILT are numeric and converted with
	 * EUtil.strToi in confirm, the others are copied as strings.
	 */
	private JTextField txtIpSecName;
	private JTextField txtIpSecServer;
	private JTextField txtIpSecLocalSubnet;
	private JTextField txtIpSecLocalId;
	private JTextField txtIpSecRemoteSubnet;
	private JTextField txtIpSecRemoteId;
	private JTextField txtIpSecDPD;
	private JTextField txtIpSecDPDTimeout;
	private JTextField txtIpSecCryptKey;
	private JTextField txtIpSecElt;
	private JTextField txtIpSecIlt;
	/**
	 * Its selected position 0..4 (None, PPTP, L2TP, IPSec, L2TP+IPSec) is stored unchanged in
	 * vpnSetup.type and drives combVpnTypeChanged.
	 */
	private JComboBox<String> combVpnType;
	/**
	 * Combos of the first tab. Each selected index is stored directly in the matching vpnSetup
	 * field, so reordering the items changes the numbers written back.
	 */
	private JComboBox<String> combL2TPDhcp;
	private JComboBox<String> combL2TPAuth;
	private JComboBox<String> combL2TPMppe;
	private JComboBox<String> combL2TPMppeStateful;
	private JComboBox<String> combL2TPDRT;
	private JComboBox<String> combL2TPKeepAlive;
	/**
	 * IPSec combos. Most store their index as is; the encryption, hash and DH group combos store
	 * index minus one so their leading Not Specified item maps to -1, and the crypt mode combo
	 * stores 0 or 1.
	 */
	private JComboBox<String> combIpSecTransMode;
	private JComboBox<String> combIpSecNetworkMode;
	private JComboBox<String> combIpSecAutoConnect;
	private JComboBox<String> combIpSecDebugInfo;
	private JComboBox<String> combIpSecPFS;
	private JComboBox<String> combIpSecNat;
	private JComboBox<String> combIpSecIpComp;
	private JComboBox<String> combIpSecAggressive;
	private JComboBox<String> combIpSecCryptMode;
	private JComboBox<String> combIpSecEpea;
	private JComboBox<String> combIpSecEphash;
	private JComboBox<String> combIpSecDhGroup;
	private JComboBox<String> combIpSecIpea;
	private JComboBox<String> combIpSecIphash;
	private JComboBox<String> combIpSecIpep;
	/**
	 * Tab 0 holds pnlL2tp and tab 1 holds pnlIpSec; combVpnTypeChanged selects tabs by these fixed
	 * positions and pnlL2TPEnable renames tab 0.
	 */
	private JTabbedPane tabbedPane;
	private JPanel pnlL2tp;
	private JPanel pnlIpSec;
	
	/**
	 * Owner of the vpnSetup object that _init reads and confirm overwrites; the constructor
	 * dereferences device.vpnSetup in _init, so both must be non-null before construction.
	 */
	private Device device;
	/**
	 * Set to true only by the OK button and to false by Cancel; closing the window through the
	 * title bar leaves it as it was. A caller can read it after the modal setVisible(true) returns
	 * to learn whether vpnSetup was rewritten.
	 */
	public boolean confirmed = false;
	/**
	 * bounds is the rectangle the dialog is placed over and dev supplies the settings. All widgets
	 * are created first and data is loaded last, because loading and the enable handlers touch
	 * every widget field.
	 */
	public DlgVpnConfig(Rectangle bounds, Device dev) {
		device = dev;
		setResizable(false);
		// Every translated text in this dialog is picked from a Lang array by the current language
		// index Lang.lang.
		setTitle(Lang.VPNCONFIG[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The fixed 666×554 size is set first so EUtil.uiBoundFit receives the dialog's size
		// together with the centre point of the caller's bounds; its result replaces these bounds,
		// including the 100,100 position.
		setBounds(100, 100, 666, 554);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// A single column weighted 1.0 fills the width; row 0 (type selector) keeps its preferred
		// height while row 1 (tabs) takes all extra height. The zero-filled size arrays set no
		// minimum width or height.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[2];
		gbl_contentPanel.rowHeights = new int[3];
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			// Top strip holding the VPN type label and combo.
			JPanel panel = new JPanel();
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 0;
			contentPanel.add(panel, gbc_panel);
			// Column 0 keeps the label at its preferred width; column 1, weighted 1.0, stretches
			// the combo across the rest of the dialog.
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[3];
			gbl_panel.rowHeights = new int[2];
			gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
			panel.setLayout(gbl_panel);
			{
				// Label built from the fixed prefix "VPN " and the translated word for type.
				JLabel lblNewLabel = new JLabel("VPN " + Lang.TYPE[Lang.lang] + ":");
				GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
				gbc_lblNewLabel.insets = new Insets(0, 5, 0, 5);
				gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
				gbc_lblNewLabel.gridx = 0;
				gbc_lblNewLabel.gridy = 0;
				panel.add(lblNewLabel, gbc_lblNewLabel);
			}
			{
				combVpnType = new JComboBox<String>();
				// Only SELECTED events are handled, so one change of choice runs
				// combVpnTypeChanged once instead of also for the DESELECTED event of the previous
				// item.
				combVpnType.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED)
							combVpnTypeChanged();
					}
				});
				// The item positions are the values stored in vpnSetup.type and tested by
				// combVpnTypeChanged: 0 None, 1 PPTP, 2 L2TP, 3 IPSec, 4 L2TP+IPSec.
				combVpnType.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "PPTP", "L2TP", "IPSec", "L2TP+IPSec"}));
				GridBagConstraints gbc_combVpnType = new GridBagConstraints();
				gbc_combVpnType.insets = new Insets(5, 0, 5, 0);
				gbc_combVpnType.fill = GridBagConstraints.HORIZONTAL;
				gbc_combVpnType.gridx = 1;
				gbc_combVpnType.gridy = 0;
				panel.add(combVpnType, gbc_combVpnType);
			}
		}
		{
			// The tab pane sits in grid row 1 and fills both directions, so it grows with the
			// dialog's extra space.
			tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
			gbc_tabbedPane.fill = GridBagConstraints.BOTH;
			gbc_tabbedPane.gridx = 0;
			gbc_tabbedPane.gridy = 1;
			contentPanel.add(tabbedPane, gbc_tabbedPane);
			{
				pnlL2tp = new JPanel();
				// Added with a placeholder title that is renamed after the panel is built and
				// again on each type change by pnlL2TPEnable.
				tabbedPane.addTab("...", null, pnlL2tp, null);
				// Four columns: label, field, label, field. Field columns 1 and 3 carry weight 1.0
				// so they share extra width equally; nine rows hold the nine label rows below.
				GridBagLayout gbl_pnlL2tp = new GridBagLayout();
				gbl_pnlL2tp.columnWidths = new int[5];
				gbl_pnlL2tp.rowHeights = new int[10];
				gbl_pnlL2tp.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
				gbl_pnlL2tp.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
				pnlL2tp.setLayout(gbl_pnlL2tp);
				{
					// Labels use column 0 or 2 with a WEST anchor and a 5-pixel left inset; each
					// grid row pairs two settings.
					JLabel lblNewLabel_1 = new JLabel(Lang.SERVERADDR[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
					gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_1.gridx = 0;
					gbc_lblNewLabel_1.gridy = 0;
					pnlL2tp.add(lblNewLabel_1, gbc_lblNewLabel_1);
				}
				{
					txtL2TPServer = new JTextField();
					GridBagConstraints gbc_txtL2TPServer = new GridBagConstraints();
					// Column-1 widgets keep a 5-pixel right gap before the next label, while
					// column-3 widgets use 0 because they end at the panel's edge.
					gbc_txtL2TPServer.insets = new Insets(0, 0, 5, 5);
					gbc_txtL2TPServer.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPServer.gridx = 1;
					gbc_txtL2TPServer.gridy = 0;
					pnlL2tp.add(txtL2TPServer, gbc_txtL2TPServer);
					// Ten columns only sets the preferred width; the HORIZONTAL fill and the
					// column weight stretch the field beyond that.
					txtL2TPServer.setColumns(10);
				}
				{
					JLabel lblNewLabel_11 = new JLabel(Lang.USER[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_11 = new GridBagConstraints();
					gbc_lblNewLabel_11.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_11.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_11.gridx = 2;
					gbc_lblNewLabel_11.gridy = 0;
					pnlL2tp.add(lblNewLabel_11, gbc_lblNewLabel_11);
				}
				{
					txtL2TPUserName = new JTextField();
					txtL2TPUserName.setColumns(10);
					GridBagConstraints gbc_txtL2TPUserName = new GridBagConstraints();
					gbc_txtL2TPUserName.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPUserName.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPUserName.gridx = 3;
					gbc_txtL2TPUserName.gridy = 0;
					pnlL2tp.add(txtL2TPUserName, gbc_txtL2TPUserName);
				}
				{
					JLabel lblNewLabel_12 = new JLabel(Lang.PASSWORD[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_12 = new GridBagConstraints();
					gbc_lblNewLabel_12.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_12.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_12.gridx = 0;
					gbc_lblNewLabel_12.gridy = 1;
					pnlL2tp.add(lblNewLabel_12, gbc_lblNewLabel_12);
				}
				{
					txtL2TPPassword = new JTextField();
					txtL2TPPassword.setColumns(10);
					GridBagConstraints gbc_txtL2TPPassword = new GridBagConstraints();
					gbc_txtL2TPPassword.insets = new Insets(0, 0, 5, 5);
					gbc_txtL2TPPassword.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPPassword.gridx = 1;
					gbc_txtL2TPPassword.gridy = 1;
					pnlL2tp.add(txtL2TPPassword, gbc_txtL2TPPassword);
				}
				{
					JLabel lblNewLabel_13 = new JLabel("DRT:");
					GridBagConstraints gbc_lblNewLabel_13 = new GridBagConstraints();
					gbc_lblNewLabel_13.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_13.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_13.gridx = 2;
					gbc_lblNewLabel_13.gridy = 1;
					pnlL2tp.add(lblNewLabel_13, gbc_lblNewLabel_13);
				}
				{
					combL2TPDRT = new JComboBox<String>();
					// Index 0 is No and 1 is Yes; that index is stored as vpnSetup.l2tpDrt.
					combL2TPDRT.setModel(new DefaultComboBoxModel<String>(new String[] {"No", "Yes"}));
					GridBagConstraints gbc_combL2TPDRT = new GridBagConstraints();
					gbc_combL2TPDRT.insets = new Insets(0, 0, 5, 0);
					gbc_combL2TPDRT.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPDRT.gridx = 3;
					gbc_combL2TPDRT.gridy = 1;
					pnlL2tp.add(combL2TPDRT, gbc_combL2TPDRT);
				}
				{
					JLabel lblNewLabel_14 = new JLabel("DHCP:");
					GridBagConstraints gbc_lblNewLabel_14 = new GridBagConstraints();
					gbc_lblNewLabel_14.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_14.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_14.gridx = 0;
					gbc_lblNewLabel_14.gridy = 2;
					pnlL2tp.add(lblNewLabel_14, gbc_lblNewLabel_14);
				}
				{
					combL2TPDhcp = new JComboBox<String>();
					// Selecting an item re-evaluates whether the static IP, mask and gateway
					// fields are editable.
					combL2TPDhcp.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								combL2TPDhcpChanged();
							}
						}
					});
					// Index 1 (Enable) locks the static address fields in combL2TPDhcpChanged; the
					// index itself is stored as vpnSetup.l2tpIpm.
					combL2TPDhcp.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Enable"}));
					GridBagConstraints gbc_combL2TPDhcp = new GridBagConstraints();
					gbc_combL2TPDhcp.insets = new Insets(0, 0, 5, 5);
					gbc_combL2TPDhcp.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPDhcp.gridx = 1;
					gbc_combL2TPDhcp.gridy = 2;
					pnlL2tp.add(combL2TPDhcp, gbc_combL2TPDhcp);
				}
				{
					// Static IP address, editable only when DHCP is set to Disable and the first
					// tab is enabled.
					JLabel lblNewLabel_15 = new JLabel(Lang.IPADRESS[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_15 = new GridBagConstraints();
					gbc_lblNewLabel_15.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_15.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_15.gridx = 2;
					gbc_lblNewLabel_15.gridy = 2;
					pnlL2tp.add(lblNewLabel_15, gbc_lblNewLabel_15);
				}
				{
					txtL2TPIpAddr = new JTextField();
					txtL2TPIpAddr.setColumns(10);
					GridBagConstraints gbc_txtL2TPIpAddr = new GridBagConstraints();
					gbc_txtL2TPIpAddr.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPIpAddr.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPIpAddr.gridx = 3;
					gbc_txtL2TPIpAddr.gridy = 2;
					pnlL2tp.add(txtL2TPIpAddr, gbc_txtL2TPIpAddr);
				}
				{
					JLabel lblNewLabel_16 = new JLabel(Lang.MASK[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_16 = new GridBagConstraints();
					gbc_lblNewLabel_16.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_16.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_16.gridx = 0;
					gbc_lblNewLabel_16.gridy = 3;
					pnlL2tp.add(lblNewLabel_16, gbc_lblNewLabel_16);
				}
				{
					txtL2TPMask = new JTextField();
					txtL2TPMask.setColumns(10);
					GridBagConstraints gbc_txtL2TPMask = new GridBagConstraints();
					gbc_txtL2TPMask.insets = new Insets(0, 0, 5, 5);
					gbc_txtL2TPMask.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPMask.gridx = 1;
					gbc_txtL2TPMask.gridy = 3;
					pnlL2tp.add(txtL2TPMask, gbc_txtL2TPMask);
				}
				{
					JLabel lblNewLabel_17 = new JLabel(Lang.GATEWAY[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_17 = new GridBagConstraints();
					gbc_lblNewLabel_17.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_17.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_17.gridx = 2;
					gbc_lblNewLabel_17.gridy = 3;
					pnlL2tp.add(lblNewLabel_17, gbc_lblNewLabel_17);
				}
				{
					txtL2TPGateway = new JTextField();
					txtL2TPGateway.setColumns(10);
					GridBagConstraints gbc_txtL2TPGateway = new GridBagConstraints();
					gbc_txtL2TPGateway.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPGateway.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPGateway.gridx = 3;
					gbc_txtL2TPGateway.gridy = 3;
					pnlL2tp.add(txtL2TPGateway, gbc_txtL2TPGateway);
				}
				{
					JLabel lblNewLabel_18 = new JLabel(Lang.KEEPALIVE[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_18 = new GridBagConstraints();
					gbc_lblNewLabel_18.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_18.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_18.gridx = 0;
					gbc_lblNewLabel_18.gridy = 4;
					pnlL2tp.add(lblNewLabel_18, gbc_lblNewLabel_18);
				}
				{
					combL2TPKeepAlive = new JComboBox<String>();
					// Toggling keep-alive re-evaluates whether the interval field is editable.
					combL2TPKeepAlive.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								combL2TPKeepAliveChanged();
							}
						}
					});
					// Index 0 (Disable) locks the interval text field; the index is stored as
					// vpnSetup.l2tpAlive.
					combL2TPKeepAlive.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Enable"}));
					GridBagConstraints gbc_combL2TPKeepAlive = new GridBagConstraints();
					gbc_combL2TPKeepAlive.insets = new Insets(0, 0, 5, 5);
					gbc_combL2TPKeepAlive.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPKeepAlive.gridx = 1;
					gbc_combL2TPKeepAlive.gridy = 4;
					pnlL2tp.add(combL2TPKeepAlive, gbc_combL2TPKeepAlive);
				}
				{
					// Interval value shown next to the keep-alive switch; its text field is locked
					// whenever keep-alive is Disable.
					JLabel lblNewLabel_19 = new JLabel("Interval:");
					GridBagConstraints gbc_lblNewLabel_19 = new GridBagConstraints();
					gbc_lblNewLabel_19.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_19.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_19.gridx = 2;
					gbc_lblNewLabel_19.gridy = 4;
					pnlL2tp.add(lblNewLabel_19, gbc_lblNewLabel_19);
				}
				{
					txtL2TPKeepAlive = new JTextField();
					txtL2TPKeepAlive.setColumns(10);
					GridBagConstraints gbc_txtL2TPKeepAlive = new GridBagConstraints();
					gbc_txtL2TPKeepAlive.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPKeepAlive.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPKeepAlive.gridx = 3;
					gbc_txtL2TPKeepAlive.gridy = 4;
					pnlL2tp.add(txtL2TPKeepAlive, gbc_txtL2TPKeepAlive);
				}
				{
					JLabel lblNewLabel_110 = new JLabel("MPPE:");
					GridBagConstraints gbc_lblNewLabel_110 = new GridBagConstraints();
					gbc_lblNewLabel_110.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_110.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_110.gridx = 0;
					gbc_lblNewLabel_110.gridy = 5;
					pnlL2tp.add(lblNewLabel_110, gbc_lblNewLabel_110);
				}
				{
					combL2TPMppe = new JComboBox<String>();
					// A change of MPPE level re-evaluates the stateful combo, which is usable only
					// when some MPPE level is chosen.
					combL2TPMppe.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								combL2TPMppeChanged();
							}
						}
					});
					// Index 0 (None) locks the stateful combo; indexes 1..3 pick the listed level
					// and are stored as vpnSetup.l2tpMppe.
					combL2TPMppe.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "MPPE-40", "MPPE-56", "MPPE-128"}));
					GridBagConstraints gbc_combL2TPMppe = new GridBagConstraints();
					gbc_combL2TPMppe.insets = new Insets(0, 0, 5, 5);
					gbc_combL2TPMppe.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPMppe.gridx = 1;
					gbc_combL2TPMppe.gridy = 5;
					pnlL2tp.add(combL2TPMppe, gbc_combL2TPMppe);
				}
				{
					JLabel lblNewLabel_111 = new JLabel("MPPE Stateful:");
					GridBagConstraints gbc_lblNewLabel_111 = new GridBagConstraints();
					gbc_lblNewLabel_111.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_111.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_111.gridx = 2;
					gbc_lblNewLabel_111.gridy = 5;
					pnlL2tp.add(lblNewLabel_111, gbc_lblNewLabel_111);
				}
				{
					combL2TPMppeStateful = new JComboBox<String>();
					// Usable only when the first tab is enabled in PPTP mode and MPPE is not None,
					// as decided by pnlL2TPEnable and then combL2TPMppeChanged.
					combL2TPMppeStateful.setModel(new DefaultComboBoxModel<String>(new String[] {"No", "Yes"}));
					GridBagConstraints gbc_combL2TPMppeStateful = new GridBagConstraints();
					gbc_combL2TPMppeStateful.insets = new Insets(0, 0, 5, 0);
					gbc_combL2TPMppeStateful.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPMppeStateful.gridx = 3;
					gbc_combL2TPMppeStateful.gridy = 5;
					pnlL2tp.add(combL2TPMppeStateful, gbc_combL2TPMppeStateful);
				}
				{
					JLabel lblNewLabel_112 = new JLabel("Tunnel ID:");
					GridBagConstraints gbc_lblNewLabel_112 = new GridBagConstraints();
					gbc_lblNewLabel_112.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_112.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_112.gridx = 0;
					gbc_lblNewLabel_112.gridy = 6;
					pnlL2tp.add(lblNewLabel_112, gbc_lblNewLabel_112);
				}
				{
					// Tunnel ID and secret are enabled only in the L2TP modes (pnlL2TPEnable
					// passes b & !ispptp), yet confirm copies their text in every mode.
					txtL2TPTunnelId = new JTextField();
					txtL2TPTunnelId.setColumns(10);
					GridBagConstraints gbc_txtL2TPTunnelId = new GridBagConstraints();
					gbc_txtL2TPTunnelId.insets = new Insets(0, 0, 5, 5);
					gbc_txtL2TPTunnelId.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPTunnelId.gridx = 1;
					gbc_txtL2TPTunnelId.gridy = 6;
					pnlL2tp.add(txtL2TPTunnelId, gbc_txtL2TPTunnelId);
				}
				{
					// Label for the tunnel secret, which shares row 6 with the tunnel ID.
					JLabel lblNewLabel_113 = new JLabel("Tunnel Secret:");
					GridBagConstraints gbc_lblNewLabel_113 = new GridBagConstraints();
					gbc_lblNewLabel_113.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_113.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_113.gridx = 2;
					gbc_lblNewLabel_113.gridy = 6;
					pnlL2tp.add(lblNewLabel_113, gbc_lblNewLabel_113);
				}
				{
					txtL2TPTunnelSec = new JTextField();
					txtL2TPTunnelSec.setColumns(10);
					GridBagConstraints gbc_txtL2TPTunnelSec = new GridBagConstraints();
					gbc_txtL2TPTunnelSec.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPTunnelSec.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPTunnelSec.gridx = 3;
					gbc_txtL2TPTunnelSec.gridy = 6;
					pnlL2tp.add(txtL2TPTunnelSec, gbc_txtL2TPTunnelSec);
				}
				{
					JLabel lblNewLabel_114 = new JLabel("MTU:");
					GridBagConstraints gbc_lblNewLabel_114 = new GridBagConstraints();
					gbc_lblNewLabel_114.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_114.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_114.gridx = 0;
					gbc_lblNewLabel_114.gridy = 7;
					pnlL2tp.add(lblNewLabel_114, gbc_lblNewLabel_114);
				}
				{
					// MTU text, shown from an int and parsed back with EUtil.strToi in confirm.
					txtL2TPMtu = new JTextField();
					txtL2TPMtu.setColumns(10);
					GridBagConstraints gbc_txtL2TPMtu = new GridBagConstraints();
					gbc_txtL2TPMtu.insets = new Insets(0, 0, 5, 5);
					gbc_txtL2TPMtu.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPMtu.gridx = 1;
					gbc_txtL2TPMtu.gridy = 7;
					pnlL2tp.add(txtL2TPMtu, gbc_txtL2TPMtu);
				}
				{
					JLabel lblNewLabel_115 = new JLabel("MRU:");
					GridBagConstraints gbc_lblNewLabel_115 = new GridBagConstraints();
					gbc_lblNewLabel_115.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_115.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_115.gridx = 2;
					gbc_lblNewLabel_115.gridy = 7;
					pnlL2tp.add(lblNewLabel_115, gbc_lblNewLabel_115);
				}
				{
					txtL2TPMru = new JTextField();
					txtL2TPMru.setColumns(10);
					GridBagConstraints gbc_txtL2TPMru = new GridBagConstraints();
					gbc_txtL2TPMru.insets = new Insets(0, 0, 5, 0);
					gbc_txtL2TPMru.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtL2TPMru.gridx = 3;
					gbc_txtL2TPMru.gridy = 7;
					pnlL2tp.add(txtL2TPMru, gbc_txtL2TPMru);
				}
				{
					JLabel lblNewLabel_116 = new JLabel(Lang.AUTH[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_116 = new GridBagConstraints();
					gbc_lblNewLabel_116.anchor = GridBagConstraints.WEST;
					// The last row drops the bottom inset, so the grid ends flush.
					gbc_lblNewLabel_116.insets = new Insets(0, 5, 0, 5);
					gbc_lblNewLabel_116.gridx = 0;
					gbc_lblNewLabel_116.gridy = 8;
					pnlL2tp.add(lblNewLabel_116, gbc_lblNewLabel_116);
				}
				{
					combL2TPAuth = new JComboBox<String>();
					// Auth index 0..4 (Any, PAP, CHAP, MSCHAP, MSCHAP v2) is stored unchanged as
					// vpnSetup.l2tpAuth.
					combL2TPAuth.setModel(new DefaultComboBoxModel<String>(new String[] {"Any", "PAP", "CHAP", "MSCHAP", "MSCHAP v2"}));
					GridBagConstraints gbc_combL2TPAuth = new GridBagConstraints();
					gbc_combL2TPAuth.insets = new Insets(0, 0, 0, 5);
					gbc_combL2TPAuth.fill = GridBagConstraints.HORIZONTAL;
					gbc_combL2TPAuth.gridx = 1;
					gbc_combL2TPAuth.gridy = 8;
					pnlL2tp.add(combL2TPAuth, gbc_combL2TPAuth);
				}
			}
			// Gives tab 0 its initial title; _init later runs pnlL2TPEnable, which sets it to PPTP
			// or L2TP from the stored type.
			tabbedPane.setTitleAt(0, "L2TP");
			{
				pnlIpSec = new JPanel();
				// Added second, so it is tab index 1, the position combVpnTypeChanged selects for
				// the IPSec-only type.
				tabbedPane.addTab("IPSec", null, pnlIpSec, null);
				GridBagLayout gbl_pnlIpSec = new GridBagLayout();
				// Same four-column label/field layout as the first tab, with thirteen used rows.
				gbl_pnlIpSec.columnWidths = new int[5];
				gbl_pnlIpSec.rowHeights = new int[14];
				gbl_pnlIpSec.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
				gbl_pnlIpSec.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
				pnlIpSec.setLayout(gbl_pnlIpSec);
				{
					// Label built from the fixed prefix "IpSec " and the translated word for name.
					JLabel lblNewLabel_2 = new JLabel("IpSec " + Lang.NAME[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
					gbc_lblNewLabel_2.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_2.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_2.gridx = 0;
					gbc_lblNewLabel_2.gridy = 0;
					pnlIpSec.add(lblNewLabel_2, gbc_lblNewLabel_2);
				}
				{
					txtIpSecName = new JTextField();
					GridBagConstraints gbc_txtIpSecName = new GridBagConstraints();
					gbc_txtIpSecName.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecName.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecName.gridx = 1;
					gbc_txtIpSecName.gridy = 0;
					pnlIpSec.add(txtIpSecName, gbc_txtIpSecName);
					txtIpSecName.setColumns(10);
				}
				{
					JLabel lblNewLabel_21 = new JLabel(Lang.SERVERADDR[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_21 = new GridBagConstraints();
					gbc_lblNewLabel_21.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_21.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_21.gridx = 2;
					gbc_lblNewLabel_21.gridy = 0;
					pnlIpSec.add(lblNewLabel_21, gbc_lblNewLabel_21);
				}
				{
					txtIpSecServer = new JTextField();
					txtIpSecServer.setColumns(10);
					GridBagConstraints gbc_txtIpSecServer = new GridBagConstraints();
					gbc_txtIpSecServer.insets = new Insets(0, 0, 5, 0);
					gbc_txtIpSecServer.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecServer.gridx = 3;
					gbc_txtIpSecServer.gridy = 0;
					pnlIpSec.add(txtIpSecServer, gbc_txtIpSecServer);
				}
				{
					JLabel lblNewLabel_22 = new JLabel("Trans Mode:");
					GridBagConstraints gbc_lblNewLabel_22 = new GridBagConstraints();
					gbc_lblNewLabel_22.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_22.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_22.gridx = 0;
					gbc_lblNewLabel_22.gridy = 1;
					pnlIpSec.add(lblNewLabel_22, gbc_lblNewLabel_22);
				}
				{
					combIpSecTransMode = new JComboBox<String>();
					// Index 0 Tunnel, 1 Transport, 2 Pass Through, stored unchanged as
					// vpnSetup.ipsecTransMode.
					combIpSecTransMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Tunnel", "Transport", "Pass Through"}));
					GridBagConstraints gbc_combIpSecTransMode = new GridBagConstraints();
					gbc_combIpSecTransMode.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecTransMode.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecTransMode.gridx = 1;
					gbc_combIpSecTransMode.gridy = 1;
					pnlIpSec.add(combIpSecTransMode, gbc_combIpSecTransMode);
				}
				{
					JLabel lblNewLabel_23 = new JLabel(Lang.NETWORKMODE[Lang.lang] +":");
					GridBagConstraints gbc_lblNewLabel_23 = new GridBagConstraints();
					gbc_lblNewLabel_23.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_23.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_23.gridx = 2;
					gbc_lblNewLabel_23.gridy = 1;
					pnlIpSec.add(lblNewLabel_23, gbc_lblNewLabel_23);
				}
				{
					combIpSecNetworkMode = new JComboBox<String>();
					// Index 0 Net-to-Net, 1 Road Warrior, stored unchanged as
					// vpnSetup.ipsecNetworkMode.
					combIpSecNetworkMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Net-to-Net", "Road Warrior"}));
					GridBagConstraints gbc_combIpSecNetworkMode = new GridBagConstraints();
					gbc_combIpSecNetworkMode.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecNetworkMode.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecNetworkMode.gridx = 3;
					gbc_combIpSecNetworkMode.gridy = 1;
					pnlIpSec.add(combIpSecNetworkMode, gbc_combIpSecNetworkMode);
				}
				{
					// Local subnet text, copied as a string in both directions.
					JLabel lblNewLabel_24 = new JLabel(Lang.LOCALSUBNET[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_24 = new GridBagConstraints();
					gbc_lblNewLabel_24.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_24.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_24.gridx = 0;
					gbc_lblNewLabel_24.gridy = 2;
					pnlIpSec.add(lblNewLabel_24, gbc_lblNewLabel_24);
				}
				{
					txtIpSecLocalSubnet = new JTextField();
					txtIpSecLocalSubnet.setColumns(10);
					GridBagConstraints gbc_txtIpSecLocalSubnet = new GridBagConstraints();
					gbc_txtIpSecLocalSubnet.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecLocalSubnet.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecLocalSubnet.gridx = 1;
					gbc_txtIpSecLocalSubnet.gridy = 2;
					pnlIpSec.add(txtIpSecLocalSubnet, gbc_txtIpSecLocalSubnet);
				}
				{
					JLabel lblNewLabel_25 = new JLabel(Lang.LOCAL[Lang.lang] + " ID:");
					GridBagConstraints gbc_lblNewLabel_25 = new GridBagConstraints();
					gbc_lblNewLabel_25.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_25.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_25.gridx = 2;
					gbc_lblNewLabel_25.gridy = 2;
					pnlIpSec.add(lblNewLabel_25, gbc_lblNewLabel_25);
				}
				{
					txtIpSecLocalId = new JTextField();
					// Initial text; ipsecViewUpdate, run from _init, replaces it with
					// vpnSetup.ipsecLId before the dialog is shown.
					txtIpSecLocalId.setText("%defaultroute");
					txtIpSecLocalId.setColumns(10);
					GridBagConstraints gbc_txtIpSecLocalId = new GridBagConstraints();
					gbc_txtIpSecLocalId.insets = new Insets(0, 0, 5, 0);
					gbc_txtIpSecLocalId.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecLocalId.gridx = 3;
					gbc_txtIpSecLocalId.gridy = 2;
					pnlIpSec.add(txtIpSecLocalId, gbc_txtIpSecLocalId);
				}
				{
					JLabel lblNewLabel_26 = new JLabel("Remote SubNet:");
					GridBagConstraints gbc_lblNewLabel_26 = new GridBagConstraints();
					gbc_lblNewLabel_26.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_26.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_26.gridx = 0;
					gbc_lblNewLabel_26.gridy = 3;
					pnlIpSec.add(lblNewLabel_26, gbc_lblNewLabel_26);
				}
				{
					txtIpSecRemoteSubnet = new JTextField();
					txtIpSecRemoteSubnet.setColumns(10);
					GridBagConstraints gbc_txtIpSecRemoteSubnet = new GridBagConstraints();
					gbc_txtIpSecRemoteSubnet.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecRemoteSubnet.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecRemoteSubnet.gridx = 1;
					gbc_txtIpSecRemoteSubnet.gridy = 3;
					pnlIpSec.add(txtIpSecRemoteSubnet, gbc_txtIpSecRemoteSubnet);
				}
				{
					JLabel lblNewLabel_27 = new JLabel(Lang.REMOTE[Lang.lang] + " ID:");
					GridBagConstraints gbc_lblNewLabel_27 = new GridBagConstraints();
					gbc_lblNewLabel_27.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_27.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_27.gridx = 2;
					gbc_lblNewLabel_27.gridy = 3;
					pnlIpSec.add(lblNewLabel_27, gbc_lblNewLabel_27);
				}
				{
					txtIpSecRemoteId = new JTextField();
					// Initial text; ipsecViewUpdate replaces it with vpnSetup.ipsecRId.
					txtIpSecRemoteId.setText("%defaultroute");
					txtIpSecRemoteId.setColumns(10);
					GridBagConstraints gbc_txtIpSecRemoteId = new GridBagConstraints();
					gbc_txtIpSecRemoteId.insets = new Insets(0, 0, 5, 0);
					gbc_txtIpSecRemoteId.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecRemoteId.gridx = 3;
					gbc_txtIpSecRemoteId.gridy = 3;
					pnlIpSec.add(txtIpSecRemoteId, gbc_txtIpSecRemoteId);
				}
				{
					JLabel lblNewLabel_28 = new JLabel(Lang.AUTOCONNECT[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_28 = new GridBagConstraints();
					gbc_lblNewLabel_28.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_28.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_28.gridx = 0;
					gbc_lblNewLabel_28.gridy = 4;
					pnlIpSec.add(lblNewLabel_28, gbc_lblNewLabel_28);
				}
				{
					// No/Yes at index 0/1, stored unchanged as vpnSetup.ipsecAuto; the debug, PFS,
					// NAT and IP Comp combos below use the same two-item pattern.
					combIpSecAutoConnect = new JComboBox<String>();
					combIpSecAutoConnect.setModel(new DefaultComboBoxModel<String>(new String[] {"No", "Yes"}));
					GridBagConstraints gbc_combIpSecAutoConnect = new GridBagConstraints();
					gbc_combIpSecAutoConnect.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecAutoConnect.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecAutoConnect.gridx = 1;
					gbc_combIpSecAutoConnect.gridy = 4;
					pnlIpSec.add(combIpSecAutoConnect, gbc_combIpSecAutoConnect);
				}
				{
					JLabel lblNewLabel_29 = new JLabel("Debug Info:");
					GridBagConstraints gbc_lblNewLabel_29 = new GridBagConstraints();
					gbc_lblNewLabel_29.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_29.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_29.gridx = 2;
					gbc_lblNewLabel_29.gridy = 4;
					pnlIpSec.add(lblNewLabel_29, gbc_lblNewLabel_29);
				}
				{
					combIpSecDebugInfo = new JComboBox<String>();
					combIpSecDebugInfo.setModel(new DefaultComboBoxModel<String>(new String[] {"No", "Yes"}));
					GridBagConstraints gbc_combIpSecDebugInfo = new GridBagConstraints();
					gbc_combIpSecDebugInfo.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecDebugInfo.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecDebugInfo.gridx = 3;
					gbc_combIpSecDebugInfo.gridy = 4;
					pnlIpSec.add(combIpSecDebugInfo, gbc_combIpSecDebugInfo);
				}
				{
					JLabel lblNewLabel_210 = new JLabel("PFS:");
					GridBagConstraints gbc_lblNewLabel_210 = new GridBagConstraints();
					gbc_lblNewLabel_210.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_210.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_210.gridx = 0;
					gbc_lblNewLabel_210.gridy = 5;
					pnlIpSec.add(lblNewLabel_210, gbc_lblNewLabel_210);
				}
				{
					combIpSecPFS = new JComboBox<String>();
					combIpSecPFS.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Enable"}));
					GridBagConstraints gbc_combIpSecPFS = new GridBagConstraints();
					gbc_combIpSecPFS.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecPFS.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecPFS.gridx = 1;
					gbc_combIpSecPFS.gridy = 5;
					pnlIpSec.add(combIpSecPFS, gbc_combIpSecPFS);
				}
				{
					JLabel lblNewLabel_211 = new JLabel("NAT:");
					GridBagConstraints gbc_lblNewLabel_211 = new GridBagConstraints();
					gbc_lblNewLabel_211.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_211.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_211.gridx = 2;
					gbc_lblNewLabel_211.gridy = 5;
					pnlIpSec.add(lblNewLabel_211, gbc_lblNewLabel_211);
				}
				{
					combIpSecNat = new JComboBox<String>();
					combIpSecNat.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Enable"}));
					GridBagConstraints gbc_combIpSecNat = new GridBagConstraints();
					gbc_combIpSecNat.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecNat.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecNat.gridx = 3;
					gbc_combIpSecNat.gridy = 5;
					pnlIpSec.add(combIpSecNat, gbc_combIpSecNat);
				}
				{
					JLabel lblNewLabel_212 = new JLabel("IP Comp:");
					GridBagConstraints gbc_lblNewLabel_212 = new GridBagConstraints();
					gbc_lblNewLabel_212.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_212.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_212.gridx = 0;
					gbc_lblNewLabel_212.gridy = 6;
					pnlIpSec.add(lblNewLabel_212, gbc_lblNewLabel_212);
				}
				{
					combIpSecIpComp = new JComboBox<String>();
					combIpSecIpComp.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Enable"}));
					GridBagConstraints gbc_combIpSecIpComp = new GridBagConstraints();
					gbc_combIpSecIpComp.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecIpComp.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecIpComp.gridx = 1;
					gbc_combIpSecIpComp.gridy = 6;
					pnlIpSec.add(combIpSecIpComp, gbc_combIpSecIpComp);
				}
				{
					JLabel lblNewLabel_213 = new JLabel("DPD:");
					GridBagConstraints gbc_lblNewLabel_213 = new GridBagConstraints();
					gbc_lblNewLabel_213.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_213.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_213.gridx = 2;
					gbc_lblNewLabel_213.gridy = 6;
					pnlIpSec.add(lblNewLabel_213, gbc_lblNewLabel_213);
				}
				{
					// DPD value, shown from an int and parsed back with EUtil.strToi.
					txtIpSecDPD = new JTextField();
					txtIpSecDPD.setColumns(10);
					GridBagConstraints gbc_txtIpSecDPD = new GridBagConstraints();
					gbc_txtIpSecDPD.insets = new Insets(0, 0, 5, 0);
					gbc_txtIpSecDPD.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecDPD.gridx = 3;
					gbc_txtIpSecDPD.gridy = 6;
					pnlIpSec.add(txtIpSecDPD, gbc_txtIpSecDPD);
				}
				{
					JLabel lblNewLabel_214 = new JLabel(Lang.DPDTIMEOUT[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_214 = new GridBagConstraints();
					gbc_lblNewLabel_214.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_214.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_214.gridx = 0;
					gbc_lblNewLabel_214.gridy = 7;
					pnlIpSec.add(lblNewLabel_214, gbc_lblNewLabel_214);
				}
				{
					txtIpSecDPDTimeout = new JTextField();
					txtIpSecDPDTimeout.setColumns(10);
					GridBagConstraints gbc_txtIpSecDPDTimeout = new GridBagConstraints();
					gbc_txtIpSecDPDTimeout.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecDPDTimeout.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecDPDTimeout.gridx = 1;
					gbc_txtIpSecDPDTimeout.gridy = 7;
					pnlIpSec.add(txtIpSecDPDTimeout, gbc_txtIpSecDPDTimeout);
				}
				{
					JLabel lblNewLabel_215 = new JLabel("Aggressive:");
					GridBagConstraints gbc_lblNewLabel_215 = new GridBagConstraints();
					gbc_lblNewLabel_215.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_215.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_215.gridx = 2;
					gbc_lblNewLabel_215.gridy = 7;
					pnlIpSec.add(lblNewLabel_215, gbc_lblNewLabel_215);
				}
				{
					combIpSecAggressive = new JComboBox<String>();
					// Index 0 Main Mode, 1 Aggressive Mode, stored unchanged as vpnSetup.ipsecAM.
					combIpSecAggressive.setModel(new DefaultComboBoxModel<String>(new String[] {"Main Mode", "Aggressive Mode"}));
					GridBagConstraints gbc_combIpSecAggressive = new GridBagConstraints();
					gbc_combIpSecAggressive.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecAggressive.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecAggressive.gridx = 3;
					gbc_combIpSecAggressive.gridy = 7;
					pnlIpSec.add(combIpSecAggressive, gbc_combIpSecAggressive);
				}
				{
					JLabel lblNewLabel_216 = new JLabel(Lang.CRYPTMODE[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_216 = new GridBagConstraints();
					gbc_lblNewLabel_216.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_216.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_216.gridx = 0;
					gbc_lblNewLabel_216.gridy = 8;
					pnlIpSec.add(lblNewLabel_216, gbc_lblNewLabel_216);
				}
				{
					combIpSecCryptMode = new JComboBox<String>();
					// Only two entries: ipsecViewUpdate maps a stored ipsecAType of 0 to PSK and
					// any other value to Certification, and confirm writes back 0 or 1.
					combIpSecCryptMode.setModel(new DefaultComboBoxModel<String>(new String[] {"PSK", "Certification"}));
					GridBagConstraints gbc_combIpSecCryptMode = new GridBagConstraints();
					gbc_combIpSecCryptMode.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecCryptMode.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecCryptMode.gridx = 1;
					gbc_combIpSecCryptMode.gridy = 8;
					pnlIpSec.add(combIpSecCryptMode, gbc_combIpSecCryptMode);
				}
				{
					JLabel lblNewLabel_217 = new JLabel(Lang.KEY[Lang.lang] + ":");
					GridBagConstraints gbc_lblNewLabel_217 = new GridBagConstraints();
					gbc_lblNewLabel_217.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_217.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_217.gridx = 2;
					gbc_lblNewLabel_217.gridy = 8;
					pnlIpSec.add(lblNewLabel_217, gbc_lblNewLabel_217);
				}
				{
					// Key text, copied as a string into vpnSetup.ipsecKey whatever crypt mode is
					// chosen.
					txtIpSecCryptKey = new JTextField();
					txtIpSecCryptKey.setColumns(10);
					GridBagConstraints gbc_txtIpSecCryptKey = new GridBagConstraints();
					gbc_txtIpSecCryptKey.insets = new Insets(0, 0, 5, 0);
					gbc_txtIpSecCryptKey.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecCryptKey.gridx = 3;
					gbc_txtIpSecCryptKey.gridy = 8;
					pnlIpSec.add(txtIpSecCryptKey, gbc_txtIpSecCryptKey);
				}
				{
					JLabel lblNewLabel_218 = new JLabel("ELT:");
					GridBagConstraints gbc_lblNewLabel_218 = new GridBagConstraints();
					gbc_lblNewLabel_218.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_218.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_218.gridx = 0;
					gbc_lblNewLabel_218.gridy = 9;
					pnlIpSec.add(lblNewLabel_218, gbc_lblNewLabel_218);
				}
				{
					txtIpSecElt = new JTextField();
					// Initial text; ipsecViewUpdate replaces it with vpnSetup.ipsecElt.
					txtIpSecElt.setText("28800");
					txtIpSecElt.setColumns(10);
					GridBagConstraints gbc_txtIpSecElt = new GridBagConstraints();
					gbc_txtIpSecElt.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecElt.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecElt.gridx = 1;
					gbc_txtIpSecElt.gridy = 9;
					pnlIpSec.add(txtIpSecElt, gbc_txtIpSecElt);
				}
				{
					JLabel lblNewLabel_219 = new JLabel("EPEA:");
					GridBagConstraints gbc_lblNewLabel_219 = new GridBagConstraints();
					gbc_lblNewLabel_219.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_219.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_219.gridx = 2;
					gbc_lblNewLabel_219.gridy = 9;
					pnlIpSec.add(lblNewLabel_219, gbc_lblNewLabel_219);
				}
				{
					combIpSecEpea = new JComboBox<String>();
					// Index 0 (Not Specified) is stored as -1 and the others shift down by one,
					// e.g. AES128 at index 3 becomes vpnSetup.ipsecEpea = 2.
					combIpSecEpea.setModel(new DefaultComboBoxModel<String>(new String[] {"Not Specified", "DES", "3DES", "AES128", "AES192", "AES256"}));
					GridBagConstraints gbc_combIpSecEpea = new GridBagConstraints();
					gbc_combIpSecEpea.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecEpea.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecEpea.gridx = 3;
					gbc_combIpSecEpea.gridy = 9;
					pnlIpSec.add(combIpSecEpea, gbc_combIpSecEpea);
				}
				{
					JLabel lblNewLabel_220 = new JLabel("EPHash:");
					GridBagConstraints gbc_lblNewLabel_220 = new GridBagConstraints();
					gbc_lblNewLabel_220.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_220.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_220.gridx = 0;
					gbc_lblNewLabel_220.gridy = 10;
					pnlIpSec.add(lblNewLabel_220, gbc_lblNewLabel_220);
				}
				{
					combIpSecEphash = new JComboBox<String>();
					// Same minus-one mapping: Not Specified is -1, SHA1 at index 1 is stored as 0
					// and MD5 as 1.
					combIpSecEphash.setModel(new DefaultComboBoxModel<String>(new String[] {"Not Specified", "SHA1", "MD5"}));
					GridBagConstraints gbc_combIpSecEphash = new GridBagConstraints();
					gbc_combIpSecEphash.insets = new Insets(0, 0, 5, 5);
					gbc_combIpSecEphash.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecEphash.gridx = 1;
					gbc_combIpSecEphash.gridy = 10;
					pnlIpSec.add(combIpSecEphash, gbc_combIpSecEphash);
				}
				{
					JLabel lblNewLabel_221 = new JLabel("DH Group:");
					GridBagConstraints gbc_lblNewLabel_221 = new GridBagConstraints();
					gbc_lblNewLabel_221.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_221.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_221.gridx = 2;
					gbc_lblNewLabel_221.gridy = 10;
					pnlIpSec.add(lblNewLabel_221, gbc_lblNewLabel_221);
				}
				{
					combIpSecDhGroup = new JComboBox<String>();
					// Stored as index minus one, so Not Specified is -1 and Group 14 (modp2048) at
					// index 4 becomes vpnSetup.ipsecDh = 3; the stored number is a list position,
					// not the group number.
					combIpSecDhGroup.setModel(new DefaultComboBoxModel<String>(new String[] {"Not Specified", "Group 1 (modp768)", "Group 2 (modp1024)", "Group 5 (modp1536)", "Group 14 (modp2048)", "Group 15 (modp3072)", "Group 16 (modp4096)", "Group 17 (modp6144)", "Group 18 (modp8192)"}));
					GridBagConstraints gbc_combIpSecDhGroup = new GridBagConstraints();
					gbc_combIpSecDhGroup.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecDhGroup.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecDhGroup.gridx = 3;
					gbc_combIpSecDhGroup.gridy = 10;
					pnlIpSec.add(combIpSecDhGroup, gbc_combIpSecDhGroup);
				}
				{
					JLabel lblNewLabel_222 = new JLabel("ILT:");
					GridBagConstraints gbc_lblNewLabel_222 = new GridBagConstraints();
					gbc_lblNewLabel_222.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_222.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_222.gridx = 0;
					gbc_lblNewLabel_222.gridy = 11;
					pnlIpSec.add(lblNewLabel_222, gbc_lblNewLabel_222);
				}
				{
					txtIpSecIlt = new JTextField();
					// Initial text; ipsecViewUpdate replaces it with vpnSetup.ipsecIlt.
					txtIpSecIlt.setText("28800");
					txtIpSecIlt.setColumns(10);
					GridBagConstraints gbc_txtIpSecIlt = new GridBagConstraints();
					gbc_txtIpSecIlt.insets = new Insets(0, 0, 5, 5);
					gbc_txtIpSecIlt.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtIpSecIlt.gridx = 1;
					gbc_txtIpSecIlt.gridy = 11;
					pnlIpSec.add(txtIpSecIlt, gbc_txtIpSecIlt);
				}
				{
					JLabel lblNewLabel_223 = new JLabel("IPEA:");
					GridBagConstraints gbc_lblNewLabel_223 = new GridBagConstraints();
					gbc_lblNewLabel_223.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_223.insets = new Insets(0, 5, 5, 5);
					gbc_lblNewLabel_223.gridx = 2;
					gbc_lblNewLabel_223.gridy = 11;
					pnlIpSec.add(lblNewLabel_223, gbc_lblNewLabel_223);
				}
				{
					combIpSecIpea = new JComboBox<String>();
					// Same list and minus-one mapping as EPEA, stored in vpnSetup.ipsecIpea.
					combIpSecIpea.setModel(new DefaultComboBoxModel<String>(new String[] {"Not Specified", "DES", "3DES", "AES128", "AES192", "AES256"}));
					GridBagConstraints gbc_combIpSecIpea = new GridBagConstraints();
					gbc_combIpSecIpea.insets = new Insets(0, 0, 5, 0);
					gbc_combIpSecIpea.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecIpea.gridx = 3;
					gbc_combIpSecIpea.gridy = 11;
					pnlIpSec.add(combIpSecIpea, gbc_combIpSecIpea);
				}
				{
					JLabel lblNewLabel_224 = new JLabel("IPHash:");
					GridBagConstraints gbc_lblNewLabel_224 = new GridBagConstraints();
					gbc_lblNewLabel_224.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_224.insets = new Insets(0, 5, 0, 5);
					gbc_lblNewLabel_224.gridx = 0;
					gbc_lblNewLabel_224.gridy = 12;
					pnlIpSec.add(lblNewLabel_224, gbc_lblNewLabel_224);
				}
				{
					combIpSecIphash = new JComboBox<String>();
					// Same list and minus-one mapping as EPHash, stored in vpnSetup.ipsecIphash.
					combIpSecIphash.setModel(new DefaultComboBoxModel<String>(new String[] {"Not Specified", "SHA1", "MD5"}));
					GridBagConstraints gbc_combIpSecIphash = new GridBagConstraints();
					gbc_combIpSecIphash.insets = new Insets(0, 0, 0, 5);
					gbc_combIpSecIphash.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecIphash.gridx = 1;
					gbc_combIpSecIphash.gridy = 12;
					pnlIpSec.add(combIpSecIphash, gbc_combIpSecIphash);
				}
				{
					JLabel lblNewLabel_225 = new JLabel("IPEP:");
					GridBagConstraints gbc_lblNewLabel_225 = new GridBagConstraints();
					gbc_lblNewLabel_225.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_225.insets = new Insets(0, 5, 0, 5);
					gbc_lblNewLabel_225.gridx = 2;
					gbc_lblNewLabel_225.gridy = 12;
					pnlIpSec.add(lblNewLabel_225, gbc_lblNewLabel_225);
				}
				{
					combIpSecIpep = new JComboBox<String>();
					// ESP at 0 and AH at 1, stored without offset; this bottom-right widget has no
					// insets.
					combIpSecIpep.setModel(new DefaultComboBoxModel<String>(new String[] {"ESP", "AH"}));
					GridBagConstraints gbc_combIpSecIpep = new GridBagConstraints();
					gbc_combIpSecIpep.fill = GridBagConstraints.HORIZONTAL;
					gbc_combIpSecIpep.gridx = 3;
					gbc_combIpSecIpep.gridy = 12;
					pnlIpSec.add(combIpSecIpep, gbc_combIpSecIpep);
				}
			}
		}
		{
			// The button row lies outside contentPanel, so it stays at the bottom whatever the tab
			// pane's size.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				// confirm runs first so vpnSetup already holds the edited values when
				// setVisible(false) releases the modal caller, which then sees confirmed set.
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						confirm();
						confirmed = true;
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// As the root pane's default button, OK also fires on Enter, running the same
				// confirm path.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				// Cancel leaves vpnSetup untouched; any edits stay only in the widgets.
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						confirmed = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		// Must run last: it reads and writes every widget field and calls combVpnTypeChanged,
		// which needs tabbedPane and both panels to exist.
		_init();
	}
	/**
	 * Loads the device settings into the widgets and applies the enable rules; called once at the
	 * end of the constructor.
	 */
	private void _init() {
		// setSelectedIndex throws IllegalArgumentException for a stored type outside -1..4, and
		// fires an ItemEvent only when the index actually changes, so a stored 0 never reaches the
		// listener.
		combVpnType.setSelectedIndex(device.vpnSetup.type);
		// Called explicitly for that no-change case. It runs before the two view updates so each
		// parent combo's enabled state is in place when they re-run the dependent handlers.
		combVpnTypeChanged();
		l2tpViewUpdate();
		ipsecViewUpdate();
	}
	/**
	 * Copies the first-tab values from vpnSetup into the widgets. Each stored combo value is used
	 * directly as an index, so it must lie within the combo's item count, or be -1 to clear the
	 * selection.
	 */
	private void l2tpViewUpdate() {
		txtL2TPServer.setText(device.vpnSetup.l2tpServer);
		txtL2TPUserName.setText(device.vpnSetup.l2tpUserName);
		txtL2TPPassword.setText(device.vpnSetup.l2tpPwd);
		combL2TPDRT.setSelectedIndex( device.vpnSetup.l2tpDrt);
		combL2TPDhcp.setSelectedIndex( device.vpnSetup.l2tpIpm);
		// Explicit call because setSelectedIndex fires no event when the index is unchanged; the
		// keep-alive and MPPE handlers below are called for the same reason.
		combL2TPDhcpChanged();
		txtL2TPIpAddr.setText(device.vpnSetup.l2tpLip);
		txtL2TPMask.setText(device.vpnSetup.l2tpMask);
		txtL2TPGateway.setText(device.vpnSetup.l2tpGateway);
		combL2TPKeepAlive.setSelectedIndex( device.vpnSetup.l2tpAlive);
		combL2TPKeepAliveChanged();
		// Numeric settings are shown by concatenating with an empty string, e.g. an interval of 30
		// appears as "30".
		txtL2TPKeepAlive.setText(device.vpnSetup.l2tpInterval + "");
		combL2TPMppe.setSelectedIndex( device.vpnSetup.l2tpMppe);
		combL2TPMppeChanged();
		// Set after combL2TPMppeChanged, which may already have locked this combo; setting its
		// index does not change that.
		combL2TPMppeStateful.setSelectedIndex( device.vpnSetup.l2tpStateful);
		txtL2TPTunnelId.setText(device.vpnSetup.l2tpTid);
		txtL2TPTunnelSec.setText(device.vpnSetup.l2tpTs);
		txtL2TPMtu.setText(device.vpnSetup.l2tpMtu + "");
		txtL2TPMru.setText(device.vpnSetup.l2tpMru + "");
		combL2TPAuth.setSelectedIndex( device.vpnSetup.l2tpAuth);
	}
	/**
	 * IPSec counterpart of l2tpViewUpdate; it calls no handler because no IPSec widget's enabled
	 * state depends on another IPSec widget.
	 */
	private void ipsecViewUpdate() {
		txtIpSecName.setText(device.vpnSetup.ipsecName);
		txtIpSecServer.setText(device.vpnSetup.ipsecServer);
		combIpSecTransMode.setSelectedIndex( device.vpnSetup.ipsecTransMode);
		combIpSecNetworkMode.setSelectedIndex( device.vpnSetup.ipsecNetworkMode);		
		txtIpSecLocalSubnet.setText(device.vpnSetup.ipsecLSubnet);
		txtIpSecLocalId.setText(device.vpnSetup.ipsecLId);
		txtIpSecRemoteSubnet.setText(device.vpnSetup.ipsecRSubnet);
		txtIpSecRemoteId.setText(device.vpnSetup.ipsecRId);
		combIpSecAutoConnect.setSelectedIndex( device.vpnSetup.ipsecAuto);
		combIpSecDebugInfo.setSelectedIndex( device.vpnSetup.ipsecDbg);
		combIpSecPFS.setSelectedIndex( device.vpnSetup.ipsecPfs);
		combIpSecNat.setSelectedIndex( device.vpnSetup.ipsecNat);
		combIpSecIpComp.setSelectedIndex( device.vpnSetup.ipsecIpComp);
		// Numeric DPD values are shown as decimal text and parsed back in confirm.
		txtIpSecDPD.setText(device.vpnSetup.ipsecDpd + "");
		txtIpSecDPDTimeout.setText(device.vpnSetup.ipsecDpdto + "");
		combIpSecAggressive.setSelectedIndex(device.vpnSetup.ipsecAM);			
		// Any nonzero ipsecAType shows Certification; after OK it is written back as 1, so a
		// stored 2 comes back as 1.
		combIpSecCryptMode.setSelectedIndex(device.vpnSetup.ipsecAType == 0 ? 0 : 1);
		txtIpSecCryptKey.setText(device.vpnSetup.ipsecKey);
		txtIpSecElt.setText(device.vpnSetup.ipsecElt + "");
		// The +1 undoes the -1 offset used in confirm: a stored -1 selects Not Specified at index
		// 0 and a stored 0 selects DES.
		combIpSecEpea.setSelectedIndex( device.vpnSetup.ipsecEpea + 1);
		combIpSecEphash.setSelectedIndex( device.vpnSetup.ipsecEphash + 1);
		combIpSecDhGroup.setSelectedIndex( device.vpnSetup.ipsecDh + 1);
		txtIpSecIlt.setText(device.vpnSetup.ipsecIlt + "");
		combIpSecIpea.setSelectedIndex( device.vpnSetup.ipsecIpea + 1);
		combIpSecIphash.setSelectedIndex( device.vpnSetup.ipsecIphash + 1);
		combIpSecIpep.setSelectedIndex( device.vpnSetup.ipsecIpep);
	}
	/**
	 * Writes every widget into vpnSetup regardless of which panels are enabled, so values on
	 * locked tabs are saved as currently displayed. Called only from the OK button, before
	 * confirmed is set.
	 */
	private void confirm() {
		// Stored as the raw index 0..4, the inverse of the setSelectedIndex call in _init.
		device.vpnSetup.type = combVpnType.getSelectedIndex();
		device.vpnSetup.l2tpServer = txtL2TPServer.getText();
		device.vpnSetup.l2tpUserName = txtL2TPUserName.getText();
		device.vpnSetup.l2tpPwd = txtL2TPPassword.getText();
		device.vpnSetup.l2tpDrt = combL2TPDRT.getSelectedIndex();
		device.vpnSetup.l2tpIpm = combL2TPDhcp.getSelectedIndex();
		device.vpnSetup.l2tpLip = txtL2TPIpAddr.getText();
		device.vpnSetup.l2tpMask = txtL2TPMask.getText();
		device.vpnSetup.l2tpGateway = txtL2TPGateway.getText();
		device.vpnSetup.l2tpAlive = combL2TPKeepAlive.getSelectedIndex();
		// Numeric fields go through EUtil.strToi; how it treats empty or non-numeric text decides
		// what gets stored.
		device.vpnSetup.l2tpInterval = EUtil.strToi(txtL2TPKeepAlive.getText());
		device.vpnSetup.l2tpMppe = combL2TPMppe.getSelectedIndex();
		device.vpnSetup.l2tpStateful = combL2TPMppeStateful.getSelectedIndex();
		device.vpnSetup.l2tpTid = txtL2TPTunnelId.getText();
		device.vpnSetup.l2tpTs = txtL2TPTunnelSec.getText();
		// MTU and MRU are parsed the same way as the keep-alive interval.
		device.vpnSetup.l2tpMtu = EUtil.strToi(txtL2TPMtu.getText());
		device.vpnSetup.l2tpMru = EUtil.strToi(txtL2TPMru.getText());
		device.vpnSetup.l2tpAuth = combL2TPAuth.getSelectedIndex();
		device.vpnSetup.ipsecName = txtIpSecName.getText();
		device.vpnSetup.ipsecServer = txtIpSecServer.getText();
		device.vpnSetup.ipsecTransMode = combIpSecTransMode.getSelectedIndex();
		device.vpnSetup.ipsecNetworkMode = combIpSecNetworkMode.getSelectedIndex();
		device.vpnSetup.ipsecLSubnet = txtIpSecLocalSubnet.getText();
		device.vpnSetup.ipsecLId = txtIpSecLocalId.getText();
		device.vpnSetup.ipsecRSubnet = txtIpSecRemoteSubnet.getText();
		device.vpnSetup.ipsecRId = txtIpSecRemoteId.getText();
		device.vpnSetup.ipsecAuto = combIpSecAutoConnect.getSelectedIndex();
		device.vpnSetup.ipsecDbg = combIpSecDebugInfo.getSelectedIndex();
		device.vpnSetup.ipsecPfs = combIpSecPFS.getSelectedIndex();
		device.vpnSetup.ipsecNat = combIpSecNat.getSelectedIndex();
		device.vpnSetup.ipsecIpComp = combIpSecIpComp.getSelectedIndex();
		device.vpnSetup.ipsecDpd = EUtil.strToi(txtIpSecDPD.getText());
		device.vpnSetup.ipsecDpdto = EUtil.strToi(txtIpSecDPDTimeout.getText());
		device.vpnSetup.ipsecAM = combIpSecAggressive.getSelectedIndex();
		// Collapses the crypt mode to 0 (PSK) or 1 (Certification).
		device.vpnSetup.ipsecAType = combIpSecCryptMode.getSelectedIndex() == 0 ? 0 : 1;
		device.vpnSetup.ipsecKey = txtIpSecCryptKey.getText();
		device.vpnSetup.ipsecElt = EUtil.strToi(txtIpSecElt.getText());
		// Index minus one: Not Specified (0) is stored as -1 and DES (1) as 0; the other hash,
		// encryption and DH group combos below follow the same rule.
		device.vpnSetup.ipsecEpea = combIpSecEpea.getSelectedIndex() - 1;
		device.vpnSetup.ipsecEphash = combIpSecEphash.getSelectedIndex() - 1;
		device.vpnSetup.ipsecDh = combIpSecDhGroup.getSelectedIndex() - 1;
		device.vpnSetup.ipsecIlt = EUtil.strToi(txtIpSecIlt.getText());
		device.vpnSetup.ipsecIpea = combIpSecIpea.getSelectedIndex() - 1;
		device.vpnSetup.ipsecIphash = combIpSecIphash.getSelectedIndex() - 1;
		// ESP/AH index is stored without offset, matching ipsecViewUpdate.
		device.vpnSetup.ipsecIpep = combIpSecIpep.getSelectedIndex();
	}
	/**
	 * Maps the VPN type to a tab selection, tab pane enablement and panel enable flags. Each
	 * branch selects a tab, then calls pnlL2TPEnable with an ispptp flag that also decides the tab
	 * 0 title.
	 */
	private void combVpnTypeChanged() {
		// An index of -1 (no selection) matches no branch and leaves the current state unchanged.
		int idx = combVpnType.getSelectedIndex();
		if (idx == 0) {
			tabbedPane.setSelectedIndex(0);
			// The tab is chosen before the pane is disabled; a disabled JTabbedPane ignores tab
			// clicks, so the user stays on the tab that fits the type while programmatic selection
			// still works.
			tabbedPane.setEnabled(false);
			// None: both panels are locked; ispptp true only sets the tab 0 title to PPTP.
			pnlL2TPEnable(false, true);
			pnlIPSecEnable(false);
		} else if (idx == 1 || idx == 2) {
			tabbedPane.setSelectedIndex(0);
			tabbedPane.setEnabled(false);
			pnlL2TPEnable(true, idx == 1);
			pnlIPSecEnable(false);
		} else if (idx == 3) {
			tabbedPane.setSelectedIndex(1);
			tabbedPane.setEnabled(false);
			pnlL2TPEnable(false, true);
			pnlIPSecEnable(true);
		} else if (idx == 4) {
			tabbedPane.setSelectedIndex(0);
			tabbedPane.setEnabled(true);
			pnlL2TPEnable(true, false);
			pnlIPSecEnable(true);
		}
	}
	/**
	 * b turns the whole first tab on or off; ispptp picks the tab title and which
	 * protocol-specific widgets follow b. JPanel.setEnabled does not reach child components, so
	 * each widget is switched one by one.
	 */
	private void pnlL2TPEnable(boolean b, boolean ispptp) {
		pnlL2tp.setEnabled(b);
		tabbedPane.setTitleAt(0, ispptp ? "PPTP" : "L2TP");
		EUtil.textEnable(txtL2TPServer, b);
		EUtil.textEnable(txtL2TPUserName, b);
		EUtil.textEnable(txtL2TPPassword, b);
		combL2TPDhcp.setEnabled(b);
		combL2TPDRT.setEnabled(b);
		combL2TPKeepAlive.setEnabled(b);
		EUtil.textEnable(txtL2TPIpAddr, b);
		EUtil.textEnable(txtL2TPMask, b);
		EUtil.textEnable(txtL2TPGateway, b);
		EUtil.textEnable(txtL2TPKeepAlive, b);
		combL2TPAuth.setEnabled(b);
		// & of two booleans: the MPPE combos are usable only when b is true and the mode is PPTP;
		// L2TP+IPSec passes (true, false) and leaves them locked.
		combL2TPMppe.setEnabled(b & ispptp);
		combL2TPMppeStateful.setEnabled(b & ispptp);
		EUtil.textEnable(txtL2TPMtu, b);
		EUtil.textEnable(txtL2TPMru, b);
		EUtil.textEnable(txtL2TPTunnelId, b & !ispptp);
		EUtil.textEnable(txtL2TPTunnelSec, b & !ispptp);
		// The handlers run last because the lines above set the parent combos' enabled state and
		// enabled the dependent fields from b alone; they re-lock the static IP fields when DHCP
		// is Enable, the interval when keep-alive is Disable, and MPPE Stateful when MPPE is None
		// or locked.
		combL2TPDhcpChanged();
		combL2TPKeepAliveChanged();
		combL2TPMppeChanged();
	}
	/**
	 * Sets every IPSec widget to b; no follow-up handler is needed because none of them depends on
	 * another.
	 */
	private void pnlIPSecEnable(boolean b) {
		pnlIpSec.setEnabled(b);
		EUtil.textEnable(txtIpSecName, b);
		EUtil.textEnable(txtIpSecServer, b);
		combIpSecTransMode.setEnabled(b);
		combIpSecNetworkMode.setEnabled(b);
		EUtil.textEnable(txtIpSecLocalSubnet, b);
		EUtil.textEnable(txtIpSecLocalId, b);
		EUtil.textEnable(txtIpSecRemoteSubnet, b);
		EUtil.textEnable(txtIpSecRemoteId, b);
		combIpSecAutoConnect.setEnabled(b);
		combIpSecDebugInfo.setEnabled(b);
		combIpSecPFS.setEnabled(b);
		combIpSecNat.setEnabled(b);
		combIpSecIpComp.setEnabled(b);
		EUtil.textEnable(txtIpSecDPD, b);
		EUtil.textEnable(txtIpSecDPDTimeout, b);
		combIpSecAggressive.setEnabled(b);
		combIpSecCryptMode.setEnabled(b);
		EUtil.textEnable(txtIpSecCryptKey, b);
		EUtil.textEnable(txtIpSecElt, b);
		combIpSecEpea.setEnabled(b);
		combIpSecEphash.setEnabled(b);
		combIpSecDhGroup.setEnabled(b);
		EUtil.textEnable(txtIpSecIlt, b);
		combIpSecIpea.setEnabled(b);
		combIpSecIphash.setEnabled(b);
		combIpSecIpep.setEnabled(b);
	}
	/**
	 * Index 1 ("Enable") means the address comes from DHCP, so the static IP, mask and gateway
	 * fields are locked. Any other index unlocks them while the DHCP combo is enabled.
	 */
	private void combL2TPDhcpChanged() {
		int idx = combL2TPDhcp.getSelectedIndex();
		// The isEnabled test makes a locked DHCP combo lock the fields too: with type None,
		// Disable at index 0 still leaves IP, mask and gateway uneditable.
		if (idx == 1 || !combL2TPDhcp.isEnabled()){
			EUtil.textEnable(txtL2TPIpAddr, false);
			EUtil.textEnable(txtL2TPMask, false);
			EUtil.textEnable(txtL2TPGateway, false);
		}
		else{
			EUtil.textEnable(txtL2TPIpAddr, true);
			EUtil.textEnable(txtL2TPMask, true);
			EUtil.textEnable(txtL2TPGateway, true);
		}
	}
	/**
	 * The interval field is editable only when keep-alive is Enable (index 1) and its combo is
	 * enabled; PPTP with Disable keeps the field locked, though confirm still saves its text.
	 */
	private void combL2TPKeepAliveChanged() {
		int idx = combL2TPKeepAlive.getSelectedIndex();
		if (idx == 0 || !combL2TPKeepAlive.isEnabled())
			EUtil.textEnable(txtL2TPKeepAlive, false);
		else
			EUtil.textEnable(txtL2TPKeepAlive, true);
	}
	/**
	 * MPPE Stateful is usable only while the MPPE combo is enabled (PPTP mode) and a level other
	 * than None is chosen; PPTP with MPPE-128 enables it, while L2TP locks it whatever the MPPE
	 * index.
	 */
	private void combL2TPMppeChanged() {
		if (!combL2TPMppe.isEnabled() || combL2TPMppe.getSelectedIndex() == 0)
			combL2TPMppeStateful.setEnabled(false);
		else
			combL2TPMppeStateful.setEnabled(true);
	}
}
