package iotservice.ui.modbus;

import iotservice.device.setup.modbus.ModbusDev;
import iotservice.device.setup.modbus.ModbusTask;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Edits one polling task of a Modbus device: its id, the interval in ms and the attributes it
 * reads, picked from md's attributes. With mt null a new ModbusTask is made on confirm; otherwise
 * mt itself (DlgModbus passes a clone) is filled in and its id stays fixed.
 */
public class DlgEditMTask extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JPanel contentPanel = new JPanel();
	private JTextField txtTaskId;
	private JTextField txtInterval;
	private JList<String> listAttr;

	public boolean confirmed = false;
	public ModbusTask modbusTask;

	public DlgEditMTask(Rectangle bounds, ModbusDev md, ModbusTask mt) {
		modbusTask = mt;
		setTitle(Lang.MODBUSTASKEDIT[Lang.lang]);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 360, 330);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblId = new JLabel(Lang.TASKID[Lang.lang] + ":");
		lblId.setBounds(14, 15, 120, 18);
		contentPanel.add(lblId);
		txtTaskId = new JTextField("" + (md.taskList.size() + 1));
		txtTaskId.setBounds(140, 12, 190, 24);
		contentPanel.add(txtTaskId);

		JLabel lblInterval = new JLabel(Lang.INTERVAL[Lang.lang] + "(ms):");
		lblInterval.setBounds(14, 47, 120, 18);
		contentPanel.add(lblInterval);
		txtInterval = new JTextField("1000");
		txtInterval.setBounds(140, 44, 190, 24);
		contentPanel.add(txtInterval);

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

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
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
