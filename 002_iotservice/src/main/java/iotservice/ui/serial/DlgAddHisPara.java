/*
 * Modal dialog that asks for a new parameter key and a type code, centred over the caller's
 * bounds. Because it is modal, the caller's setVisible(true) blocks until a button hides it. The
 * caller then reads confirmed, key and type, and key and type hold values only when confirmed is
 * true.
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
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgAddHisPara extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtKey;
	private JComboBox<String> combType;
	
	/**
	 * Key text exactly as typed, with no trimming or emptiness check, so it may be an empty
	 * string.
	 */
	public String key;
	/**
	 * Index of the chosen combo item: 0 Number, 1 String_Str, 2 String_Hex, 3 Boolean, the same
	 * codes DlgHisPara branches on.
	 */
	public int type;
	/**
	 * Set only by the confirm button; cancel or closing the window leaves it false.
	 */
	public boolean confirmed = false;
	
	public DlgAddHisPara(Rectangle bounds) {
		
		setResizable(false);
		setTitle(Lang.ADDPARA[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		
		// Only the size given here is kept; the next line re-centres this rectangle on the
		// caller's bounds through EUtil.uiBoundFit.
		setBounds(100, 100, 411, 191);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblKey = new JLabel("Key:");
		lblKey.setBounds(14, 28, 72, 18);
		contentPanel.add(lblKey);
		
		txtKey = new JTextField();
		txtKey.setBounds(92, 25, 280, 24);
		contentPanel.add(txtKey);
		txtKey.setColumns(10);
		
		JLabel lblType = new JLabel("Type:");
		lblType.setBounds(14, 62, 72, 18);
		contentPanel.add(lblType);
		
		combType = new JComboBox<String>();
		// The order of these items defines the numeric type codes stored in type, so reordering
		// them changes what each saved code means.
		combType.setModel(new DefaultComboBoxModel<String>(new String[] {"Number", "String_Str", "String_Hex", "Boolean"}));
		combType.setBounds(92, 59, 280, 24);
		contentPanel.add(combType);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						DlgAddHisPara.this.key = DlgAddHisPara.this.txtKey.getText();
						// The selected index is read even if the key is empty; nothing here
						// rejects it.
						DlgAddHisPara.this.type = DlgAddHisPara.this.combType.getSelectedIndex();
						DlgAddHisPara.this.confirmed = true;
						// Hiding the modal dialog returns control to the caller's blocked
						// setVisible(true) call.
						DlgAddHisPara.this.setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in the dialog triggers confirm.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						DlgAddHisPara.this.setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
	}
	
}
