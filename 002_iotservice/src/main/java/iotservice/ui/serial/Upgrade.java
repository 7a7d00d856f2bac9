/*
 * Runs a firmware upgrade of a serial-connected module from a chosen file. Start reads the whole
 * file into memory on the event thread. A worker thread then sends AT+UPGRADE and, if the module
 * accepts it, hands the bytes and the progress bar to the shared Xmodem sender. The outcome is
 * posted back to the event thread and shown both in the state label and in a DlgRemind note. Stop,
 * Close and the window's close box only set the shared Xmodem stop flag, so a running transfer is
 * ended by the sender.
 */
package iotservice.ui.serial;

import iotservice.device.DevType;
import iotservice.device.serial.DeviceSerial;
import iotservice.device.serial.Xmodem;
import iotservice.main.Resource;

import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.EUtil;
import util.Lang;

/**
 * Firmware upgrade of the module on the serial port: AT+UPGRADE puts it into XMODEM-1K receive,
 * then the chosen file goes out with Xmodem, the progress bar following the blocks. Stop cancels
 * the transfer.
 */
public class Upgrade extends JDialog {
	private static final long serialVersionUID = 1L;
	private DeviceSerial device;
	private JTextField txtFile;
	private JProgressBar progressBar;
	private JLabel lblState;
	private JButton btnStart;
	private JButton btnStop;

	public Upgrade(Rectangle bounds, DeviceSerial dev) {
		device = dev;
		// The title shows the product ID and firmware version that are in the device status when
		// the dialog is built; it is not refreshed afterwards.
		setTitle(Lang.UPGRADEAPP[Lang.lang] + "  " + dev.device.status.productID + " " + dev.device.status.swVer);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 520, 210);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(null);

		JLabel lblFile = new JLabel(Lang.APPFILENAME[Lang.lang] + ":");
		lblFile.setBounds(14, 16, 130, 24);
		getContentPane().add(lblFile);
		txtFile = new JTextField();
		txtFile.setBounds(150, 16, 300, 24);
		getContentPane().add(txtFile);
		JButton btnFile = new JButton("...");
		btnFile.setBounds(455, 16, 40, 24);
		btnFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileDialog fd = new FileDialog(Upgrade.this);
				fd.setVisible(true);
				// A cancelled FileDialog returns a null file, so the field keeps its previous
				// path.
				if (fd.getFile() != null && fd.getDirectory() != null) {
					txtFile.setText(fd.getDirectory() + fd.getFile());
				}
			}
		});
		getContentPane().add(btnFile);

		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setBounds(14, 54, 481, 22);
		getContentPane().add(progressBar);
		lblState = new JLabel("");
		lblState.setBounds(14, 84, 481, 22);
		getContentPane().add(lblState);

		btnStart = new JButton(Lang.START[Lang.lang]);
		btnStart.setBounds(215, 120, 90, 27);
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doStart();
			}
		});
		getContentPane().add(btnStart);
		btnStop = new JButton(Lang.STOPUPGRADE[Lang.lang]);
		btnStop.setBounds(310, 120, 90, 27);
		// Stop is enabled only while a worker started by doStart is running; the worker's final UI
		// update disables it again.
		btnStop.setEnabled(false);
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Xmodem.sharedInstance().setStop(true);
			}
		});
		getContentPane().add(btnStop);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.setBounds(405, 120, 90, 27);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Xmodem.sharedInstance().setStop(true);
				setVisible(false);
			}
		});
		getContentPane().add(btnClose);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window from its frame stops the transfer the same way Close does;
				// the worker thread is not waited for.
				Xmodem.sharedInstance().setStop(true);
			}
		});
	}

	/**
	 * A missing or unreadable path ends here with the I/O message in the state label, and the
	 * buttons stay as they were. The file is read whole, and its byte count is the length passed
	 * to Xmodem.
	 */
	private void doStart() {
		final byte[] data;
		try {
			data = Files.readAllBytes(new File(txtFile.getText()).toPath());
		} catch (IOException ex) {
			lblState.setText(ex.getMessage());
			return;
		}
		btnStart.setEnabled(false);
		btnStop.setEnabled(true);
		lblState.setText(Lang.UPGRADING[Lang.lang] + "...");
		new Thread(new Runnable() {
			public void run() {
				// If the module does not accept AT+UPGRADE, no XMODEM transfer is tried and the
				// result is reported as a failure.
				boolean ok = device.sycCmdSend("AT+UPGRADE");
				if (ok) {
					// The last argument tells the sender whether the product ID is an RS-485 type.
					// Success also requires the bar to stand at 100, so a transfer that ended part
					// way, with the bar below 100, counts as a failure.
					Xmodem xm = Xmodem.sharedInstance();
					// a Stop before the end also makes send return true
					ok = xm.send(data, data.length, progressBar, DevType.is485(device.device.status.productID)) && progressBar.getValue() == 100;
				}
				final String word = ok ? Lang.SETSUCCESS[Lang.lang] : Lang.ALERTREUPGRADENOK[Lang.lang];
				// The label, the note and the buttons are Swing components, so they are updated
				// only from the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						lblState.setText(word);
						// the note stays up while the module restarts; Update Script closes it
						new DlgRemind(getBounds(), Lang.UPGRADEAPP[Lang.lang], word).setVisible(true);
						btnStart.setEnabled(true);
						btnStop.setEnabled(false);
					}
				});
			}
		}).start();
	}
}
