package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.DevHelper;
import iotservice.device.setup.SockSetup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * DI/DO control framing of a socket: data arriving on the socket that starts with the prefix
 * code and ends with the suffix code drives the DI/DO instead of the UART. OK writes the prefix
 * and suffix into the chosen socket of the device passed in (the live model), marks that socket
 * GPIO-enabled and sets confirmed; Device.doUpdateGPIO then sends it.
 */
public class GPIOSetupDlg extends DlgForm {
	private static final long serialVersionUID = 1L;
	private Device device;
	private JComboBox<String> combSockName;
	private JTextField txtPrefixLen;
	private JTextField txtPrefixCode;
	private JTextField txtSuffixLen;
	private JTextField txtSuffixCode;

	public GPIOSetupDlg(Rectangle bounds, Device dev) {
		super(bounds, "DI/DO Ctrl", 420, 250);
		device = dev;
		combSockName = addCombo(Lang.SOCKNAME[Lang.lang], DevHelper.getStrSockName(dev));
		txtPrefixLen = addField("Prefix Len");
		txtPrefixCode = addField("Prefix Code");
		txtSuffixLen = addField("Suffix Len");
		txtSuffixCode = addField("Suffix Code");

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SockSetup sock = device.findSockSetup((String) combSockName.getSelectedItem());
				if (sock == null || !updateCheck()) {
					return;
				}
				sock.gpioEn = true;
				sock.prefixLen = EUtil.strToi(txtPrefixLen.getText());
				sock.prefixCode = txtPrefixCode.getText();
				sock.suffixLen = EUtil.strToi(txtSuffixLen.getText());
				sock.suffixCode = txtSuffixCode.getText();
				confirmed = true;
				setVisible(false);
			}
		});

		// Starts on the socket selected in the open settings dialog.
		DlgEditWifi edit = DlgEditWifi.sharedInstance();
		if (edit != null && edit.comboSockName.getSelectedItem() != null) {
			combSockName.setSelectedItem(edit.comboSockName.getSelectedItem());
		}
		combSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					viewUpdate();
				}
			}
		});
		viewUpdate();
	}

	private void viewUpdate() {
		SockSetup sock = device.findSockSetup((String) combSockName.getSelectedItem());
		if (sock != null) {
			txtPrefixLen.setText("" + sock.prefixLen);
			txtPrefixCode.setText(sock.prefixCode);
			txtSuffixLen.setText("" + sock.suffixLen);
			txtSuffixCode.setText(sock.suffixCode);
		}
	}

	private boolean updateCheck() {
		if (!DlgAlert.textCheckNumber(txtPrefixLen, 0, 255) || !DlgAlert.textCheckNumber(txtSuffixLen, 0, 255)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], "Prefix/Suffix Len", ">=0 <=255"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckHexString(txtPrefixCode, 0, 32) || !DlgAlert.textCheckHexString(txtSuffixCode, 0, 32)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "Prefix/Suffix Code", "<=32"), getBounds());
			return false;
		}
		return true;
	}
}
