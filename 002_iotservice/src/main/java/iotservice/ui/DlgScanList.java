/*
 * Copies the shared ScanListProf list into a JList model, and Add and Delete change only that
 * copy. Confirm writes it back through doSave, which puts a new ArrayList on the shared profile
 * and saves it. Cancel only hides the dialog, so the profile keeps its old list.
 */
package iotservice.ui;

import iotservice.main.ScanListProf;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Edits the scan list (ScanListProf): the addresses the scan is also sent to by unicast.
 * Confirm saves the list; the next scan uses it.
 */
public class DlgScanList extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	/**
	 * This is the working copy of the list, package-visible. It stays separate from
	 * scanProf.scanList until doSave.
	 */
	DefaultListModel<String> listModel = new DefaultListModel<String>();
	private JList<String> list;
	private JTextField txtIp;

	public DlgScanList(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.SCANLISTSETTING[Lang.lang], 360, 330);

		JLabel lblList = new JLabel(Lang.SCANLIST[Lang.lang]);
		lblList.setBounds(15, 10, 200, 20);
		contentPanel.add(lblList);

		ScanListProf scanProf = ScanListProf.sharedInstance();
		for (String ip : scanProf.scanList)
			listModel.addElement(ip);
		list = new JList<String>(listModel);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBounds(15, 35, 210, 200);
		contentPanel.add(scroll);

		txtIp = new JTextField();
		txtIp.setBounds(15, 245, 210, 23);
		contentPanel.add(txtIp);

		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String ip = txtIp.getText().trim();
				// Only a valid IP is added. A bad one shows an alert and leaves the typed text in
				// the field for correction.
				if (!EUtil.isIpAddress(ip)) {
					DlgAlert.showCheckAlert(Lang.ALERTWRONGIPFORMAT[Lang.lang], getBounds());
					return;
				}
				// A duplicate is skipped without a message, but the field is still cleared.
				if (!listModel.contains(ip))
					listModel.addElement(ip);
				txtIp.setText("");
			}
		});
		btnAdd.setBounds(235, 245, 100, 23);
		contentPanel.add(btnAdd);

		JButton btnDel = new JButton(Lang.DELETE[Lang.lang]);
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes every selected address. getSelectedValuesList returns a new list, so the
				// removals do not disturb the loop.
				for (String ip : list.getSelectedValuesList())
					listModel.removeElement(ip);
			}
		});
		btnDel.setBounds(235, 35, 100, 23);
		contentPanel.add(btnDel);

		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSave();
				setVisible(false);
			}
		});
		btnOK.setBounds(235, 180, 100, 23);
		contentPanel.add(btnOK);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(235, 212, 100, 23);
		contentPanel.add(btnCancel);
	}

	/**
	 * A fresh list replaces scanList rather than editing the old one. save() is called only from
	 * here.
	 */
	void doSave() {
		ArrayList<String> ips = new ArrayList<String>();
		for (int i = 0; i < listModel.size(); i++)
			ips.add(listModel.get(i));
		ScanListProf scanProf = ScanListProf.sharedInstance();
		scanProf.scanList = ips;
		scanProf.save();
	}
}
