/*
 * Modal Swing dialog for viewing devices by group and for changing group membership. The left list
 * holds a fixed defaultGroup entry and then the names from DevGroupManager. The right table shows
 * one five-column row per device: product ID, host name, MAC, software version and group name.
 * Choosing a list entry calls didListSelected, which rebuilds tableItems from deviceItems, refills
 * the filter combos and sets which menu items are enabled. Search narrows tableItems into
 * searchItems, and getTableItems returns whichever list is active. Edit actions open further
 * dialogs, then reload deviceItems from DevManager and rebuild the list or the table.
 */
package iotservice.ui.group;

import common.Callback;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.group.DevGroup;
import iotservice.device.group.DevGroupManager;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import util.EUtil;
import util.Lang;

public class DlgGroupSetting extends JDialog {
	/**
	 * Always list index 0; choosing it shows every device, not only ungrouped ones, and it is
	 * matched case-insensitively.
	 */
	public static final String defaultGroup = "Default Group";
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	private JTextField txtDevMac;
	private JTextField txtHostName;

	private JList<String> list;
	private JComboBox<String> combDevType;
	private JComboBox<String> combVersion;

	private JMenuItem mntmAddGroup;
	private JMenuItem mntmDelGroup;
	private JMenuItem mntmEditGroup;
	private JMenuItem mntmMoveToGroup;
	private JMenuItem mntmDelFromGroup;
	private JMenuItem mntmRecreateGroup;

	private JTable mainTable;
	private JButton btnSearch;
	/**
	 * Null when no search is active; getTableItems uses this to choose between search results and
	 * the group's rows.
	 */
	private ArrayList<String[]> searchItems;
	/**
	 * One row per device from the last device list passed to updateDeviceItems, in that list's
	 * order.
	 */
	private ArrayList<String[]> deviceItems;		// defaultGroup list
	/**
	 * Rows of the selected group; the table model holds these rows in the same order unless a
	 * search result is shown.
	 */
	private ArrayList<String[]> tableItems;			// current listItems

	/**
	 * Create the dialog.
	 */
	public DlgGroupSetting(Rectangle bounds, ArrayList<Device> devList) {
		// Modal, so setVisible blocks the caller until the dialog is hidden.
		setModal(true);

		// Must run before showList at the end of the constructor, because updateTable iterates
		// deviceItems.
		updateDeviceItems(devList);

		setTitle(Lang.GROUPSETTING[Lang.lang]);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 911, 608);
		// The first call sets the size; this one passes the centre of the given bounds and that
		// size to EUtil.uiBoundFit and applies the result.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		contentPanel.add(splitPane, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);

		list = new JList<String>();
		// Placeholder model with the single default entry; showList replaces it once all
		// components exist.
		list.setModel(new AbstractListModel<String>() {
			private static final long serialVersionUID = 1L;
			String[] values = new String[] { defaultGroup };

			public int getSize() {
				return values.length;
			}

			public String getElementAt(int index) {
				return values[index];
			}
		});
		list.setSelectedIndex(0);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips events fired while the selection is still changing, so the table is
				// rebuilt once per final selection.
				if (!list.getValueIsAdjusting()) {
					didListSelected();
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Right click only; the popup position is converted from screen coordinates to
				// dialog coordinates by subtracting the dialog's origin.
				if (e.getButton() == MouseEvent.BUTTON3) {
					String gname = list.getSelectedValue();
					Rectangle bound = getBounds();
					PopMenuList pop = new PopMenuList(DlgGroupSetting.this, gname);
			        pop.show(DlgGroupSetting.this, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
				}
			}
		});
		list.setToolTipText("");
		panel.add(list);

		JPanel panel1 = new JPanel();
		splitPane.setRightComponent(panel1);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Column 0 and row 0, the table, take all extra space; row 1 holds the filter controls at
		// natural height.
		gbl_panel.columnWidths = new int[2];
		gbl_panel.rowHeights = new int[3];
		gbl_panel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		panel1.setLayout(gbl_panel);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		panel1.add(scrollPane, gbc_scrollPane);

		mainTable = setupTable();
		scrollPane.setViewportView(mainTable);

		JPanel panel_1 = new JPanel();
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		panel1.add(panel_1, gbc_panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[7];
		gbl_panel_1.rowHeights = new int[3];
		// Weight 1.0 goes to the input columns 1, 3 and 5, so the labels keep their width and the
		// fields stretch.
		gbl_panel_1.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		panel_1.setLayout(gbl_panel_1);

		JLabel lblType = new JLabel(Lang.DEVTYPE[Lang.lang] + ":");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.anchor = GridBagConstraints.EAST;
		gbc_lblType.insets = new Insets(0, 0, 5, 5);
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 0;
		panel_1.add(lblType, gbc_lblType);

		combDevType = new JComboBox<String>();
		GridBagConstraints gbc_combDevType = new GridBagConstraints();
		gbc_combDevType.insets = new Insets(0, 0, 5, 5);
		gbc_combDevType.fill = GridBagConstraints.HORIZONTAL;
		gbc_combDevType.gridx = 1;
		gbc_combDevType.gridy = 0;
		panel_1.add(combDevType, gbc_combDevType);

		JLabel lblVersion = new JLabel(Lang.Version[Lang.lang] + ":");
		GridBagConstraints gbc_lblVersion = new GridBagConstraints();
		gbc_lblVersion.anchor = GridBagConstraints.EAST;
		gbc_lblVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblVersion.gridx = 2;
		gbc_lblVersion.gridy = 0;
		panel_1.add(lblVersion, gbc_lblVersion);

		combVersion = new JComboBox<String>();
		GridBagConstraints gbc_combVersion = new GridBagConstraints();
		gbc_combVersion.insets = new Insets(0, 0, 5, 5);
		gbc_combVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_combVersion.gridx = 3;
		gbc_combVersion.gridy = 0;
		panel_1.add(combVersion, gbc_combVersion);

		JLabel lblHostName = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
		GridBagConstraints gbc_lblHostName = new GridBagConstraints();
		gbc_lblHostName.anchor = GridBagConstraints.EAST;
		gbc_lblHostName.insets = new Insets(0, 0, 5, 5);
		gbc_lblHostName.gridx = 4;
		gbc_lblHostName.gridy = 0;
		panel_1.add(lblHostName, gbc_lblHostName);

		txtHostName = new JTextField();
		txtHostName.setColumns(10);
		GridBagConstraints gbc_txtHostName = new GridBagConstraints();
		gbc_txtHostName.insets = new Insets(0, 0, 5, 0);
		gbc_txtHostName.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtHostName.gridx = 5;
		gbc_txtHostName.gridy = 0;
		panel_1.add(txtHostName, gbc_txtHostName);

		JLabel lblNewLabel = new JLabel(Lang.MAC[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 1;
		panel_1.add(lblNewLabel, gbc_lblNewLabel);

		txtDevMac = new JTextField();
		GridBagConstraints gbc_txtDevMac = new GridBagConstraints();
		gbc_txtDevMac.insets = new Insets(0, 0, 0, 5);
		gbc_txtDevMac.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDevMac.gridx = 1;
		gbc_txtDevMac.gridy = 1;
		panel_1.add(txtDevMac, gbc_txtDevMac);
		txtDevMac.setColumns(10);

		btnSearch = new JButton(Lang.SEARCH[Lang.lang]);
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button's label holds the toggle state: Search runs the filter and turns into
				// Clear, and Clear restores the group's rows. didListSelected resets it to Search.
				if (btnSearch.getText().equals(Lang.SEARCH[Lang.lang])) {
					tableSearchClicked();
					btnSearch.setText(Lang.CLEAR[Lang.lang]);
				} else {
					tableClearClicked();
					btnSearch.setText(Lang.SEARCH[Lang.lang]);
				}
			}
		});
		GridBagConstraints gbc_btnSearch = new GridBagConstraints();
		gbc_btnSearch.anchor = GridBagConstraints.EAST;
		gbc_btnSearch.gridx = 5;
		gbc_btnSearch.gridy = 1;
		panel_1.add(btnSearch, gbc_btnSearch);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnNewMenu = new JMenu(Lang.GROUPEDIT[Lang.lang]);
		menuBar.add(mnNewMenu);

		mntmAddGroup = new JMenuItem(Lang.ADDGROUP[Lang.lang]);
		mntmAddGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Null asks DlgGroupEdit for a new group; the edit item passes the selected name
				// instead.
				doGroupEdit(null);
			}
		});
		mnNewMenu.add(mntmAddGroup);

		mntmDelGroup = new JMenuItem(Lang.DELGROUP[Lang.lang]);
		mntmDelGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String gname = list.getSelectedValue();
				doGroupDel(gname);
			}
		});
		mnNewMenu.add(mntmDelGroup);

		mntmEditGroup = new JMenuItem(Lang.EDITGROUP[Lang.lang]);
		mntmEditGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String gname = list.getSelectedValue();
				doGroupEdit(gname);
			}
		});
		mnNewMenu.add(mntmEditGroup);

		mntmRecreateGroup = new JMenuItem(Lang.RECREATEGROUP[Lang.lang]);
		mntmRecreateGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String gname = list.getSelectedValue();
				doGroupRecreate(gname);
				
			}
		});
		mnNewMenu.add(mntmRecreateGroup);

		JMenu mnDeviceEdit = new JMenu(Lang.DEVICEEDIT[Lang.lang]);
		menuBar.add(mnDeviceEdit);

		mntmMoveToGroup = new JMenuItem(Lang.MOVETOGROUP[Lang.lang]);
		mntmMoveToGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No group is preselected in the selection dialog.
				doAddDevGroup(null);
			}
		});
		mnDeviceEdit.add(mntmMoveToGroup);

		mntmDelFromGroup = new JMenuItem(Lang.DELFROMGROUP[Lang.lang]);
		mntmDelFromGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDelDevGroup();
			}
		});
		mnDeviceEdit.add(mntmDelFromGroup);

		JPanel panel2 = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel2.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		menuBar.add(panel2);

		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog, which returns control to the caller blocked on setVisible.
				setVisible(false);
			}
		});
		panel2.add(btnClose);

		// Must come last: didListSelected touches the table, the combos, the search button and
		// every menu item, so all must already exist.
		showList();
	}

	/**
	 * Rebuilds the list model with defaultGroup first and then each manager name, selects index 0
	 * and refreshes the table, combos and menus; any earlier selection is lost.
	 */
	private void showList() {
		String[] names = DevGroupManager.getInstance().getNameList();

		DefaultListModel<String> model = new DefaultListModel<String>();
		model.addElement(defaultGroup);

		for (String name : names) {
			model.addElement(name);
		}

		list.setModel(model);
		list.setSelectedIndex(0);
		didListSelected();
	}

	// ---------------------------- table operation ---------------------------------
	private void updateTable() {
		// An empty selection falls back to index 0, and the name is forced to defaultGroup so the
		// rest of the method always has a non-null value.
		String gname = list.getSelectedValue();
		if (EUtil.isBlank(gname)) {
			list.setSelectedIndex(0);
			gname = list.getSelectedValue();
			gname = defaultGroup;
		}

		tableItems = new ArrayList<String[]>();
		// Named groups keep rows whose column 4 equals the name exactly, while the default check
		// ignores case.
		if (!gname.equalsIgnoreCase(defaultGroup)) {
			for (String[] item : deviceItems) {
				if (item[4].equals(gname))
					tableItems.add(item);
			}
		} else {
			tableItems.addAll(deviceItems);
		}

		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		// Rows are removed from the top one at a time until the model is empty.
		while (model.getRowCount() > 0)
			model.removeRow(0);
		// Rows go in the order of tableItems, so model row i is tableItems.get(i); getTableItems
		// lookups rely on this.
		for (String[] row : tableItems) {
			model.addRow(row);
		}
	}

	private JTable setupTable() {
		Object[] columnNames = { Lang.DEVTYPE[Lang.lang], Lang.HOSTNAME[Lang.lang], Lang.MAC[Lang.lang],
				Lang.Version[Lang.lang], Lang.GROUP[Lang.lang] };
		Object[][] rowData = new Object[][] {};

		// Every cell is read-only; the table is for display and selection only.
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		JTable table = new JTable(model);
		table.setModel(model);
		// Several rows can be selected so a batch of devices can be moved or removed at once.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					Rectangle bound = getBounds();
					PopMenuTable pop = new PopMenuTable(DlgGroupSetting.this, list.getSelectedValue(),
							DevGroupManager.getInstance().getNameList());
			        pop.show(DlgGroupSetting.this, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
				} else {
					// Any click other than a right click re-evaluates the device menu items from
					// the current row selection.
					didTableSelected();
				}
			}
		});

		// new table with row sorter enabled
		final TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
		table.setRowSorter(sorter);

		table.setRowHeight(18);
		return table;
	}

	/**
	 * Copies tableItems, then narrows the copy by each non-blank criterion in turn, so the
	 * criteria combine as AND. Example: 10 rows, 4 match the type, 1 of those contains the MAC
	 * text, so 1 row is shown.
	 */
	private void tableSearchClicked() {
		searchItems = new ArrayList<String[]>();
		for (String[] item : tableItems) {
			searchItems.add(item);
		}

		String devType = (String) combDevType.getSelectedItem();
		if (!EUtil.isBlank(devType)) {
			searchItems = doSearch(searchItems, 0, devType);
		}

		String hostName = txtHostName.getText();
		if (!EUtil.isBlank(hostName)) {
			searchItems = doSearch(searchItems, 1, hostName);
		}

		String mac = txtDevMac.getText();
		if (!EUtil.isBlank(mac)) {
			searchItems = doSearch(searchItems, 2, mac);
		}

		String version = (String) combVersion.getSelectedItem();
		if (!EUtil.isBlank(version)) {
			searchItems = doSearch(searchItems, 3, version);
		}

		// The model now holds searchItems, which is why searchItems stays non-null until the
		// filter is cleared or the group changes.
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}

		for (String[] rowData : searchItems) {
			model.addRow(rowData);
		}
	}

	/**
	 * Keeps rows whose column idx contains search as a case-sensitive substring; idx is 0 to 3,
	 * and a row with a null value in that column would fail here.
	 */
	private ArrayList<String[]> doSearch(ArrayList<String[]> list, int idx, String search) {
		ArrayList<String[]> retList = new ArrayList<String[]>();

		for (String[] item : list) {
			if (item[idx].indexOf(search) >= 0) {
				retList.add(item);
			}
		}

		return retList;
	}

	private void tableClearClicked() {
		// Clearing searchItems makes getTableItems return tableItems again, matching the rows
		// shown below.
		searchItems = null;

		// Index 0 is the empty entry added by getDevTypeList and getVersionList, which means no
		// filter.
		if (combDevType.getItemCount() > 0)
			combDevType.setSelectedIndex(0);
		txtHostName.setText("");
		txtDevMac.setText("");
		if (combVersion.getItemCount() > 0)
			combVersion.setSelectedIndex(0);

		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
		for (String[] row : tableItems) {
			model.addRow(row);
		}
	}

	/**
	 * Linear equality scan, used to drop duplicates while keeping first-seen order.
	 */
	private boolean inList(String item, ArrayList<String> list) {
		for (String str : list) {
			if (str.equals(item))
				return true;
		}
		return false;
	}

	/**
	 * Collects the distinct product IDs of tableItems behind a leading empty string, so the first
	 * combo entry means no filter. Example: rows of types A, B, A give "", A, B. It returns null
	 * for an empty group.
	 */
	private String[] getDevTypeList() {

		if (tableItems != null && tableItems.size() > 0) {
			ArrayList<String> strArray = new ArrayList<String>();
			for (String[] item : tableItems) {
				if (!inList(item[0], strArray))
					strArray.add(item[0]);
			}

			// One extra slot for the leading empty entry.
			String[] strList = new String[strArray.size() + 1];
			strList[0] = "";
			for (int i = 0; i < strArray.size(); i++) {
				strList[i + 1] = strArray.get(i);
			}

			return strList;
		}

		// With null the caller keeps the combo's previous model, so an empty group can still show
		// the earlier group's types.
		return null;
	}

	/**
	 * Same as getDevTypeList, but over the version column, index 3.
	 */
	private String[] getVersionList() {

		if (tableItems != null && tableItems.size() > 0) {
			ArrayList<String> strArray = new ArrayList<String>();
			for (String[] item : tableItems) {
				if (!inList(item[3], strArray))
					strArray.add(item[3]);
			}

			String[] strList = new String[strArray.size() + 1];
			strList[0] = "";
			for (int i = 0; i < strArray.size(); i++) {
				strList[i + 1] = strArray.get(i);
			}

			return strList;
		}

		return null;
	}

	private void didListSelected() {
		// Runs first because the combo lists are built from the tableItems it fills.
		updateTable();

		// set to default
		String[] devTypeList = getDevTypeList();
		if (devTypeList != null && devTypeList.length > 0) {
			combDevType.setModel(new DefaultComboBoxModel<String>(devTypeList));
			combDevType.setSelectedIndex(0);
		}

		String[] versionList = getVersionList();
		if (versionList != null && versionList.length > 0) {
			combVersion.setModel(new DefaultComboBoxModel<String>(versionList));
			combVersion.setSelectedIndex(0);
		}

		txtHostName.setText("");
		txtDevMac.setText("");
		// The table now shows tableItems again, so the search state and the button label are reset
		// to match.
		searchItems = null;

		btnSearch.setText(Lang.SEARCH[Lang.lang]);

		String name = list.getSelectedValue();
		if (EUtil.isBlank(name))
			name = defaultGroup;

		// In the default group, devices can be moved into groups and new groups added; in a named
		// group, the group can be deleted, edited or recreated, and devices removed from it.
		if (name.equalsIgnoreCase(defaultGroup)) {
			mntmAddGroup.setEnabled(true);
			mntmDelGroup.setEnabled(false);
			mntmEditGroup.setEnabled(false);
			mntmRecreateGroup.setEnabled(false);

			mntmMoveToGroup.setEnabled(true);
			mntmDelFromGroup.setEnabled(false);
		} else {
			mntmAddGroup.setEnabled(false);
			mntmDelGroup.setEnabled(true);
			mntmEditGroup.setEnabled(true);
			mntmRecreateGroup.setEnabled(true);

			mntmMoveToGroup.setEnabled(false);
			mntmDelFromGroup.setEnabled(true);
		}
	}

	private void didTableSelected() {
		// With no row selected, neither device action has anything to work on.
		if (mainTable.getSelectedRowCount() == 0) {
			mntmMoveToGroup.setEnabled(false);
			mntmDelFromGroup.setEnabled(false);
			return;
		}

		// Same split as didListSelected, applied only once rows are selected.
		if (list.getSelectedValue().equalsIgnoreCase(defaultGroup)) {
			mntmMoveToGroup.setEnabled(true);
			mntmDelFromGroup.setEnabled(false);
		} else {
			mntmMoveToGroup.setEnabled(false);
			mntmDelFromGroup.setEnabled(true);
		}
	}

	/**
	 * Column order must match setupTable's headers and the indices used elsewhere: 0 type, 1 host,
	 * 2 MAC, 3 version, 4 group name from the group ID.
	 */
	private void updateDeviceItems(ArrayList<Device> devList) {
		deviceItems = new ArrayList<String[]>();

		for (Device dev : devList) {
			String[] o = new String[5];
			o[0] = dev.status.productID;
			o[1] = dev.status.hostName;
			o[2] = dev.status.mac;
			o[3] = dev.status.swVer;
			o[4] = DevGroupManager.getInstance().getGroupName(dev.groupId);

			deviceItems.add(o);
		}
	}

	/**
	 * Gives the list whose order matches the table model, for mapping selected model rows back to
	 * rows.
	 */
	private ArrayList<String[]> getTableItems() {
		if (searchItems == null) {
			return tableItems;
		} else {
			return searchItems;
		}
	}

	// ------------------------ dialog operations ------------------
	public void doGroupEdit(String gname) {
		// The device rows and the list are rebuilt after setVisible returns, so a new or renamed
		// group shows up.
		DlgGroupEdit dlg = new DlgGroupEdit(getBounds());
		dlg.setGroup(gname);
		dlg.setVisible(true);

		updateDeviceItems(DevManager.sharedInstance().getDeviceList());
		showList();
	}

	public void doGroupRecreate(String gname) {
		DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang],
				Lang.ALERTRECREATEGROUP[Lang.lang] + gname + "?", null);
		dlg.setVisible(true);

		// Proceeds only when the confirmation was not cancelled; the callback does nothing, so the
		// list and table are not refreshed here.
		if (!dlg.isCaneled) {
			DevGroupManager.getInstance().doRecreateGroup(gname, new Callback() {
				public void cb(boolean state) {
				}
			});
		}
	}
	
	public void doGroupDel(String gname) {
		// Looked up before confirming; its gserv key identifies the group to the manager.
		DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
		DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang],
				Lang.ALERTDELETEGROUP[Lang.lang] + gname + "?", null);
		dlg.setVisible(true);

		if (!dlg.isCaneled) {
			// In the callback deviceItems is reloaded directly, but the list rebuild is posted to
			// the event thread with invokeLater.
			DevGroupManager.getInstance().doDelGroup(g.getGservKey(), new Callback() {
				public void cb(boolean state) {
					updateDeviceItems(DevManager.sharedInstance().getDeviceList());
					SwingUtilities.invokeLater(() -> showList());
				}
			});
		}
	}

	public void doAddDevGroup(String gnameSel) {
		// only allowed in defaultGroup
		if (list.getSelectedIndex() == 0) {
			int[] selRow = mainTable.getSelectedRows();
			if (selRow.length > 0) {
				// create mac list
				List<String> macList = new ArrayList<String>();
				for (int i = 0; i < selRow.length; i++) {
					// View row to model row to active item list, then column 2 gives the MAC sent
					// to the dialog.
					String[] sel = getTableItems().get(mainTable.convertRowIndexToModel(selRow[i]));
					macList.add(sel[2]);
				}

				// group select dialog
				DlgGroupSel dlg = new DlgGroupSel(getBounds(), true, macList, gnameSel);
				dlg.setVisible(true);

				// add to group
				if (dlg.confirmed) {
					String gname = dlg.groupName;
					List<String> macConfirmList = dlg.macConfirmList;

					// The gid of the chosen group is passed with the confirmed MACs, and the table
					// is refreshed once the manager calls back.
					DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
					DevGroupManager.getInstance().doAddToGroup(g.getGid(), macConfirmList, new Callback() {
						public void cb(boolean state) {
							updateDeviceItems(DevManager.sharedInstance().getDeviceList());
							SwingUtilities.invokeLater(() -> updateTable());
						}
					});
				}
			} else {
				// not select in Table
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang],
						Lang.ALERTSELECTINTABLE[Lang.lang], null);
				dlg.setVisible(true);
			}
		}
	}

	public void doDelDevGroup() {

		// Only for named groups, the mirror of doAddDevGroup.
		if (list.getSelectedIndex() != 0) {
			int[] selRow = mainTable.getSelectedRows();
			if (selRow.length > 0) {
				// create mac list
				List<String> macList = new ArrayList<String>();
				for (int i = 0; i < selRow.length; i++) {
					int idx = mainTable.convertRowIndexToModel(selRow[i]);
					// The whole action stops silently if any converted index lies beyond the
					// active item list.
					if (idx >= getTableItems().size()) {
						return;
					}
					String[] sel = getTableItems().get(idx);
					macList.add(sel[2]);
				}

				// group select dialog
				String gname = list.getSelectedValue();
				// false selects remove mode, with the current group's name passed as the group.
				DlgGroupSel dlg = new DlgGroupSel(getBounds(), false, macList, gname);
				dlg.setVisible(true);

				// del from group
				if (dlg.confirmed) {
					List<String> macConfirmList = dlg.macConfirmList;

					DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
					// The gid of the current group is passed with the confirmed MACs; the callback
					// reloads deviceItems and posts a table rebuild.
					DevGroupManager.getInstance().doDelFromGroup(g.getGid(), macConfirmList, new Callback() {
						public void cb(boolean state) {
							updateDeviceItems(DevManager.sharedInstance().getDeviceList());
							SwingUtilities.invokeLater(() -> updateTable());
						}
					});
				}
			} else {
				// not select in Table
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang],
						Lang.ALERTSELECTINTABLE[Lang.lang], null);
				dlg.setVisible(true);
			}
		}
	}
}
