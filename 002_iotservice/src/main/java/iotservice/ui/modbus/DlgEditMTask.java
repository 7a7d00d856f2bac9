package iotservice.ui.modbus;

import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;
import iotservice.ui.DlgAlert;
import iotservice.ui.DlgForm;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import util.EUtil;
import util.Lang;

/**
 * Edits one polling task of a Modbus device: its id, the interval in ms and the attributes it
 * reads, picked from md's attributes. With mt null a new ModbusTask is made on confirm; otherwise
 * mt itself (DlgModbus passes a clone) is filled in and its id stays fixed.
 */
public class DlgEditMTask extends DlgForm {
	private static final long serialVersionUID = 1L;

	private JTextField txtTaskId;
	private JTextField txtInterval;
	private JList<String> listAttr;

	public ModbusTask modbusTask;

	public DlgEditMTask(Rectangle bounds, ModbusDev md, ModbusTask mt) {
		super(bounds, Lang.MODBUSTASKEDIT[Lang.lang], 360, 330);
		modbusTask = mt;
		setRows(12, 32, 120, 140, 190);
		txtTaskId = addRow(Lang.TASKID[Lang.lang], new JTextField("" + (md.taskList.size() + 1)));
		txtInterval = addRow(Lang.INTERVAL[Lang.lang] + "(ms)", new JTextField("1000"));

		JLabel lblAttr = new JLabel(Lang.ATTRSEL[Lang.lang] + ":");
		lblAttr.setBounds(14, 79, 120, 18);
		contentPanel.add(lblAttr);
		String[] names = new String[md.getModbusAttrNum()];
		for (int i = 0; i < names.length; i++)
			names[i] = md.findModbusAttr(i).name;
		listAttr = new JList<String>(names);
		listAttr.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scroll = new JScrollPane(listAttr);
		scroll.setBounds(140, 76, 190, 170);
		contentPanel.add(scroll);

		if (mt != null) {
			txtTaskId.setText("" + mt.taskId);
			EUtil.textDisable(txtTaskId);
			txtInterval.setText("" + mt.interval);
			ArrayList<Integer> sel = new ArrayList<Integer>();
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; mt.attrs != null && j < mt.attrs.length; j++) {
					if (names[i].equals(mt.attrs[j]))
						sel.add(i);
				}
			}
			int[] idx = new int[sel.size()];
			for (int i = 0; i < idx.length; i++)
				idx[i] = sel.get(i);
			listAttr.setSelectedIndices(idx);
		}

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
	}

	/**
	 * The id must be positive (as the CSV import requires), the interval 100..86400000 ms, and at
	 * least one attribute chosen.
	 */
	private void confirm() {
		if (!DlgAlert.textCheckNumber(txtTaskId, 1, 99999999)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.TASKID[Lang.lang]), getBounds());
			return;
		}
		if (!DlgAlert.textCheckNumber(txtInterval, 100, 86400000)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.INTERVAL[Lang.lang], "100-86400000"), getBounds());
			return;
		}
		List<String> attrs = listAttr.getSelectedValuesList();
		if (attrs.isEmpty()) {
			DlgAlert.showCheckAlert(Lang.ATTRSEL[Lang.lang] + "!", getBounds());
			return;
		}
		if (modbusTask == null) {
			modbusTask = new ModbusTask();
			modbusTask.taskId = EUtil.strToi(txtTaskId.getText());
		}
		modbusTask.interval = EUtil.strToi(txtInterval.getText());
		modbusTask.attrs = attrs.toArray(new String[attrs.size()]);
		confirmed = true;
		setVisible(false);
	}
}
