/*
 * Modal dialog that lets the user pick one of the keys passed in, so the caller can delete it.
 * After setVisible(true) returns, the caller checks confirmed and then reads key.
 */
package iotservice.ui.serial;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgDelHisPara extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combKey;
	
	/**
	 * Item selected at confirm time; null when keyList was empty, because an empty model has no
	 * selection.
	 */
	public String key;
	
	/**
	 * True only after confirm; cancel or a window close leaves it false.
	 */
	public boolean confirmed = false;
	
	/**
	 * Create the dialog.
	 */
	public DlgDelHisPara(Rectangle bounds, String[] keyList) {
		
		setResizable(false);
		setTitle(Lang.DELPARA[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		
		setBounds(100, 100, 426, 172);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblKeySelect = new JLabel("Key:");
		lblKeySelect.setBounds(14, 41, 88, 18);
		contentPanel.add(lblKeySelect);
		
		combKey = new JComboBox<String>();
		// The model takes its items from keyList in order, and a non-empty list starts with its
		// first entry selected.
		combKey.setModel(new DefaultComboBoxModel<String>(keyList));
		combKey.setBounds(116, 38, 269, 24);
		contentPanel.add(combKey);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						// The cast holds because the model was built from a String array.
						DlgDelHisPara.this.key = (String)DlgDelHisPara.this.combKey.getSelectedItem();
						DlgDelHisPara.this.confirmed = true;
						DlgDelHisPara.this.setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter confirms the current selection.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						DlgDelHisPara.this.setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
	
}
