/*
 * Edits the HTTP settings of one SockSetup in a modal form. The constructor builds the rows,
 * attaches the OK action and then fills the fields from the SockSetup, with defaults for unset
 * HTTP values. OK runs updateCheck first; only if every check passes are the values copied into
 * that same SockSetup, after which confirmed is set and the dialog hides. Cancel hides the dialog
 * and changes nothing.
 */
package iotservice.ui;

import iotservice.device.setup.SockSetup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Modal editor for the HTTP socket settings of a SockSetup: request type, path, HTTP version,
 * the other header lines, and the server address and ports. The SockSetup passed in is written
 * only when OK passes the checks; confirmed is then set and sh is that same object.
 */
public class DlgHttpHead extends DlgForm {
	private static final long serialVersionUID = 1L;
	private JComboBox<String> combType;
	private JTextField txtPath;
	private JComboBox<String> combVersion;
	private JTextArea txtOther;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;

	public SockSetup sh;

	public DlgHttpHead(Rectangle bounds, final SockSetup sock) {
		super(bounds, Lang.HTTPSETUP[Lang.lang], 460, 400);
		sh = sock;
		// The first three rows sit at y 11, 43 and 75; the "Others" area below is placed by hand
		// at y 107 (11 + 3 × 32), so it fills the fourth slot.
		setRows(11, 32, 120, 144, 290);
		combType = addCombo(Lang.TYPE[Lang.lang], new String[] { "GET", "POST" });
		txtPath = addField("Path");
		combVersion = addCombo("HTTP Version", new String[] { "1.1", "1.0" });

		JLabel lblOther = new JLabel(Lang.OTHERS[Lang.lang] + ":");
		lblOther.setBounds(14, 110, 120, 18);
		contentPanel.add(lblOther);
		txtOther = new JTextArea();
		JScrollPane scroll = new JScrollPane(txtOther);
		scroll.setBounds(144, 107, 290, 120);
		contentPanel.add(scroll);

		// Restarting the rows at y 237 puts the address and port rows below the 120 px scroll
		// area, which ends at 227. They land at y 237, 269 and 301.
		setRows(237, 32, 120, 144, 290);
		txtServAddress = addField(Lang.SERVADDR[Lang.lang]);
		txtServPort = addField(Lang.SERVPORT[Lang.lang]);
		txtLocalPort = addField(Lang.LOCALPORT[Lang.lang]);

		// The listener reads the fields only when OK is clicked, so it can be attached before the
		// fields are filled further down.
		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updateCheck()) {
					return;
				}
				sock.httpType = (String) combType.getSelectedItem();
				sock.httpPath = txtPath.getText();
				sock.httpVersion = (String) combVersion.getSelectedItem();
				// The device takes the header as CRLF-separated lines.
				sock.httpOther = txtOther.getText().replace("\r\n", "\n").replace("\n", "\r\n");
				sock.servAddress = txtServAddress.getText();
				sock.servPort = EUtil.strToi(txtServPort.getText());
				sock.localPort = EUtil.strToi(txtLocalPort.getText());
				confirmed = true;
				setVisible(false);
			}
		});

		// Unset values show as GET, "/" and version 1.1. If a stored type or version is not in the
		// list, a non-editable JComboBox keeps its current selection, which is the first item.
		combType.setSelectedItem(sock.httpType == null ? "GET" : sock.httpType);
		txtPath.setText(sock.httpPath == null ? "/" : sock.httpPath);
		combVersion.setSelectedItem(sock.httpVersion == null ? "1.1" : sock.httpVersion);
		// Stored CRLF line ends are shown as plain newlines. On OK, the text is first reduced to
		// LF and then every LF becomes CRLF, so a line that already ended in CRLF does not turn
		// into CR CR LF.
		txtOther.setText(sock.httpOther == null ? "" : sock.httpOther.replace("\r\n", "\n"));
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
	}

	/**
	 * Runs the checks in order and stops at the first failure. That check shows its alert over
	 * this dialog and returns false, so the OK action leaves the SockSetup untouched. A space in
	 * the path is refused because spaces separate the parts of an HTTP request line.
	 */
	private boolean updateCheck() {
		if (!DlgAlert.textCheckString(txtPath, 1, 99) || txtPath.getText().indexOf(" ") >= 0) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], "Path", ">=1 <=99"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckString(txtServAddress, 1, 99)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtServPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.SERVPORT[Lang.lang], ">=0 <=65535"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtLocalPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.LOCALPORT[Lang.lang], ">=0 <=65535"), getBounds());
			return false;
		}
		return true;
	}
}
