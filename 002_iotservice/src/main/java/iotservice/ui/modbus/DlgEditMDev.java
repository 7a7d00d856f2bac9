package iotservice.ui.modbus;

import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Edits one Modbus device of a module: name, driver, the module UART it hangs on and its slave
 * id. With md null a new ModbusDev is made on confirm; otherwise md itself (DlgModbus passes a
 * clone) is filled in, and its name, the key the module knows the device by, stays fixed.
 */
public class DlgEditMDev extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String[] strDriver = {"MODBUS-RTU"};

	private final JPanel contentPanel = new JPanel();
	private JTextField txtName;
	private JComboBox<String> combDriver;
	private JComboBox<String> combPort;
	private JTextField txtDevId;

	public boolean confirmed = false;
	public ModbusDev modbusDev;

	public DlgEditMDev(Rectangle bounds, ModbusDev md, Device dev) {
		modbusDev = md;
		setTitle(Lang.MODBUSDEVEDIT[Lang.lang]);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 360, 230);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		addLabel(Lang.NAME[Lang.lang], 0);
		txtName = new JTextField();
		txtName.setBounds(140, 12, 190, 24);
		contentPanel.add(txtName);

		addLabel(Lang.PROTO[Lang.lang], 1);
		combDriver = new JComboBox<String>(new DefaultComboBoxModel<String>(strDriver));
		combDriver.setBounds(140, 44, 190, 24);
		contentPanel.add(combDriver);

		addLabel(Lang.PORT[Lang.lang], 2);
		int uartNum = DevType.getUartNumber(dev.status.productID);
		String[] ports = new String[uartNum > 0 ? uartNum : 1];
		for (int i = 0; i < ports.length; i++)
			ports[i] = "UART" + (i + 1);
		combPort = new JComboBox<String>(new DefaultComboBoxModel<String>(ports));
		combPort.setBounds(140, 76, 190, 24);
		contentPanel.add(combPort);

		addLabel(Lang.DEVID[Lang.lang], 3);
		txtDevId = new JTextField("1");
		txtDevId.setBounds(140, 108, 190, 24);
		contentPanel.add(txtDevId);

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

	private void addLabel(String text, int row) {
		JLabel lbl = new JLabel(text + ":");
		lbl.setBounds(14, 15 + row * 32, 120, 18);
		contentPanel.add(lbl);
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
