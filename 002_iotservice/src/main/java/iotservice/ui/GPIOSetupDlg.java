package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.DevHelper;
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

/**
 * DI/DO control framing of a socket: data arriving on the socket that starts with the prefix
 * code and ends with the suffix code drives the DI/DO instead of the UART. OK writes the prefix
 * and suffix into the chosen socket of the device passed in (the live model), marks that socket
 * GPIO-enabled and sets confirmed; Device.doUpdateGPIO then sends it.
 */
public class GPIOSetupDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private Device device;
	private JComboBox<String> combSockName;
	private JTextField txtPrefixLen;
	private JTextField txtPrefixCode;
	private JTextField txtSuffixLen;
	private JTextField txtSuffixCode;
	private int row = 0;

	public boolean confirmed = false;

	public GPIOSetupDlg(Rectangle bounds, Device dev) {
		device = dev;
		setTitle("DI/DO Ctrl");
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 420, 250);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblSock = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		lblSock.setBounds(14, 14, 130, 18);
		contentPanel.add(lblSock);
		combSockName = new JComboBox<String>();
		combSockName.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockName(dev)));
		combSockName.setBounds(154, 11, 240, 24);
		contentPanel.add(combSockName);
		row++;
		txtPrefixLen = addField("Prefix Len");
		txtPrefixCode = addField("Prefix Code");
		txtSuffixLen = addField("Suffix Len");
		txtSuffixCode = addField("Suffix Code");

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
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
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);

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

	private JTextField addField(String label) {
		JLabel lbl = new JLabel(label + ":");
		lbl.setBounds(14, 14 + row * 32, 130, 18);
		contentPanel.add(lbl);
		JTextField txt = new JTextField();
		txt.setBounds(154, 11 + row * 32, 240, 24);
		contentPanel.add(txt);
		row++;
		return txt;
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
