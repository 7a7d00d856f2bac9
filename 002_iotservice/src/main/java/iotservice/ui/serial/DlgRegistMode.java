package iotservice.ui.serial;

import iotservice.ui.DlgAlert;
import iotservice.ui.DlgForm;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Modal editor for a register / heartbeat code. The code is kept the way the device settings
 * take it: plain ASCII text, or hex bytes separated by blanks ("0A 1B 2C"). Switching the format
 * converts the text shown. After OK, isConfirm is set and registCode holds the code.
 */
public class DlgRegistMode extends DlgForm {
	private static final long serialVersionUID = 1L;
	private JComboBox<String> combFormat;
	private JTextField txtCode;

	public boolean isConfirm = false;
	public String registCode = "";

	public DlgRegistMode(Rectangle bounds, String code, String pid) {
		super(bounds, Lang.REGISTCODEEDIT[Lang.lang], 460, 160);
		setRows(11, 34, 100, 124, 310);
		combFormat = addCombo(Lang.TYPE[Lang.lang], new String[] { "ASCII", "HEX" });
		txtCode = addField(Lang.REGISTCODE[Lang.lang]);

		addOkCancel(new ActionListener() {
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
