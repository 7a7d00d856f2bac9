/*
 * Modal Swing dialog that edits the cloud connection fields of a SockSetup: product key and
 * secret, device name and secret, an access mode, and the upload and down topics. The constructor
 * lays out the form with absolute bounds. It then calls init, which copies the SockSetup values in
 * and runs combAccessModeChanged to fill or unlock the topic fields for the selected mode. On
 * confirm, the blank checks run first, then updateCheck's length bounds; only when all of them
 * pass are the fields written back into the same SockSetup and the dialog hidden. Cancel hides the
 * dialog and leaves the SockSetup as it was.
 */
package iotservice.ui.serial;

import iotservice.device.setup.SockSetup;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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

public class DlgSerialAlitHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtProductKey;
	private JTextField txtProductSecret;
	private JTextField txtDeviceName;
	private JTextField txtDeviceSecret;
	private JTextField txtUploadTopic;
	private JTextField txtDownTopic;
	private JComboBox<String> combAccessMode;
	
	/**
	 * Same object as the constructor's sock. combAccessModeChanged reads its saved topics and
	 * accessMode, which keep their stored values until confirm overwrites them.
	 */
	private SockSetup sockSetup;

	/**
	 * Create the dialog.
	 */
	public DlgSerialAlitHead(Rectangle bounds, SockSetup sock) {
		sockSetup = sock;
		setTitle(Lang.ALIIOTEDIT[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		// This first call only supplies the 466x344 size. The next call passes the center of the
		// caller's bounds and that size to EUtil.uiBoundFit, which returns the final rectangle.
		setBounds(100, 100, 466, 344);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child below is placed by its own setBounds, so moving or adding
		// a field means editing coordinates by hand.
		contentPanel.setLayout(null);
		
		JLabel lblProductKey = new JLabel(Lang.PRODUCTKEY[Lang.lang]+":");
		lblProductKey.setBounds(14, 16, 129, 18);
		contentPanel.add(lblProductKey);
		
		txtProductKey = new JTextField();
		txtProductKey.setColumns(10);
		txtProductKey.setBounds(152, 13, 282, 24);
		contentPanel.add(txtProductKey);
		
		JLabel lblProductSecret = new JLabel(Lang.PRODUCTSECRET[Lang.lang]+":");
		lblProductSecret.setBounds(14, 50, 129, 18);
		contentPanel.add(lblProductSecret);
		
		txtProductSecret = new JTextField();
		txtProductSecret.setColumns(10);
		txtProductSecret.setBounds(152, 47, 282, 24);
		contentPanel.add(txtProductSecret);
		
		JLabel lblDeviceName = new JLabel(Lang.DEVICENAME[Lang.lang]+":");
		lblDeviceName.setBounds(14, 84, 129, 18);
		contentPanel.add(lblDeviceName);
		
		txtDeviceName = new JTextField();
		txtDeviceName.setColumns(10);
		txtDeviceName.setBounds(152, 81, 282, 24);
		contentPanel.add(txtDeviceName);
		
		JLabel lblDeviceSecret = new JLabel(Lang.DEVICESECRET[Lang.lang]+":");
		lblDeviceSecret.setBounds(14, 118, 129, 18);
		contentPanel.add(lblDeviceSecret);
		
		txtDeviceSecret = new JTextField();
		txtDeviceSecret.setColumns(10);
		txtDeviceSecret.setBounds(152, 115, 282, 24);
		contentPanel.add(txtDeviceSecret);
		
		JLabel lblAccessMode = new JLabel(Lang.ACCESSMODE[Lang.lang]+":");
		lblAccessMode.setBounds(14, 152, 138, 18);
		contentPanel.add(lblAccessMode);
		
		combAccessMode = new JComboBox<>();
		// Combo index 0 and 1 correspond to SockSetup.accessMode 1 and 2: confirm stores index +
		// 1, and init selects accessMode - 1.
		combAccessMode.setModel(new DefaultComboBoxModel<>(new String[]{Lang.ADVANCE[Lang.lang],Lang.BASICVER[Lang.lang]}));
		combAccessMode.setSelectedIndex(0);
		combAccessMode.setBounds(152, 149, 282, 24);
		combAccessMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED is handled. A selection change also fires DESELECTED for the old
				// item, which would otherwise run the topic logic a second time.
				if(e.getStateChange() == ItemEvent.SELECTED){
					combAccessModeChanged ();
				}
			}
		});
		contentPanel.add(combAccessMode);
		
		JLabel lblUploadTopic = new JLabel(Lang.PUBTOPISH[Lang.lang]+":");
		lblUploadTopic.setBounds(14, 220, 129, 18);
		contentPanel.add(lblUploadTopic);
		
		txtUploadTopic = new JTextField();
		txtUploadTopic.setColumns(10);
		txtUploadTopic.setBounds(152, 217, 282, 24);
		contentPanel.add(txtUploadTopic);
		
		JLabel lblDownTopic = new JLabel(Lang.SUBTOPIC[Lang.lang]+":");
		// The down topic row is placed above the upload topic row (y 186 versus 220) even though
		// it is created later.
		lblDownTopic.setBounds(14, 186, 129, 18);
		contentPanel.add(lblDownTopic);
		
		txtDownTopic = new JTextField();
		txtDownTopic.setColumns(10);
		txtDownTopic.setBounds(152, 183, 282, 24);
		contentPanel.add(txtDownTopic);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// The checks run in this order and stop at the first failure. Each failure
					// shows an alert and keeps the dialog open with SockSetup unchanged.
					if(EUtil.isBlank(txtProductKey.getText())){
						String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.PRODUCTKEY[Lang.lang]);
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word,null);
						dlg.setVisible(true);
						return;
					}
					
					if(EUtil.isBlank(txtDeviceName.getText())){
						String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.DEVICENAME[Lang.lang]);
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word,null);
						dlg.setVisible(true);
						return;
					}

					// At least one of the two secrets must be filled in; either one alone passes.
					if(EUtil.isBlank(txtProductSecret.getText()) && EUtil.isBlank(txtDeviceSecret.getText())){
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSECRET[Lang.lang], null);
						dlg.setVisible(true);
						return;
					}

					// Length bounds are checked only after the blank checks, so updateCheck mainly
					// catches over-long input and blank topics.
					if(!updateCheck()){
						return;
					}

					//get data;
					sock.productKey = txtProductKey.getText();
					// Writes go straight into the caller's object, which the caller can read once
					// setVisible(true) on this modal dialog returns. For example, combo index 1 is
					// stored as accessMode 2.
					sock.productSecret = txtProductSecret.getText();
					sock.deviceName = txtDeviceName.getText();
					sock.deviceSecret = txtDeviceSecret.getText();
					sock.accessMode = combAccessMode.getSelectedIndex() +1;
					sock.uploadTopic  = txtUploadTopic.getText();
					sock.downTopic = txtDownTopic.getText();
					setVisible(false);
				}
			});
			okButton.setActionCommand("OK");
			buttonPane.add(okButton);
			// Pressing Enter goes through this same confirm path, including all validation.
			getRootPane().setDefaultButton(okButton);
		}
		{
			JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel only hides the dialog; nothing typed into the fields reaches
					// SockSetup.
					setVisible(false);
				}
			});
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		}
		
		
		// Runs after the item listener is attached, so the selection made in init can trigger it.
		init(sock);
	}
	
	private void init (SockSetup sock){
		txtProductKey.setText(sock.productKey);
		txtProductSecret.setText(sock.productSecret);
		txtDeviceName.setText(sock.deviceName);
		txtDeviceSecret.setText(sock.deviceSecret);
		
		// The constructor already selected index 0, so this fires the listener only when
		// accessMode is 2. The explicit call below covers accessMode 1, where no change event
		// occurs.
		combAccessMode.setSelectedIndex(sock.accessMode - 1);
		combAccessModeChanged();
	}

	private void combAccessModeChanged () {
		// The $PRODUCT_KEY$ and $DEVICE_NAME$ markers stay literally in the field text; nothing in
		// this dialog substitutes them.
		String DEFAULT_UPLOAD_TOPIC ="/sys/$PRODUCT_KEY$/$DEVICE_NAME$/thing/model/up_raw";
		String DEFAULT_DOWN_TOPIC = "/sys/$PRODUCT_KEY$/$DEVICE_NAME$/thing/model/down_raw";
		
		int idx = combAccessMode.getSelectedIndex();
		// At index 0 the topics are forced to these defaults and locked, and any topics saved in
		// SockSetup are not shown.
		if(idx == 0){
			txtUploadTopic.setText(DEFAULT_UPLOAD_TOPIC);
			txtDownTopic.setText(DEFAULT_DOWN_TOPIC);
			EUtil.textDisable(txtUploadTopic);
			EUtil.textDisable(txtDownTopic);
		}else{
			EUtil.textEnable(txtUploadTopic);
			EUtil.textEnable(txtDownTopic);
			// A saved topic is restored unless it is blank or it is the index-0 default saved
			// under accessMode 1. Example: saved accessMode 1 with the up_raw topic, then the user
			// picks index 1, so the field becomes /$PRODUCT_KEY$/$DEVICE_NAME$/user/update.
			if(!EUtil.isBlank(sockSetup.uploadTopic) 
					&& !(sockSetup.uploadTopic.equals(DEFAULT_UPLOAD_TOPIC) && sockSetup.accessMode == 1)){
				txtUploadTopic.setText(sockSetup.uploadTopic);
			}else{
				txtUploadTopic.setText("/$PRODUCT_KEY$/$DEVICE_NAME$/user/update");
			}
			if(!EUtil.isBlank(sockSetup.downTopic) 
					&& !(sockSetup.downTopic.equals(DEFAULT_DOWN_TOPIC)&& sockSetup.accessMode == 1)){
				txtDownTopic.setText(sockSetup.downTopic);
			}else{
				txtDownTopic.setText("/$PRODUCT_KEY$/$DEVICE_NAME$/user/get");
			}
		}
	}
	
	/**
	 * The length bounds passed are 1..64 for ProductKey and DeviceName, 0..64 for ProductSecret
	 * and DeviceSecret, and 1..128 (pkMax*2) for both topics. Checks stop at the first failing field.
	 */
	private boolean updateCheck(){
		boolean check;
		int pkMax = 64;

		check = DlgAlert.textCheckString(txtProductKey, 1, pkMax);
		if(!check){
			String word = String.format("Length of ProductKey shall:>0 <=%d", pkMax);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtProductSecret, 0, pkMax);
		if(!check){
			String word = String.format("Length of ProductSecret shall:>0 <=%d", pkMax);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtDeviceName, 1, pkMax);
		if(!check){
			String word = String.format("Length of DeviceName shall:>0 <=%d", pkMax);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtDeviceSecret, 0, pkMax);
		if(!check){
			String word = String.format("Length of DeviceSecret shall:>0 <=%d", pkMax);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtUploadTopic, 1, pkMax*2);
		if(!check){
			String word = String.format("Length of UploadTopic shall:>0 <=%d", pkMax*2);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtDownTopic, 1, pkMax*2);
		if(!check){
			String word = String.format("Length of DownTopic shall:>0 <=%d", pkMax*2);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// Reached only when all six fields are within their bounds, after which the confirm
		// handler copies them into SockSetup.
		return true;
	}

}
