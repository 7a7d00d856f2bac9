/*
 * Shows a modal dialog that asks for a password in a plain text field. OK copies the text into
 * pwd, sets confirmed and hides the dialog. Cancel only hides it, so confirmed stays false and pwd
 * stays empty. Because the dialog is modal, the caller reads both fields after setVisible(true)
 * returns.
 */
package iotservice.ui;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgInputPwd extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField textField;
	/**
	 * Stays empty until OK is pressed and is then the field text, which may also be empty.
	 */
	public String pwd = "";
	public boolean confirmed = false;
	/**
	 * Create the dialog.
	 */
	public DlgInputPwd(Rectangle bounds) {
		setResizable(false);
        setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setModal(true);
		setTitle(Lang.PASSWORD[Lang.lang]);
		setBounds(100, 100, 450, 183);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(),
				getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblInputEditPassword = new JLabel(Lang.INPUTPASSWORD[Lang.lang]+":");
		lblInputEditPassword.setBounds(32, 25, 369, 18);
		contentPanel.add(lblInputEditPassword);
		
		textField = new JTextField();
		textField.setBounds(32, 56, 369, 24);
		contentPanel.add(textField);
		textField.setColumns(10);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						confirmed = true;
						pwd = textField.getText();
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes Enter in the text field act as OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
}
