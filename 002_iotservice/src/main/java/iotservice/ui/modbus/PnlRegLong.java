/*
 * Shows one row of up to five 2-register values behind an address label. set places the values by
 * the address's position within its group of five and disables the fields before and after them.
 * getLong and getULong read back only the enabled fields, left to right, which is how DlgOpMAttr
 * gathers each row's values on Send.
 */
package iotservice.ui.modbus;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;

public class PnlRegLong extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel lblAddr;
	private JTextField txtReg0;
	private JTextField txtReg1;
	private JTextField txtReg2;
	private JTextField txtReg3;
	private JTextField txtReg4;
	/**
	 * Indexes the five fields so that set and the getters can loop over them by position.
	 */
	private JTextField[] txtReg = new JTextField[5];

	/**
	 * Create the panel.
	 */
	public PnlRegLong() {
		setLayout(null);

		lblAddr = new JLabel("0000:");
		lblAddr.setBounds(14, 16, 64, 18);
		add(lblAddr);

		txtReg0 = new JTextField();
		txtReg0.setText("0000");
		txtReg0.setColumns(10);
		txtReg0.setBounds(85, 13, 98, 24);
		txtReg0.setHorizontalAlignment(JTextField.CENTER);
		add(txtReg0);
		txtReg[0] = txtReg0;

		txtReg1 = new JTextField();
		txtReg1.setText("0000");
		txtReg1.setColumns(10);
		txtReg1.setBounds(193, 13, 98, 24);
		txtReg1.setHorizontalAlignment(JTextField.CENTER);
		add(txtReg1);
		txtReg[1] = txtReg1;

		txtReg2 = new JTextField();
		txtReg2.setText("0000");
		txtReg2.setColumns(10);
		txtReg2.setBounds(301, 13, 98, 24);
		txtReg2.setHorizontalAlignment(JTextField.CENTER);
		add(txtReg2);
		txtReg[2] = txtReg2;

		txtReg3 = new JTextField();
		txtReg3.setText("0000");
		txtReg3.setColumns(10);
		txtReg3.setBounds(409, 13, 98, 24);
		txtReg3.setHorizontalAlignment(JTextField.CENTER);
		add(txtReg3);
		txtReg[3] = txtReg3;

		txtReg4 = new JTextField();
		txtReg4.setText("0000");
		txtReg4.setColumns(10);
		txtReg4.setBounds(517, 13, 98, 24);
		txtReg4.setHorizontalAlignment(JTextField.CENTER);
		add(txtReg4);
		txtReg[4] = txtReg4;

	}

	public void set(int addr, int[] value){
		// Widens each int and reuses the long[] path, so both overloads lay out the row the same
		// way.
		long[] lv = new long[value.length];
		for(int i=0; i<value.length; i++)
			lv[i] = value[i];
		set(addr, lv);
	}

	/**
	 * ULONG rows: JcmdModbus.parseRead stores ULONG values as long[].
	 */
	public void set(int addr, long[] value){
		// The label is addr minus (addr*2 % 10)/2. For addr 3 this is 3 - 6/2 = 0, shown as
		// "0000:"; addr 10 gives "0010:".
		int mod = (addr*2)%10;
		String strAddr = String.format("%04d", addr - mod/2);
		lblAddr.setText(strAddr+":");

		int valPos = 0;

		// The first addr%5 fields are left blank and disabled. For addr 3 with two values, fields
		// 0 to 2 are disabled and fields 3 and 4 take the values. Values past the fifth field are
		// not shown.
		mod = addr%5;

		for(int i=0; i<5; i++){
			if(i < mod){
				txtReg[i].setText("");
				EUtil.textDisable(txtReg[i]);
			}else if( value.length + mod >= (i + 1)){
				txtReg[i].setText(""+value[valPos]);
				valPos++;
				EUtil.textEnable(txtReg[i]);
			}else{
				txtReg[i].setText("");
				EUtil.textDisable(txtReg[i]);
			}
		}
	}

	public int[] getLong(){
		// The result length equals the number of enabled fields, which is the count that set
		// filled.
		int num = 0;
		for(int i=0; i<5; i++)
			if(txtReg[i].isEnabled())
				num++;
		int ret[] = new int[num];
		int rp = 0;
		for(int i=0; i<5; i++){
			if(txtReg[i].isEnabled()){
				ret[rp] = EUtil.strToi(txtReg[i].getText());
				rp++;
			}
		}
		return ret;
	}
	/**
	 * Same walk as getLong, but parses each field with strTol into a long[].
	 */
	public long[] getULong(){
		int num = 0;
		for(int i=0; i<5; i++)
			if(txtReg[i].isEnabled())
				num++;
		long ret[] = new long[num];
		int rp = 0;
		for(int i=0; i<5; i++){
			if(txtReg[i].isEnabled()){
				ret[rp] = EUtil.strTol(txtReg[i].getText());
				rp++;
			}
		}
		return ret;
	}
}
