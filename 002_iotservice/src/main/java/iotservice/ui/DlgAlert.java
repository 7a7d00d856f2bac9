/*
 * Modal message dialog with three types, plus static helpers that validate text-field input. Type
 * ALERT shows an alert icon, while INFO and CONFIRM show an information icon; only CONFIRM keeps
 * the cancel button, the others turn the confirm button into a close button. Buttons report the
 * choice through the optional DlgAlertCB before hiding the dialog, and isCaneled records it for
 * callers that read it after the modal setVisible returns. The textCheck* helpers return false on
 * invalid input; callers can pass a message to showCheckAlert.
 */
package iotservice.ui;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgAlert extends JDialog {
	final public static int ALERT_TYPE_ALERT = 1;
	final public static int ALERT_TYPE_INFO  = 2;
	final public static int ALERT_TYPE_CONFIRM = 3;

	final public static int ALERT_STATE_CANCEL = 0;
	final public static int ALERT_STATE_CONFIRM = 1;

	private DlgAlert instance;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JButton btnConfirm;
	private JButton btnCancel;
	/**
	 * Starts true and only the confirm button clears it, so closing via the window frame also
	 * counts as cancel.
	 */
	public boolean isCaneled = true;
	/**
	 * Create the dialog.
	 */
	public DlgAlert(Rectangle bounds, int type, String title, String word,
			final DlgAlertCB cb) {
		setResizable(false);
		instance = this;
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));

		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 444;
		int height = 115;
		setBounds(centx - width / 2, centy - height / 2, 444, 126);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblNewLabel = new JLabel("");
		if (type == ALERT_TYPE_ALERT) {
			setTitle(Lang.ALERT[Lang.lang]);
			lblNewLabel.setIcon(new ImageIcon(Resource.resFold + "alert.png"));

		}else{
			if(type == ALERT_TYPE_CONFIRM){
				setTitle(Lang.CONFIRM[Lang.lang]);
			}else{
				setTitle(Lang.INFOMATION[Lang.lang]);
			}
			lblNewLabel.setIcon(new ImageIcon(Resource.resFold + "infomation.png"));
		}
		lblNewLabel.setBounds(22, 17, 39, 47);
		contentPanel.add(lblNewLabel);

		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(new Font("微软雅黑", Font.BOLD, 14));
		lblTitle.setBounds(71, 17, 264, 15);
		contentPanel.add(lblTitle);

		btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The callback fires before hiding, while the modal dialog is still shown.
				if (cb != null) {
					cb.cb(ALERT_STATE_CONFIRM);
				}
				isCaneled = false;
				instance.setVisible(false);
			}
		});
		btnConfirm.setBounds(345, 54, 83, 23);
		contentPanel.add(btnConfirm);

		btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cb != null) {
					cb.cb(ALERT_STATE_CANCEL);
				}
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(345, 21, 83, 23);
		contentPanel.add(btnCancel);

		JTextPane txtpnAaaa = new JTextPane();
		txtpnAaaa.setBackground(SystemColor.control);
		txtpnAaaa.setEditable(false);
		txtpnAaaa.setText(word);
		txtpnAaaa.setBounds(71, 38, 264, 39);
		txtpnAaaa.setForeground(Color.BLACK);
		contentPanel.add(txtpnAaaa);

		_init(type);
	}

	/**
	 * Runs after both buttons exist so their visibility and labels can be adjusted for the type.
	 */
	private void _init(int type) {
		if (type == ALERT_TYPE_CONFIRM) {
			btnCancel.setVisible(true);
			btnConfirm.setText(Lang.CONFIRM[Lang.lang]);
		} else {
			btnCancel.setVisible(false);
			btnConfirm.setText(Lang.CLOSE[Lang.lang]);
		}
	}

	/**
	 * Shows the alert and waits for the answer: ALERT_STATE_CONFIRM or ALERT_STATE_CANCEL.
	 */
	public static int alert(Rectangle bounds, int type, String title, String word) {
		DlgAlert dlg = new DlgAlert(bounds, type, title, word, null);
		dlg.setVisible(true);
		// setVisible blocks until a button or the window close hides the dialog, so isCaneled is
		// final here.
		return dlg.isCaneled ? ALERT_STATE_CANCEL : ALERT_STATE_CONFIRM;
	}

	/*
	 * 使用提示框提示检查错误
	 */
	public static void showCheckAlert(String word, Rectangle bounds) {
		DlgAlert alert = new DlgAlert(bounds, DlgAlert.ALERT_TYPE_ALERT,
				Lang.ALERT[Lang.lang], word, null);

		alert.setVisible(true);
	}

	/**
	 * A disabled field always passes; otherwise minlen and maxlen bound the UTF-8 byte length and
	 * either may be null to leave that side open.
	 */
	public static boolean textCheckString(JTextField txt, Integer minlen,
			Integer maxlen) {
		if (txt.isEnabled()) {
			String str = txt.getText();

			if (str == null) {
				return false;
			}

			int len = 0;
			try {
				// Length is in UTF-8 bytes, so "abc" counts 3 while each CJK character counts 3.
				len = str.getBytes("utf-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (minlen == null && maxlen == null) {
				return true;
			}

			if (minlen != null) {
				if (len < minlen) {
					return false;
				}
			}

			if (maxlen != null) {
				if (len > maxlen) {
					return false;
				}
			}
		}

		return true;
	}

	public static boolean textCheckNumber(JTextField txt, Integer min,
			Integer max) {
		String str = txt.getText();

		if (str == null || str.equals("")) {
			return false;
		}

		if (EUtil.isNumber(str) == false) {
			return false;
		}

		// Capping at 8 characters keeps the parsed value within int range before min and max are
		// compared.
		if (str.length() > 8) {
			return false;
		}

		int number = EUtil.strToInt(str);

		if (min == null && max == null) {
			return true;
		}

		if (min != null) {
			if (number < min) {
				return false;
			}
		}

		if (max != null) {
			if (number > max) {
				return false;
			}
		}

		return true;
	}

	public static boolean textCheckHexByte(JTextField txt) {

		String str = txt.getText();

		if (str == null) {
			return false;
		}

		return (EUtil.isHexByte(str));
	}

	public static boolean textCheckIP(JTextField txt) {
		String str = txt.getText();

		if (str == null) {
			return false;
		}
		return EUtil.isIpAddress(str);
	}

	/**
	 * Text counts as a hex byte string only with at least two space-separated tokens of up to 2
	 * characters that are all valid hex bytes; then the limits apply to the token count. Anything
	 * else falls back to textCheckString's UTF-8 byte length, e.g. "01 A2 FF" counts 3 while
	 * "01A2" is one token and counts 4 bytes.
	 */
	public static boolean textCheckHexString(JTextField txt, Integer minlen,
			Integer maxlen) {
		String str = txt.getText();
		if (str == null || str.equals("")) {
			// Empty text is accepted only when the caller explicitly allows a minimum of zero.
			if (minlen != null && minlen == 0) {
				return true;
			}
			return false;
		}

		String[] splits = str.split(" ");
		int split_num = splits.length;
		String type = "hex";

		if (splits.length <= 1) {
			type = "str";
		}

		for (int i = 0; i < split_num; i++) {
			if (splits[i].length() > 2) {
				type = "str";
				break;
			}
		}

		if (type.equals("str")) {
			return textCheckString(txt, minlen, maxlen);
		}

		for (int i = 0; i < split_num; i++) {
			if (EUtil.isHexByte(splits[i]) == false) {
				return textCheckString(txt, minlen, maxlen);
			}
		}

		if (minlen == null && maxlen == null) {
			return true;
		}

		if (minlen != null) {
			if (split_num < minlen) {
				return false;
			}
		}

		if (maxlen != null) {
			if (split_num > maxlen) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Length under 3 rules out a single byte such as "FF", so at least two space-separated tokens
	 * are needed, each at most 2 characters and a valid hex byte.
	 */
	public static boolean textIsHexString(JTextField txt) {
		String str = txt.getText();
		if (str == null || str.equals("")) {
			return false;
		}

		if (str.length() < 3) {
			return false;
		}

		String[] splits = str.split(" ");
		int split_num = splits.length;

		for (int i = 0; i < split_num; i++) {
			if (splits[i].length() > 2) {
				return false;
			}
		}

		for (int i = 0; i < split_num; i++) {
			if (EUtil.isHexByte(splits[i]) == false) {
				return false;
			}
		}

		return true;
	}
}
