/*
 * Context menu for one entry in the group list of DlgGroupSetting. Add, delete and edit are handed
 * back to that parent with this group's name, and copy puts the group's service key on the system
 * clipboard. Which items are enabled depends on whether the entry is "Default Group": on it only
 * add (and copy) works, and on any other group only delete, edit and copy work.
 */
package iotservice.ui.group;

import iotservice.device.group.DevGroup;
import iotservice.device.group.DevGroupManager;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Lang;

public class PopMenuList extends JPopupMenu 
{
	private static final long serialVersionUID = 1L;
	
	private JMenuItem mntmRemoveGroup;
	private JMenuItem mntmEditGroup;
	private JMenuItem mntmCopyServKey;
	private JMenuItem mntmAddGroup;
	
	
	private DlgGroupSetting dlg;
	private String gname;
	

	/**
	 * Create the popup menu.
	 */
	public PopMenuList(DlgGroupSetting parentDlg, String groupName) 
	{
		this.gname = groupName;
		this.dlg = parentDlg;
		
		mntmRemoveGroup = new JMenuItem(Lang.DELGROUP[Lang.lang]);
		mntmRemoveGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				dlg.doGroupDel(gname);
			}
		});
		
		mntmAddGroup = new JMenuItem(Lang.ADDGROUP[Lang.lang]);
		mntmAddGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) 
			{
				// Passes the clicked group's name to doGroupEdit, exactly as the edit item does;
				// the parent decides what that call means.
				dlg.doGroupEdit(gname);
			}
		});
		add(mntmAddGroup);
		add(mntmRemoveGroup);
		
		mntmEditGroup = new JMenuItem(Lang.EDITGROUP[Lang.lang]);
		mntmEditGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) 
			{
				dlg.doGroupEdit(gname);
			}
		});
		add(mntmEditGroup);
		
		addSeparator();
		
		mntmCopyServKey = new JMenuItem(Lang.COPYSERVICEID[Lang.lang]);
		mntmCopyServKey.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				// The key is looked up at click time, so a group that has disappeared by then
				// copies nothing.
				DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
				if (g != null)
				{
					Clipboard clipboard = getToolkit().getSystemClipboard();                  
			        StringSelection selection = new StringSelection(g.getGservKey());                  
			        clipboard.setContents(selection, null);	
				}
			}
		});
		add(mntmCopyServKey);
		
		// An exact, case-sensitive match on the literal name; it settles the enabled state of all
		// three action items.
		if (gname.equals("Default Group"))
		{
			mntmAddGroup.setEnabled(true);
			mntmRemoveGroup.setEnabled(false);
			mntmEditGroup.setEnabled(false);
		}
		else
		{
			mntmAddGroup.setEnabled(false);
			mntmRemoveGroup.setEnabled(true);
			mntmEditGroup.setEnabled(true);
		}
	}

}
