/*
 * Edits the broadcast address and scan period kept in the Prof singleton. Search and Confirm both
 * go through doSave, so a scan is sent only after valid values have been saved. Search then hands
 * a broadcast command for the entered address to ItfManager and leaves the dialog open. Confirm
 * closes the dialog after saving, and Cancel closes it without saving.
 */
package iotservice.ui;

import iotservice.device.jcmd.JcmdBroadcast;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Broadcast scan settings: the address the scan is broadcast to and the scan period (ms).
 * Search sends one scan to the address at once; Confirm saves both settings.
 */
public class DlgBroadCast extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	JTextField txtIp;
	JTextField txtInterval;

	public DlgBroadCast(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.BROADCASTSCAN[Lang.lang], 380, 160);

		Prof prof = Prof.sharedInstance();
		JLabel lblIp = new JLabel(Lang.BROADCASTSEARCH[Lang.lang] + " " + Lang.IP[Lang.lang]);
		lblIp.setBounds(15, 15, 170, 22);
		contentPanel.add(lblIp);
		// Both fields start from the values currently held in Prof.
		txtIp = new JTextField(prof.broadcastIp);
		txtIp.setBounds(190, 15, 160, 22);
		contentPanel.add(txtIp);

		JLabel lblInterval = new JLabel(Lang.REFRESHINTER[Lang.lang] + " (ms)");
		lblInterval.setBounds(15, 45, 170, 22);
		contentPanel.add(lblInterval);
		txtInterval = new JTextField(prof.scanInterval + "");
		txtInterval.setBounds(190, 45, 160, 22);
		contentPanel.add(txtInterval);

		JButton btnSearch = new JButton(Lang.SEARCH[Lang.lang]);
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (doSave()) {
					// The command is built from the trimmed field text, the same value doSave has
					// just stored as prof.broadcastIp. The dialog stays open, so several scans can
					// be sent in a row.
					ItfManager.sharedInstance().sendJcmd(JcmdBroadcast.pack("Forbidden", txtIp.getText().trim(), null), null);
				}
			}
		});
		btnSearch.setBounds(45, 85, 95, 25);
		contentPanel.add(btnSearch);

		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (doSave())
					setVisible(false);
			}
		});
		btnOK.setBounds(150, 85, 95, 25);
		contentPanel.add(btnOK);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(255, 85, 95, 25);
		contentPanel.add(btnCancel);
	}

	/**
	 * The address must be an IPv4 address and the period a positive number of ms; both are saved
	 * in Prof. The period applies from the next start.
	 */
	boolean doSave() {
		// Both values are checked before anything in Prof is assigned, so a rejected period leaves
		// the saved address unchanged too.
		String ip = txtIp.getText().trim();
		if (!EUtil.isIpAddress(ip)) {
			DlgAlert.showCheckAlert(Lang.ALERTWRONGIPFORMAT[Lang.lang], getBounds());
			return false;
		}
		// textCheckNumber is given 100 as the lower bound and null for the upper bound.
		if (!DlgAlert.textCheckNumber(txtInterval, 100, null)) {
			DlgAlert.showCheckAlert(Lang.ALERTWRONGPARA[Lang.lang], getBounds());
			return false;
		}
		Prof prof = Prof.sharedInstance();
		prof.broadcastIp = ip;
		// The text is parsed only after it has passed the check above.
		prof.scanInterval = EUtil.strToi(txtInterval.getText().trim());
		prof.save();
		return true;
	}
}
