/*
 * Modal dialog that edits a DevIOSetup object in place, the same object the caller holds. The
 * constructor fills a refresh field and two eight-row tables (DI and AI) from the setup. Confirm
 * runs doConfirm, which parses every number before touching the setup. Then it copies all values
 * in, rebuilds DevIO's count windows and saves the setup under the device MAC. If the device is
 * connected, the changed initial counter values are also written to the module on a background
 * thread. Cancel only hides the dialog and leaves the setup untouched.
 */
package iotservice.app.io.dev.ui;

import iotservice.app.io.database.DBDevIOSet;
import iotservice.app.io.dev.DevIO;
import iotservice.app.io.dev.DevIOSetup;
import iotservice.app.io.dev.Regists;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Device setup of the IO window: refresh period, per-DI pulse-count interval and initial counter
 * value, per-AI unit, converted unit, formula and range. Confirm writes changed initial values to
 * the counter registers, rebuilds the count windows and stores the setup under the device MAC.
 */
public class DlgAppIOSet extends JDialog {

	private static final long serialVersionUID = 1L;
	private DevIOSetup setup;
	private DevIO devIO;
	private JTable tblDI;
	private JTable tblAI;
	private JTextField txtRefresh;

	public DlgAppIOSet(Rectangle bounds, DevIOSetup setup, DevIO devIO) {
		this.setup = setup;
		this.devIO = devIO;
		setTitle(Lang.DEVICESETUP[Lang.lang]);
		setModal(true);
		setBounds(100, 100, 700, 560);
		// The first setBounds fixes the 700x560 size. uiBoundFit then places that size around the
		// centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// With a null layout, every component below is placed by its own setBounds.
		contentPanel.setLayout(null);
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblRefresh = new JLabel(Lang.REFRESHINTER[Lang.lang] + "(" + Lang.S[Lang.lang] + "):");
		lblRefresh.setBounds(14, 10, 200, 24);
		contentPanel.add(lblRefresh);
		txtRefresh = new JTextField(setup.refreshTimer + "");
		txtRefresh.setBounds(220, 10, 100, 24);
		contentPanel.add(txtRefresh);

		Object[][] diRows = new Object[8][];
		for (int i = 0; i < 8; i++) {
			// Numbers are shown as strings, so cells are edited as text and parsed back in
			// doConfirm.
			diRows[i] = new Object[] { "DI" + (i + 1), setup.DICountInitList[i] + "", setup.DICountIntervalList[i] + "" };
		}
		tblDI = new JTable(new DefaultTableModel(diRows, new Object[] { Lang.INPUTPORT[Lang.lang], Lang.INITDATA[Lang.lang],
				Lang.UNITTIME[Lang.lang] + "(" + Lang.S[Lang.lang] + ")" }) {
			private static final long serialVersionUID = 1L;
			// Column 0 holds the port label ("DI1".."DI8") and stays read-only.
			public boolean isCellEditable(int row, int column) {
				return column > 0;
			}
		});
		tblDI.setRowHeight(22);
		JScrollPane spDI = new JScrollPane(tblDI);
		spDI.setBounds(14, 44, 660, 205);
		contentPanel.add(spDI);

		Object[][] aiRows = new Object[8][];
		for (int i = 0; i < 8; i++) {
			DevIOSetup.AISetup ai = setup.AISetupList[i];
			// An empty slot shows AISetup defaults here. After a confirm, every slot holds a
			// non-null AISetup.
			if (ai == null) {
				ai = new DevIOSetup.AISetup();
			}
			aiRows[i] = new Object[] { "AI" + (i + 1), ai.unitInput, ai.unitConvert, ai.formula, ai.maxVal + "", ai.minVal + "" };
		}
		tblAI = new JTable(new DefaultTableModel(aiRows, new Object[] { Lang.INPUTPORT[Lang.lang], Lang.UNIT[Lang.lang],
				Lang.CONVERTUNIT[Lang.lang], Lang.FOMULA[Lang.lang], Lang.MAX[Lang.lang], Lang.MIN[Lang.lang] }) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return column > 0;
			}
		});
		tblAI.setRowHeight(22);
		// The unit column offers only the Regists.UNIT_INPUT choices. The other columns are free
		// text.
		tblAI.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>(Regists.UNIT_INPUT)));
		tblAI.getColumnModel().getColumn(3).setPreferredWidth(200);
		JScrollPane spAI = new JScrollPane(tblAI);
		spAI.setBounds(14, 259, 660, 205);
		contentPanel.add(spAI);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A false result keeps the dialog open so the user can correct the input.
				if (doConfirm()) {
					setVisible(false);
				}
			}
		});
		buttonPane.add(btnOK);
		getRootPane().setDefaultButton(btnOK);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnCancel);
	}

	private boolean doConfirm() {
		// Stopping the editor commits a value still being typed. Without it, getValueAt would
		// return the cell's previous value.
		if (tblDI.isEditing()) {
			tblDI.getCellEditor().stopCellEditing();
		}
		if (tblAI.isEditing()) {
			tblAI.getCellEditor().stopCellEditing();
		}
		int refresh;
		int[] init = new int[8];
		int[] interval = new int[8];
		double[] max = new double[8];
		double[] min = new double[8];
		try {
			// Every cell is parsed before the setup changes. For example, "abc" in any numeric
			// cell shows the NumberFormatException message and returns false with the setup
			// untouched.
			refresh = Integer.parseInt(txtRefresh.getText().trim());
			for (int i = 0; i < 8; i++) {
				init[i] = Integer.parseInt(tblDI.getValueAt(i, 1).toString().trim());
				interval[i] = Integer.parseInt(tblDI.getValueAt(i, 2).toString().trim());
				max[i] = Double.parseDouble(tblAI.getValueAt(i, 4).toString().trim());
				min[i] = Double.parseDouble(tblAI.getValueAt(i, 5).toString().trim());
			}
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), Lang.ALERT[Lang.lang], JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// DevIO divides the count intervals by the refresh period
		if (refresh < 1) {
			JOptionPane.showMessageDialog(this, Lang.REFRESHINTER[Lang.lang] + " >= 1", Lang.ALERT[Lang.lang], JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// The change flags are taken before the setup is overwritten. The array is final so the
		// background thread below can read it.
		final boolean[] changed = new boolean[8];
		for (int i = 0; i < 8; i++) {
			changed[i] = setup.DICountInitList[i] != init[i];
			setup.DICountInitList[i] = init[i];
			setup.DICountIntervalList[i] = interval[i];
			// Each confirm replaces all eight AISetup objects with new ones. The formula text is
			// trimmed, the units are not.
			DevIOSetup.AISetup ai = new DevIOSetup.AISetup();
			ai.unitInput = tblAI.getValueAt(i, 1).toString();
			ai.unitConvert = tblAI.getValueAt(i, 2).toString();
			ai.formula = tblAI.getValueAt(i, 3).toString().trim();
			ai.maxVal = max[i];
			ai.minVal = min[i];
			setup.AISetupList[i] = ai;
		}
		setup.refreshTimer = refresh;
		// This runs after refreshTimer and the intervals are stored, so the rebuilt windows see
		// the new values.
		devIO.updateCountSaveList();
		// With a blank MAC, the setup changes only in memory for this session.
		if (!EUtil.isBlank(devIO.getDevMac())) {
			DBDevIOSet.saveDevIOSetup(devIO.getDevMac(), setup);
		}
		// the register writes wait for replies, so they run off the event thread
		if (devIO.isConnect()) {
			new Thread(new Runnable() {
				public void run() {
					// Only counters whose initial value changed are written. When the device is
					// not connected, the new values are saved but no register write happens.
					for (int i = 0; i < 8; i++) {
						if (changed[i]) {
							devIO.doSetCountInit(i, setup.DICountInitList[i]);
						}
					}
				}
			}).start();
		}
		return true;
	}
}
