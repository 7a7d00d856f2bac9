/*
 * Modal dialog that builds a semicolon-separated list of destination device MACs for a D2D virtual
 * path and submits it. The combo box offers online MACs from DevManager, excluding the path's own
 * device and MACs already in vdd.desMacList. Add fetches the picked device's configuration first
 * and appends its MAC only if its sockets are not full and it is not already listed. Confirm
 * checks the socket name on every listed known device, then calls vdd.addClient with the source
 * socket's local port and closes on success, setting setok for the caller to read after the modal
 * call returns.
 */
package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VPathD2D;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgAddD2DClient extends JDialog {
	private static final long serialVersionUID = 4924928758767743393L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combDevSelect;
	private JTextArea txtD2DMacList;
	private VPathD2D vdd;
	/**
	 * Set only when addClient reports success; stays false on cancel, failure or an empty list.
	 */
	public boolean setok = false;

	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 */
	public DlgAddD2DClient(Rectangle bounds, VPathD2D vdd) {
		
		this.vdd = vdd;
		
		setTitle(Lang.D2DADDCLIENT[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 450, 210);
		// The placeholder bounds only supply the 450x210 size that uiBoundFit repositions around
		// the caller's centre.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblNewLabel = new JLabel(Lang.ADDCLIENT[Lang.lang] + ":");
		lblNewLabel.setBounds(14, 13, 120, 18);
		contentPanel.add(lblNewLabel);
		
		combDevSelect = new JComboBox<String>();
		// Null only when vdd is null, leaving the combo box with its default empty model.
		String[] macList = getSelectList();
		if(macList != null){
			combDevSelect.setModel(new DefaultComboBoxModel<String>(macList));
			if(macList.length > 0){
				combDevSelect.setSelectedIndex(0);
			}
		}
		combDevSelect.setBounds(148, 10, 195, 24);
		contentPanel.add(combDevSelect);
		
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String str = txtD2DMacList.getText();
				if(!EUtil.isBlank(str)){
					String[] macl = str.split(";");
					int num = macl.length;
					// The count is of entries already in the text area, so adding stops once 32
					// MACs are listed, e.g. 31 entries still allow one more.
					if(num >= 32){    // at most 32 D2D clients
						DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
								Lang.ALERT[Lang.lang], Lang.ALERTD2DMAXNUM[Lang.lang], null);
						dlg.setVisible(true);
						return;
					}
				}

				DevManager devMan = DevManager.sharedInstance();
				String devMac = (String)combDevSelect.getSelectedItem();

				if(EUtil.isBlank(devMac)){
					return;
				}

				Device dev = devMan.findDeviceByMac(devMac);
				if(dev != null){
					Waiting.showView(getBounds(), 7000, null, "");
					// Config is refreshed before isSocketFull is consulted; the waiting view's
					// 7000 ms outlasts the 5000 ms timeout, and any nonzero state leaves the list
					// unchanged.
					dev.doGetConfig(5000, new JcmdCB(){
						@Override
						public void cb(int state) {
							Waiting.hideView();
							if(state == 0){
								if(dev.isSocketFull() == false){
									String str = txtD2DMacList.getText();
									if(!EUtil.isBlank(str)){
										// The text is re-read inside the callback because it may
										// have changed while the request was pending; a duplicate
										// MAC is dropped silently.
										if(isInList(str.split(";"), devMac)){
											return;
										}
										str += ";";
									}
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
		});
		btnAdd.setBounds(349, 9, 69, 27);
		contentPanel.add(btnAdd);
		
		txtD2DMacList = new JTextArea();
		txtD2DMacList.setWrapStyleWord(true);
		txtD2DMacList.setLineWrap(true);
		txtD2DMacList.setEditable(false);
		txtD2DMacList.setBounds(14, 48, 404, 61);
		contentPanel.add(txtD2DMacList);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addClient();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
	
	/*
	 * Online device MACs that are not yet in the destination list
	 * */
	private String[] getSelectList(){
		// Removing an element shifts the rest left, so i is decremented to re-examine the same
		// index rather than skip the next MAC.
		if(vdd != null){
			DevManager devMan = DevManager.sharedInstance();
			ArrayList<String> macArray = devMan.getOnlineMacList(vdd.devMac);
			for(int i = 0; i < macArray.size(); i++){
				if(isInList(vdd.desMacList, macArray.get(i))){
					macArray.remove(i);
					i--;
				}
			}
			
			String strMacList[] = new String[macArray.size()];
			for(int i = 0; i < macArray.size(); i++){
				strMacList[i] = macArray.get(i);
			}
			return strMacList;
		}
		return null;
	}
	private boolean isInList(String[] list, String item){
		for(int i = 0; i < list.length; i++){
			if(list[i].equals(item)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The socket-name check runs before the blank check; with an empty list nothing is sent and
	 * the dialog stays open.
	 */
	private void addClient(){
		String sockName = vdd.sockName;
		
		String macList = txtD2DMacList.getText();
		if(isSocketNameLegel(macList, sockName) == false){
			DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
					Lang.ALERT[Lang.lang], Lang.ALERTINPUTSOCKNAMEILEGEL[Lang.lang], null);
			dlg.setVisible(true);
			return;
		}
		
		if(!EUtil.isBlank(macList)){	
			
			String[] desMacList = macList.split(";");
			if(desMacList.length > 0){
				// The waiting time scales at 5000 ms per destination with a 15000 ms floor, e.g. 2
				// MACs give 10000 raised to 15000, while 4 give 20000.
				int wait = 5000 * desMacList.length;
				if(wait < 15000){
					wait = 15000;
				}
				Waiting.showView(this.getBounds(),wait,this,"");
				
				DevManager devMan = DevManager.sharedInstance();
				Device dev = devMan.findDeviceByMac(vdd.devMac);
				
				// The local port of the path's own socket is passed so each client is set up
				// against that port.
				SockSetup ss = dev.findSockSetup(vdd.sockName);
				vdd.addClient(desMacList, ss.localPort, new JcmdCB(){
					@Override
					public void cb(int state) {
						if(state == 0){  // success
							setok = true;
							setVisible(false);
						}else{
							DlgAlert alert = new DlgAlert(getBounds(),DlgAlert.ALERT_TYPE_ALERT,
									Lang.ALERT[Lang.lang],Lang.ALERTADDVCOMFAILED[Lang.lang], null);
							alert.setVisible(true);
						}
						// Runs after a failure alert is dismissed, because the modal alert blocks
						// until closed.
						Waiting.hideView();
					}
				});
			}
		}
		
	}
	
	/**
	 * MACs that DevManager no longer knows are skipped, so only known devices can veto the socket
	 * name.
	 */
	private boolean isSocketNameLegel(String macList, String sockName){
		String[] desMacList = macList.split(";");
		if(desMacList.length > 0){
			DevManager devMan = DevManager.sharedInstance();
			for(int i = 0; i < desMacList.length; i++){
				Device dev = devMan.findDeviceByMac(desMacList[i]);
				if(dev != null){
					if(dev.isSockLegel(sockName) == false){
						return false;
					}
				}
			}
			return true;
		}else{
			return true;
		}
	}
}
