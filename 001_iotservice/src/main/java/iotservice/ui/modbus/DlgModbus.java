/*
 * Swing dialog for viewing and editing the Modbus configuration held on one Device. A tree on the
 * left has the device's MAC as root, Modbus devices beneath it, and each device's attributes and
 * tasks as leaves. A table on the right shows the rows for the selected level: selecting a tree
 * node calls tableUpdate, which picks the table model and records it in tableShow, and the
 * listeners then enable menu items from the tree depth and tableShow. Each add, edit and delete
 * action changes the in-memory lists on device first, then calls doSetModbusConfig for the
 * affected Modbus device and rebuilds the view with updateAll. CSV import and export use a
 * two-section format that doExport writes and doImport parses.
 */
package iotservice.ui.modbus;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import util.EUtil;
import util.Lang;
import util.MFileReadLine;

public class DlgModbus extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private Device device;
	private JScrollPane scrollPaneTable;
	/**
	 * Root label is device.status.mac. A path count of 1 is the root, 2 is a Modbus device
	 * labelled with md.name, and 3 is an attribute name or a "Task"+id label; tableUpdate,
	 * getSelectMd and the listeners all branch on this count.
	 */
	private DefaultMutableTreeNode root;
	private JTree tree;
	private JTable table;
	/**
	 * The three models share one JTable and are switched with setModel. None allows cell edits, so
	 * changes go only through the menu dialogs.
	 */
	private DefaultTableModel modelDev;
	private DefaultTableModel modelAttr;
	private DefaultTableModel modelTask;
	private JMenuItem mntmEditdev;
	private JMenuItem mntmDelDev;
	private JMenuItem mntmAddAttr;
	private JMenuItem mntmEditAttr;
	private JMenuItem mntmDelAttr;
	private JMenuItem mntmOpAttr;
	private JScrollPane scrollPane;
	/**
	 * Only tableUpdate assigns this. The listeners read it after tableUpdate runs to decide which
	 * popup to show and which menu items to enable.
	 */
	private String tableShow = "dev"; //"dev" "attr" "task"
	/**
	 * Holds this dialog so the anonymous listeners can pass it as the popup invoker and read its
	 * bounds.
	 */
	private DlgModbus instance = null;
	private JSeparator separator_1;
	private JMenuItem mntmAddTask;
	private JMenuItem mntmEditTask;
	private JMenuItem mntmDelTask;
	private JSeparator separator_2;
	private JMenuItem mntmImportConfig;
	private JMenuItem mntmExportConfig;

	/**
	 * Create the dialog.
	 */
	public DlgModbus(Rectangle bounds, Device dev) {
		device = dev;
		instance = this;
		setTitle(Lang.MODBUSDEVMANAGE[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// This fixed size reaches uiBoundFit through getBounds(), together with the centre of the
		// caller's bounds, to place the dialog.
		setBounds(100, 100, 945, 643);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: the menu bar and split pane are positioned with absolute bounds, the menu
		// bar in the top 32 pixels and the split pane directly below it.
		contentPanel.setLayout(null);
		JSplitPane splitPane = new JSplitPane();
		splitPane.setBounds(0, 33, 927, 563);
		contentPanel.add(splitPane);
		splitPane.setDividerLocation(150);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBounds(0, 0, 927, 32);
		contentPanel.add(menuBar);
		
		JMenu mnEdit = new JMenu(Lang.EDIT[Lang.lang]);
		menuBar.add(mnEdit);
		
		// Local rather than a field; the tree selection listener below still toggles it through
		// the captured reference.
		JMenuItem mntmAddDev = new JMenuItem(Lang.ADDDEVICE[Lang.lang]);
		mntmAddDev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuAddDevice();
			}
		});
		
		mntmImportConfig = new JMenuItem(Lang.IMPORTCONFIG[Lang.lang]);
		mntmImportConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuImportConfig();
			}
		});
		mnEdit.add(mntmImportConfig);
		
		mntmExportConfig = new JMenuItem(Lang.EXPORTCONFIG[Lang.lang]);
		mntmExportConfig.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				menuExportConfig();
			}
		});
		mnEdit.add(mntmExportConfig);
		
		separator_2 = new JSeparator();
		mnEdit.add(separator_2);
		mnEdit.add(mntmAddDev);
		
		mntmEditdev = new JMenuItem(Lang.EDITDEVICE[Lang.lang]);
		mntmEditdev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuEditDevice();
			}
		});
		mnEdit.add(mntmEditdev);
		
		mntmDelDev = new JMenuItem(Lang.DELDEVICE[Lang.lang]);
		mntmDelDev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuDelDevice();
			}
		});
		mnEdit.add(mntmDelDev);
		
		JSeparator separator = new JSeparator();
		mnEdit.add(separator);
		
		mntmAddAttr = new JMenuItem(Lang.ADDATTR[Lang.lang]);
		mntmAddAttr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuAddAttr();
			}
		});
		mnEdit.add(mntmAddAttr);
		
		mntmEditAttr = new JMenuItem(Lang.EDITATTR[Lang.lang]);
		mntmEditAttr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuEditAttr();
			}
		});
		mnEdit.add(mntmEditAttr);
		
		mntmDelAttr = new JMenuItem(Lang.DELATTR[Lang.lang]);
		mntmDelAttr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuDelAttr();
			}
		});
		mnEdit.add(mntmDelAttr);
		
		mntmOpAttr = new JMenuItem(Lang.OPATTR[Lang.lang]);
		mntmOpAttr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuOpAttr();
			}
		});
		mnEdit.add(mntmOpAttr);
		
		separator_1 = new JSeparator();
		mnEdit.add(separator_1);
		
		mntmAddTask = new JMenuItem(Lang.ADDTASK[Lang.lang]);
		mntmAddTask.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuAddTask();
			}
		});
		mnEdit.add(mntmAddTask);
		
		mntmEditTask = new JMenuItem(Lang.EDITTASK[Lang.lang]);
		mntmEditTask.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuEditTask();
			}
		});
		mnEdit.add(mntmEditTask);
		
		mntmDelTask = new JMenuItem(Lang.DELTASK[Lang.lang]);
		mntmDelTask.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuDelTask();
			}
		});
		mnEdit.add(mntmDelTask);
		
		
		
		root = new DefaultMutableTreeNode(device.status.mac);
		tree = new JTree(root);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Right-click picks a popup kind from the current selection path, not from the
				// node under the cursor: "op" for an attribute leaf, "task" for any other leaf,
				// "dev" for a Modbus device node and "root" for the root. Screen coordinates are
				// made relative to the dialog, e.g. a click at screen (600, 400) on a dialog at
				// (100, 100) shows the menu at (500, 300).
				if (e.getButton() == MouseEvent.BUTTON3) {
					System.out.println("MouseClicked:Rigth Clicked");
					TreePath path = tree.getSelectionPath();
					if (path != null) {
						int count = path.getPathCount();
						if (count == 3) {
							if (tableShow.equals("attr")) {
								PopModbusMenu popMenu = new PopModbusMenu("op");
								Rectangle bound = instance.getBounds();
								popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
							} else {
								PopModbusMenu popMenu = new PopModbusMenu("task");
								Rectangle bound = instance.getBounds();
								popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
							}
						} else if (count == 2) {
							PopModbusMenu popMenu = new PopModbusMenu("dev");
							Rectangle bound = instance.getBounds();
							popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
						} else {
							PopModbusMenu popMenu = new PopModbusMenu("root");
							Rectangle bound = instance.getBounds();
							popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
						}
					}
				}
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Clearing first keeps a row index from the previous model from being read after
				// tableUpdate swaps models.
				table.clearSelection();
				TreePath path = e.getPath();
				int count = path.getPathCount();
				// This must run before the checks below because it sets tableShow, which decides
				// whether a depth-3 node is treated as an attribute or a task.
				tableUpdate(path);
				// Depth 3 attribute enables edit, delete and operate attribute; depth 3 task
				// enables edit and delete task; depth 2 enables edit and delete device, add
				// attribute and task, and import and export; the root enables only add device.
				if (count == 3) {
					if (tableShow.equalsIgnoreCase("attr")) {
						mntmAddDev.setEnabled(false);
						mntmEditdev.setEnabled(false);
						mntmDelDev.setEnabled(false);
						
						mntmAddAttr.setEnabled(false);
						mntmEditAttr.setEnabled(true);
						mntmDelAttr.setEnabled(true);
						mntmOpAttr.setEnabled(true);
						
						mntmAddTask.setEnabled(false);
						mntmEditTask.setEnabled(false);
						mntmDelTask.setEnabled(false);
						mntmImportConfig.setEnabled(false);
						mntmExportConfig.setEnabled(false);
					} else {
						mntmAddDev.setEnabled(false);
						mntmEditdev.setEnabled(false);
						mntmDelDev.setEnabled(false);
						
						mntmAddAttr.setEnabled(false);
						mntmEditAttr.setEnabled(false);
						mntmDelAttr.setEnabled(false);
						mntmOpAttr.setEnabled(false);
						
						mntmAddTask.setEnabled(false);
						mntmEditTask.setEnabled(true);
						mntmDelTask.setEnabled(true);
						mntmImportConfig.setEnabled(false);
						mntmExportConfig.setEnabled(false);
					}
				} else if (count == 2) {
					mntmAddDev.setEnabled(false);
					mntmEditdev.setEnabled(true);
					mntmDelDev.setEnabled(true);
					
					mntmAddAttr.setEnabled(true);
					mntmEditAttr.setEnabled(false);
					mntmDelAttr.setEnabled(false);
					mntmOpAttr.setEnabled(false);
					
					mntmAddTask.setEnabled(true);
					mntmEditTask.setEnabled(false);
					mntmDelTask.setEnabled(false);
					mntmImportConfig.setEnabled(true);
					mntmExportConfig.setEnabled(true);
				} else {
					mntmAddDev.setEnabled(true);
					mntmEditdev.setEnabled(false);
					mntmDelDev.setEnabled(false);
					
					mntmAddAttr.setEnabled(false);
					mntmEditAttr.setEnabled(false);
					mntmDelAttr.setEnabled(false);
					mntmOpAttr.setEnabled(false);
					
					mntmAddTask.setEnabled(false);
					mntmEditTask.setEnabled(false);
					mntmDelTask.setEnabled(false);
					mntmImportConfig.setEnabled(false);
					mntmExportConfig.setEnabled(false);
				}
			}
		});
		scrollPane = new JScrollPane(tree);
		splitPane.setLeftComponent(scrollPane);
		
		table = setupTable();
		scrollPaneTable = new JScrollPane(table);
		// The scroll pane has its own listener so a right-click in the empty area below the rows
		// still offers the attribute popup when a Modbus device can be resolved.
		scrollPaneTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					ModbusDev md = getSelectMd();
					if (md != null) {
						PopModbusMenu popMenu = new PopModbusMenu("attr");
						Rectangle bound = instance.getBounds();
						popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
					}
				}
			}
		});
		splitPane.setRightComponent(scrollPaneTable);
		
		// Loading starts last, after the tree and table exist, because its callback calls
		// updateTree and expandTree on them.
		_init();
	}
	
	private void _init() {
		// The callback ignores the state it receives and always rebuilds and fully expands the
		// tree from device.modbusDevList as it stands at that moment.
		device.doGetModbusConfig(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				updateTree(device);
				expandTree(tree, new TreePath(root));
			}
		});
	}
	
	/**
	 * Every node is inserted at index 0, so each goes in front of earlier ones: devices appear in
	 * reverse list order, and under each device the attributes sit above the tasks, with each
	 * group reversed. Example: tasks 1 and 2 followed by attribute a give the children a, Task2,
	 * Task1.
	 */
	private void updateTree(Device dev) {
		root.removeAllChildren();
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		if (dev.modbusDevList != null && dev.modbusDevList.size() > 0) {
			for (int i = 0; i < dev.modbusDevList.size(); i++) {
				ModbusDev md = dev.modbusDevList.get(i);
				DefaultMutableTreeNode mdNode = new DefaultMutableTreeNode(md.name);
				model.insertNodeInto(mdNode, root, 0);
				for (int j = 0; j < md.taskList.size(); j++) {
					ModbusTask mt = md.taskList.get(j);
					// The "Task" prefix is what tableUpdate strips to recover the id.
					DefaultMutableTreeNode mtNode = new DefaultMutableTreeNode(new String("Task"+mt.taskId));
					model.insertNodeInto(mtNode, mdNode, 0);
				}
				for (int j = 0; j < md.getModbusAttrNum(); j++) {
					ModbusAttr ma = md.findModbusAttr(j);
					DefaultMutableTreeNode maNode = new DefaultMutableTreeNode(ma.name);
					model.insertNodeInto(maNode, mdNode, 0);
				}
			}
		}
		
		// reload notifies the tree of the whole new structure after the inserts.
		model.reload();
	}
	
	private JTable setupTable() {
		Object[] columnNamesDev =  {
				Lang.NAME[Lang.lang],
				Lang.PROTO[Lang.lang],
				Lang.PORT[Lang.lang],
				Lang.DEVID[Lang.lang],
				Lang.ATTR[Lang.lang],
				Lang.TASK[Lang.lang]
		};
		Object[] columnNamesAttr =  {
				Lang.NAME[Lang.lang],
				Lang.DATATYPE[Lang.lang],
				Lang.FUNCID[Lang.lang],
				Lang.REGADDR[Lang.lang],
				Lang.REGNUM[Lang.lang],
				Lang.MAX[Lang.lang],
				Lang.MIN[Lang.lang]
		};
		Object[] columnNamesTask =  {
				Lang.INDEX[Lang.lang],
				Lang.INTERVAL[Lang.lang],
				Lang.ATTR[Lang.lang]
		};
		// The empty row array gives each model its columns with no rows; the updateModel methods
		// fill rows later.
		Object[][] rowData =  {
		};
		modelDev = new DefaultTableModel(rowData, columnNamesDev) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		modelAttr = new DefaultTableModel(rowData, columnNamesAttr) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		modelTask = new DefaultTableModel(rowData, columnNamesTask) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(modelDev);
		table.setModel(modelDev);
		// Single selection keeps getSelectedRow meaning the one row the menu actions act on.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Right-click shows a popup only when getSelectMd resolves a Modbus device. In the
				// attribute table it shows "op" when the selected row names an existing attribute
				// and "attr" otherwise; the task table shows "task" and the device table shows
				// "attr".
				if (e.getButton() == MouseEvent.BUTTON3) {
					ModbusDev md = getSelectMd();
					if (md != null) {
						if (tableShow.equalsIgnoreCase("attr")) {
							int sel = table.getSelectedRow();
							if (sel >= 0) {
								String maName = (String) table.getValueAt(sel, 0);
								ModbusAttr ma = md.findModbusAttr(maName);
								if (ma != null) {
									PopModbusMenu popMenu = new PopModbusMenu("op");
									Rectangle bound = instance.getBounds();
									popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
								} else {
									PopModbusMenu popMenu = new PopModbusMenu("attr");
									Rectangle bound = instance.getBounds();
									popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
								}
							} else {
								PopModbusMenu popMenu = new PopModbusMenu("attr");
								Rectangle bound = instance.getBounds();
								popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
							}
						} else if (tableShow.equalsIgnoreCase("task")) {
							PopModbusMenu popMenu = new PopModbusMenu("task");
							Rectangle bound = instance.getBounds();
							popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
						} else {
							PopModbusMenu popMenu = new PopModbusMenu("attr");
							Rectangle bound = instance.getBounds();
							popMenu.show(instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
						}
					}
				} else {
					// Any other button re-enables items from the current table kind and row
					// selection, complementing the tree listener. In the device table only edit
					// and delete device follow whether a row is selected.
					if (tableShow.equalsIgnoreCase("attr")) {
						int sel = table.getSelectedRow();
						if (sel >= 0) {
							mntmAddAttr.setEnabled(true);
							mntmEditAttr.setEnabled(true);
							mntmDelAttr.setEnabled(true);
							mntmOpAttr.setEnabled(true);
							
							mntmAddTask.setEnabled(false);
							mntmEditTask.setEnabled(false);
							mntmDelTask.setEnabled(false);
						} else {
							mntmAddAttr.setEnabled(true);
							mntmEditAttr.setEnabled(false);
							mntmDelAttr.setEnabled(false);
							mntmOpAttr.setEnabled(false);
							
							mntmAddTask.setEnabled(true);
							mntmEditTask.setEnabled(false);
							mntmDelTask.setEnabled(false);
						}
					} else if (tableShow.equalsIgnoreCase("task")) {
						mntmAddAttr.setEnabled(false);
						mntmEditAttr.setEnabled(false);
						mntmDelAttr.setEnabled(false);
						mntmOpAttr.setEnabled(false);
						
						mntmAddTask.setEnabled(false);
						mntmEditTask.setEnabled(true);
						mntmDelTask.setEnabled(true);
						
					} else {
						int sel = table.getSelectedRow();
						if (sel >= 0) {
							mntmEditdev.setEnabled(true);
							mntmDelDev.setEnabled(true);
						} else {
							mntmEditdev.setEnabled(false);
							mntmDelDev.setEnabled(false);
						}
					}
				}
			}
		});
		return table;
	}
	
	/**
	 * Recursively visits parent and every descendant, expanding the deepest paths first.
	 * JTree.expandPath also makes a path viewable, so a call from the root opens every Modbus
	 * device node.
	 */
	private void expandTree(JTree tree, TreePath parent) { 
        TreeNode node = (TreeNode)parent.getLastPathComponent(); 
        if (node.getChildCount() >= 0) { 
            for (Enumeration<?> e = node.children(); e.hasMoreElements();) { 
                TreeNode n = (TreeNode)e.nextElement(); 
                    TreePath path = parent.pathByAddingChild(n); 
                    expandTree(tree, path); 
            } 
        } 
        tree.expandPath(parent); 
	}
	
	/**
	 * Rebuilds after an edit: redraws and expands the tree from device and reselects the given
	 * path. The table is then refreshed from whatever path the tree reports as selected, falling
	 * back to the device table when that path is null.
	 */
	private void updateAll(TreePath parent) {
		root.removeAllChildren();
		updateTree(device);
		expandTree(tree, new TreePath(root));
		tree.setSelectionPath(parent);
		tree.updateUI();
		tableUpdate(tree.getSelectionPath());
	}
	
	/**
	 * Depth 3 shows one task or one attribute row, depth 2 shows all attributes of that Modbus
	 * device, and the root or a null path shows the device list. Names are looked up again in
	 * device, so a label with no match leaves tableShow and the models unchanged. The model named
	 * by tableShow is installed at the end.
	 */
	private void tableUpdate(TreePath path) {
		if (path != null) {
			int count = path.getPathCount();
			if (count == 3) {
				String mdName = path.getPathComponent(1).toString();
				ModbusDev md = device.findModbusDev(mdName);
				if (md != null) {
					String meName = path.getPathComponent(2).toString();
					// updateTree labels task nodes "Task"+taskId, so a label containing "Task" that
					// names no attribute is read as a task and its first four characters are cut
					// off. For example, "Task12" gives id 12.
					if (meName.indexOf("Task") >= 0 && md.findModbusAttr(meName) == null) {
						String sub = meName.substring(4);
						Integer id = EUtil.strToInt(sub);
						if (id != null) {
							ModbusTask mt = md.findModbusTask(id);
							if (mt != null) {
								updateModelTask(mt);
								tableShow = "task";
							}
						}
					} else {
						ModbusAttr ma = md.findModbusAttr(meName);
						if (ma != null) {
							updateModelAttr(ma);
							tableShow = "attr";
						}
					}
				}
			} else if (count == 2) {
				String mdName = path.getPathComponent(1).toString();
				ModbusDev md = device.findModbusDev(mdName);
				if (md != null) {
					updateModelAttr(md);
					tableShow = "attr";
				}
			} else {
				tableShow = "dev";
				updateModelDev(device);
			}
		} else {
			tableShow = "dev";
			updateModelDev(device);
		}
		if (tableShow.equalsIgnoreCase("attr")) {
			table.setModel(modelAttr);
		} else if (tableShow.equalsIgnoreCase("task")) {
			table.setModel(modelTask);
			// setModel recreates the table columns, so the index and interval widths are set again
			// on each switch to the task model.
			table.getColumnModel().getColumn(0).setPreferredWidth(50);
			table.getColumnModel().getColumn(1).setPreferredWidth(50);
		} else {
			table.setModel(modelDev);
		}
	}
	
	/**
	 * Replaces the task table with one row for mt: its id, its interval, and its attribute names
	 * joined by commas, e.g. attrs {"t","h"} gives "t,h". When attrs is null the table is left
	 * empty.
	 */
	private void updateModelTask(ModbusTask mt) {
		int num = modelTask.getRowCount();
		// Rows are removed from the last index down, so each removeRow index stays valid as the
		// count shrinks.
		for (int i = num-1; i >= 0; i--) {
			modelTask.removeRow(i);
		}
		
		String[] rowData = new String[3];
		rowData[0] = new String("" + mt.taskId);
		rowData[1] = new String("" + mt.interval);
		rowData[2] = new String("");
		if (mt.attrs != null) {		
			for (int i = 0; i < mt.attrs.length; i++) {
				if (EUtil.isBlank(rowData[2])) {
					rowData[2] += mt.attrs[i];
				} else {
					rowData[2] += ",";
					rowData[2] += mt.attrs[i];
				}			
			}
			modelTask.addRow(rowData);
		}
	}
	
	/**
	 * Shows a single attribute row. A type code outside the six constants checked leaves the type
	 * cell null, and the cells follow the header order, with max before min.
	 */
	private void updateModelAttr(ModbusAttr ma) {
		int num = modelAttr.getRowCount();
		for (int i = num-1; i >= 0; i--) {
			modelAttr.removeRow(i);
		}
		
		String[] rowData = new String[7];
		rowData[0] = ma.name;
		if (ma.type == ModbusAttr.TYPE_BOOL) {
			rowData[1] = new String("BOOL");
		} else if (ma.type == ModbusAttr.TYPE_SHORT) {
			rowData[1] = new String("SHORT");
		} else if (ma.type == ModbusAttr.TYPE_FLOAT) {
			rowData[1] = new String("FLOAT");
		} else if (ma.type == ModbusAttr.TYPE_CHAR) {
			rowData[1] = new String("CHAR");
		} else if (ma.type == ModbusAttr.TYPE_LONG) {
			rowData[1] = new String("LONG");
		} else if (ma.type == ModbusAttr.TYPE_ULONG) {
			rowData[1] = new String("ULONG");
		}
		rowData[2] = new String("" + ma.funcId);
		rowData[3] = new String("" + ma.registAddr);
		rowData[4] = new String("" + ma.registNum);
		rowData[5] = new String("" + ma.max);
		rowData[6] = new String("" + ma.min);
		modelAttr.addRow(rowData);
	}
	
	/**
	 * Uses the same row layout as the single-attribute overload, with one row per attribute in
	 * findModbusAttr index order. A null or attribute-less device gives an empty table.
	 */
	private void updateModelAttr(ModbusDev md) {
		int num = modelAttr.getRowCount();
		for (int i = num-1; i >= 0; i--) {
			modelAttr.removeRow(i);
		}
		
		if (md != null && md.getModbusAttrNum() > 0) {
			for (int i = 0; i < md.getModbusAttrNum(); i++) {
				ModbusAttr ma = md.findModbusAttr(i);
				String[] rowData = new String[7];
				rowData[0] = ma.name;
				if (ma.type == ModbusAttr.TYPE_BOOL) {
					rowData[1] = new String("BOOL");
				} else if (ma.type == ModbusAttr.TYPE_SHORT) {
					rowData[1] = new String("SHORT");
				} else if (ma.type == ModbusAttr.TYPE_FLOAT) {
					rowData[1] = new String("FLOAT");
				} else if (ma.type == ModbusAttr.TYPE_CHAR) {
					rowData[1] = new String("CHAR");
				} else if (ma.type == ModbusAttr.TYPE_LONG) {
					rowData[1] = new String("LONG");
				} else if (ma.type == ModbusAttr.TYPE_ULONG) {
					rowData[1] = new String("ULONG");
				}
				rowData[2] = new String("" + ma.funcId);
				rowData[3] = new String("" + ma.registAddr);
				rowData[4] = new String("" + ma.registNum);
				rowData[5] = new String("" + ma.max);
				rowData[6] = new String("" + ma.min);
				modelAttr.addRow(rowData);
			}
		}
	}

	/**
	 * One row per Modbus device in list order. The port gets a "UART" prefix, e.g. port 2 shows
	 * "UART2", and the last two cells are the comma lists from getAttrName and getTaskName.
	 */
	private void updateModelDev(Device dev) {
		int num = modelDev.getRowCount();
		for (int i = num-1; i >= 0; i--) {
			modelDev.removeRow(i);
		}
		
		if (dev.modbusDevList != null && dev.modbusDevList.size() > 0) {
			for (int i = 0; i < dev.modbusDevList.size(); i++) {
				ModbusDev md = dev.modbusDevList.get(i);
				String[] rowData = new String[6];
				rowData[0] = md.name;
				rowData[1] = md.driver;
				rowData[2] = new String("UART" + md.port);
				rowData[3] = new String("" + md.devId);
				rowData[4] = getAttrName(md);
				rowData[5] = getTaskName(md);
				modelDev.addRow(rowData);
			}
		}
	}
	
	/**
	 * Joins attribute names with commas, e.g. names a and b give "a,b"; a device with no
	 * attributes gives an empty string.
	 */
	private String getAttrName(ModbusDev md) {
		String ret = new String("");
		if (md.getModbusAttrNum() > 0) {
			for (int i = 0; i < md.getModbusAttrNum(); i++) {
				if (EUtil.isBlank(ret)) {
					ret += md.findModbusAttr(i).name;
				} else {
					ret += ",";
					ret += md.findModbusAttr(i).name;
				}
			}
			return ret;
		}
		return ret;
	}
	
	/**
	 * Joins task ids the same way, e.g. tasks 1 and 3 give "1,3"; a null or empty taskList gives
	 * "".
	 */
	private String getTaskName(ModbusDev md) {
		String ret = new String("");
		if (md.taskList != null && md.taskList.size() > 0) {
			for (int i = 0; i < md.taskList.size(); i++) {
				if (EUtil.isBlank(ret)) {
					ret += md.taskList.get(i).taskId;
				} else {
					ret += ",";
					ret += md.taskList.get(i).taskId;
				}
			}
			return ret;
		}
		return ret;
	}
	
	/**
	 * At depth 2 or 3 the result is the device named by the path's second component. At the root
	 * it is the device named in column 0 of the selected table row, which holds names while the
	 * device table is shown.
	 */
	private ModbusDev getSelectMd() {
		TreePath path = tree.getSelectionPath();
		// nothing selected in the tree yet
		if (path == null) {
			return null;
		}
		int count = path.getPathCount();
		if (count >= 2) {
			String mdName = path.getPathComponent(1).toString();
			ModbusDev md = device.findModbusDev(mdName);
			return md;
		} else if (count == 1) {
			int sel =table.getSelectedRow();
			if (sel >= 0) {
				String mdName = (String) table.getValueAt(sel, 0);
				ModbusDev md = device.findModbusDev(mdName);
				return md;
			}
		}
		return null;
	}
	
	/**
	 * A new device is accepted only when checkModbusDev returns a non-negative state. A state of
	 * -1 is reported as a duplicate name and any other negative as a duplicate device id.
	 */
	public void menuAddDevice() {
		DlgEditMDev dlg = new DlgEditMDev(getBounds(), null, device);
		dlg.setVisible(true);
		if (dlg.confirmed && dlg.modbusDev != null) {
			int state = device.checkModbusDev(dlg.modbusDev.name, dlg.modbusDev.devId, null);
			if (state >= 0) {
				device.modbusDevList.add(dlg.modbusDev);
				
				// The local list is changed first, then doSetModbusConfig is called for this name
				// with a null callback, and the view is rebuilt from the local list.
				device.doSetModbusConfig(5000, null, dlg.modbusDev.name, false);
				
				updateAll(tree.getSelectionPath());
			} else {
				String word = new String("");
				if (state == -1) {
					word = Lang.ALERTMODBUSDUPLICATENAME[Lang.lang];
				} else {
					word = Lang.ALERTMODBUSDUPLICATEDEVID[Lang.lang];
				}			
				DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				alert.setVisible(true);
			}
		}
	}
	
	/**
	 * The dialog works on a clone, so cancelling or a failed check leaves md untouched. Unlike the
	 * add path, checkModbusDev gets md as its third argument, and md.copy applies the clone only
	 * after the check passes.
	 */
	public void menuEditDevice() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			ModbusDev mdClone = md.clone(); 
			DlgEditMDev dlg = new DlgEditMDev(getBounds(), mdClone, device);
			dlg.setVisible(true);
			if (dlg.confirmed && dlg.modbusDev != null) {
				int state = device.checkModbusDev(mdClone.name, mdClone.devId, md);
				if (state >= 0) {
					md.copy(mdClone);
					
					device.doSetModbusConfig(5000, null, md.name, false);
					
					updateAll(tree.getSelectionPath());
				} else {
					String word = new String("");
					if (state == -1) {
						word = Lang.ALERTMODBUSDUPLICATENAME[Lang.lang];
					} else {
						word = Lang.ALERTMODBUSDUPLICATEDEVID[Lang.lang];
					}
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
					alert.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Proceeds unless the type-3 confirmation sets isCaneled. This is the only doSetModbusConfig
	 * call in the dialog whose last argument is true, and it is sent with the removed device's
	 * name.
	 */
	public void menuDelDevice() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			String word = String.format(Lang.ALERTDELMODBUSDEV[Lang.lang], md.name);
			DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], word, null);
			alert.setVisible(true);
			if (!alert.isCaneled) {
				device.modbusDevList.remove(md);
				
				device.doSetModbusConfig(5000, null, md.name, true);
				
				updateAll(tree.getSelectionPath());
			}
		}
	}
	
	/**
	 * checkModbusAttr, called with null as its second argument, must return >= 0. A result of -1
	 * is reported as a duplicate name and any other negative as a duplicate address.
	 */
	public void menuAddAttr() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			DlgEditMAttr dlg = new DlgEditMAttr(getBounds(), null);
			dlg.setVisible(true);
			if (dlg.confirmed && dlg.modbusAttr != null) {
				int state = md.checkModbusAttr(dlg.modbusAttr, null);
				if (state >= 0) {
					md.addModbusAttr(dlg.modbusAttr);
					
					device.doSetModbusConfig(5000, null, md.name, false);
					
					updateAll(tree.getSelectionPath());
				} else {
					String word = new String("");
					if (state == -1) {
						word = Lang.ALERTMODBUSDUPLICATENAME[Lang.lang];
					} else {
						word = Lang.ALERTMODBUSDUPLICATEADDR[Lang.lang];
					}
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
					alert.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Acts on the selected row, or on row 0 when the table holds exactly one row. That is the case
	 * when an attribute leaf is selected and only that attribute is shown; column 0 holds the name
	 * used for the lookup.
	 */
	public void menuEditAttr() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			int sel = table.getSelectedRow();
			if (sel >= 0 || table.getRowCount() == 1) {
				if (table.getRowCount() == 1)
					sel = 0;
				String attrName = (String) table.getValueAt(sel, 0);
				ModbusAttr ma = md.findModbusAttr(attrName);
				if (ma != null) {
					ModbusAttr maClone = ma.clone();
					DlgEditMAttr dlg = new DlgEditMAttr(getBounds(), maClone);
					dlg.setVisible(true);
					if (dlg.confirmed && dlg.modbusAttr != null) {
						int state;
						// checkModbusAttr gets ma as its second argument here, and ma.copy applies
						// the clone only when the result is >= 0.
						state = md.checkModbusAttr(maClone, ma);
						if (state >= 0) {
							ma.copy(maClone);
							
							device.doSetModbusConfig(5000, null, md.name, false);
							
							updateAll(tree.getSelectionPath());
						} else {
							String word = new String("");
							if (state == -1) {
								word = Lang.ALERTMODBUSDUPLICATENAME[Lang.lang];
							} else {
								word = Lang.ALERTMODBUSDUPLICATEADDR[Lang.lang];
							}
							DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
							alert.setVisible(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same row rule as menuEditAttr. The confirmation text is formatted with md.name.
	 */
	public void menuDelAttr() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			int sel = table.getSelectedRow();
			if (sel >= 0 || table.getRowCount() == 1) {
				if (table.getRowCount() == 1)
					sel = 0;
				String attrName = (String) table.getValueAt(sel, 0);
				ModbusAttr ma = md.findModbusAttr(attrName);
				if (ma != null) {
					String word = String.format(Lang.ALERTDELMODBUSATTR[Lang.lang], md.name);
					DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], word, null);
					alert.setVisible(true);
					if (!alert.isCaneled) {
						md.delModbusAttr(ma);
						
						device.doSetModbusConfig(5000, null, md.name, false);
						
						updateAll(tree.getSelectionPath());
					}
				}
			}
		}
	}
	
	/**
	 * Only opens DlgOpMAttr for the resolved attribute; nothing is changed or sent from this
	 * method itself.
	 */
	public void menuOpAttr() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			int sel = table.getSelectedRow();
			if (sel >= 0 || table.getRowCount() == 1) {
				if (table.getRowCount() == 1)
					sel = 0;
				String maName = (String) table.getValueAt(sel, 0);
				ModbusAttr ma = md.findModbusAttr(maName);
				if (ma != null) {
					DlgOpMAttr dlg = new DlgOpMAttr(getBounds(), device, md, ma);
					dlg.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * The new task is appended only when checkModbusTask returns true; otherwise a fixed "Has same
	 * TaskID!" alert is shown.
	 */
	public void menuAddTask() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			DlgEditMTask dlg = new DlgEditMTask(getBounds(), md, null);
			dlg.setVisible(true);
			if (dlg.confirmed && dlg.modbusTask != null) {
				boolean state = md.checkModbusTask(dlg.modbusTask);
				if (state) {
					md.taskList.add(dlg.modbusTask);
					
					device.doSetModbusConfig(5000, null, md.name, false);
					
					updateAll(tree.getSelectionPath());
				} else {
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], 
							"Has same TaskID!", null);
					alert.setVisible(true);
				}
			}
		}
	}
	
	public void menuEditTask() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			int sel = table.getSelectedRow();
			if (sel >= 0 || table.getRowCount() == 1) {
				if (table.getRowCount() == 1)
					sel = 0;
				// In the task table column 0 holds the id as text, which strToInt turns back into
				// the key for findModbusTask.
				Integer taskId = EUtil.strToInt((String) table.getValueAt(sel, 0));
				ModbusTask mt = md.findModbusTask(taskId);
				if (mt != null) {
					ModbusTask mtClone = mt.clone();
					DlgEditMTask dlg = new DlgEditMTask(getBounds(), md, mtClone);
					dlg.setVisible(true);
					if (dlg.confirmed && dlg.modbusTask != null) {
						// The clone is copied back on confirm with no further check in this
						// method.
						mt.copy(mtClone);
						
						device.doSetModbusConfig(5000, null, md.name, false);
						
						updateAll(tree.getSelectionPath());
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same lookup as menuEditTask. After confirmation the task is removed from
	 * md.taskList and the config for md.name is sent again.
	 */
	public void menuDelTask() {
		ModbusDev md = getSelectMd();
		if (md != null) {
			int sel = table.getSelectedRow();
			if (sel >= 0 || table.getRowCount() == 1) {
				if (table.getRowCount() == 1)
					sel = 0;
				Integer taskId = EUtil.strToInt((String) table.getValueAt(sel, 0));
				ModbusTask mt = md.findModbusTask(taskId);
				if (mt != null) {
					String word = String.format(Lang.ALERTDELMODBUSATTR[Lang.lang], md.name);
					DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang], word, null);
					alert.setVisible(true);
					if (!alert.isCaneled) {
						md.taskList.remove(mt);
						
						device.doSetModbusConfig(5000, null, md.name, false);
						
						updateAll(tree.getSelectionPath());
					}
				}
			}
		}
	}
	
	/**
	 * Import and export both act on the Modbus device from getSelectMd and share fileSelect, so
	 * the chosen path always ends in ".csv".
	 */
	public void menuImportConfig() {
		ModbusDev mDev = getSelectMd();
		if (mDev != null) {
			String fileName = fileSelect();
			if (fileName != null) {
				doImport(fileName, mDev);
			}
		}
	}
	
	public void menuExportConfig() {
		ModbusDev mDev = getSelectMd();
		if (mDev != null) {
			String fileName = fileSelect();
			if (fileName != null) {
				doExport(fileName, mDev);
			}
		}
	}
	
	/**
	 * Opens the chooser in the data folder under EUtil.getWorkHome, filtered to csv files, and
	 * returns null on cancel. ".csv" is appended unless the path already ends with it: "cfg"
	 * becomes "cfg.csv", while in "a.csv" lastIndexOf gives 1, which equals 5-4, so the name is
	 * kept.
	 */
	private String fileSelect() {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		/* get Work Home */
		String workHome = EUtil.getWorkHome();
		File dir = new File(workHome + "/data/");
		jfc.setCurrentDirectory(dir);
		
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".csv", "csv");
		jfc.setFileFilter(filter);
		int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
		if (state == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();
			if (file != null) {
				String name = file.getAbsolutePath();
				int len = name.length();
				if (name.lastIndexOf(".csv") != len-4) {
					name += ".csv";
				}
				return name;
			}
		}
		return null;
	}
	
	/**
	 * Runs doImport on a fixed relative path against a new ModbusDev that is not in device's list.
	 */
	public void ImportTest() {
		String fileName = "data/test.csv";
		ModbusDev mDev = new ModbusDev();
		doImport(fileName, mDev);
	}
	
	/**
	 * Replaces mDev's attributes and tasks with those parsed from the CSV. The previous list
	 * references are kept first and put back if any row is rejected. A successful import sends the
	 * config for mDev.name and rebuilds the view.
	 */
	private void doImport(String fileName, ModbusDev mDev) {
		ArrayList<ModbusAttr> tmpAttrList = mDev.getModbusAttrList();
		ArrayList<ModbusTask> tmpTaskList = mDev.taskList;
		mDev.removeAllModbusAttr();
		mDev.taskList = new ArrayList<ModbusTask>();
		
		boolean state = true;
		int line = 0;
		mDev.modbusImportStart();
		MFileReadLine mfrl = new MFileReadLine();
		// A file that cannot be opened counts as a rejected import, so the device keeps its lists.
		state = mfrl.open(fileName);
		String data = mfrl.readLine();
		line ++;
		while(data != null) {
			// Section markers and the header rows that doExport writes are skipped; a header is
			// recognised by its first field being AttrName or TaskId, in any case.
			if (data.indexOf("Attr Start:") >= 0 || data.indexOf("Task Start:") >= 0) {
				data = mfrl.readLine();
				line ++;
				continue;
			}	
			
			String[] splits = data.split(",");
			if (splits.length > 0 && (splits[0].equalsIgnoreCase("AttrName") || splits[0].equalsIgnoreCase("TaskId"))) {
				data = mfrl.readLine();
				line ++;
				continue;
			}
			// A row is an attribute when it has at least eight fields and a non-empty fifth field,
			// the register address. Its name may be at most eight characters, counted before
			// trimming. Example: "t1,2,0,3,100,2,0.0,50.0" is read as name, type, byteOrder,
			// funcId, registAddr, registNum, min, max.
			if (splits.length >= 8 && !splits[4].equals("")) {
				if (splits[0].length() > 8) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], 
							new StringBuilder("line ").append(line).append(",name len shall<=8").toString(), null);
					dlg.setVisible(true);
					state = false;
					break;
				} else {
					ModbusAttr mAttr = new ModbusAttr();
					if (line == 255) {
						System.out.print("");
					}
					mAttr.name = splits[0].trim();
					mAttr.type = EUtil.strToi(splits[1].trim());
					mAttr.byteOrder = EUtil.strToi(splits[2].trim());
					mAttr.funcId = EUtil.strToi(splits[3].trim());
					mAttr.registAddr = EUtil.strToi(splits[4].trim());
					mAttr.registNum = EUtil.strToi(splits[5].trim());
					mAttr.min = EUtil.strTof(splits[6].trim());
					mAttr.max = EUtil.strTof(splits[7].trim());
					// Rejects the whole import when type is outside 0..5, byteOrder is outside
					// 0..3, or checkModbusAttr on mDev returns 0 or less.
					if (mAttr.type < 0 || mAttr.type > 5 || mAttr.byteOrder < 0 || mAttr.byteOrder > 3 || mDev.checkModbusAttr(mAttr, null) <= 0) {
						DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], 
								new StringBuilder("line ").append(line).append(",Wrong Parameter!").toString(), null);
						dlg.setVisible(true);
						state = false;
						break;
					}
					mDev.addModbusAttrImport(mAttr);
				}
			} else if (splits.length == 3 || (splits.length >= 5 && splits[4].equals(""))) {
				ModbusTask mTask = new ModbusTask();
				mTask.taskId = EUtil.strToi(splits[0].trim());
				mTask.interval = EUtil.strToi(splits[1].trim());
				mTask.attrs = splits[2].trim().split(";");
				// A task id of 0 or less, including one that fails to parse as a number, stops the
				// loop and restores the saved lists.
				if (mTask.taskId <=0 || mTask.attrs.length <= 0) {
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], 
							new StringBuilder("line ").append(line).append(",Wrong Parameter!").toString(), null);
					dlg.setVisible(true);
					state = false;
					break;
				}
				mDev.addModbusTaskImport(mTask);
			}
			data = mfrl.readLine();
			line ++;
		}
		mfrl.close();
		
		if (!state) {
			mDev.setModbusAttrList(tmpAttrList);
			mDev.taskList = tmpTaskList;
		} else {
			// The callback only shows a completion alert. updateAll runs right after this call,
			// not inside the callback.
			device.doSetModbusConfig(5000, new JcmdCB() {
				@Override
				public void cb(int state) {
					DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], 
							"Modbus Import finished!", null);
					dlg.setVisible(true);
				}
			}, mDev.name, false);
			updateAll(tree.getSelectionPath());
		}
	}
	
	/**
	 * Writes mDev in the layout doImport reads: an "Attr Start:" marker and header, one
	 * eight-field row per attribute with min before max, then a "Task Start:" marker and header
	 * and one row per task. Text is encoded with the platform default charset through getBytes().
	 * The final alert reports success only when all writes completed without an IOException.
	 */
	private void doExport(String fileName, ModbusDev mDev) {
		boolean ok = false;
		try (FileOutputStream out = new FileOutputStream(new File(fileName))) {
			String str = "Attr Start:\n";
			out.write(str.getBytes());
			str = "AttrName,type,byteOrder,funcId,registAddr,registNum,min,max\n";
			out.write(str.getBytes());
			for (int j = 0; j < mDev.getModbusAttrNum(); j++) {
				ModbusAttr mAttr = mDev.findModbusAttr(j);
				str = mAttr.name + "," + mAttr.type + "," + mAttr.byteOrder + "," + mAttr.funcId + "," 
						+ mAttr.registAddr + "," + mAttr.registNum + "," + mAttr.min + "," + mAttr.max + "\n";
				out.write(str.getBytes());
			}
			str = "Task Start:\n";
			out.write(str.getBytes());
			str = "TaskId,interval,attrList\n";
			out.write(str.getBytes());
			for (int j = 0; j < mDev.taskList.size(); j++) {
				ModbusTask mTask = mDev.taskList.get(j); 
				String attrList = "";
				// Semicolons go only between names, none after the last, matching the split(";")
				// in doImport; task 1 every 1000 with t1 and t2 is written as "1,1000,t1;t2".
				for (int i = 0; i < mTask.attrs.length; i++) {
					if ((i+1) == mTask.attrs.length) {
						attrList += mTask.attrs[i];
					} else {
						attrList += mTask.attrs[i];
						attrList += ";";
					}
				}
				str = mTask.taskId + "," + mTask.interval + "," + attrList + "\n";
				out.write(str.getBytes());
			}
			out.close();			
			ok = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang], 
				ok ? "Modbus Export finished!" : Lang.ALERTEXPORTFAIL[Lang.lang], null);
		dlg.setVisible(true);
	}

	
}
