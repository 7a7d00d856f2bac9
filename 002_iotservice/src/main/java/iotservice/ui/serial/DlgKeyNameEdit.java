/*
 * A modal dialog fills a table from the device's key-value list, with one row per key holding its
 * display name and its hex setting; only the name and Hex columns can be edited. On Confirm it
 * reads every row into knList, saves the list through Prof.save under the work home when a file
 * name is given, and sets confirmed. getKeyNameList then returns that list. Cancel only hides the
 * dialog, leaving knList and confirmed as they were.
 */
package iotservice.ui.serial;

import iotservice.device.serial.DeviceSerial;
import iotservice.device.serial.KeyName;
import iotservice.device.serial.KeyValue;
import iotservice.device.serial.Prof;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Display names of the script parameter keys (the K-V table). Confirm keeps the edited names and
 * saves them as data/KeyName/&lt;file&gt;.kn, where DlgHisPara looks for the best-matching file.
 */
public class DlgKeyNameEdit extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true only through the Confirm button.
	 */
	public boolean confirmed = false;
	private JTable table;
	private JTextField txtFile;
	/**
	 * Stays empty until Confirm, which replaces its contents each time it is pressed.
	 */
	private ArrayList<KeyName> knList = new ArrayList<KeyName>();

	public DlgKeyNameEdit(Rectangle bounds, DeviceSerial dev) {
		setTitle(Lang.KVPARA[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 520, 420);
		// The size is set first; uiBoundFit then moves the dialog so it is centred on the caller.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		Object[][] rows = new Object[dev.kvList.size()][];
		for (int i = 0; i < dev.kvList.size(); i++) {
			KeyValue kv = dev.kvList.get(i);
			// A null keyName is shown as an empty string, and a negative hexShow is shown as 0.
			rows[i] = new Object[] { kv.key, kv.keyName == null ? "" : kv.keyName, (kv.hexShow < 0 ? 0 : kv.hexShow) + "" };
		}
		table = new JTable(new DefaultTableModel(rows, new Object[] { "Key", Lang.NAME[Lang.lang], "Hex" }) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				// Column 0 holds the key itself and cannot be edited.
				return column > 0;
			}
		});
		table.setRowHeight(22);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel filePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePane.add(new JLabel("data/KeyName/"));
		String pid = dev.device.status.productID;
		// The file name defaults to the product id, or to "default" when the product id is blank.
		txtFile = new JTextField(EUtil.isBlank(pid) ? "default" : pid, 20);
		filePane.add(txtFile);
		filePane.add(new JLabel(".kn"));
		getContentPane().add(filePane, BorderLayout.NORTH);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stops any open cell editor, so a value still being typed is committed before the
				// rows are read.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				knList.clear();
				for (int i = 0; i < table.getRowCount(); i++) {
					// The Hex text is turned into a number with EUtil.strToi.
					knList.add(new KeyName(table.getValueAt(i, 0).toString(), table.getValueAt(i, 1).toString().trim(),
							EUtil.strToi(table.getValueAt(i, 2).toString().trim())));
				}
				// A blank file name skips saving, but the dialog still confirms and keeps the
				// list.
				if (!EUtil.isBlank(txtFile.getText())) {
					Prof.save(EUtil.getWorkHome() + "/data/KeyName/" + txtFile.getText().trim() + ".kn", knList);
				}
				confirmed = true;
				setVisible(false);
			}
		});
		buttonPane.add(btnOK);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnCancel);
	}

	public ArrayList<KeyName> getKeyNameList() {
		// Returns the list object itself, which Confirm fills.
		return knList;
	}
}
