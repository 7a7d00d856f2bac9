/*
 * Modal editor for the cloud connection settings kept in one SockSetup: domain, product key and
 * secret, device name and secret, access mode, and upload and down topics. The constructor places
 * every widget at fixed coordinates, then init copies the SockSetup values into them and
 * combAccessModeChanged fills the topic fields for the selected mode. OK validates in two stages,
 * blank checks first and then updateCheck's length limits, and only when both pass writes every
 * field back into the same SockSetup and sets confirmed. Cancel only hides the dialog, so once
 * setVisible(true) returns the caller tells the two outcomes apart by confirmed.
 */
package iotservice.ui;

import iotservice.device.setup.SockSetup;
import iotservice.main.Resource;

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

public class DlgAlitHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtProductKey;
	private JTextField txtProductSecret;

	private JTextField txtDeviceName;
	private JTextField txtDeviceSecret;
	private JTextField txtUploadTopic;
	private JTextField txtDownTopic;
	private JComboBox<String> combAccessMode;
	private JComboBox<String> combDomain;
	/**
	 * Same object as ss and the constructor's sock; combAccessModeChanged reads the stored topics
	 * and access mode from here, not from the text fields, and OK is the only place that changes
	 * them.
	 */
	private SockSetup sockSetup;
	/**
	 * Set when OK wrote the fields; ss is the SockSetup that was passed in.
	 */
	public boolean confirmed = false;
	public SockSetup ss;

	/**
	 * Create the dialog.
	 */

	public DlgAlitHead(Rectangle bounds, SockSetup sock) {

		this.sockSetup = sock;
		this.ss = sock;
		setTitle(Lang.ALIIOTEDIT[Lang.lang]);
		setModal(true);

		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));

		// This first setBounds only fixes the 466 by 378 size; the position is replaced at once by
		// the rectangle EUtil.uiBoundFit returns for the caller's center and this size.
		setBounds(100, 100, 466, 378);

		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout each widget is placed by its own setBounds, with rows 34 pixels apart
		// (fields at y 13, 47, 81 and so on), so inserting a row means moving every row below it.
		contentPanel.setLayout(null);

		JLabel lblDomainAddr = new JLabel(Lang.DOMAINADDR[Lang.lang] + ":");
		lblDomainAddr.setBounds(14, 16, 108, 18);
		contentPanel.add(lblDomainAddr);

		JLabel lblProductKey = new JLabel(Lang.PRODUCTKEY[Lang.lang] + ":");
		lblProductKey.setBounds(14, 50, 129, 18);
		contentPanel.add(lblProductKey);

		txtProductKey = new JTextField();
		txtProductKey.setColumns(10);
		txtProductKey.setBounds(152, 47, 282, 24);
		contentPanel.add(txtProductKey);

		JLabel lblProductSecret = new JLabel(Lang.PRODUCTSECRET[Lang.lang] + ":");
		lblProductSecret.setBounds(14, 84, 129, 18);
		contentPanel.add(lblProductSecret);

		txtProductSecret = new JTextField();
		txtProductSecret.setColumns(10);
		txtProductSecret.setBounds(152, 81, 282, 24);
		contentPanel.add(txtProductSecret);

		JLabel lblDeviceName = new JLabel(Lang.DEVICENAME[Lang.lang] + ":");
		lblDeviceName.setBounds(14, 118, 129, 18);
		contentPanel.add(lblDeviceName);

		txtDeviceName = new JTextField();
		txtDeviceName.setColumns(10);
		txtDeviceName.setBounds(152, 115, 282, 24);
		contentPanel.add(txtDeviceName);

		JLabel lblDeviceSecret = new JLabel(Lang.DEVICESECRET[Lang.lang] + ":");
		lblDeviceSecret.setBounds(14, 152, 129, 18);
		contentPanel.add(lblDeviceSecret);

		txtDeviceSecret = new JTextField();
		txtDeviceSecret.setColumns(10);
		txtDeviceSecret.setBounds(152, 149, 282, 24);
		contentPanel.add(txtDeviceSecret);

		JLabel lblAccessMode = new JLabel(Lang.ACCESSMODE[Lang.lang] + ":");
		lblAccessMode.setBounds(14, 186, 138, 18);
		contentPanel.add(lblAccessMode);

		combAccessMode = new JComboBox<String>();
		// Index 0 is saved as accessMode 1 and index 1 as accessMode 2, both by OK and when init
		// reads it back, so reordering these entries changes what gets stored.
		combAccessMode.setModel(new DefaultComboBoxModel<String>(
				new String[] { Lang.ADVANCE[Lang.lang], Lang.BASICVER[Lang.lang] }));
		combAccessMode.setSelectedIndex(0);
		combAccessMode.setBounds(152, 183, 282, 24);
		combAccessMode.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {

				// 1 is ItemEvent.SELECTED; a change also fires DESELECTED for the old item, and
				// this test keeps the topics from being refilled twice per change.
				if (e.getStateChange() == 1) {

					combAccessModeChanged();
				}
			}
		});
		contentPanel.add(combAccessMode);

		JLabel lblUploadTopic = new JLabel(Lang.PUBTOPISH[Lang.lang] + ":");
		lblUploadTopic.setBounds(14, 254, 129, 18);
		contentPanel.add(lblUploadTopic);

		txtUploadTopic = new JTextField();
		txtUploadTopic.setColumns(10);
		txtUploadTopic.setBounds(152, 251, 282, 24);
		contentPanel.add(txtUploadTopic);

		JLabel lblDownTopic = new JLabel(Lang.SUBTOPIC[Lang.lang] + ":");
		lblDownTopic.setBounds(14, 220, 129, 18);
		contentPanel.add(lblDownTopic);

		txtDownTopic = new JTextField();
		txtDownTopic.setColumns(10);
		txtDownTopic.setBounds(152, 217, 282, 24);
		contentPanel.add(txtDownTopic);

		combDomain = new JComboBox<String>();
		// Editable, so a domain can be typed freely: getSelectedItem then returns the typed text,
		// and init can show a stored domain that is not among the five presets.
		combDomain.setEditable(true);
		combDomain.setModel(new DefaultComboBoxModel<String>(
				new String[] { "CHINA_EAST", "SINGAPORE", "JAPAN", "USA_WEST", "GERMANY" }));
		combDomain.setSelectedIndex(0);
		combDomain.setBounds(152, 13, 282, 24);
		contentPanel.add(combDomain);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Each failed blank check shows a localized alert and returns, leaving the dialog
				// open and the SockSetup untouched.
				if (EUtil.isBlank(txtProductKey.getText())) {

					String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.PRODUCTKEY[Lang.lang]);
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
					dlg.setVisible(true);
					return;
				}

				if (EUtil.isBlank(txtDeviceName.getText())) {

					String word = String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.DEVICENAME[Lang.lang]);
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
					dlg.setVisible(true);
					return;
				}

				// Only one of the two secrets is required; this fails only when both are blank.
				if (EUtil.isBlank(txtProductSecret.getText()) && EUtil.isBlank(txtDeviceSecret.getText())) {

					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTSECRET[Lang.lang],
							null);
					dlg.setVisible(true);
					return;
				}

				boolean update = updateCheck();
				if (!update) {
					return;
				}

				// Writing starts only after every check has passed, so the SockSetup is never left
				// half-updated.
				sock.domainAddr = (String) combDomain.getSelectedItem();

				sock.productKey = txtProductKey.getText();
				sock.productSecret = txtProductSecret.getText();
				sock.deviceName = txtDeviceName.getText();
				sock.deviceSecret = txtDeviceSecret.getText();

				sock.accessMode = combAccessMode.getSelectedIndex() + 1;
				sock.uploadTopic = txtUploadTopic.getText();
				sock.downTopic = txtDownTopic.getText();
				confirmed = true;

				// Hiding ends the modal wait in the caller; the dialog is not disposed here.
				setVisible(false);
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);

		init(sock);
	}

	private void init(SockSetup sock) {

		if (EUtil.isBlank(sock.domainAddr)) {
			combDomain.setSelectedItem("CHINA_EAST");
		} else
			combDomain.setSelectedItem(sock.domainAddr);

		txtProductKey.setText(sock.productKey);
		txtProductSecret.setText(sock.productSecret);
		txtDeviceName.setText(sock.deviceName);
		txtDeviceSecret.setText(sock.deviceSecret);

		// Stored 1 or 2 selects index 0 or 1; any other value, for example 0, falls back to index
		// 1.
		if (sock.accessMode == 1 || sock.accessMode == 2)
			combAccessMode.setSelectedIndex(sock.accessMode - 1);
		else
			combAccessMode.setSelectedIndex(1);

		// Needed explicitly because selecting index 0, already selected since construction, fires
		// no item event; selecting index 1 does fire one, and the second call then gives the same
		// result.
		combAccessModeChanged();
	}

	/**
	 * Index 0 writes the two fixed default topics and disables both fields. Any other index
	 * enables them and shows the stored topics, swapping in the user-topic defaults when a stored
	 * topic is blank or still equals the index-0 default saved under accessMode 1. Example: stored
	 * accessMode 1 with the up_raw topic, switched to index 1, shows
	 * "/$PRODUCT_KEY$/$DEVICE_NAME$/user/update".
	 */
	private void combAccessModeChanged() {

		final String DEFAULT_UPLOAD_TOPIC = "/sys/$PRODUCT_KEY$/$DEVICE_NAME$/thing/model/up_raw";
		final String DEFAULT_DOWN_TOPIC = "/sys/$PRODUCT_KEY$/$DEVICE_NAME$/thing/model/down_raw";

		int idx = combAccessMode.getSelectedIndex();
		if (idx == 0) {

			txtUploadTopic.setText(DEFAULT_UPLOAD_TOPIC);
			txtDownTopic.setText(DEFAULT_DOWN_TOPIC);
			EUtil.textDisable(txtUploadTopic);
			EUtil.textDisable(txtDownTopic);
		} else {

			EUtil.textEnable(txtUploadTopic);
			EUtil.textEnable(txtDownTopic);

			// Values come from sockSetup again on every switch, so topics typed into the fields
			// are lost when the mode is changed to index 0 and back.
			if (EUtil.isBlank(sockSetup.uploadTopic)
					|| (sockSetup.uploadTopic.equals(DEFAULT_UPLOAD_TOPIC) && sockSetup.accessMode == 1)) {

				txtUploadTopic.setText("/$PRODUCT_KEY$/$DEVICE_NAME$/user/update");

			} else
				txtUploadTopic.setText(sockSetup.uploadTopic);

			if (EUtil.isBlank(sockSetup.downTopic)
					|| (sockSetup.downTopic.equals(DEFAULT_DOWN_TOPIC) && sockSetup.accessMode == 1)) {

				txtDownTopic.setText("/$PRODUCT_KEY$/$DEVICE_NAME$/user/get");
			} else
				txtDownTopic.setText(sockSetup.downTopic);
		}
	}

	/**
	 * Checks each field in form order through DlgAlert.textCheckString with a minimum and maximum
	 * length, showing an alert and returning false at the first failure. The secrets pass a
	 * minimum of 0, so an empty secret gets through here and is limited only by OK's both-blank
	 * check.
	 */
	private boolean updateCheck() {

		boolean check = DlgAlert.textCheckString(txtProductKey, 1, 64);
		if (!check) {
			final String word = String.format("Length of ProductKey shall:>0 <=%d", 64);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtProductSecret, 0, 64);
		if (!check) {
			final String word = String.format("Length of ProductSecret shall:>0 <=%d", 64);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtDeviceName, 1, 64);
		if (!check) {
			final String word = String.format("Length of DeviceName shall:>0 <=%d", 64);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtDeviceSecret, 0, 64);
		if (!check) {
			final String word = String.format("Length of DeviceSecret shall:>0 <=%d", 64);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtUploadTopic, 1, 128);
		if (!check) {
			final String word = String.format("Length of UploadTopic shall:>0 <=%d", 128);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtDownTopic, 1, 128);
		if (!check) {
			final String word = String.format("Length of DownTopic shall:>0 <=%d", 128);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		// The domain is checked by hand because it comes from the combo's selection, not from a
		// text field.
		String tmp = (String) combDomain.getSelectedItem();
		check = (tmp.length() != 0 && tmp.length() <= 128);
		if (!check) {
			final String word = String.format("Length of Domain shall:>0 <=%d", 128);
			DlgAlert.showCheckAlert(word, this.getBounds());
			return false;
		}

		return true;
	}
}
