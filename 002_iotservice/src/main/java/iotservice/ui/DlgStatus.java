/*
 * The last plain DlgStatus built is kept in a static field for sharedInstance; subclass dialogs
 * are not stored there. Showing the dialog runs refresh and starts a Swing Timer. Each refresh
 * calls doGetStatus on a new thread, and the callback clears the reading flag and calls
 * viewUpdate. viewUpdate moves to the event thread and rebuilds both tables from device.status.
 * Subclasses append info rows through addRows.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockStatus;
import iotservice.device.setup.Status;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

/**
 * Modal status view of one device: system, UART and socket state from get-status (10001). The
 * status is read when the dialog opens and again every 5 s while it is open (and whenever
 * DlgHelper.udpateDlgStatus asks); viewUpdate shows what dev.status holds. DlgStatusWifi and
 * DlgStatusGprs add their WiFi / cellular rows. label names the product in the title.
 */
public class DlgStatus extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Period of the Timer that calls refresh while the dialog is shown.
	 */
	private static final int REFRESH_MS = 5000;
	/**
	 * Never cleared when the dialog closes, so sharedInstance can return a hidden dialog.
	 */
	private static DlgStatus instance = null;

	protected Device device;
	private DefaultTableModel infoModel;
	private DefaultTableModel sockModel;
	private Timer timer;
	/**
	 * volatile because it is set on the event thread and cleared in the status callback, which may
	 * run on another thread.
	 */
	private volatile boolean reading = false;

	public static DlgStatus sharedInstance() {
		return instance;
	}

	public DlgStatus(Rectangle bounds, String label, Device dev) {
		device = dev;
		// Only the exact class registers itself, so a subclass dialog never replaces instance.
		if (getClass() == DlgStatus.class) {
			instance = this;
		}
		setTitle(Lang.DEVICESSTATUS[Lang.lang] + " - " + label);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 620, 560);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		// Both tables are read-only because isCellEditable always returns false.
		infoModel = new DefaultTableModel(new String[] { Lang.NAME[Lang.lang], Lang.STATUS[Lang.lang] }, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		sockModel = new DefaultTableModel(new String[] { Lang.SOCKNAME[Lang.lang], Lang.PROTO[Lang.lang], Lang.STATE[Lang.lang] }, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JPanel tables = new JPanel(new GridLayout(2, 1, 5, 5));
		tables.add(new JScrollPane(new JTable(infoModel)));
		tables.add(new JScrollPane(new JTable(sockModel)));
		getContentPane().add(tables, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnRefresh = new JButton(Lang.REFRESH[Lang.lang]);
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		buttonPane.add(btnRefresh);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);

		// The Timer is created stopped; setVisible starts and stops it.
		timer = new Timer(REFRESH_MS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		// Fills the tables from whatever device.status already holds, before any new read is made.
		viewUpdate();
	}

	/**
	 * Starts the periodic read while shown and stops it when hidden.
	 */
	@Override
	public void setVisible(boolean b) {
		// refresh and the Timer start before super.setVisible, because showing a modal dialog
		// blocks until it is hidden.
		if (b) {
			refresh();
			timer.start();
		} else {
			// Stopping the Timer means no new tick fires after close. A read already running still
			// finishes and updates the hidden tables.
			timer.stop();
		}
		super.setVisible(b);
	}

	/**
	 * Reads the status on a worker thread (a command waits while another one is pending); a read
	 * still running is not doubled.
	 */
	private void refresh() {
		// A tick or click while a read is pending is dropped, so at most one read is in flight.
		if (reading) {
			return;
		}
		reading = true;
		new Thread(new Runnable() {
			public void run() {
				// The callback does not look at state. Whatever it reports, reading is cleared and
				// the tables are redrawn from device.status.
				device.doGetStatus(5000, new JcmdCB() {
					public void cb(int state) {
						reading = false;
						viewUpdate();
					}
				});
			}
		}).start();
	}

	/**
	 * Shows dev.status; safe to call from any thread.
	 */
	public void viewUpdate() {
		// Off the event thread, it reposts itself with invokeLater and returns, so the table
		// models are changed only on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					viewUpdate();
				}
			});
			return;
		}
		Status st = device.status;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] { Lang.PRODUCTID[Lang.lang], st.productID });
		rows.add(new String[] { Lang.MAC[Lang.lang], st.mac });
		rows.add(new String[] { Lang.HOSTNAME[Lang.lang], st.hostName });
		rows.add(new String[] { Lang.SOFTWAREVER[Lang.lang], st.swVer });
		rows.add(new String[] { Lang.UPTIME[Lang.lang], st.upTime });
		rows.add(new String[] { Lang.RTCTIME[Lang.lang], st.systemTime });
		rows.add(new String[] { Lang.FREEMEMORY[Lang.lang], "" + st.freeMemory });
		rows.add(new String[] { Lang.DHCP[Lang.lang], st.dhcpEn ? "Enable" : "Disable" });
		rows.add(new String[] { Lang.IPADRESS[Lang.lang], st.ipAddress });
		rows.add(new String[] { Lang.MASK[Lang.lang], st.mask });
		rows.add(new String[] { Lang.GATEWAY[Lang.lang], st.gateWay });
		rows.add(new String[] { Lang.DNS[Lang.lang], st.dns });
		// Each UART adds three rows. Two UARTs give "UART 1" with its receive and send counts,
		// then the same for "UART 2". A null uartStatus adds none.
		for (int i = 0; st.uartStatus != null && i < st.uartStatus.length; i++) {
			String uart = "UART " + (i + 1);
			rows.add(new String[] { uart, st.uartStatus[i].uartCfg });
			rows.add(new String[] { uart + " " + Lang.RECVBYTES[Lang.lang], "" + st.uartStatus[i].rxCnt });
			rows.add(new String[] { uart + " " + Lang.SENDBYTES[Lang.lang], "" + st.uartStatus[i].txCnt });
		}
		// Subclass rows are appended after the common ones, before the table is refilled.
		addRows(rows);
		// The table is cleared and then refilled on every update, so rows never pile up across
		// refreshes.
		infoModel.setRowCount(0);
		for (int i = 0; i < rows.size(); i++) {
			infoModel.addRow(rows.get(i));
		}

		sockModel.setRowCount(0);
		// The socket table is rebuilt the same way, with one row per SockStatus in list order.
		for (int i = 0; i < st.sockStatusList.size(); i++) {
			SockStatus sock = st.sockStatusList.get(i);
			sockModel.addRow(new String[] { sock.name, sock.protocol, sock.status });
		}
	}

	/**
	 * Rows a product family adds after the common ones.
	 */
	protected void addRows(ArrayList<String[]> rows) {
	}
}
