package iotservice.ui.modbus;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.ui.DlgAlert;
import iotservice.ui.DlgForm;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Edits one Modbus device of a module: name, driver, the module UART it hangs on and its slave
 * id. With md null a new ModbusDev is made on confirm; otherwise md itself (DlgModbus passes a
 * clone) is filled in, and its name, the key the module knows the device by, stays fixed.
 */
public class DlgEditMDev extends DlgForm {
	private static final long serialVersionUID = 1L;
	private static final String[] strDriver = {"MODBUS-RTU"};

	private JTextField txtName;
	private JComboBox<String> combDriver;
	private JComboBox<String> combPort;
	private JTextField txtDevId;

	public ModbusDev modbusDev;

	public DlgEditMDev(Rectangle bounds, ModbusDev md, Device dev) {
		super(bounds, Lang.MODBUSDEVEDIT[Lang.lang], 360, 230);
		modbusDev = md;
		setRows(12, 32, 120, 140, 190);
		txtName = addField(Lang.NAME[Lang.lang]);
		combDriver = addCombo(Lang.PROTO[Lang.lang], strDriver);
		int uartNum = DevType.getUartNumber(dev.status.productID);
		String[] ports = new String[uartNum > 0 ? uartNum : 1];
		for (int i = 0; i < ports.length; i++)
			ports[i] = "UART" + (i + 1);
		combPort = addCombo(Lang.PORT[Lang.lang], ports);
		txtDevId = addRow(Lang.DEVID[Lang.lang], new JTextField("1"));

		if (md != null) {
			txtName.setText(md.name);
			EUtil.textDisable(txtName);
			if (((DefaultComboBoxModel<String>) combDriver.getModel()).getIndexOf(md.driver) < 0)
				combDriver.addItem(md.driver);
			combDriver.setSelectedItem(md.driver);
			if (md.port >= 1 && md.port <= ports.length)
				combPort.setSelectedIndex(md.port - 1);
			txtDevId.setText("" + md.devId);
		}

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
	}

	/**
	 * The name must be 1..8 ASCII characters without ',' (it is a CSV field and a JSON key on
	 * the module), the slave id 1..247.
	 */
	private void confirm() {
		String name = txtName.getText().trim();
		if (name.length() < 1 || name.length() > 8 || !EUtil.isAsciiInShow(name) || name.indexOf(',') >= 0) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTINVALIDEWORD[Lang.lang], Lang.NAME[Lang.lang]), getBounds());
			return;
		}
		if (!DlgAlert.textCheckNumber(txtDevId, 1, 247)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.DEVID[Lang.lang], "1-247"), getBounds());
			return;
		}
		if (modbusDev == null) {
			modbusDev = new ModbusDev();
			modbusDev.name = name;
		}
		modbusDev.driver = (String) combDriver.getSelectedItem();
		modbusDev.port = combPort.getSelectedIndex() + 1;
		modbusDev.devId = EUtil.strToi(txtDevId.getText());
		confirmed = true;
		setVisible(false);
	}
}
