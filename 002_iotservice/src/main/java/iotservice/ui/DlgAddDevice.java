package iotservice.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.Lang;

/**
 * Asks for the MACs of devices to add through the bridge, one per line (or separated by ',' or
 * ';'). On Confirm macList holds them as 12 upper-case hex digits; on Cancel it stays empty.
 */
public class DlgAddDevice extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextArea txtMacs;
	public ArrayList<String> macList = new ArrayList<String>();

	public DlgAddDevice(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.ADDDEVICE[Lang.lang], 360, 300);

		JLabel lblMac = new JLabel(Lang.MACLIST[Lang.lang] + " (" + Lang.EG[Lang.lang] + "ACCF23000001)");
		lblMac.setBounds(15, 10, 320, 20);
		contentPanel.add(lblMac);
		txtMacs = new JTextArea();
		JScrollPane scroll = new JScrollPane(txtMacs);
		scroll.setBounds(15, 35, 320, 180);
		contentPanel.add(scroll);

		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ArrayList<String> list = parseMacs(txtMacs.getText());
				if (list == null) {
					DlgAlert.showCheckAlert(Lang.ALERTWRONGPARA[Lang.lang], getBounds());
					return;
				}
				macList = list;
				setVisible(false);
			}
		});
		btnOK.setBounds(135, 225, 95, 25);
		contentPanel.add(btnOK);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(240, 225, 95, 25);
		contentPanel.add(btnCancel);
	}

	/**
	 * "ac:cf:23:00:00:01", "AC-CF-23-00-00-01" and "ACCF23000001" all give "ACCF23000001";
	 * repeats are dropped. Returns null when an entry is not a MAC.
	 */
	static ArrayList<String> parseMacs(String text) {
		ArrayList<String> list = new ArrayList<String>();
		for (String item : text.split("[\\s,;]+")) {
			String mac = item.replace(":", "").replace("-", "").toUpperCase();
			if (mac.isEmpty())
				continue;
			if (!mac.matches("[0-9A-F]{12}"))
				return null;
			if (!list.contains(mac))
				list.add(mac);
		}
		return list;
	}
}
