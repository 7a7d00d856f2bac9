/*
 * A panel places five text fields at fixed positions after an address label. set writes values
 * starting at the field for addr % 5 and disables the others; getFloat parses the enabled fields,
 * left to right, with EUtil.strTof.
 */
package iotservice.ui.modbus;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;

/**
 * Row of five fields, each one FLOAT value of two registers, laid out like PnlRegLong.
 */
public class PnlRegFloat extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel lblAddr;
	private JTextField[] txtReg = new JTextField[5];

	public PnlRegFloat() {
		setLayout(null);

		lblAddr = new JLabel("0000:");
		lblAddr.setBounds(14, 16, 64, 18);
		add(lblAddr);

		for (int i = 0; i < txtReg.length; i++) {
			txtReg[i] = new JTextField("0.0");
			txtReg[i].setColumns(10);
			txtReg[i].setBounds(85 + i * 108, 13, 98, 24);
			txtReg[i].setHorizontalAlignment(JTextField.CENTER);
			add(txtReg[i]);
		}
	}

	/**
	 * Same addressing as PnlRegLong.set: the first addr % 5 fields and those past the values are
	 * disabled.
	 */
	public void set(int addr, double[] value) {
		// Each field covers two registers, so a row spans ten registers; for example, addr 7 gives
		// (14 % 10) = 4, so the label is 7 - 2 = "0005", and then mod = 2 fills fields from index
		// 2 on.
		int mod = (addr * 2) % 10;
		lblAddr.setText(String.format("%04d", addr - mod / 2) + ":");
		mod = addr % 5;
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
	 * Only enabled fields are read, so the result lines up with the values last passed to set.
	 */
	public double[] getFloat() {
		int num = 0;
		for (int i = 0; i < txtReg.length; i++)
			if (txtReg[i].isEnabled())
				num++;
		double[] ret = new double[num];
		int rp = 0;
		for (int i = 0; i < txtReg.length; i++) {
			if (txtReg[i].isEnabled()) {
				ret[rp] = EUtil.strTof(txtReg[i].getText());
				rp++;
			}
		}
		return ret;
	}
}
