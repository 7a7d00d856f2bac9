/*
 * A popup menu whose items depend on the kind string given at construction. Each item carries an
 * action name, and a click on it is passed through run to the matching DlgModbus method. A kind
 * that matches none of the branches gives an empty menu, and items act only when the menu's
 * invoker is a DlgModbus.
 */
package iotservice.ui.modbus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Lang;

/**
 * Right-click menu of DlgModbus. kind names what was clicked: "root" (the module), "dev" (a
 * Modbus device), "attr" (the attribute list of a device), "op" (one attribute), "task" (a
 * task). Shown with show(dlgModbus, x, y); the items run the DlgModbus menu actions of the
 * invoker.
 */
public class PopModbusMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public PopModbusMenu(String kind) {
		// kind must not be null, because equals is called on it.
		if (kind.equals("root")) {
			addItem(Lang.ADDDEVICE[Lang.lang], "addDev");
		} else if (kind.equals("dev")) {
			addItem(Lang.EDITDEVICE[Lang.lang], "editDev");
			addItem(Lang.DELDEVICE[Lang.lang], "delDev");
			addSeparator();
			addItem(Lang.ADDATTR[Lang.lang], "addAttr");
			addItem(Lang.ADDTASK[Lang.lang], "addTask");
			addSeparator();
			addItem(Lang.IMPORTCONFIG[Lang.lang], "import");
			addItem(Lang.EXPORTCONFIG[Lang.lang], "export");
		} else if (kind.equals("attr")) {
			addItem(Lang.ADDATTR[Lang.lang], "addAttr");
			addItem(Lang.ADDTASK[Lang.lang], "addTask");
		} else if (kind.equals("op")) {
			addItem(Lang.EDITATTR[Lang.lang], "editAttr");
			addItem(Lang.DELATTR[Lang.lang], "delAttr");
			addItem(Lang.OPATTR[Lang.lang], "opAttr");
		} else if (kind.equals("task")) {
			addItem(Lang.EDITTASK[Lang.lang], "editTask");
			addItem(Lang.DELTASK[Lang.lang], "delTask");
		}
	}

	private void addItem(String text, final String action) {
		JMenuItem item = new JMenuItem(text);
		// The invoker is read when the item is clicked, so the action goes to whichever DlgModbus
		// showed the menu.
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the menu was shown on any other component, the click does nothing.
				if (getInvoker() instanceof DlgModbus)
					run((DlgModbus) getInvoker(), action);
			}
		});
		add(item);
	}

	/**
	 * Action names must match those passed to addItem; a name with no match does nothing.
	 */
	private static void run(DlgModbus dlg, String action) {
		if (action.equals("addDev"))
			dlg.menuAddDevice();
		else if (action.equals("editDev"))
			dlg.menuEditDevice();
		else if (action.equals("delDev"))
			dlg.menuDelDevice();
		else if (action.equals("addAttr"))
			dlg.menuAddAttr();
		else if (action.equals("editAttr"))
			dlg.menuEditAttr();
		else if (action.equals("delAttr"))
			dlg.menuDelAttr();
		else if (action.equals("opAttr"))
			dlg.menuOpAttr();
		else if (action.equals("addTask"))
			dlg.menuAddTask();
		else if (action.equals("editTask"))
			dlg.menuEditTask();
		else if (action.equals("delTask"))
			dlg.menuDelTask();
		else if (action.equals("import"))
			dlg.menuImportConfig();
		else if (action.equals("export"))
			dlg.menuExportConfig();
	}
}
