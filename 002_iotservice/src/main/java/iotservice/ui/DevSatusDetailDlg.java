/*
 * Builds a modal, read-only table with one row per socket in sockList, placed around the centre of
 * the caller's bounds. Each row's state column comes from status.sockStatusList, matched by socket
 * name. Nothing is kept after construction except the table model.
 */
package iotservice.ui;

import iotservice.device.setup.SockSetup;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.Status;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Read-only detail of a device's sockets: each configured socket with its protocol, addresses,
 * ports, route and the link state last reported in the status.
 */
public class DevSatusDetailDlg extends JDialog {
	private static final long serialVersionUID = 1L;

	public DevSatusDetailDlg(Rectangle bounds, Status status, ArrayList<SockSetup> sockList) {
		setTitle(Lang.DETAILINFO[Lang.lang] + " - " + status.mac);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The fixed 760x300 size is set first so that getBounds() gives uiBoundFit the dialog's
		// size along with the caller's centre point.
		setBounds(100, 100, 760, 300);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		DefaultTableModel model = new DefaultTableModel(new String[] { Lang.SOCKNAME[Lang.lang], Lang.PROTO[Lang.lang],
				Lang.SERVADDR[Lang.lang], Lang.SERVPORT[Lang.lang], Lang.LOCALPORT[Lang.lang], Lang.ROUT[Lang.lang],
				Lang.STATE[Lang.lang] }, 0) {
			private static final long serialVersionUID = 1L;

			// Every cell is read-only; the table only displays values.
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int i = 0; i < sockList.size(); i++) {
			SockSetup sock = sockList.get(i);
			// A socket with no matching status entry shows an empty state. If several entries
			// share the name, the last one wins, because the loop does not stop at the first
			// match.
			String state = "";
			for (int j = 0; j < status.sockStatusList.size(); j++) {
				SockStatus ss = status.sockStatusList.get(j);
				if (ss.name.equals(sock.name)) {
					state = ss.status;
				}
			}
			// Ports are ints and are turned into text by concatenation, so a port of 0 shows as
			// "0".
			model.addRow(new String[] { sock.name, sock.protocol, sock.servAddress, "" + sock.servPort, "" + sock.localPort,
					sock.rout, state });
		}
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; it is not disposed here.
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);
	}
}
