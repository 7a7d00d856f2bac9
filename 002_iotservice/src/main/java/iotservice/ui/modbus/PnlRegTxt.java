package iotservice.ui.modbus;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;

/**
 * Row of ten fields, one 16-bit register each (SHORT and CHAR attributes). The label shows the
 * row's start address, a multiple of 10; fields before addr and past the values are disabled.
 */
public class PnlRegTxt extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel lblAddr;
	private JTextField[] txtReg = new JTextField[10];

	public PnlRegTxt() {
		setLayout(null);

		lblAddr = new JLabel("0000:");
		lblAddr.setBounds(14, 16, 64, 18);
		add(lblAddr);

		for (int i = 0; i < txtReg.length; i++) {
			txtReg[i] = new JTextField("0");
			txtReg[i].setColumns(6);
			txtReg[i].setBounds(75 + i * 57, 13, 52, 24);
			txtReg[i].setHorizontalAlignment(JTextField.CENTER);
			add(txtReg[i]);
		}
	}

	/**
	 * Example: addr 13 with 3 values labels the row "0010" and fills fields 3, 4 and 5.
	 */
	public void set(int addr, int[] value) {
		int mod = addr % 10;
		lblAddr.setText(String.format("%04d", addr - mod) + ":");
		int valPos = 0;
		for (int i = 0; i < txtReg.length; i++) {
			if (i >= mod && valPos < value.length) {
				txtReg[i].setText("" + value[valPos]);
				valPos++;
				EUtil.textEnable(txtReg[i]);
			} else {
				txtReg[i].setText("");
				EUtil.textDisable(txtReg[i]);
			}
		}
	}

	/**
	 * The enabled fields, left to right, so the result lines up with the values last set.
	 */
	public int[] getInt() {
		int num = 0;
		for (int i = 0; i < txtReg.length; i++)
			if (txtReg[i].isEnabled())
				num++;
		int[] ret = new int[num];
		int rp = 0;
		for (int i = 0; i < txtReg.length; i++) {
			if (txtReg[i].isEnabled()) {
				ret[rp] = EUtil.strToi(txtReg[i].getText());
				rp++;
			}
		}
		return ret;
	}
}
