/*
 * Builds a modal dialog with VCOM, VThrough and D2D tabs. Every tab binds the new path to one of
 * the sockets A, B or C of the device found by devMac. Each confirm handler first validates the
 * tag and socket through checkTag. It then builds the path object and sends it to the device. The
 * VCOM and VThrough handlers go through doAdd, which keeps the path on success and rolls it back
 * on failure. newVPath stays null on cancel or failure and holds the added path only after the
 * device accepts it.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VPathManager;
import iotservice.device.vpath.VThrough;
import iotservice.itf.ItfManager;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * "Add a path" for GPort (GPRS) modules: the path takes one of the fixed sockets A, B or C,
 * marked with a tag (VpTag) where the module supports it. VCOM, VThrough and D2D tabs work as
 * in DlgVPathEdit; the result is in newVPath.
 */
public class DlgVPathEditGprs extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * These are the socket names offered by every tab's first combo; the chosen name is what
	 * checkTag and the VPathManager lookups match on.
	 */
	private static final String[] SOCKS = {"A", "B", "C"};

	/**
	 * Only a success callback sets this; cancel and failure both reset it to null.
	 */
	public VPath newVPath = null;
	private String devMac;

	private JComboBox<String> combVComSock, combVComPort, combVComRout;
	private JTextField txtVComTag;
	private JCheckBox chckVComHigh;
	private JComboBox<String> combVThSock, combVThProto, combVThRout;
	private JTextField txtVThTag, txtVThAddr, txtVThPort, txtVThLocalPort;
	private JCheckBox chckVThHigh;
	private JComboBox<String> combD2DSock, combD2DDev, combD2DRout;
	private JTextField txtD2DTag;
	private JTextArea txtD2DMacList;

	public DlgVPathEditGprs(Rectangle bounds, String devMac){
		this.devMac = devMac;
		setTitle(Lang.VPATHEDIT[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 436, 335);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabs, BorderLayout.CENTER);

		// dev is used straight away for its status fields, so the device must be known to
		// DevManager when the dialog opens.
		Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		String[] routUart = DevHelper.getStrRoutUart(dev);
		String[] routNoLog = DevHelper.getStrRoutNoLog(dev);
		// Where the device does not support tags, the tag fields are disabled and checkTag
		// receives a blank tag.
		boolean tagSupport = DevType.vpTagSupport(dev.status.productID, dev.status.swVer);
		// High throughput is offered only for remote devices whose product and firmware support
		// it.
		boolean high = !dev.isLocal && DevType.supportHighThroughPut(dev.status.productID, dev.status.swVer);

		// VCOM
		JPanel pnl = tab(tabs, Lang.VCOM[Lang.lang]);
		combVComSock = combo(pnl, Lang.VCOMNAME[Lang.lang], 0, SOCKS);
		txtVComTag = text(pnl, Lang.TAG[Lang.lang], 1, tagSupport);
		// The list holds COM1 to COM1000, so the selected index plus one is the COM number; for
		// example, index 4 gives COM5.
		String[] coms = new String[1000];
		for(int i=0; i<coms.length; i++)
			coms[i] = "COM"+(i+1);
		combVComPort = combo(pnl, Lang.SERIALPORT[Lang.lang], 2, coms);
		combVComRout = combo(pnl, Lang.ROUT[Lang.lang], 3, routUart);
		chckVComHigh = check(pnl, Lang.HIGHTHROUGHPUT[Lang.lang], 4, high);
		buttons(pnl, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				addVCom();
			}
		});

		// VThrough
		pnl = tab(tabs, Lang.VTHROUGH[Lang.lang]);
		combVThSock = combo(pnl, Lang.VTHNAME[Lang.lang], 0, SOCKS);
		txtVThTag = text(pnl, Lang.TAG[Lang.lang], 1, tagSupport);
		// The selected index becomes the connection type passed to VThrough: 0 is TCP-SERVER, 1 is
		// TCP-CLIENT and 2 is UDP.
		combVThProto = combo(pnl, Lang.PROTO[Lang.lang], 2, new String[]{"TCP-SERVER", "TCP-CLIENT", "UDP"});
		txtVThAddr = text(pnl, Lang.SERVADDR[Lang.lang], 3, true);
		txtVThPort = text(pnl, Lang.SERVPORT[Lang.lang], 4, true);
		txtVThLocalPort = text(pnl, Lang.LOCALPORT[Lang.lang], 5, true);
		combVThRout = combo(pnl, Lang.ROUT[Lang.lang], 6, routNoLog);
		chckVThHigh = check(pnl, Lang.HIGHTHROUGHPUT[Lang.lang], 7, high);
		buttons(pnl, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				addVThrough();
			}
		});

		// D2D, through the bridge only
		pnl = new JPanel();
		pnl.setLayout(null);
		if(ItfManager.sharedInstance().isBridgeConnected())
			tabs.addTab(Lang.VPD2D[Lang.lang], null, pnl, null);
		combD2DSock = combo(pnl, Lang.D2DNAME[Lang.lang], 0, SOCKS);
		txtD2DTag = text(pnl, Lang.TAG[Lang.lang], 1, tagSupport);
		// The chooser starts with an empty entry; when that entry is selected, addD2DDevice does
		// nothing.
		ArrayList<String> macs = DevManager.sharedInstance().getOnlineMacList(devMac);
		macs.add(0, "");
		combD2DDev = combo(pnl, Lang.SELECTDEV[Lang.lang], 2, macs.toArray(new String[0]));
		combD2DDev.setSize(168, 24);
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.setBounds(335, 2*28+8, 64, 24);
		btnAdd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				addD2DDevice();
			}
		});
		pnl.add(btnAdd);
		txtD2DMacList = new JTextArea();
		txtD2DMacList.setLineWrap(true);
		txtD2DMacList.setBounds(24, 3*28+8, 375, 56);
		pnl.add(txtD2DMacList);
		// Row 5 comes after the MAC list text area, which spans from y 92 to 148, the height of
		// rows 3 and 4.
		combD2DRout = combo(pnl, Lang.ROUT[Lang.lang], 5, routNoLog);
		buttons(pnl, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				addD2D();
			}
		});
	}

	private JPanel tab(JTabbedPane tabs, String title){
		JPanel pnl = new JPanel();
		pnl.setLayout(null);
		tabs.addTab(title, null, pnl, null);
		return pnl;
	}

	/**
	 * Places a label and its field on one line of the absolute layout; row r sits at y = r*28+8,
	 * so row 3 sits at 92.
	 */
	private void row(JPanel pnl, String label, int row, JComponent c){
		JLabel lbl = new JLabel(label+":");
		lbl.setBounds(24, row*28+8, 130, 24);
		pnl.add(lbl);
		c.setBounds(160, row*28+8, 239, 24);
		pnl.add(c);
	}

	private JComboBox<String> combo(JPanel pnl, String label, int row, String[] items){
		JComboBox<String> c = new JComboBox<String>(new DefaultComboBoxModel<String>(items));
		row(pnl, label, row, c);
		return c;
	}

	private JTextField text(JPanel pnl, String label, int row, boolean enabled){
		JTextField t = new JTextField();
		t.setEnabled(enabled);
		row(pnl, label, row, t);
		return t;
	}

	private JCheckBox check(JPanel pnl, String label, int row, boolean enabled){
		JCheckBox c = new JCheckBox(label);
		c.setEnabled(enabled);
		c.setBounds(24, row*28+8, 375, 24);
		pnl.add(c);
		return c;
	}

	private void buttons(JPanel pnl, ActionListener confirm){
		JButton ok = new JButton(Lang.CONFIRM[Lang.lang]);
		ok.setBounds(159, 235, 113, 27);
		ok.addActionListener(confirm);
		pnl.add(ok);
		JButton cancel = new JButton(Lang.CANCEL[Lang.lang]);
		cancel.setBounds(286, 235, 113, 27);
		cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Cancel clears newVPath before hiding, so a caller reading it afterwards sees
				// null.
				newVPath = null;
				setVisible(false);
			}
		});
		pnl.add(cancel);
	}

	private void alert(String word){
		DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], word, null);
		dlg.setVisible(true);
	}

	/**
	 * Checks a tag and the name against other devices' paths; null if refused.
	 */
	private String checkTag(String sockName, JTextField txtTag){
		String tag = txtTag.getText().trim();
		// An empty tag is allowed; a non-empty one must pass EUtil.isAsciiInShow.
		if(!EUtil.isBlank(tag) && !EUtil.isAsciiInShow(tag)){
			alert(Lang.ALERTASCIISOCKNAME[Lang.lang]);
			return null;
		}
		// A socket name already used by another device's path is accepted only with a non-blank
		// tag to tell the two apart.
		if(VPathManager.sharedInstance().findOtherDevice(devMac, sockName) != null && EUtil.isBlank(tag)){
			alert(Lang.ALERTVPNAMEEXIST[Lang.lang]);
			return null;
		}
		// If this device already has a path on this socket, the user must confirm; cancelling
		// refuses the add, otherwise the new path goes ahead.
		VPath vp = VPathManager.sharedInstance().find(devMac, sockName);
		if(vp != null){
			DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERT[Lang.lang],
					String.format(Lang.ALERTSAMESOCKNAMEMODIFY[Lang.lang], sockName), null);
			dlg.setVisible(true);
			if(dlg.isCaneled)
				return null;
		}
		return tag;
	}

	private boolean highThroughput(JCheckBox chck){
		// The box stays ticked only for devices on the VPath white list; otherwise an information
		// alert is shown, the box is unticked and the method returns false.
		if(chck.isSelected() && !VPath.plcWhiteList(devMac)){
			DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.NEEDAUTHOR[Lang.lang], null);
			dlg.setVisible(true);
			chck.setSelected(false);
		}
		return chck.isSelected();
	}

	private int randomPort(Device dev){
		// The first draw comes from 2000 to 65500; retries, made until the device accepts the
		// port, draw from 20000 to 65500.
		int devPort = EUtil.random(2000, 65500);
		while(!dev.isPortValid(devPort))
			devPort = EUtil.random(20000, 65500);
		return devPort;
	}

	private void addVCom(){
		final Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		if(dev == null)
			return;
		final String sockName = (String)combVComSock.getSelectedItem();
		String tag = checkTag(sockName, txtVComTag);
		if(tag == null)
			return;
		int comNo = combVComPort.getSelectedIndex()+1;
		// A COM number may carry only one virtual path in VPathManager.
		if(VPathManager.sharedInstance().findVCom(comNo) != null){
			alert("COM"+comNo+Lang.ALERTVCOMOCUPPIED[Lang.lang]);
			return;
		}
		int vpIdx = dev.getVPathIndex();
		// Only path indexes 1 to 6 are accepted; outside that range the add stops without a
		// message.
		if(vpIdx < 1 || vpIdx > 6)
			return;
		VCom vcom = new VCom(comNo, devMac, sockName, tag, dev.isLocal ? dev.localIp : dev.wanIp, randomPort(dev),
				dev.isLocal, (String)combVComRout.getSelectedItem(), vpIdx, highThroughput(chckVComHigh));
		// The path is registered and its virtual COM is set up before the device is told, and
		// doAdd undoes both if the device refuses.
		VPathManager.sharedInstance().add(vcom);
		vcom.doVcomSetup();
		doAdd(dev, vcom, sockName, Lang.ALERTADDVCOMFAILED[Lang.lang]);
	}

	private void addVThrough(){
		final Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		if(dev == null)
			return;
		final String sockName = (String)combVThSock.getSelectedItem();
		String tag = checkTag(sockName, txtVThTag);
		if(tag == null)
			return;
		int connType = combVThProto.getSelectedIndex();
		Integer itmp = EUtil.strToInt(txtVThPort.getText());
		// An empty or non-numeric port becomes 0, and a local port of 0 skips the free-port check.
		int destPort = itmp == null ? 0 : itmp;
		itmp = EUtil.strToInt(txtVThLocalPort.getText());
		int localPort = itmp == null ? 0 : itmp;
		if(localPort != 0 && !VPathManager.sharedInstance().checkLocalPort(localPort)){
			alert(Lang.ALERTVPLOCALEXIST[Lang.lang]);
			return;
		}
		int vpIdx = dev.getVPathIndex();
		if(vpIdx < 1 || vpIdx > 6)
			return;
		// TCP-SERVER (index 0) needs no server address, so an empty string is sent instead.
		String destAddr = connType == 0 ? "" : txtVThAddr.getText().trim();
		VThrough vth = new VThrough(devMac, sockName, tag, connType, destAddr, destPort, localPort,
				dev.isLocal ? dev.localIp : dev.wanIp, randomPort(dev), dev.isLocal,
				(String)combVThRout.getSelectedItem(), vpIdx, highThroughput(chckVThHigh));
		VPathManager.sharedInstance().add(vth);
		doAdd(dev, vth, sockName, Lang.ALERTADDVCOMFAILED[Lang.lang]);
	}

	private void doAdd(final Device dev, final VPath vp, String sockName, final String failWord){
		// The waiting view stays up until the callback hides it; a state of 0 means success.
		Waiting.showView(getBounds(), 20000, this, "");
		vp.doVPathAdd(dev, sockName, new JcmdCB(){
			public void cb(int state){
				Waiting.hideView();
				if(state == 0){
					// On success the manager is saved, dev.deleteSocket is called and every dialog
					// of the device is refreshed before this dialog closes.
					VPathManager.sharedInstance().save();
					dev.deleteSocket();
					DlgHelper.udpateDlgAll(dev);
					newVPath = vp;
					setVisible(false);
				}else{
					newVPath = null;
					// On failure the path is removed again; a type 0 path is a VCom, so its
					// virtual COM is removed as well.
					VPathManager.sharedInstance().del(vp);
					if(vp.type == 0)
						((VCom)vp).doVcomRemove();
					alert(failWord);
				}
			}
		});
	}

	private void addD2DDevice(){
		String str = txtD2DMacList.getText();
		// The list holds at most 32 MACs joined by ';' (for example, "a;b" splits into 2), so once
		// 32 are present another is refused.
		if(!EUtil.isBlank(str) && str.split(";").length >= 32){
			alert(Lang.ALERTD2DMAXNUM[Lang.lang]);
			return;
		}
		final String mac = (String)combD2DDev.getSelectedItem();
		final Device dev = EUtil.isBlank(mac) ? null : DevManager.sharedInstance().findDeviceByMac(mac);
		if(dev == null)
			return;
		// The target's configuration is read first, and its MAC is appended only if the read
		// succeeds and the target still has a free socket.
		Waiting.showView(getBounds(), 7000, null, "");
		dev.doGetConfig(5000, new JcmdCB(){
			public void cb(int state){
				Waiting.hideView();
				if(state == 0 && !dev.isSocketFull()){
					String s = txtD2DMacList.getText();
					// The first MAC goes in bare, and later ones follow a ';'.
					txtD2DMacList.setText(EUtil.isBlank(s) ? mac : s+";"+mac);
				}
			}
		});
	}

	private void addD2D(){
		final Device dev = DevManager.sharedInstance().findDeviceByMac(devMac);
		if(dev == null)
			return;
		// A device may hold only one D2D master path.
		if(dev.findSockVPMaster() != null){
			alert(Lang.ALERTONLYONED2D[Lang.lang]);
			return;
		}
		String sockName = (String)combD2DSock.getSelectedItem();
		String tag = checkTag(sockName, txtD2DTag);
		String macList = txtD2DMacList.getText();
		if(tag == null || EUtil.isBlank(macList))
			return;
		String[] desMacList = macList.split(";");
		// The wait allows 5000 per target with a floor of 15000; for example, 2 targets give 15000
		// and 4 give 20000.
		Waiting.showView(getBounds(), Math.max(15000, 5000*desMacList.length), this, "");
		final VPathD2D vdd = new VPathD2D(devMac, tag, sockName, desMacList, (String)combD2DRout.getSelectedItem());
		vdd.doVPathAdd(dev, sockName, new JcmdCB(){
			public void cb(int state){
				Waiting.hideView();
				if(state == 0){
					dev.deleteSocket();
					DlgHelper.udpateDlgAll(dev);
					newVPath = vdd;
					setVisible(false);
				}else{
					newVPath = null;
					alert(Lang.ALERTADDVCOMFAILED[Lang.lang]);
				}
			}
		});
	}
}
