/*
 * Context menu for the device table in DlgGroupSetting. A "move to" submenu has one item per name
 * in gNameList, and each calls doAddDevGroup with that name. The remove item calls doDelDevGroup
 * with no argument, so which devices are affected is left to the parent. When groupName is
 * "Default Group" only the submenu is enabled; for any other group only remove is enabled.
 */
package iotservice.ui.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Lang;

public class PopMenuTable extends JPopupMenu 
{
	private static final long serialVersionUID = 1L;
	
	private JMenuItem mntmRemoveFromGroup;
	private JMenu mnNewMenu;

	private DlgGroupSetting dlg;	
	
	/**
	 * Create the popup menu.
	 */
	public PopMenuTable(DlgGroupSetting parentDlg, String groupName, String[] gNameList) 
	{
		this.dlg = parentDlg;
		
		mntmRemoveFromGroup = new JMenuItem(Lang.DELFROMGROUP[Lang.lang]);
		mntmRemoveFromGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				dlg.doDelDevGroup();
			}
		});

		mnNewMenu = new JMenu(Lang.MOVETOGROUP[Lang.lang]);
		add(mnNewMenu);
		add(mntmRemoveFromGroup);
		
		// Each item captures its own final gname, so a click adds to the group it shows; an empty
		// gNameList leaves the submenu empty.
		for (final String gname : gNameList)
		{
			JMenuItem mntmGroup = new JMenuItem(gname);
			mntmGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					dlg.doAddDevGroup(gname);
				}
			});
			mnNewMenu.add(mntmGroup);
		}
		
		if (groupName.equals("Default Group"))
		{
			mnNewMenu.setEnabled(true);
			mntmRemoveFromGroup.setEnabled(false);
		}
		else
		{
			mnNewMenu.setEnabled(false);
			mntmRemoveFromGroup.setEnabled(true);
		}
	}

}
