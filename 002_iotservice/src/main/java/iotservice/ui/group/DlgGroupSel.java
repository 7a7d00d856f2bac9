/*
 * Modal dialog that confirms moving devices into a group or removing them from one. The
 * constructor flag picks the titles and the combo content: every group name for a move, or only
 * gName for a removal. The MAC list is shown comma-joined in an editable text area. OK writes the
 * public fields confirmed, groupName and macConfirmList, then hides the dialog, and the caller
 * reads them once setVisible(true) returns.
 */
package iotservice.ui.group;

import iotservice.device.group.DevGroupManager;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * 选择组对话框
 */
public class DlgGroupSel extends JDialog
{
	private static final long serialVersionUID = 5215686998260495664L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combGNameList;
	
	/**
	 * Result fields read by the caller after the modal show returns; confirmed stays false unless
	 * OK is pressed.
	 */
	public boolean confirmed = false;
	public String groupName = "";
	/**
	 * Filled on OK from the text area's current text, so any edits the user made are reflected in
	 * it.
	 */
	public List<String> macConfirmList = new ArrayList<String>();

	/**
	 * Create the dialog.
	 */
	public DlgGroupSel(Rectangle bounds, boolean isAddToGroup, List<String> macList, String gName)
	{
		this.setModal(true);
		if (isAddToGroup)
			setTitle(Lang.MOVETOGROUP[Lang.lang]);
		else
			setTitle(Lang.DELFROMGROUP[Lang.lang]);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png")); 

		setBounds(100, 100, 441, 300);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Absolute layout: each component is placed by the setBounds calls below and is not
		// repositioned on resize.
		contentPanel.setLayout(null);
		{
			JLabel lblNewLabel = new JLabel(Lang.MOVETOGROUP[Lang.lang] + ":");
			if (isAddToGroup)
				lblNewLabel.setText(Lang.MOVETOGROUP[Lang.lang] + ":");
			else
				lblNewLabel.setText(Lang.DELFROMGROUP[Lang.lang] + ":");
			lblNewLabel.setBounds(14, 13, 188, 18);
			contentPanel.add(lblNewLabel);
		}
		{
			combGNameList = new JComboBox<String>();
			if (isAddToGroup)
			{
				String[] gNameList = DevGroupManager.getInstance().getNameList();
				combGNameList.setModel(new DefaultComboBoxModel<String>(gNameList));
				// A non-editable JComboBox selects only an item already in its model, so an
				// unknown gName leaves the model's initial selection, its first name.
				if (!EUtil.isBlank(gName))
					combGNameList.setSelectedItem(gName);
			}
			else
			{
				// For a removal the combo holds only gName; a blank gName leaves it empty, and OK
				// then stores null in groupName.
				if (!EUtil.isBlank(gName))
				{
					String[] gNameList = {gName};
					combGNameList.setModel(new DefaultComboBoxModel<String>(gNameList));
				}
			}
			
			combGNameList.setBounds(216, 10, 188, 24);
			contentPanel.add(combGNameList);
		}
		{
			JLabel lblNewLabel_1 = new JLabel(Lang.DEVICELIST[Lang.lang] + ":");
			lblNewLabel_1.setBounds(14, 44, 135, 18);
			contentPanel.add(lblNewLabel_1);
		}
		final JTextArea txtMacList = new JTextArea();
		txtMacList.setWrapStyleWord(true);
		txtMacList.setBounds(14, 75, 390, 128);
		contentPanel.add(txtMacList);
		// Joins the MACs with commas, e.g. ["A1","B2","C3"] becomes "A1,B2,C3".
		String mac = "";
		for (String s : macList)
		{
			if (mac.equals(""))
				mac += s;
			else
				mac += "," + s;
		}
		txtMacList.setText(mac);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) 
					{
						groupName = (String) combGNameList.getSelectedItem();
						
						String macText = txtMacList.getText();
						// Splits on bare commas without trimming: "A1, B2" gives "A1" and " B2".
						String[] splits = macText.split(",");
						for (String mac : splits)
						{
							macConfirmList.add(mac);
						}
						confirmed = true;
						DlgGroupSel.this.setVisible(false);

					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) 
					{
						// Cancel only clears the flag; groupName and macConfirmList are left as
						// they were.
						confirmed = false;
						DlgGroupSel.this.setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
}
