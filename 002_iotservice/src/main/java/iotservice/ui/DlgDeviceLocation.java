/*
 * Prompt with two empty text fields whose answer is delivered only through the callback registered
 * with setCb. Confirm passes both trimmed texts with OK, and Cancel passes CANCEL with nulls. Both
 * buttons hide the dialog before calling back.
 */
package iotservice.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.Lang;

/**
 * Asks for a device's position text in English and Chinese; the answer goes to the callback.
 */
public class DlgDeviceLocation extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtEn;
	private JTextField txtCn;
	/**
	 * Stays null until setCb; both buttons check for null before calling it.
	 */
	private DlgDeviceLocationCB cb = null;

	public DlgDeviceLocation(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.POSITION[Lang.lang], 380, 160);

		JLabel lblEn = new JLabel(Lang.POSITION[Lang.lang] + " (English)");
		lblEn.setBounds(15, 15, 130, 22);
		contentPanel.add(lblEn);
		// The fields always start empty; no existing location is filled in.
		txtEn = new JTextField();
		txtEn.setBounds(150, 15, 200, 22);
		contentPanel.add(txtEn);

		JLabel lblCn = new JLabel(Lang.POSITION[Lang.lang] + " (中文)");
		lblCn.setBounds(15, 45, 130, 22);
		contentPanel.add(lblCn);
		txtCn = new JTextField();
		txtCn.setBounds(150, 45, 200, 22);
		contentPanel.add(txtCn);

		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				if (cb != null)
					cb.cb(DlgDeviceLocationCB.OK, txtEn.getText().trim(), txtCn.getText().trim());
			}
		});
		btnOK.setBounds(150, 85, 95, 25);
		contentPanel.add(btnOK);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				if (cb != null)
					cb.cb(DlgDeviceLocationCB.CANCEL, null, null);
			}
		});
		btnCancel.setBounds(255, 85, 95, 25);
		contentPanel.add(btnCancel);
	}

	/**
	 * The callback must be set before the user answers. Without it, both buttons only hide the
	 * dialog and the entered text is discarded.
	 */
	public void setCb(DlgDeviceLocationCB cb) {
		this.cb = cb;
	}
}
