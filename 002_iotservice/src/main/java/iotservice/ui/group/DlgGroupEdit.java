/*
 * Modal dialog that adds a new device group or edits an existing one. The caller builds it and,
 * before showing it, may call setGroup. Because the dialog is modal, setVisible(true) blocks until
 * the dialog is hidden, so setGroup has to come first. When setGroup finds the group, it fills the
 * fields and stores groupName, and that switches the OK handler from add to edit. OK checks the
 * name, then asks DevGroupManager to add or edit with a callback. Only a successful reply shows a
 * confirmation and hides the dialog.
 */
package iotservice.ui.group;

import common.Callback;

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
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * 群组编辑对话框
 */
public class DlgGroupEdit extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the three label/field rows (service key, name, description); the OK/Cancel row sits
	 * separately in the SOUTH region.
	 */
	private final JPanel contentPanel = new JPanel();
	private JTextField txtGroupName;
	private JButton btnCopyServKey;		//复制服务密钥按钮
	private JTextField txtServiceKey;	

	/**
	 * Create the dialog.
	 * @param bounds	父窗口的大小
	 */
	public DlgGroupEdit(Rectangle bounds)
	{
		// Modal, so the caller's setVisible(true) returns only after one of the hide paths below
		// runs.
		this.setModal(true);
		setTitle(Lang.GROUPSETTING[Lang.lang]);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png")); 

		// The size 564x236 is set first so that getBounds() hands it, with the parent's centre, to
		// EUtil.uiBoundFit; the rectangle that call returns becomes the final bounds.
		setBounds(100, 100, 564, 236);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Only column 1, the text fields, has weight 1.0, so it takes any extra width; rows have
		// zero weight and keep their preferred height.
		gbl_contentPanel.columnWidths = new int[4];
		gbl_contentPanel.rowHeights = new int[4];
		gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel lblPassword = new JLabel(Lang.SERVICEID[Lang.lang] + ":");
			GridBagConstraints gbc_lblPassword = new GridBagConstraints();
			gbc_lblPassword.insets = new Insets(0, 0, 5, 5);
			gbc_lblPassword.anchor = GridBagConstraints.WEST;
			gbc_lblPassword.gridx = 0;
			gbc_lblPassword.gridy = 0;
			contentPanel.add(lblPassword, gbc_lblPassword);
		}
		{
			txtServiceKey = new JTextField();
			
			// Read-only; setGroup fills it, and on the edit path its text is what gets passed to
			// doEditGroup.
			txtServiceKey.setEditable(false);
			txtServiceKey.setColumns(10);
			GridBagConstraints gbc_txtServiceKey = new GridBagConstraints();
			gbc_txtServiceKey.insets = new Insets(0, 0, 5, 5);
			gbc_txtServiceKey.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtServiceKey.gridx = 1;
			gbc_txtServiceKey.gridy = 0;
			contentPanel.add(txtServiceKey, gbc_txtServiceKey);
		}
		{
			btnCopyServKey = new JButton(Lang.COPY[Lang.lang]);
			
			btnCopyServKey.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					// Copies whatever the field holds; setGroup disables this button when there is
					// no existing group to show.
					Clipboard clipboard = getToolkit().getSystemClipboard();                  
					StringSelection selection = new StringSelection(txtServiceKey.getText());                  
					clipboard.setContents(selection, null);	
					
				}
			});
			GridBagConstraints gbc_btnCopyServKey = new GridBagConstraints();
			gbc_btnCopyServKey.insets = new Insets(0, 0, 5, 0);
			gbc_btnCopyServKey.gridx = 2;
			gbc_btnCopyServKey.gridy = 0;
			contentPanel.add(btnCopyServKey, gbc_btnCopyServKey);
		}
		{
			JLabel lblGroupName = new JLabel(Lang.GROUPNAME[Lang.lang] + ":");
			GridBagConstraints gbc_lblGroupName = new GridBagConstraints();
			gbc_lblGroupName.anchor = GridBagConstraints.WEST;
			gbc_lblGroupName.insets = new Insets(0, 0, 5, 5);
			gbc_lblGroupName.gridx = 0;
			gbc_lblGroupName.gridy = 1;
			contentPanel.add(lblGroupName, gbc_lblGroupName);
		}
		{
			txtGroupName = new JTextField();
			GridBagConstraints gbc_txtGroupName = new GridBagConstraints();
			gbc_txtGroupName.insets = new Insets(0, 0, 5, 5);
			gbc_txtGroupName.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtGroupName.gridx = 1;
			gbc_txtGroupName.gridy = 1;
			contentPanel.add(txtGroupName, gbc_txtGroupName);
			txtGroupName.setColumns(10);
		}
		{
			JLabel lblDescription = new JLabel(Lang.DESCRIPT[Lang.lang] + ":");
			GridBagConstraints gbc_lblDescription = new GridBagConstraints();
			gbc_lblDescription.anchor = GridBagConstraints.EAST;
			gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
			gbc_lblDescription.gridx = 0;
			gbc_lblDescription.gridy = 2;
			contentPanel.add(lblDescription, gbc_lblDescription);
		}
		{
			txtDescript = new JTextField();
			txtDescript.setColumns(10);
			GridBagConstraints gbc_txtDescript = new GridBagConstraints();
			gbc_txtDescript.insets = new Insets(0, 0, 0, 5);
			gbc_txtDescript.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtDescript.gridx = 1;
			gbc_txtDescript.gridy = 2;
			contentPanel.add(txtDescript, gbc_txtDescript);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) 
					{
						// The blank check runs before the length check; each failure shows a modal
						// alert and returns, leaving the dialog open with the input intact.
						if (EUtil.isBlank(txtGroupName.getText()))
						{
							DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTINPUTGROUPNAME[Lang.lang], null);
							dlg.setVisible(true);
							return ;
						}
						
						// Counts Java chars, spaces included: "abcdefghij" (10) passes, while
						// "abcdefghijk" (11) is rejected.
						if (txtGroupName.getText().length() > 10)
						{
							DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGROUPNAMELENGTH[Lang.lang], null);
							dlg.setVisible(true);
							return ;							
						}
						
						
						// groupName is set only when setGroup finds the group, so null here means
						// add mode.
						if (groupName == null)
						{//新增
							String name = txtGroupName.getText();
							String descript = txtDescript.getText();
							//判断是否已经存在
							DevGroup g = DevGroupManager.getInstance().findGroupByName(name);
							// The duplicate check is a local lookup made before any request: an
							// existing name shows an alert and nothing is sent.
							if (g == null)
							{//新增
								// When the callback reports success, the message names the new group
								// and the dialog is hidden.
								DevGroupManager.getInstance().doAddGroup(null, name, descript, new Callback(){
									public void cb(boolean state) 
									{
										// the reply comes on the bridge link's thread, which the modal alert must not hold
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												// A failed reply shows nothing, and the dialog stays
												// open so the user can retry.
												if (!state)
													return;
												DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.ALERTADDGROUPOK[Lang.lang] + name, null);
												dlg.setVisible(true);
												// Hiding releases the caller's blocked
												// setVisible(true), but only after the modal info
												// alert above has been dismissed.
												DlgGroupEdit.this.setVisible(false);
											}
										});
									}
								});
							}
							else
							{//已经存在
								DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTGROUPNAMEEXIST[Lang.lang], null);
								dlg.setVisible(true);
							}
								
						}
						else
						{//编辑
							// Edit path: the shown service key and the stored original name are
							// used, so the edited text fields are compared against the group's
							// current values.
							String gservKey = txtServiceKey.getText();
							DevGroup g = DevGroupManager.getInstance().findGroupByName(groupName);
							
							// Only changed fields are sent; an unchanged value becomes null.
							// Example: renaming "A" to "B" while keeping the description calls
							// doEditGroup(null, key, "B", null, cb).
							String name = txtGroupName.getText();
							if (name != null && name.equals(groupName))
								name = null;
							String descript = txtDescript.getText();
							if (descript != null && descript.equals(g.getDescript()))
								descript = null;
							// Both null means nothing changed, so no request is sent and the
							// dialog stays open.
							if (name == null && descript == null)
							{//没有更新的内容
								DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTNOUPDATE[Lang.lang], null);
								dlg.setVisible(true);
							}
							else
							{
								DevGroupManager.getInstance().doEditGroup(null, gservKey, name, descript, new Callback(){
									public void cb(boolean state) 
									{
										// As on the add path, all Swing work in the reply is
										// posted through invokeLater, so the alert and the hide
										// run on the event dispatch thread.
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												if (!state)
													return;
												DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.ALERTEDITGROUPOK[Lang.lang], null);
												dlg.setVisible(true);
												DlgGroupEdit.this.setVisible(false);
											}
										});
									}
								});
							}
								
						}

					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes Enter in any field fire the OK handler, with the same validation.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new DlgGroupEdit$5(this));
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
	
	
	/**
	 * Original name of the group being edited, captured by setGroup; it stays null in add mode and
	 * is compared with the edited name to detect a rename.
	 */
	private String groupName = null;	//组名称
	private JTextField txtDescript;

	/**
	 * 设置需要编辑的组
	 * @param gname	组名称
	 */
	public void setGroup(String gname)
	{
		if (gname == null)
		{//新增
			btnCopyServKey.setEnabled(false);
		}
		else
		{
			DevGroup g = DevGroupManager.getInstance().findGroupByName(gname);
			if (g != null)
			{//找到
				btnCopyServKey.setEnabled(true);
				this.txtServiceKey.setText(g.getGservKey());
				this.txtGroupName.setText(g.getGname());
				this.txtDescript.setText(g.getDescript());
				this.groupName = gname;
			}
			else
			{
				btnCopyServKey.setEnabled(false);
			}
		}
	}
	
	
}
