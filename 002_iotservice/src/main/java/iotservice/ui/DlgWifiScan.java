/*
 * Shows a modal table of scan results for one device and passes a chosen SSID to the WiFi settings
 * dialog. The constructor starts the scan, so it is already running when the dialog becomes
 * visible. Each successful reply replaces all rows from device.wifiScanList. Table rows and list
 * entries share one order, which lets select map the selected row straight to a WifiScanItem.
 * Refresh stays disabled while a scan is in flight.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.WifiScanItem;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Lists the WiFi networks the module sees. Opening it (and Refresh) sends a WiFi scan (10011)
 * on the device passed in, a clone linked to the live device by updateDevIndex so the reply
 * reaches it. Picking a row (Select or double-click) puts its SSID into the STA SSID field of the
 * open DlgEditWifi.
 */
public class DlgWifiScan extends JDialog {
	private static final long serialVersionUID = 1L;
	private Device device;
	private DefaultTableModel model;
	private JTable table;
	private JButton btnRefresh;
	/**
	 * This list starts empty, so select does nothing before the first reply arrives.
	 */
	private ArrayList<WifiScanItem> list = new ArrayList<WifiScanItem>();

	public DlgWifiScan(Rectangle bounds, Device dev) {
		device = dev;
		setTitle(Lang.WIFISCAN[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 560, 380);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		model = new DefaultTableModel(new String[] { Lang.SSID[Lang.lang], Lang.MAC[Lang.lang], Lang.RSSI[Lang.lang],
				Lang.CHANNEL[Lang.lang], Lang.SECURITY[Lang.lang] }, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				// Cells are read-only, so a double-click selects the row instead of starting an
				// edit.
				return false;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					select();
				}
			}
		});
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		btnRefresh = new JButton(Lang.REFRESH[Lang.lang]);
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScan();
			}
		});
		buttonPane.add(btnRefresh);
		JButton btnSelect = new JButton(Lang.SELECT[Lang.lang]);
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				select();
			}
		});
		buttonPane.add(btnSelect);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);

		doScan();
	}

	/**
	 * Sends the scan from a worker thread (a command blocks while another is pending) and fills
	 * the table from the reply.
	 */
	private void doScan() {
		btnRefresh.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				device.doWifiScan(5000, new JcmdCB() {
					// The callback may arrive off the event thread; invokeLater moves the table
					// and button updates onto it.
					public void cb(final int state) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								btnRefresh.setEnabled(true);
								// A non-zero state shows a connection alert and keeps the previous
								// rows.
								if (state != 0) {
									DlgAlert.showCheckAlert(Lang.ALERTCONNFAILED[Lang.lang], getBounds());
									return;
								}
								viewUpdate();
							}
						});
					}
				});
			}
		}).start();
	}

	private void viewUpdate() {
		// The dialog keeps the device's own list, so a row index is also an index into list.
		list = device.wifiScanList;
		// Old rows are cleared first, so repeated refreshes do not append duplicates.
		model.setRowCount(0);
		for (int i = 0; i < list.size(); i++) {
			WifiScanItem item = list.get(i);
			model.addRow(new Object[] { item.ssid, item.mac, "" + item.rssi, "" + item.channel, item.security });
		}
	}

	private void select() {
		int row = table.getSelectedRow();
		// getSelectedRow returns -1 when nothing is selected, and the upper bound guards against a
		// list shorter than the table.
		if (row < 0 || row >= list.size()) {
			return;
		}
		// If no DlgEditWifi is open, the SSID is dropped but this dialog still closes.
		DlgEditWifi edit = DlgEditWifi.sharedInstance();
		if (edit != null) {
			edit.setSTAWifiSsid(list.get(row).ssid);
		}
		setVisible(false);
	}
}
