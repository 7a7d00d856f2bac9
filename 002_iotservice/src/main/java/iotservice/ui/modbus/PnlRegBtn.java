/*
 * A panel places ten toggle buttons at fixed positions after an address label. set maps a run of
 * boolean values onto the buttons, starting at the address's position within its row of ten, and
 * disables the rest. getBool reads back only the enabled buttons, left to right. A button's text
 * shows "1" or "0" to match its pressed state, both when clicked and when set.
 */
package iotservice.ui.modbus;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Row of ten toggle buttons, one coil or discrete input each (BOOL attributes), addressed like
 * PnlRegTxt. A pressed button is 1.
 */
public class PnlRegBtn extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel lblAddr;
	private JToggleButton[] btnReg = new JToggleButton[10];

	public PnlRegBtn() {
		setLayout(null);

		lblAddr = new JLabel("0000:");
		lblAddr.setBounds(14, 16, 64, 18);
		add(lblAddr);

		for (int i = 0; i < btnReg.length; i++) {
			final JToggleButton btn = new JToggleButton("0");
			btn.setMargin(new Insets(0, 0, 0, 0));
			// Buttons are spaced 57 px apart, starting at x = 75.
			btn.setBounds(75 + i * 57, 13, 52, 24);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					btn.setText(btn.isSelected() ? "1" : "0");
				}
			});
			btnReg[i] = btn;
			add(btn);
		}
	}

	/**
	 * A null value keeps the row as it is (DlgOpMAttr.refresh); otherwise as PnlRegTxt.set.
	 */
	public void set(int addr, boolean[] value) {
		if (value == null) {
			repaint();
			return;
		}
		// For example, addr 23 with 2 values labels the row "0020" and uses buttons 3 and 4.
		int mod = addr % 10;
		lblAddr.setText(String.format("%04d", addr - mod) + ":");
		int valPos = 0;
		for (int i = 0; i < btnReg.length; i++) {
			boolean used = i >= mod && valPos < value.length;
			boolean on = used && value[valPos];
			if (used)
				valPos++;
			btnReg[i].setSelected(on);
			btnReg[i].setText(used ? (on ? "1" : "0") : "");
			// Unused buttons are disabled, and that is how getBool knows to skip them.
			btnReg[i].setEnabled(used);
		}
	}

	/**
	 * Counts the enabled buttons first, so the result has exactly as many entries as set used.
	 */
	public boolean[] getBool() {
		int num = 0;
		for (int i = 0; i < btnReg.length; i++)
			if (btnReg[i].isEnabled())
				num++;
		boolean[] ret = new boolean[num];
		int rp = 0;
		for (int i = 0; i < btnReg.length; i++) {
			if (btnReg[i].isEnabled()) {
				ret[rp] = btnReg[i].isSelected();
				rp++;
			}
		}
		return ret;
	}
}
