package iotservice.ui.serial;

import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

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

/**
 * Modal editor for a register / heartbeat code. The code is kept the way the device settings
 * take it: plain ASCII text, or hex bytes separated by blanks ("0A 1B 2C"). Switching the format
 * converts the text shown. After OK, isConfirm is set and registCode holds the code.
 */
public class DlgRegistMode extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combFormat;
	private JTextField txtCode;

	public boolean isConfirm = false;
	public String registCode = "";

	public DlgRegistMode(Rectangle bounds, String code, String pid) {
		setTitle(Lang.REGISTCODEEDIT[Lang.lang]);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 460, 160);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblFormat = new JLabel(Lang.TYPE[Lang.lang] + ":");
		lblFormat.setBounds(14, 14, 100, 18);
		contentPanel.add(lblFormat);
		combFormat = new JComboBox<String>();
		combFormat.setModel(new DefaultComboBoxModel<String>(new String[] { "ASCII", "HEX" }));
		combFormat.setBounds(124, 11, 310, 24);
		contentPanel.add(combFormat);

		JLabel lblCode = new JLabel(Lang.REGISTCODE[Lang.lang] + ":");
		lblCode.setBounds(14, 48, 100, 18);
		contentPanel.add(lblCode);
		txtCode = new JTextField();
		txtCode.setBounds(124, 45, 310, 24);
		contentPanel.add(txtCode);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = txtCode.getText().trim();
				if (combFormat.getSelectedIndex() == 1 && toAscii(text) == null) {
					DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], "HEX"), getBounds());
					return;
				}
				registCode = text;
				isConfirm = true;
				setVisible(false);
			}
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);

		txtCode.setText(code == null ? "" : code);
		combFormat.setSelectedIndex(isHex(txtCode.getText()) ? 1 : 0);
		combFormat.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					formatChanged();
				}
			}
		});
	}

	private void formatChanged() {
		String text = txtCode.getText().trim();
		if (combFormat.getSelectedIndex() == 1) {
			byte[] b = EUtil.stringToByte(text, "utf-8");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; b != null && i < b.length; i++) {
				sb.append(i == 0 ? "" : " ").append(String.format("%02X", b[i] & 0xff));
			}
			txtCode.setText(sb.toString());
		} else {
			String ascii = toAscii(text);
			if (ascii != null) {
				txtCode.setText(ascii);
			}
		}
	}

	/**
	 * Same rule as DlgAlert.textCheckHexString: two or more blank-separated hex bytes.
	 */
	private static boolean isHex(String text) {
		return text.split(" ").length > 1 && toAscii(text) != null;
	}

	/**
	 * Text of blank-separated hex bytes, or null when a token is not a hex byte.
	 */
	private static String toAscii(String hex) {
		if (hex.length() == 0) {
			return "";
		}
		String[] splits = hex.split(" +");
		byte[] b = new byte[splits.length];
		for (int i = 0; i < splits.length; i++) {
			if (splits[i].length() > 2 || !EUtil.isHexByte(splits[i])) {
				return null;
			}
			b[i] = (byte) Integer.parseInt(splits[i], 16);
		}
		return EUtil.byteToString(b, "utf-8");
	}
}
