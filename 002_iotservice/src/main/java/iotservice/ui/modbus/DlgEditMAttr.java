/*
 * A DlgForm dialog shows eight labelled rows, fills them from an existing attribute when one is
 * given, and on OK runs confirm, which checks the inputs before writing them into modbusAttr. A
 * failed check shows an alert and returns before anything is written. Combo box indexes map
 * directly to stored codes: data type and byte order use the index itself, and the function code
 * is the index plus one. Callers read modbusAttr and confirmed after the dialog hides.
 */
package iotservice.ui.modbus;

import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.ui.DlgAlert;
import iotservice.ui.DlgForm;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Edits one Modbus attribute: a run of registers read with one function code. With ma null a new
 * ModbusAttr is made on confirm; otherwise ma itself (DlgModbus passes a clone) is filled in and
 * its name stays fixed. The checks are those of DlgModbus' CSV import: name of at most 8
 * characters, type 0..5, byte order 0..3.
 */
public class DlgEditMAttr extends DlgForm {
	private static final long serialVersionUID = 1L;
	/**
	 * The index in this array is the byteOrder code that is stored.
	 */
	private static final String[] strByteOrder = {"ABCD", "BADC", "CDAB", "DCBA"};
	/**
	 * Function codes 1 to 4; code n sits at index n - 1.
	 */
	private static final String[] strFuncId = {"01", "02", "03", "04"};

	private JTextField txtName;
	private JComboBox<String> combType;
	private JComboBox<String> combByteOrder;
	private JComboBox<String> combFuncId;
	private JTextField txtRegAddr;
	private JTextField txtRegNum;
	private JTextField txtMax;
	private JTextField txtMin;

	public ModbusAttr modbusAttr;

	public DlgEditMAttr(Rectangle bounds, ModbusAttr ma) {
		super(bounds, Lang.MODBUSATTREDIT[Lang.lang], 360, 360);
		modbusAttr = ma;
		setRows(12, 32, 120, 140, 190);
		txtName = addText(Lang.NAME[Lang.lang], "");
		combType = addCombo(Lang.DATATYPE[Lang.lang], ModbusAttr.TYPE_WORD);
		combByteOrder = addCombo(Lang.BYTEORDER[Lang.lang], strByteOrder);
		combFuncId = addCombo(Lang.FUNCID[Lang.lang], strFuncId);
		txtRegAddr = addText(Lang.REGADDR[Lang.lang], "0");
		txtRegNum = addText(Lang.REGNUM[Lang.lang], "1");
		txtMax = addText(Lang.MAX[Lang.lang], "0");
		txtMin = addText(Lang.MIN[Lang.lang], "0");
		// New attributes default to function code 03 (index 2).
		combFuncId.setSelectedIndex(2);

		if (ma != null) {
			txtName.setText(ma.name);
			EUtil.textDisable(txtName);
			// A stored code outside the combo box's range leaves the combo box at its default.
			if (ma.type >= 0 && ma.type < ModbusAttr.TYPE_WORD.length)
				combType.setSelectedIndex(ma.type);
			if (ma.byteOrder >= 0 && ma.byteOrder < strByteOrder.length)
				combByteOrder.setSelectedIndex(ma.byteOrder);
			// For example, funcId 3 selects index 2, which is "03".
			if (ma.funcId >= 1 && ma.funcId <= strFuncId.length)
				combFuncId.setSelectedIndex(ma.funcId - 1);
			txtRegAddr.setText("" + ma.registAddr);
			txtRegNum.setText("" + ma.registNum);
			txtMax.setText("" + ma.max);
			txtMin.setText("" + ma.min);
		}

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
	}

	private JTextField addText(String label, String value) {
		return addRow(label, new JTextField(value));
	}

	/**
	 * Register address 0..65535, 1..125 values, numeric max and min with min <= max.
	 */
	private void confirm() {
		String name = txtName.getText().trim();
		// The name must be 1 to 8 printable ASCII characters and must contain neither ',' nor ';'.
		if (name.length() < 1 || name.length() > 8 || !EUtil.isAsciiInShow(name) || name.indexOf(',') >= 0
				|| name.indexOf(';') >= 0) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.NAME[Lang.lang]), getBounds());
			return;
		}
		if (!DlgAlert.textCheckNumber(txtRegAddr, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.REGADDR[Lang.lang], "0-65535"), getBounds());
			return;
		}
		if (!DlgAlert.textCheckNumber(txtRegNum, 1, 125)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.REGNUM[Lang.lang], "1-125"), getBounds());
			return;
		}
		// Text that is not a number becomes null here; forms such as "1e3" are accepted.
		Double max = parseDouble(txtMax.getText());
		Double min = parseDouble(txtMin.getText());
		// min equal to max is allowed, so the default 0 and 0 pass.
		if (max == null || min == null || min > max) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.MAX[Lang.lang] + "/" + Lang.MIN[Lang.lang]), getBounds());
			return;
		}
		// Only a new attribute takes the typed name; an existing attribute keeps its own name.
		if (modbusAttr == null) {
			modbusAttr = new ModbusAttr();
			modbusAttr.name = name;
		}
		modbusAttr.type = combType.getSelectedIndex();
		modbusAttr.byteOrder = combByteOrder.getSelectedIndex();
		// Index 2 is stored as function code 3.
		modbusAttr.funcId = combFuncId.getSelectedIndex() + 1;
		modbusAttr.registAddr = EUtil.strToi(txtRegAddr.getText());
		modbusAttr.registNum = EUtil.strToi(txtRegNum.getText());
		modbusAttr.max = max;
		modbusAttr.min = min;
		// This is the inherited flag that callers check after the dialog hides.
		confirmed = true;
		setVisible(false);
	}

	/**
	 * Returns null instead of throwing, so confirm can report a bad max or min through one alert.
	 */
	private static Double parseDouble(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
