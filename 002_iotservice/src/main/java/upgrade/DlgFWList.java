/*
 * Lists the uploaded firmware from DBFirmware in a read-only table and lets the user delete one
 * entry. rows holds the arrays from the last getList call in table order, so a selected row index
 * maps straight to its database id and file. refresh reloads both the list and the table after
 * every delete.
 */
package upgrade;

import iotservice.ui.DlgAlert;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * The uploaded firmware files (DBFirmware) with their download path; Delete removes the selected
 * one, its file included.
 */
public class DlgFWList extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTable table;
	private ArrayList<String[]> rows;

	public DlgFWList(Rectangle bounds) {
		setTitle(Lang.FIRMWARELIST[Lang.lang]);
		setModal(true);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), new Rectangle(0, 0, 760, 400)));
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(null);
		setContentPane(contentPane);

		Object[] columnNames = { Lang.FIRMWARENAME[Lang.lang], Lang.PRODUCTTYPE[Lang.lang], Lang.CUSTOMERID[Lang.lang],
				Lang.FIRMWARETYPE[Lang.lang], Lang.FIRMWAREVERSION[Lang.lang], Lang.UPLOADTIME[Lang.lang],
				Lang.FIRMWAREURL[Lang.lang] };
		table = new JTable(new DefaultTableModel(new Object[0][], columnNames) {
			private static final long serialVersionUID = 1L;

			// Every cell is read-only; the table is only for viewing and selecting.
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBounds(0, 0, 740, 310);
		contentPane.add(scroll);

		JButton btnDel = new JButton(Lang.DELETE[Lang.lang]);
		btnDel.setBounds(520, 320, 100, 28);
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDelete();
			}
		});
		contentPane.add(btnDel);
		JButton btnClose = new JButton(Lang.CANCEL[Lang.lang]);
		btnClose.setBounds(630, 320, 100, 28);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		contentPane.add(btnClose);
		refresh();
	}

	/**
	 * Builds the web path from the row array: r[1] is the product, r[2] the customer and r[5] the
	 * file name. Product P, customer C and app_1.0.bin give /FWUpgrade/P/C/app_1.0.bin; with a
	 * blank customer the result is /FWUpgrade/P/app_1.0.bin. This matches the directories
	 * Upload.save writes under ews/webRoot.
	 */
	private static String path(String[] r) {
		String p = "/FWUpgrade/" + r[1];
		if (!EUtil.isBlank(r[2]))
			p += "/" + r[2];
		return p + "/" + r[5];
	}

	private void refresh() {
		rows = DBFirmware.getList();
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		model.setRowCount(0);
		// The columns reorder the row: file name first, then product, customer, kind, version,
		// upload time and the derived path.
		for (String[] r : rows)
			model.addRow(new Object[] { r[5], r[1], r[2], r[3], r[4], r[6], path(r) });
	}

	private void doDelete() {
		int idx = table.getSelectedRow();
		// With nothing selected the index is -1, so Delete does nothing.
		if (idx < 0 || idx >= rows.size())
			return;
		String[] r = rows.get(idx);
		String word = String.format(Lang.CONFIRMTODELETEFIRMWARE[Lang.lang], r[5]);
		if (DlgAlert.alert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.CONFIRM[Lang.lang], word) != DlgAlert.ALERT_STATE_CONFIRM)
			return;
		// The database row is removed first and then the file under the work home's web root. The
		// result of File.delete is not checked.
		DBFirmware.delete(EUtil.strToi(r[0]));
		new File(EUtil.getWorkHome() + "/ews/webRoot" + path(r)).delete();
		refresh();
	}
}
