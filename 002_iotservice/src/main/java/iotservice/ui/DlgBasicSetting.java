/*
 * Modal dialog with the customer ID in its header and a two-column name/value table below it. The
 * constructor lays out an empty table, and setSplit fills it afterwards. setSplit can be called
 * again to replace all rows.
 */
package iotservice.ui;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

import util.Lang;

/**
 * Shows a device's customer settings, as the bridge returned them (getDeviceCustomOption): the
 * customer ID and one row per option.
 */
public class DlgBasicSetting extends JDialog {
	private static final long serialVersionUID = 1L;
	private DefaultTableModel model;

	public DlgBasicSetting(Rectangle bounds, String custID) {
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.BASIC[Lang.lang]);
		int width = 420;
		int height = 320;
		// Centres a fixed 420x320 window on the caller's bounds. For example, a centre of
		// (500,400) puts the top-left corner at (290,240).
		setBounds((int) bounds.getCenterX() - width / 2, (int) bounds.getCenterY() - height / 2, width, height);
		getContentPane().setLayout(new BorderLayout(5, 5));

		// A null customer ID shows as an empty value rather than the text "null".
		JLabel lblCust = new JLabel(" " + Lang.CUSTOMERID[Lang.lang] + ": " + (custID == null ? "" : custID));
		getContentPane().add(lblCust, BorderLayout.NORTH);

		model = new DefaultTableModel(new Object[][] {}, new Object[] { Lang.NAME[Lang.lang], Lang.SETUP[Lang.lang] }) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}

	/**
	 * One row per key of the option object; nested values are shown as their JSON text.
	 */
	public void setSplit(JSONObject jsn) {
		// Clearing first makes repeated calls replace the rows instead of appending to them. A
		// null object leaves the table empty.
		model.setRowCount(0);
		if (jsn == null)
			return;
		Iterator<String> keys = jsn.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Row order follows the JSONObject key iterator, which is not guaranteed to match the
			// order of the source text.
			model.addRow(new Object[] { key, String.valueOf(jsn.get(key)) });
		}
	}
}
