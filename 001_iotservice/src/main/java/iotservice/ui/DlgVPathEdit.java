/*
 * Builds a modal Swing dialog that creates one virtual path for the device whose MAC it receives:
 * a virtual COM port, a custom socket pass-through, a device-to-device link or a virtual network.
 * The constructor lays out one tab per kind and then calls init, which fills the route and device
 * lists and sets the checkbox states from the device's locality and capabilities. Each Confirm
 * button runs a validator and builder: addVCom, addVThrough, addVPathD2D or addVNet. Each builder
 * checks the inputs, shows a waiting view and sends the path to the device asynchronously. Its
 * callback stores the result in newVPath and hides the dialog through the static instance. Cancel
 * leaves newVPath null on every tab except D2D.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevManager;
import iotservice.device.DevSerial;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VComDriverService;
import iotservice.device.vpath.VNet;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;
import iotservice.device.vpath.VcomEnum;
import iotservice.itf.ItfManager;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.HostAddr;
import util.Lang;

/**
 * Because the dialog is modal, setVisible(true) blocks the caller until one of the handlers hides
 * it, after which the caller can read newVPath.
 */
public class DlgVPathEdit extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JTextField txtVComName;
	private JComboBox<String> combVComSerialPort;
	private JComboBox<String> combVComRout;
	private JTextField txtVThName;
	private JComboBox<String> combVThProto;
	private JTextField txtVThServAddr;
	private JTextField txtVThServPort;
	private JComboBox<String> combVThRout;
	private JTextField txtD2DSockName;
	private JComboBox<String> combDevSelect;
	JTextArea txtD2DMacList; 
	private JComboBox<String> combD2DRout;
	private String devMac;
	/**
	 * Set in the constructor so that asynchronous callbacks and alerts can reach the open dialog.
	 * A second dialog replaces the reference.
	 */
	public static DlgVPathEdit instance=null;
	/**
	 * Result of the dialog: the VPath that was added, or null after cancel or failure.
	 */
	public VPath newVPath=null;
	private JTextField txtLocalPort;
	private JCheckBox chckVcomHighThroughput;
	private JCheckBox chckVthHighThroughput;
	/**
	 * High-throughput state shared by the VCom and VThrough checkboxes: 0 means unsupported, 1
	 * means supported but not yet authorized, 2 means authorized. Once one tab passes the
	 * whitelist check and moves the state from 1 to 2, the other tab skips that check.
	 */
	private int plcSupport=0;
	private JTextField txtVNetName;
	private JTextField txtDTUIp;
	private JTextField txtVNetIp;
	private JTextField txtPLCIp;
	private JTextField txtVNetMask;
	private JCheckBox chckVnetHighThroughput;
	private JCheckBox chckVComTcp;
	private JCheckBox chckVthTcp;
		
	/**
	 * Create the dialog.
	 */
	public DlgVPathEdit(Rectangle bounds, String devMac){
		
		// Assigned before any widget exists, so handlers that use instance.getBounds() always find
		// this dialog.
		instance = this;
		this.devMac = devMac;
		
		setTitle(Lang.VPATHEDIT[Lang.lang]);
		setResizable(false);
		setModal(true);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));

		setBounds(100, 100, 436, 335);
		// Re-centres the fixed 436x335 frame on the centre of the caller's bounds, using
		// EUtil.uiBoundFit.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(0, 0, 418, 299);
		contentPanel.add(tabbedPane);
		
		JPanel pnlVCom = new JPanel();
		tabbedPane.addTab(Lang.VCOM[Lang.lang], null, pnlVCom, null);
		pnlVCom.setLayout(null);
		
		JLabel lblVcomName = new JLabel(Lang.VCOMNAME[Lang.lang]+":");
		lblVcomName.setBounds(24, 15, 95, 18);
		pnlVCom.add(lblVcomName);
		
		txtVComName = new JTextField();
		txtVComName.setBounds(133, 12, 266, 24);
		pnlVCom.add(txtVComName);
		txtVComName.setColumns(10);
		
		JLabel lblSerailPort = new JLabel(Lang.SERIALPORT[Lang.lang]+":");
		lblSerailPort.setBounds(24, 52, 105, 18);
		pnlVCom.add(lblSerailPort);
		
		// Lists "COM1" to "COM1000". vcomDriverCB later relabels the entries that are in use, and
		// addVCom rejects any relabelled entry.
		String[] comList = comListGenerate();
		combVComSerialPort = new JComboBox<String>();
		combVComSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
		combVComSerialPort.setBounds(247, 49, 152, 24);
		pnlVCom.add(combVComSerialPort);
		
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblRout.setBounds(24, 92, 105, 18);
		pnlVCom.add(lblRout);
		
		combVComRout = new JComboBox<String>();
		combVComRout.setBounds(247, 89, 152, 24);
		pnlVCom.add(combVComRout);
		
		JButton btnVComCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnVComCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newVPath = null;
				setVisible(false);
			}
		});
		btnVComCancel.setBounds(286, 227, 113, 27);
		pnlVCom.add(btnVComCancel);
		
		JButton btnVComConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnVComConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				/********comThrough***************************************/
				addVCom();
			}
		});
		btnVComConfirm.setBounds(159, 227, 113, 27);
		pnlVCom.add(btnVComConfirm);
		
		chckVcomHighThroughput = new JCheckBox(Lang.HIGHTHROUGHPUT[Lang.lang]);
		// ActionListener fires after the checkbox toggles, so isSelected() shows the new state.
		// Unchecking needs no checks.
		chckVcomHighThroughput.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				if(chckVcomHighThroughput.isSelected()){
					// In state 1, a MAC that is not on the whitelist gets an authorization alert
					// and is unchecked. A whitelisted MAC moves the shared state to 2, so later
					// clicks skip the check. In state 0 the box is unchecked and disabled. In
					// state 2 the box stays checked.
					if(plcSupport==1){
						if(VPath.plcWhiteList(devMac)==false){
							DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.NEEDAUTHOR[Lang.lang], null);
							dlg.setVisible(true);
							chckVcomHighThroughput.setSelected(false);
							return;
						}
						plcSupport=2;
					}else if(plcSupport==0){
						chckVcomHighThroughput.setSelected(false);
						chckVcomHighThroughput.setEnabled(false);
					}
				}
			}
		});
		chckVcomHighThroughput.setBounds(24, 196, 375, 27);
		pnlVCom.add(chckVcomHighThroughput);
		
		chckVComTcp = new JCheckBox(Lang.LOCALTCP[Lang.lang]);
		chckVComTcp.setBounds(24, 164, 375, 27);
		pnlVCom.add(chckVComTcp);
		
		JPanel pnlVThrough = new JPanel();
		tabbedPane.addTab(Lang.VTHROUGH[Lang.lang], null, pnlVThrough, null);
		pnlVThrough.setLayout(null);
		
		JLabel lblVthoughName = new JLabel(Lang.VTHNAME[Lang.lang]+":");
		lblVthoughName.setBounds(24, 13, 95, 18);
		pnlVThrough.add(lblVthoughName);
		
		txtVThName = new JTextField();
		txtVThName.setColumns(10);
		txtVThName.setBounds(148, 10, 251, 24);
		pnlVThrough.add(txtVThName);
		
		JButton btnVThConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnVThConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/********User defined serail Through***************************************/
				addVThrough();
			}
		});
		btnVThConfirm.setBounds(159, 232, 113, 27);
		pnlVThrough.add(btnVThConfirm);
		
		JButton btnVThCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnVThCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newVPath = null;
				setVisible(false);
			}
		});
		btnVThCancel.setBounds(286, 232, 113, 27);
		pnlVThrough.add(btnVThCancel);
		
		JLabel lblSockProtocol = new JLabel(Lang.PROTO[Lang.lang]+":");
		lblSockProtocol.setBounds(24, 44, 118, 18);
		pnlVThrough.add(lblSockProtocol);
		
		combVThProto = new JComboBox<String>();
		// The index order matters: addVThrough maps index 0, 1 and 2 to connection types 0, 1 and
		// 2, and the listener below keys on the same indexes.
		combVThProto.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP-SERVER", "TCP-CLIENT", "UDP"}));
		combVThProto.setBounds(247, 41, 152, 24);
		// The server address is editable for TCP-CLIENT (1) and UDP (2). The local port is
		// editable only for UDP. For example, picking UDP enables both fields, and going back to
		// TCP-SERVER disables both.
		combVThProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int type = combVThProto.getSelectedIndex();
				if(type==1 || type==2)
					EUtil.textEnable(txtVThServAddr);
				else
					EUtil.textDisable(txtVThServAddr);
				
				if(type==2)
					EUtil.textEnable(txtLocalPort);
				else
					EUtil.textDisable(txtLocalPort);
			}
		});
		pnlVThrough.add(combVThProto);
	
		JLabel lblServerAddress = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblServerAddress.setBounds(24, 75, 129, 18);
		pnlVThrough.add(lblServerAddress);
		
		txtVThServAddr = new JTextField();
		txtVThServAddr.setColumns(10);
		txtVThServAddr.setBounds(142, 72, 257, 24);
		// Starts disabled to match the default selection, TCP-SERVER, because the item listener
		// only runs on a change.
		EUtil.textDisable(txtVThServAddr);
		pnlVThrough.add(txtVThServAddr);
		
		JLabel lblServerPort = new JLabel(Lang.SERVPORT[Lang.lang]+":");
		lblServerPort.setBounds(24, 106, 113, 18);
		pnlVThrough.add(lblServerPort);
		
		txtVThServPort = new JTextField();
		txtVThServPort.setColumns(10);
		txtVThServPort.setBounds(142, 103, 69, 24);
		pnlVThrough.add(txtVThServPort);
		
		JLabel lblVthRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblVthRout.setBounds(24, 137, 105, 18);
		pnlVThrough.add(lblVthRout);
		
		combVThRout = new JComboBox<String>();
		combVThRout.setBounds(247, 134, 152, 24);
		pnlVThrough.add(combVThRout);
		
		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang]+":");
		lblLocalPort.setBounds(231, 106, 95, 18);
		pnlVThrough.add(lblLocalPort);
		
		// Disabled and read-only until UDP is chosen. addVThrough still parses whatever text it
		// holds.
		txtLocalPort = new JTextField();
		txtLocalPort.setEnabled(false);
		txtLocalPort.setEditable(false);
		txtLocalPort.setColumns(10);
		txtLocalPort.setBounds(330, 103, 69, 24);
		pnlVThrough.add(txtLocalPort);
		
		chckVthHighThroughput = new JCheckBox(Lang.HIGHTHROUGHPUT[Lang.lang]);
		// Same authorization logic as the VCom checkbox, acting on the shared plcSupport state.
		chckVthHighThroughput.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				if(chckVthHighThroughput.isSelected()){
					if(plcSupport==1){
						if(VPath.plcWhiteList(devMac)==false){
							DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.NEEDAUTHOR[Lang.lang], null);
							dlg.setVisible(true);
							chckVthHighThroughput.setSelected(false);
							return;
						}
						plcSupport=2;
					}else if(plcSupport==0){
						chckVthHighThroughput.setSelected(false);
						chckVthHighThroughput.setEnabled(false);
					}
				}
			}
		});
		chckVthHighThroughput.setBounds(24, 196, 375, 27);
		pnlVThrough.add(chckVthHighThroughput);
		
		chckVthTcp = new JCheckBox(Lang.LOCALTCP[Lang.lang]);
		chckVthTcp.setBounds(24, 164, 375, 27);
		pnlVThrough.add(chckVthTcp);
	
		//**************** D2D virtual Path ****************			
		JPanel pnlD2D = new JPanel();
		// The D2D panel is always built, but it becomes a tab only when the bridge is connected,
		// so its confirm button is reachable only in that case.
		ItfManager itfMan = ItfManager.sharedInstance();
		if(itfMan.isBridgeConnected()==true)
			tabbedPane.addTab(Lang.VPD2D[Lang.lang], null, pnlD2D, null);
		
		pnlD2D.setLayout(null);
		
		JLabel lblD2DName = new JLabel(Lang.D2DNAME[Lang.lang]+":");
		lblD2DName.setBounds(24, 16, 95, 18);
		pnlD2D.add(lblD2DName);
		
		txtD2DSockName = new JTextField();
		txtD2DSockName.setColumns(10);
		txtD2DSockName.setBounds(167, 13, 232, 24);
		pnlD2D.add(txtD2DSockName);
		
		JButton btnD2DConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnD2DConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				addVPathD2D();
			}
		});
		btnD2DConfirm.setBounds(159, 227, 113, 27);
		pnlD2D.add(btnD2DConfirm);
		
		JButton btnD2DCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnD2DCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnD2DCancel.setBounds(286, 227, 113, 27);
		pnlD2D.add(btnD2DCancel);
		
		JLabel lblD2DRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblD2DRout.setBounds(24, 152, 105, 18);
		pnlD2D.add(lblD2DRout);
		
		combD2DRout = new JComboBox<String>();
		combD2DRout.setBounds(247, 149, 152, 24);
		pnlD2D.add(combD2DRout);
		
		JLabel lblSelectDev = new JLabel(Lang.SELECTDEV[Lang.lang]+":");
		lblSelectDev.setBounds(24, 53, 95, 18);
		pnlD2D.add(lblSelectDev);
		
		combDevSelect = new JComboBox<String>();
		combDevSelect.setBounds(167, 50, 160, 24);
		pnlD2D.add(combDevSelect);
		
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Limits the target list to 32 entries. For example, a text "a;b" splits into 2
				// entries, while 32 existing entries block any further addition.
				String str = txtD2DMacList.getText();
				if(EUtil.isBlank(str)==false){
					int num = str.split(";").length;
					if(num>=32){
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTD2DMAXNUM[Lang.lang], null);
						dlg.setVisible(true);
						return;
					}
				}
				DevManager devMan = DevManager.sharedInstance();
				// Shadows the devMac field: this is the target device chosen in the selector, not
				// the device being edited. The leading empty entry is blank and adds nothing.
				final String devMac = (String) combDevSelect.getSelectedItem();
				if(EUtil.isBlank(devMac)==false){
					final Device dev = devMan.findDeviceByMac(devMac);
					if(dev!=null){
						// The waiting view is given 7000, longer than the 5000 passed to
						// doGetConfig, so the callback can hide it first.
						Waiting.showView(getBounds(), 7000, null, "");
						dev.doGetConfig(5000, new JcmdCB() {
							public void cb(int state){
								Waiting.hideView();
								if(state==0){
									// A target is appended only when its configuration was read
									// successfully (state 0) and isSocketFull reports room.
									// Entries are joined with ";", which addVPathD2D and
									// isSocketNameLegel split on.
									if(dev.isSocketFull()==false){
										String str = txtD2DMacList.getText();
										if(EUtil.isBlank(str)==false)
											str += ";";
										str += devMac;
										txtD2DMacList.setText(str);
									}else{
										System.out.println("Device Socket >=5");
									}
								}
							}
						});
					}
				}
			}
		});
		btnAdd.setBounds(335, 49, 64, 27);
		pnlD2D.add(btnAdd);
		
		// Created after the Add handler is defined. This is fine because the handler reads the
		// field only when clicked.
		txtD2DMacList = new JTextArea();
		txtD2DMacList.setLineWrap(true);
		txtD2DMacList.setBounds(24, 78, 375, 61);
		pnlD2D.add(txtD2DMacList);
		txtD2DMacList.setText("");

		//******************virtual network*****************
		JPanel pnlVNet = new JPanel();
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		// The VNet tab appears only for product IDs in the virtual-network series, and only when
		// the device has no existing type-3 path. The panel is still built, so init can fill its
		// fields.
		if(dev!=null && DevSerial.isInVnetSerial(dev.status.productID)){
			if(hasNoVnet(dev.status.mac))
				tabbedPane.addTab(Lang.VNET[Lang.lang], null, pnlVNet, null);
		}
		
		pnlVNet.setLayout(null);
		
		JLabel lblVnetName = new JLabel(Lang.VNETNAME[Lang.lang]+":");
		lblVnetName.setBounds(20, 16, 95, 18);
		pnlVNet.add(lblVnetName);
		
		txtVNetName = new JTextField();
		txtVNetName.setColumns(10);
		txtVNetName.setBounds(144, 13, 251, 24);
		pnlVNet.add(txtVNetName);
		
		JLabel lblDtuIp = new JLabel("DTU IP:");
		lblDtuIp.setBounds(20, 76, 129, 18);
		pnlVNet.add(lblDtuIp);
		
		txtDTUIp = new JTextField();
		txtDTUIp.setEditable(false);
		txtDTUIp.setColumns(10);
		txtDTUIp.setBounds(144, 73, 251, 24);
		pnlVNet.add(txtDTUIp);
		
		// This checkbox is never added to pnlVNet. addVNet still reads its isSelected() state.
		chckVnetHighThroughput = new JCheckBox(Lang.HIGHTHROUGHPUT[Lang.lang]);
		chckVnetHighThroughput.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				
			}
		});
		chckVnetHighThroughput.setBounds(20, 163, 375, 27);
		
		JButton btnVNetConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnVNetConfirm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				addVNet();
			}
		});
		btnVNetConfirm.setBounds(155, 195, 113, 27);
		pnlVNet.add(btnVNetConfirm);
		
		JButton btnVNetCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnVNetCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				newVPath = null;
				setVisible(false);
			}
		});
		btnVNetCancel.setBounds(282, 195, 113, 27);
		pnlVNet.add(btnVNetCancel);
		
		JLabel lblVnetIp = new JLabel(Lang.VNETIP[Lang.lang]);
		lblVnetIp.setBounds(20, 46, 129, 18);
		pnlVNet.add(lblVnetIp);
		
		txtVNetIp = new JTextField();
		txtVNetIp.setColumns(10);
		txtVNetIp.setBounds(144, 43, 251, 24);
		pnlVNet.add(txtVNetIp);
		
		JLabel lblPlcIp = new JLabel("PLC IP:");
		lblPlcIp.setBounds(20, 106, 129, 18);
		pnlVNet.add(lblPlcIp);
		
		txtPLCIp = new JTextField();
		txtPLCIp.setColumns(10);
		txtPLCIp.setBounds(144, 103, 251, 24);
		pnlVNet.add(txtPLCIp);
		
		JLabel lblMask = new JLabel(Lang.MASK[Lang.lang] + ":");
		lblMask.setBounds(20, 136, 129, 18);
		pnlVNet.add(lblMask);
		
		txtVNetMask = new JTextField();
		txtVNetMask.setEditable(false);
		txtVNetMask.setColumns(10);
		txtVNetMask.setBounds(144, 133, 251, 24);
		pnlVNet.add(txtVNetMask);
		
		// Runs last because init fills combos and checkboxes that must already exist. It
		// dereferences the device without a null check, so devMac must name a device known to
		// DevManager.
		init(devMac);
	}
	
	/**
	 * Returns false as soon as any path stored for the MAC has type 3. An empty list and a list
	 * without type 3 both return true.
	 */
	private boolean hasNoVnet(String mac){
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(mac);
		if( vpList.size()>0 ){
			for(int i=0; i<vpList.size(); i++){
				VPath vp = vpList.get(i);
				if(vp.type == 3)
					return false;
			}
			return true;
		}else{			
			return true;
		}
	}
	
	private void init(String devMac){
		//ROUT
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		// The VCom tab uses the UART route list. The VThrough and D2D tabs share the no-log list.
		// setSelectedIndex(0) throws on an empty model, so each list needs at least one entry. A
		// list with a single entry leaves that combo fixed and disabled.
		String[] strRout = DevHelper.getStrRoutUart(dev);
		combVComRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combVComRout.setSelectedIndex(0);
		if(strRout.length==1)
			combVComRout.setEnabled(false);
		
		strRout = DevHelper.getStrRoutNoLog(dev);
		combVThRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combVThRout.setSelectedIndex(0);
		if(strRout.length==1)
			combVThRout.setEnabled(false);
		
		combD2DRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combD2DRout.setSelectedIndex(0);
		if(strRout.length==1)
			combD2DRout.setEnabled(false);
		
		// Puts an empty string first so that no target is preselected, followed by the online MACs
		// that getOnlineMacList returns for this device.
		ArrayList<String> macArray = devMan.getOnlineMacList(devMac);
		String[] strMacList = new String[macArray.size()+1];
		strMacList[0] = "";
		for(int i=0; i<macArray.size(); i++)
			strMacList[i+1] = macArray.get(i);
		combDevSelect.setModel(new DefaultComboBoxModel<String>(strMacList));
		combDevSelect.setSelectedIndex(0);
		
		// Requests the virtual COM enumeration. The list that vcomDriverCB receives is what
		// relabels the serial-port combo.
		VComDriverService vcomDriver = VComDriverService.sharedInstance();
		vcomDriver.driverEnumSend();	
		
		// The local-TCP option is checked and enabled only for a local device whose product ID and
		// software version support high throughput. Otherwise it is cleared and locked.
		if( (dev.isLocal) && DevType.supportHighThroughPut(dev.status.productID, dev.status.swVer)){
			chckVComTcp.setSelected(true);
			chckVComTcp.setEnabled(true);
			chckVthTcp.setSelected(true);
			chckVthTcp.setEnabled(true);
		}else{
			chckVComTcp.setSelected(false);
			chckVComTcp.setEnabled(false);
			chckVthTcp.setSelected(false);
			chckVthTcp.setEnabled(false);
		}
		
		// A local device never gets high throughput. For a remote device, a whitelisted MAC starts
		// in state 2 (checked), a capable device in state 1 (unchecked but clickable), and any
		// other device in state 0 (locked off).
		if(dev.isLocal==true){
			chckVcomHighThroughput.setSelected(false);
			chckVcomHighThroughput.setEnabled(false);
			chckVthHighThroughput.setSelected(false);
			chckVthHighThroughput.setEnabled(false);
		}else{
			if(VPath.plcWhiteList(devMac)==true){
				plcSupport = 2;
				chckVcomHighThroughput.setSelected(true);
				chckVcomHighThroughput.setEnabled(true);
				chckVthHighThroughput.setSelected(true);
				chckVthHighThroughput.setEnabled(true);
			}else if(DevType.supportHighThroughPut(dev.status.productID, dev.status.swVer)==true){
				plcSupport = 1;
				chckVcomHighThroughput.setSelected(false);
				chckVcomHighThroughput.setEnabled(true);
				chckVthHighThroughput.setSelected(false);
				chckVthHighThroughput.setEnabled(true);
			}else{
				plcSupport = 0;
				chckVcomHighThroughput.setSelected(false);
				chckVcomHighThroughput.setEnabled(false);
				chckVthHighThroughput.setSelected(false);
				chckVthHighThroughput.setEnabled(false);
			}
		}
		
		// ***************** virtual network ******************
		txtDTUIp.setText(dev.sysSetup.lanIpAddr);
		// Fills the read-only DTU IP and mask fields from the device's LAN setup. addVNet later
		// validates against these values.
		txtVNetMask.setText(dev.sysSetup.lanMarsk);
	}
	
	/**
	 * Appends the paths known to VPathManager to the caller's list, so the list passed in is
	 * modified. For every entry whose "COM" + comNo still appears unchanged in the combo, the item
	 * is replaced in place. For example, comNo 3 with type 0 turns "COM3" at index 2 into "COM3
	 * Inavailable", and any other type gives "COM3 VCOM Used". An entry that was already
	 * relabelled no longer matches exactly, so repeated numbers are skipped.
	 */
	public void vcomDriverCB(ArrayList<VcomEnum> list){
		System.out.println("***Recv VCOM Enum!!!");
		VPathManager vpMan = VPathManager.sharedInstance();
		list.addAll(vpMan.getVComEnum());
		int num = list.size();
		for(int i=0; i<num; i++){
			VcomEnum vcomEnum = list.get(i);
			int tmp = findCombSerialPort("COM"+vcomEnum.comNo);
			if(tmp!=-1){
				combVComSerialPort.removeItemAt(tmp);
				if(vcomEnum.type==0)
					combVComSerialPort.insertItemAt("COM"+vcomEnum.comNo+" Inavailable", tmp);
				else
					combVComSerialPort.insertItemAt("COM"+vcomEnum.comNo+" VCOM Used", tmp);
			}
		}
	}
	
	/**
	 * Exact string match, returning the first index or -1. Relabelled entries with a suffix never
	 * match a bare "COMn".
	 */
	private int findCombSerialPort(String com){
		int num = combVComSerialPort.getItemCount();
		for(int i=0; i<num; i++){
			String tmp = combVComSerialPort.getItemAt(i);
			if(tmp.equals(com))
				return i;
		}
		return -1;
	}
	
	/**
	 * Validation runs in a fixed order, and the first failure alerts and returns: blank name,
	 * non-printable-ASCII name, name used on another device, occupied port. Some failures return
	 * silently: a missing device, a port number of 0 or less, and a path index outside 1 to 6.
	 */
	private void addVCom(){
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null)
			return;
		
		//检查SockName
		final String sockName = txtVComName.getText();
		if(EUtil.isBlank(sockName)==true){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		if(EUtil.isAsciiInShow(sockName)==false){
			DlgAlert alert = new DlgAlert(DlgVPathEdit.instance.getBounds(), 1, Lang.ALERTERROR[Lang.lang], Lang.ALERTASCIISOCKNAME[Lang.lang], null);
			alert.setVisible(true);
			return;
		}
		
		// A name already used on another device is rejected outright. A name already used on this
		// device only asks for confirmation further down.
		VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.findOtherDevice(devMac, sockName);
		if(vp!=null){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVPNAMEEXIST[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		String com = (String) combVComSerialPort.getSelectedItem();
		int comNo=0;
		// Relabelled items contain spaces. For example, "COM3 VCOM Used" splits into 3 tokens and
		// shows an alert naming "COM3". "COM12" is a single token, and the digits after the "COM"
		// prefix parse to 12.
		String[] splits = com.split(" ");
		if(splits.length>1){
			String word = splits[0] + Lang.ALERTVCOMOCUPPIED[Lang.lang];
			DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			alert.setVisible(true);
			return;
		}else if(splits.length>0){
			com = splits[0];
			int pos  = com.indexOf("COM");
			if(pos == 0){
				comNo = Integer.parseInt(com.substring(3));
			}
			if(comNo<=0)
				return;
			// The first candidate port is drawn from 2000 to 65500. Retries are drawn from 20000
			// to 65500 until dev.isPortValid accepts one. The loop has no retry limit.
			int devPort = EUtil.random(2000, 65500);
			while(dev.isPortValid(devPort)==false)
				devPort = EUtil.random(20000, 65500);
			// A confirmation alert (type 3) for reusing a name on the same device. The add goes
			// ahead unless it is cancelled.
			vp = vpMan.find(devMac, sockName);
			if(vp!=null){
				String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
				DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
				dlg.setVisible(true);
				if(dlg.isCaneled == true){
					return;
				}
			}
			final String rout = (String) combVComRout.getSelectedItem();
			int vpIdx = dev.getVPathIndex();
			// getVPathIndex must return a value from 1 to 6. Any other value ends the add without
			// an alert.
			if(vpIdx<1 || vpIdx>6)
				return;
			boolean plcSupport = this.chckVcomHighThroughput.isSelected();
			Waiting.showView(getBounds(), 20000, this, "");
			final VCom vcom = new VCom(comNo,devMac, sockName, dev.isLocal?dev.localIp:dev.wanIp, devPort, dev.isLocal, rout, vpIdx,plcSupport);
			// The path is registered and set up locally before the device command. The failure
			// branch reverses both steps with del and doVcomRemove.
			vpMan.add(vcom);
			vcom.doVcomSetup();
			// Set before doVPathAdd so the command that is sent can read the TCP option.
			vcom.vpTcpSupport = chckVComTcp.isSelected();
			vcom.doVPathAdd(dev, sockName, new JcmdCB(){
				public void cb(int state){
					if(state==0){
						doVthSetSuccess(dev, vcom);
						newVPath = vcom;
						// Routes that do not start with "uart" name a socket. That socket's rout
						// is pointed at the new path name on a cloned Device, and the clone is
						// sent as the new configuration. The in-memory dev keeps its old setup,
						// and the result of this second command is ignored.
						if(rout.indexOf("uart")!=0){
							SockSetup ss = dev.findSockSetup(rout);
							if(ss!=null){
								Device nDev = Device.clone(dev);
								ss = nDev.findSockSetup(rout);
								ss.rout=sockName;
								dev.doSetConfig(5000, new JcmdCB(){
									public void cb(int state){}
								}, nDev);
							}
						}
						
						Waiting.hideView();
						DlgVPathEdit.instance.setVisible(false);
					}else{
						// On failure the path is unregistered and its local setup removed, so no
						// stale entry stays in VPathManager. The dialog stays open so the user can
						// retry.
						newVPath = null;
						vpMan.del(vcom);
						vcom.doVcomRemove();
						DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
						alert.setVisible(true);
						Waiting.hideView();
					}
				}
			});
		}else{
			// Reached only when the selected text splits into no tokens. It closes the dialog
			// without changing newVPath.
			instance.setVisible(false);
		}
	}
	
	/**
	 * The name checks match addVCom. The address checks then run in order: VNet IP format, the PLC
	 * list, DTU IP differing from the VNet IP, the VNet IP being absent from the PLC list, a
	 * shared subnet, and no overlap with the host's physical networks.
	 */
	private void addVNet(){
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null)
			return;
		//检查SockName
		final String sockName = txtVNetName.getText();
		if(EUtil.isBlank(sockName) == true){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		if(EUtil.isAsciiInShow(sockName) == false){
			DlgAlert alert = new DlgAlert(DlgVPathEdit.instance.getBounds(), 1, Lang.ALERTERROR[Lang.lang], Lang.ALERTASCIISOCKNAME[Lang.lang], null);
			alert.setVisible(true);
			return;
		}
		VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.findOtherDevice(devMac, sockName);
		if(vp != null){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVPNAMEEXIST[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		String vnetIp = txtVNetIp.getText();
		String dtuIp = txtDTUIp.getText();
		String plcIp = txtPLCIp.getText();
		String mask = txtVNetMask.getText();
		if(EUtil.isIpAddress(vnetIp)==false){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVNETIPERROR[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		//		检查plc的合法性，并处理PLC IP地址为一个数组
		String[] plcIpList = checkPlcIpList(plcIp, mask);
		if(plcIpList == null){
			return;
		}
		// The same message, ALERTVNETSAMEIP, covers both a VNet IP equal to the DTU IP and a VNet
		// IP equal to any PLC address.
		if(dtuIp.equals(vnetIp)==true){
			String word = String.format(Lang.ALERTVNETSAMEIP[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return;
		}
		//		vnet not equals plc ip
		if(checkPlcVnetIP(plcIpList, vnetIp)==false){
			String word = String.format(Lang.ALERTVNETSAMEIP[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return;
		}
		// Only the first PLC address is compared here. checkPlcIpList has already required the
		// other addresses to share its subnet.
		if(vnetIpCheck(vnetIp, dtuIp, plcIpList[0], mask)==false){
			String word = String.format(Lang.ALERTVNETIPCHECKFAILED[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return;
		}
		//校检本机物理网卡
		if( vnetIpPhyNetCheck(dtuIp) == false ){
			String word = String.format(Lang.ALERTVNETIPCHECKFAILED2[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			return;
		}
		vp = vpMan.find(devMac, sockName);
		if(vp!=null){
			String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			if(dlg.isCaneled == true)
				return;
		}
		// Port selection and the 1 to 6 index rule follow addVCom.
		int devPort = EUtil.random(2000, 65500);
		while(dev.isPortValid(devPort)==false)
			devPort = EUtil.random(20000, 65500);
		int vpIdx = dev.getVPathIndex();
		if(vpIdx<1 || vpIdx>6)
			return;
		boolean plcSupport = this.chckVnetHighThroughput.isSelected();
		Waiting.showView(getBounds(), 20000, this, "");
		// Receives the raw comma-separated PLC text, not the split array, and an empty string in
		// the third argument.
		final VNet vnet = new VNet(dev.status.mac,sockName, "", plcIp, vnetIp, mask, dev.isLocal?dev.localIp:dev.wanIp, devPort, dev.isLocal, vpIdx,plcSupport);
		vpMan.add(vnet);
		vnet.doVNetSetup();
		vnet.doVPathAdd(dev, sockName, new JcmdCB(){
			public void cb(int state){
				if(state==0){
					doVthSetSuccess(dev, vnet);
					newVPath = vnet;
					Waiting.hideView();
					DlgVPathEdit.instance.setVisible(false);
				}else{
					// Rollback mirrors addVCom: unregister, then doVNetRemove.
					newVPath = null;
					vpMan.del(vnet);
					vnet.doVNetRemove();
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVNETFAILED[Lang.lang], null);
					alert.setVisible(true);
					Waiting.hideView();
				}
			}
		});
	}
	
	private String[] checkPlcIpList(String plcIp, String mask){
		//	check empty
		if(EUtil.isBlank(plcIp) == true){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTPLCIPERROR[Lang.lang], null);
			dlg.setVisible(true);
			return null;
		}
		//		check plc num
		String[] list = plcIp.split(",");
		if(list.length>4){	// more than 4 plc ip
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTPLCIPTOOMUCH[Lang.lang], null);
			dlg.setVisible(true);
			return null;
		}
		if(list.length>0){
			//	check format
			String ip1 = list[0];
			// The mask is checked before the addresses, and only when the split produced at least
			// one entry.
			if(EUtil.isIpAddress(mask) == false){
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTWRONGIPFORMAT[Lang.lang], null);
				dlg.setVisible(true);
				return null;
			}
			for(int i=0; i<list.length; i++){
				if(EUtil.isIpAddress(list[i]) == false){
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTWRONGIPFORMAT[Lang.lang], null);
					dlg.setVisible(true);
					return null;
				}
			}
			//		check same
			long p1 = EUtil.strIpToInt(ip1);
			long m = EUtil.strIpToInt(mask);
			for(int i=1; i<list.length; i++){
				long p2 = EUtil.strIpToInt(list[i]);
				long pm1 = p1 & m;
				long pm2 = p2 & m;
				if(pm1 != pm2){
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVNETIPCHECKFAILED3[Lang.lang], null);
					dlg.setVisible(true);
					return null;
				}	
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * Returns false if vnetIp equals any PLC address or if the list is null, and true otherwise.
	 */
	private boolean checkPlcVnetIP(String[] plcIpList, String vnetIp){
		if(plcIpList != null){
			for(int i=0; i<plcIpList.length; i++){
				if(vnetIp.equals(plcIpList[i])==true){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	private boolean vnetIpCheck(String vnetIp, String dtuIp, String plcIp, String mask){
		if(	EUtil.isIpAddress(vnetIp) && EUtil.isIpAddress(dtuIp) && EUtil.isIpAddress(plcIp) && EUtil.isIpAddress(mask) ){
			long p1 = EUtil.strIpToInt(vnetIp);
			long p2 = EUtil.strIpToInt(dtuIp);
			long p3 = EUtil.strIpToInt(plcIp);
			long m = EUtil.strIpToInt(mask);
			long pm1 = p1 & m;
			long pm2 = p2 & m;
			long pm3 = p3 & m;
			if((pm1==pm2) && (pm2==pm3))
				return true;
			else
				return false;
		}else{
			return false;
		}
	}
	
	private boolean vnetIpPhyNetCheck(String dtuIp){
		ArrayList<HostAddr> phyNetList = EUtil.getPhysicalAddress();
		long p1 = EUtil.strIpToInt(dtuIp);
		Iterator<HostAddr> iterator = phyNetList.iterator();
		while(iterator.hasNext()){
			HostAddr ha = iterator.next();
			long p2 = EUtil.strIpToInt(ha.strIp);
			long m = EUtil.strIpToInt(ha.mask);
			long pm1 = p1 & m;
			long pm2 = p2 & m;
			if(pm1==pm2)
				return false;
		}
		return true;
	}
	
	/**
	 * Follows the name, port and index rules of addVCom, adds protocol-dependent addresses, and
	 * has no local driver setup to undo.
	 */
	private void addVThrough(){
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null)
			return;
		//检查SockName
		final String sockName = txtVThName.getText();
		if(EUtil.isBlank(sockName) == true){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		if(EUtil.isAsciiInShow(sockName) == false){
			DlgAlert alert = new DlgAlert(DlgVPathEdit.instance.getBounds(), 1, Lang.ALERTERROR[Lang.lang], Lang.ALERTASCIISOCKNAME[Lang.lang], null);
			alert.setVisible(true);
			return;
		}
		VPathManager vpMan = VPathManager.sharedInstance();
		VPath vp = vpMan.findOtherDevice(devMac, sockName);
		if(vp != null){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVPNAMEEXIST[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		int devPort = EUtil.random(2000, 65500);
		while(dev.isPortValid(devPort)==false)
			devPort = EUtil.random(20000, 65500);
		// Maps the protocol combo: index 0 gives 0 (TCP server), index 1 gives 1 (TCP client), and
		// anything else gives 2 (UDP).
		int connType = 2;	//Actived UDP Conntion 
		if(combVThProto.getSelectedIndex()==0)
			connType = 0;	//TCP Server ,Passived Connetion
		else if(combVThProto.getSelectedIndex()==1)
			connType = 1;	//TCP Client, Actived Conntion
		vp = vpMan.find(devMac, sockName);
		if(vp!=null){
			String word = String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName);
			DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.ALERT[Lang.lang], word, null);
			dlg.setVisible(true);
			if(dlg.isCaneled == true){
				return;
			}
		}
		// The server address is read only for client and UDP modes. TCP server sends an empty
		// string.
		String destAddr = "";
		if(connType==2 || connType==1)
			destAddr = txtVThServAddr.getText();
		// Ports that are blank or do not parse become 0. A local port of 0 skips the VPathManager
		// uniqueness check.
		Integer itmp = EUtil.strToInt(txtVThServPort.getText());
		int destPort = (itmp==null?0:itmp);
		itmp = EUtil.strToInt(txtLocalPort.getText());
		int localPort = (itmp==null?0:itmp);
		if(localPort!=0){
			if(vpMan.checkLocalPort(localPort)==false){
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTVPLOCALEXIST[Lang.lang], null);
				dlg.setVisible(true);
				return;
			}
		}
		final String rout = (String) combVThRout.getSelectedItem();
		int vpIdx = dev.getVPathIndex();
		if(vpIdx<1 || vpIdx>6)
			return;
		boolean plcSupport = this.chckVthHighThroughput.isSelected();
		// From here on the path is registered before the device command. On failure only vpMan.del
		// is needed.
		Waiting.showView(getBounds(), 20000, this, "");
		final VThrough vth = new VThrough(devMac,sockName, connType, destAddr, destPort, localPort, dev.isLocal?dev.localIp:dev.wanIp, devPort, dev.isLocal, rout, vpIdx,plcSupport);
		vpMan.add(vth);
		vth.vpTcpSupport = chckVthTcp.isSelected();
		vth.doVPathAdd(dev, sockName, new JcmdCB(){
			public void cb(int state){
				if(state==0){
					doVthSetSuccess(dev, vth);
					newVPath = vth;
					// Same socket re-routing on a cloned Device as in addVCom.
					if(rout.indexOf("uart")!=0){
						SockSetup ss = dev.findSockSetup(rout);
						if(ss!=null){
							Device nDev = Device.clone(dev);
							ss = nDev.findSockSetup(rout);
							ss.rout=sockName;
							dev.doSetConfig(5000, new JcmdCB(){
								public void cb(int state){}
							}, nDev);
						}
					}
					
					Waiting.hideView();
					DlgVPathEdit.instance.setVisible(false);
				}else{
					newVPath = null;
					vpMan.del(vth);
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
					alert.setVisible(true);
					Waiting.hideView();
				}
			}
		});
	}
	
	/**
	 * A device can hold only one D2D master socket. The name must be non-blank, printable ASCII,
	 * and acceptable to every known target. A blank target list ends the method with no alert and
	 * no waiting view. This path is not added to VPathManager here.
	 */
	final void addVPathD2D(){
		DevManager devMan = DevManager.sharedInstance();
		final Device dev = devMan.findDeviceByMac(devMac);
		if(dev==null)
			return;
		
		SockSetup ss = dev.findSockVPMaster();
		if(ss!=null){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTONLYONED2D[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		//检查SockName
		final String sockName = txtD2DSockName.getText();
		if(EUtil.isBlank(sockName) == true){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		if(EUtil.isAsciiInShow(sockName) == false){
			DlgAlert alert = new DlgAlert(DlgVPathEdit.instance.getBounds(), 1, Lang.ALERTERROR[Lang.lang], Lang.ALERTASCIISOCKNAME[Lang.lang], null);
			alert.setVisible(true);
			return;
		}
		
		final String rout = (String) combD2DRout.getSelectedItem();
		
		final String macList = txtD2DMacList.getText();
		// Checked against the targets because the same socket name will be created on each of
		// them.
		if(isSocketNameLegel(macList, sockName)==false){
			DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAMEILEGEL[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		if(EUtil.isBlank(macList)==false){
			String[] desMacList = macList.split(";");
			if(desMacList.length>0){
				// Allows 5000 per target with a floor of 15000. For example, 2 targets give 10000,
				// raised to 15000, and 4 targets give 20000.
				int wait = 5000*desMacList.length;
				if(wait<15000)
					wait = 15000;
				Waiting.showView(getBounds(), wait, this, "");
				// Built from the split MAC array and the route chosen in the D2D combo.
				final VPathD2D vdd = new VPathD2D(devMac, sockName, desMacList, rout);
				vdd.doVPathAdd(dev, sockName, new JcmdCB(){
					public void cb(int state){
						if(state==0){
							doVthSetSuccess(dev, vdd);
							newVPath = vdd;
							DlgVPathEdit.instance.setVisible(false);
						}else{
							newVPath = null;
							DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
							alert.setVisible(true);
						}
						// Both branches end by hiding the waiting view. A failure keeps the dialog
						// open.
						Waiting.hideView();
					}
				});
			}
		}		
	}
	
	/**
	 * MACs that DevManager does not know are skipped. The method returns false at the first known
	 * device whose isSockLegel rejects the name. An empty text splits into one empty entry, which
	 * finds no device, so the result is true.
	 */
	private boolean isSocketNameLegel(String macList, String sockName){
		String[] desMacList = macList.split(";");
		if(desMacList.length>0){
			DevManager devMan = DevManager.sharedInstance();
			for(int i=0; i<desMacList.length; i++){
				Device dev = devMan.findDeviceByMac(desMacList[i]);
				if(dev==null)
					continue;
				if(dev.isSockLegel(sockName)==false)
					return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Shared success step for every path kind. It persists VPathManager unless the path type is 2,
	 * calls deleteSocket on the device, and refreshes all open dialogs for that device through
	 * DlgHelper.
	 */
	private void doVthSetSuccess(Device dev, VPath vp){
		if(vp.type != 2){
			//		vp save
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.save();
		}
		dev.deleteSocket();
		DlgHelper.udpateDlgAll(dev);
	}
	
	/**
	 * 生成SerialPort List
	 */
	private String[] comListGenerate(){
		// Index i holds "COM" + (i + 1), so the 1000 entries run from "COM1" to "COM1000".
		String[] list = new String[1000];
		for(int i=0; i<1000; i++){
			list[i] = "COM"+(i+1);
		}
		return list;
	}
}
