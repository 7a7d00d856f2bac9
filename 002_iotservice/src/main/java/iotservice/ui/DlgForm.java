package iotservice.ui;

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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * What the small modal edit forms share: a fixed-size modal dialog of w x h centred on bounds,
 * contentPanel (absolute layout) in the centre, "label: field" rows, and OK / Cancel at the
 * bottom right (OK is the default button, Cancel hides the dialog). The OK action sets confirmed
 * when it takes the input.
 */
public class DlgForm extends JDialog {
	private static final long serialVersionUID = 1L;
	protected final JPanel contentPanel = new JPanel();
	private int top = 11, rowH = 32, lblW = 130, fieldX = 154, fieldW = 240;
	protected int row = 0;

	public boolean confirmed = false;

	protected DlgForm(Rectangle bounds, String title, int w, int h) {
		setTitle(title);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, w, h);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
	}

	/**
	 * The frame of the dialogs that fill their whole content pane: modal, fixed w x h centred on
	 * bounds, the app icon, content (absolute layout) as the content pane.
	 */
	static void centred(JDialog dlg, JPanel content, Rectangle bounds, String title, int w, int h) {
		dlg.setResizable(false);
		dlg.setModal(true);
		dlg.setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		dlg.setTitle(title);
		dlg.setBounds((int) bounds.getCenterX() - w / 2, (int) bounds.getCenterY() - h / 2, w, h);
		dlg.setContentPane(content);
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.setLayout(null);
	}

	/**
	 * Starts the rows addRow makes: the first field at y top, rows rowH apart, labels lblW wide at
	 * x 14 (3 px below their field), fields fieldW wide at x fieldX.
	 */
	protected void setRows(int top, int rowH, int lblW, int fieldX, int fieldW) {
		row = 0;
		this.top = top;
		this.rowH = rowH;
		this.lblW = lblW;
		this.fieldX = fieldX;
		this.fieldW = fieldW;
	}

	protected <T extends JComponent> T addRow(String label, T comp) {
		int y = top + row * rowH;
		JLabel lbl = new JLabel(label + ":");
		lbl.setBounds(14, y + 3, lblW, 18);
		contentPanel.add(lbl);
		comp.setBounds(fieldX, y, fieldW, 24);
		contentPanel.add(comp);
		row++;
		return comp;
	}

	protected JTextField addField(String label) {
		return addRow(label, new JTextField());
	}

	protected JComboBox<String> addCombo(String label, String[] items) {
		return addRow(label, new JComboBox<String>(new DefaultComboBoxModel<String>(items)));
	}

	/**
	 * Adds the OK / Cancel row; returns it for buttons that go before them.
	 */
	protected JPanel addOkCancel(ActionListener ok) {
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(ok);
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);
		return buttonPane;
	}
}
