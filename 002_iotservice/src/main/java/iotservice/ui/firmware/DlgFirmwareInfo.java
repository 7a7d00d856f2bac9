/*
 * A modal dialog shows the firmware entries from FirmwareInfoManag's shared list in a read-only
 * table, with a product combo box and version and URL fields below it. Selecting a row copies its
 * three values into those inputs, so pressing Add after a selection edits that entry. doAdd checks
 * the inputs, passes a new FirmwareInfo to the manager and calls refresh, which rebuilds every row
 * from the manager's list. Delete asks for confirmation, removes the entry by product type and
 * refreshes, so after each change the table matches the manager.
 */
package iotservice.ui.firmware;

import iotservice.device.DevManager;
import iotservice.device.firmware.FirmwareInfo;
import iotservice.device.firmware.FirmwareInfoManag;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Firmware settings: which firmware (version, URL the module fetches it from) serves which
 * product. The list is FirmwareInfoManag's; Add (replacing the product's entry) and Delete save
 * it at once.
 */
public class DlgFirmwareInfo extends JDialog {
	private static final long serialVersionUID = 1L;
	private DefaultTableModel model;
	private JTable table;
	/**
	 * These inputs are assigned later in the constructor than the selection listener that uses
	 * them; the listener runs only on a later selection, by which time they are set.
	 */
	JComboBox<String> combType;
	JTextField txtVersion;
	JTextField txtUrl;

	public DlgFirmwareInfo(Rectangle bounds) {
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.FIRMARESETTING[Lang.lang]);
		int width = 620;
		int height = 400;
		// Centres the dialog on the caller; for example, bounds centred at (500, 400) give x = 500
		// - 310 = 190 and y = 400 - 200 = 200.
		setBounds((int) bounds.getCenterX() - width / 2, (int) bounds.getCenterY() - height / 2, width, height);
		getContentPane().setLayout(new BorderLayout(5, 5));

		// No cell can be edited, so rows change only through refresh.
		model = new DefaultTableModel(new Object[][] {}, new Object[] { Lang.PRODUCTTYPE[Lang.lang],
				Lang.FIRMWAREVERSION[Lang.lang], Lang.FIRMWAREURL[Lang.lang] }) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setPreferredWidth(90);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(400);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The selected row is -1 when the selection is cleared, for example when refresh
				// empties the model; the guard skips that case.
				int row = table.getSelectedRow();
				if (row >= 0) {
					// Because the combo box is editable, a product type that is not in its item
					// list is still shown.
					combType.setSelectedItem(model.getValueAt(row, 0));
					txtVersion.setText((String) model.getValueAt(row, 1));
					txtUrl.setText((String) model.getValueAt(row, 2));
				}
			}
		});
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		JPanel inputs = new JPanel(new GridLayout(3, 2, 5, 3));
		inputs.add(new JLabel(" " + Lang.PRODUCTTYPE[Lang.lang]));
		// The list offers the product types DevManager knows; since the box is editable, a type
		// can also be typed in.
		ArrayList<String> types = DevManager.sharedInstance().getDevTypeList();
		combType = new JComboBox<String>(types.toArray(new String[0]));
		combType.setEditable(true);
		inputs.add(combType);
		inputs.add(new JLabel(" " + Lang.FIRMWAREVERSION[Lang.lang]));
		txtVersion = new JTextField();
		inputs.add(txtVersion);
		inputs.add(new JLabel(" " + Lang.FIRMWAREURL[Lang.lang]));
		txtUrl = new JTextField();
		txtUrl.setToolTipText(Lang.EG[Lang.lang] + "http://127.0.0.1:8080/FWUpgrade/EW11/app_1.3.6.bin");
		inputs.add(txtUrl);
		south.add(inputs, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result means the entry was stored; any other value is shown as an alert
				// and the dialog stays open.
				String err = doAdd();
				if (err != null)
					DlgAlert.showCheckAlert(err, getBounds());
			}
		});
		buttonPane.add(btnAdd);
		JButton btnDel = new JButton(Lang.DELETE[Lang.lang]);
		btnDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				// Delete does nothing when no row is selected.
				if (row < 0)
					return;
				// Column 0 holds the product type, which is the key that remove uses.
				String type = (String) model.getValueAt(row, 0);
				int rets = DlgAlert.alert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang],
						String.format(Lang.CONFIRMTODELETEFIRMWARE[Lang.lang], type));
				// The entry is removed only when the user confirms.
				if (rets == DlgAlert.ALERT_STATE_CONFIRM) {
					FirmwareInfoManag.sharedIntance().remove(type);
					refresh();
				}
			}
		});
		buttonPane.add(btnDel);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog.
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);
		south.add(buttonPane, BorderLayout.SOUTH);
		getContentPane().add(south, BorderLayout.SOUTH);

		// Fills the table once at construction time.
		refresh();
	}

	void refresh() {
		// Clears the table and then reloads it, so the rows follow the order of the manager's
		// list.
		model.setRowCount(0);
		for (FirmwareInfo fi : FirmwareInfoManag.sharedIntance().getList())
			model.addRow(new Object[] { fi.devType, fi.version, fi.url });
	}

	/**
	 * Stores the entry for the product; returns the alert text when an input is missing or the URL
	 * is not http(s), else null.
	 */
	String doAdd() {
		Object sel = combType.getSelectedItem();
		// A null selection becomes an empty string, which the blank check below rejects.
		String type = (sel == null) ? "" : sel.toString().trim();
		String ver = txtVersion.getText().trim();
		String url = txtUrl.getText().trim();
		if (EUtil.isBlank(type))
			return String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.PRODUCTTYPE[Lang.lang]);
		if (EUtil.isBlank(ver))
			return Lang.ALERTVERSION[Lang.lang];
		if (EUtil.isBlank(url))
			return Lang.ALERTINPUTURL[Lang.lang];
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			return Lang.CHECKURL[Lang.lang];
		// The table is refreshed after adding so that it shows the manager's list, including the
		// stored entry.
		FirmwareInfoManag.sharedIntance().add(new FirmwareInfo(type, ver, url));
		refresh();
		return null;
	}
}
