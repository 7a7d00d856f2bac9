/*
 * Shows a read-only snapshot of the status fields already stored on the device object. Nothing is
 * read from the module here, so the values are whatever the last detail read left in Status. A
 * button opens the script parameter dialog on the same device on top of this modal one, and Close
 * only hides this dialog.
 */
package iotservice.ui.serial;

import iotservice.device.serial.DeviceSerial;
import iotservice.device.setup.Status;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Module details read by DeviceSerial.sysCmdReadDetail (product, firmware, SN, SIM and GSM
 * state), with the entry to the script parameters (DlgHisPara).
 */
public class DlgSerialDetail2 extends JDialog {
	private static final long serialVersionUID = 1L;

	public DlgSerialDetail2(Rectangle bounds, final DeviceSerial device) {
		setTitle(Lang.DETAIL[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 460, 400);
		// The first setBounds only supplies the 460x400 size; uiBoundFit then places it using the
		// caller's centre.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());

		Status st = device.device.status;
		// Each pair is a label and its value. The array length sets the grid's row count, so
		// adding a field only needs one more pair here. The RSSI number is turned into text by
		// string concatenation.
		String[][] rows = new String[][] {
			{ Lang.PRODUCTID[Lang.lang], st.productID },
			{ Lang.SWVER[Lang.lang], st.swVer },
			{ Lang.MODULESN[Lang.lang], st.moduleSN },
			{ "IMEI", st.imei },
			{ "ICCID", st.iccid },
			{ "IMSI", st.imsi },
			{ "CNUM", st.cNum },
			{ "GSM", st.gsmConnect ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang] },
			{ Lang.RSSI[Lang.lang], st.gslq + "" },
			{ "GSM " + Lang.Version[Lang.lang], st.gver },
		};
		JPanel pnl = new JPanel(new GridLayout(rows.length, 2, 5, 5));
		pnl.setBorder(new EmptyBorder(10, 10, 10, 10));
		for (int i = 0; i < rows.length; i++) {
			pnl.add(new JLabel(rows[i][0] + ":"));
			// A null status value shows as an empty field; every field is read-only.
			JTextField txt = new JTextField(rows[i][1] == null ? "" : rows[i][1]);
			txt.setEditable(false);
			pnl.add(txt);
		}
		getContentPane().add(pnl, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnHis = new JButton(Lang.HISPARA[Lang.lang]);
		btnHis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getBounds is this dialog's, so the parameter dialog is placed relative to it and
				// not to the caller.
				DlgHisPara dlg = new DlgHisPara(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		buttonPane.add(btnHis);
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnClose);
		// Enter triggers Close, so the default action only hides the dialog.
		getRootPane().setDefaultButton(btnClose);
	}
}
