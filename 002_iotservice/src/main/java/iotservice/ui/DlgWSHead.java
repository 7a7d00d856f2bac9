/*
 * Edits the WebSocket fields of one SockSetup in place and reports the outcome through public
 * flags. The fields are filled from the socket at construction. OK runs updateCheck first and
 * parses the text into the socket only if every check passes, so refused input leaves the socket
 * untouched. The Reset button writes to the same socket at once, whether the dialog later ends
 * with OK or Cancel.
 */
package iotservice.ui;

import iotservice.device.setup.SockSetup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Modal editor for the WEBSOCKET settings of a SockSetup: ping time, path, sub-protocol, server
 * address and ports. OK writes them into the SockSetup passed in (ss is that object) and sets
 * confirmed. "Reset DI/DO framing" clears the socket's GPIO prefix/suffix on the same object after
 * a confirmation and reports it through sockWsResetConfirmed.
 */
public class DlgWSHead extends DlgForm {
	private static final long serialVersionUID = 1L;
	private JTextField txtPingTime;
	private JTextField txtPath;
	private JTextField txtProtocol;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;

	/**
	 * Once set, this stays true even if the dialog is cancelled afterwards, because the reset has
	 * already been written to the socket.
	 */
	public boolean sockWsResetConfirmed = false;
	public SockSetup ss;

	public DlgWSHead(Rectangle bounds, final SockSetup sock) {
		super(bounds, Lang.WEBSOCKEDIT[Lang.lang], 460, 310);
		ss = sock;
		setRows(11, 34, 130, 154, 280);
		txtPingTime = addField(Lang.PINGTIME[Lang.lang]);
		txtPath = addField("Path");
		txtProtocol = addField(Lang.PROTO[Lang.lang]);
		txtServAddress = addField(Lang.SERVADDR[Lang.lang]);
		txtServPort = addField(Lang.SERVPORT[Lang.lang]);
		txtLocalPort = addField(Lang.LOCALPORT[Lang.lang]);

		JButton btnReset = new JButton("Reset DI/DO");
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], "Reset DI/DO prefix/suffix of this socket?", null);
				alert.setVisible(true);
				// isCaneled is false when the user confirmed.
				if (!alert.isCaneled) {
					sock.prefixLen = 0;
					sock.prefixCode = "";
					sock.suffixLen = 0;
					sock.suffixCode = "";
					sockWsResetConfirmed = true;
				}
			}
		});

		JPanel buttonPane = addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updateCheck()) {
					return;
				}
				// strToi is reached only after updateCheck has accepted every number field.
				sock.pingTime = EUtil.strToi(txtPingTime.getText());
				sock.wsPath = txtPath.getText();
				sock.wsProtocol = txtProtocol.getText();
				sock.servAddress = txtServAddress.getText();
				sock.servPort = EUtil.strToi(txtServPort.getText());
				sock.localPort = EUtil.strToi(txtLocalPort.getText());
				confirmed = true;
				setVisible(false);
			}
		});
		// Index 0 puts Reset ahead of the OK and Cancel buttons.
		buttonPane.add(btnReset, 0);

		txtPingTime.setText("" + sock.pingTime);
		txtPath.setText(sock.wsPath);
		txtProtocol.setText(sock.wsProtocol);
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
	}

	private boolean updateCheck() {
		// Ping time and both ports accept 0 to 65535, path and protocol 1 to 64 characters, and
		// the server address 1 to 99. The first failing group shows its own alert and stops the
		// check.
		if (!DlgAlert.textCheckNumber(txtPingTime, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.PINGTIME[Lang.lang], ">=0 <=65535"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckString(txtPath, 1, 64) || !DlgAlert.textCheckString(txtProtocol, 1, 64)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.WEBSOCKINFO[Lang.lang]), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckString(txtServAddress, 1, 99)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtServPort, 0, 65535) || !DlgAlert.textCheckNumber(txtLocalPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.PORT[Lang.lang], ">=0 <=65535"), getBounds());
			return false;
		}
		return true;
	}
}
