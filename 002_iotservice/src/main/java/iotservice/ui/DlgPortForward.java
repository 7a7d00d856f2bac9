/*
 * Loads the rules into an editable DefaultTableModel, lets the user add, delete and edit rows, and
 * converts them back with readRows on OK. The protocol column is edited through a combo of the
 * three names. The protocol number is mapped to a name on load and back to a number on save. dev
 * is changed only when every row is valid, so Cancel or a failed check leaves the old list in
 * place.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.setup.PortForwardInfo;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Modal table of the port forward rules of a Device (normally a clone). Each row is IP, source
 * port, destination port, protocol (TCP / UDP / TCP+UDP, stored as 1 / 2 / 3) and a comment.
 * OK checks every row, replaces dev.sysSetup.portForwardList with the rows and sets confirmed.
 */
public class DlgPortForward extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * The order matters: loading uses PROTOS[p - 1], and saving matches these exact strings.
	 */
	private static final String[] PROTOS = { "TCP", "UDP", "TCP+UDP" };
	private DefaultTableModel model;
	private JTable table;

	/**
	 * The caller reads this after the dialog closes. It is true only after a successful OK.
	 */
	public boolean confirmed = false;

	public DlgPortForward(Rectangle bounds, final Device dev) {
		setTitle(Lang.PORTFORWARDSETUP[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 620, 360);
		// The 620x360 size is set first, then handed to uiBoundFit together with the parent's
		// center.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		model = new DefaultTableModel(new String[] { Lang.IPADRESS[Lang.lang], Lang.SRCPORT[Lang.lang], Lang.DESPORT[Lang.lang],
				Lang.PROTO[Lang.lang], Lang.COMMENTS[Lang.lang] }, 0);
		table = new JTable(model);
		// Column 3 is the protocol, and its combo editor limits edits to the PROTOS names. The
		// other columns are free text.
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<String>(PROTOS)));
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		if (dev.sysSetup.portForwardList != null) {
			for (int i = 0; i < dev.sysSetup.portForwardList.size(); i++) {
				PortForwardInfo info = dev.sysSetup.portForwardList.get(i);
				// An out-of-range stored value shows as TCP+UDP. For example, protocal 0 or 7
				// gives p = 3, and the row is saved back as 3.
				int p = (info.protocal >= 1 && info.protocal <= 3) ? info.protocal : 3;
				// Ports are loaded as strings so every cell is text, and readRows trims and checks
				// all of them the same way.
				model.addRow(new Object[] { info.strIp, "" + info.srcPort, "" + info.desPort, PROTOS[p - 1], info.comments });
			}
		}

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new row gets example values: TCP, source port 8080, destination port 80 and an
				// empty comment.
				model.addRow(new Object[] { "192.168.1.100", "8080", "80", PROTOS[0], "" });
			}
		});
		buttonPane.add(btnAdd);
		JButton btnDel = new JButton(Lang.DELETE[Lang.lang]);
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				// getSelectedRow is -1 when nothing is selected, so Delete then does nothing.
				if (row >= 0) {
					model.removeRow(row);
				}
			}
		});
		buttonPane.add(btnDel);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cell still being edited has not reached the model yet. Stopping the editor
				// commits it, so readRows sees the typed value.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				ArrayList<PortForwardInfo> list = readRows();
				if (list == null) {
					return;
				}
				// The whole list is replaced. Deleted rows disappear from the device setup, and an
				// empty table leaves an empty list.
				dev.sysSetup.portForwardList = list;
				confirmed = true;
				setVisible(false);
			}
		});
		buttonPane.add(okButton);
		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);
	}

	/**
	 * The rows as rules, or null after an alert for the first bad cell.
	 */
	private ArrayList<PortForwardInfo> readRows() {
		ArrayList<PortForwardInfo> list = new ArrayList<PortForwardInfo>();
		for (int i = 0; i < model.getRowCount(); i++) {
			PortForwardInfo info = new PortForwardInfo();
			// The "" + turns a null cell into "null", which then fails the IP check.
			info.strIp = ("" + model.getValueAt(i, 0)).trim();
			if (!EUtil.isIpAddress(info.strIp)) {
				DlgAlert.showCheckAlert(String.format(Lang.ALERTIPFORMAT[Lang.lang], Lang.IPADRESS[Lang.lang]), getBounds());
				return null;
			}
			String src = ("" + model.getValueAt(i, 1)).trim();
			String des = ("" + model.getValueAt(i, 2)).trim();
			if (!isPort(src) || !isPort(des)) {
				DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.PORT[Lang.lang]), getBounds());
				return null;
			}
			info.srcPort = EUtil.strToi(src);
			info.desPort = EUtil.strToi(des);
			String proto = "" + model.getValueAt(i, 3);
			// Any text other than TCP or UDP maps to 3, the same fallback that is used on load.
			info.protocal = proto.equals(PROTOS[0]) ? 1 : (proto.equals(PROTOS[1]) ? 2 : 3);
			// ',' and ';' separate the rules on the wire, so they cannot be part of a comment.
			Object comments = model.getValueAt(i, 4);
			// For example, "web,main;1" is stored as "web main 1".
			info.comments = comments == null ? "" : ("" + comments).replace(",", " ").replace(";", " ");
			list.add(info);
		}
		return list;
	}

	/**
	 * A port is all digits, at most 5 of them, within 0..65535. The length test short-circuits
	 * first, so strToi never sees more than five digits. 99999 passes the length test but fails
	 * the range.
	 */
	private static boolean isPort(String s) {
		return EUtil.isNumber(s) && s.length() <= 5 && EUtil.strToi(s) >= 0 && EUtil.strToi(s) <= 65535;
	}
}
