/*
 * Extends DlgForm: addField and addCombo add the rows in call order, and addOkCancel attaches the
 * OK handler. The fields are loaded from sock after that handler exists. sock is written only
 * after updateCheck passes, and the caller reads confirmed to learn that it changed.
 */
package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.setup.SockSetup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Modal form for a new socket. The SockSetup passed in is filled in place (name, protocol,
 * server address and ports, keep-alive, timeout, route, buffer size) when OK passes the checks,
 * and confirmed is set. The protocol list comes from DevHelper.getStrSockProto; with bNewSock it
 * is the shorter list without the protocols allowed on one socket only.
 */
public class DlgNewSock extends DlgForm {
	private static final long serialVersionUID = 1L;
	private JTextField txtName;
	private JComboBox<String> combProtocol;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtTimeout;
	private JComboBox<String> combRout;
	private JTextField txtBufSize;

	public DlgNewSock(Rectangle bounds, final SockSetup sock, String[] routList, String pid, String swVer, boolean bNewSock) {
		super(bounds, Lang.NEWSOCK[Lang.lang], 420, 400);
		txtName = addField(Lang.SOCKNAME[Lang.lang]);
		// The protocol list is built from the product id, the software version and bNewSock.
		combProtocol = addCombo(Lang.PROTO[Lang.lang], DevHelper.getStrSockProto(pid, swVer, bNewSock));
		txtServAddress = addField(Lang.SERVADDR[Lang.lang]);
		txtServPort = addField(Lang.SERVPORT[Lang.lang]);
		txtLocalPort = addField(Lang.LOCALPORT[Lang.lang]);
		txtKeepAlive = addField(Lang.KEEPALIVE[Lang.lang]);
		txtTimeout = addField(Lang.TIMEOUT[Lang.lang]);
		combRout = addCombo(Lang.ROUT[Lang.lang], routList);
		txtBufSize = addField(Lang.BUFSIZE[Lang.lang]);

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updateCheck()) {
					return;
				}
				sock.name = txtName.getText().trim();
				sock.protocol = (String) combProtocol.getSelectedItem();
				// The server address is stored untrimmed, but updateCheck has already refused any
				// text that contains a space.
				sock.servAddress = txtServAddress.getText();
				// strToi converts the port text only after it passed textCheckNumber in
				// updateCheck.
				sock.servPort = EUtil.strToi(txtServPort.getText());
				sock.localPort = EUtil.strToi(txtLocalPort.getText());
				sock.keepAlive = EUtil.strToi(txtKeepAlive.getText());
				sock.timeOut = EUtil.strToi(txtTimeout.getText());
				// With an empty route list nothing is selected. sock.rout then keeps its old value
				// instead of becoming null.
				if (combRout.getSelectedItem() != null) {
					sock.rout = (String) combRout.getSelectedItem();
				}
				sock.bufSize = EUtil.strToi(txtBufSize.getText());
				// confirmed tells the caller, once the dialog is closed, that sock now holds the
				// new values.
				confirmed = true;
				setVisible(false);
			}
		});

		// sock is loaded into the fields last. The numbers are shown with "" + so an int 0 appears
		// as "0".
		txtName.setText(sock.name);
		combProtocol.setSelectedItem(sock.protocol);
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
		txtKeepAlive.setText("" + sock.keepAlive);
		txtTimeout.setText("" + sock.timeOut);
		combRout.setSelectedItem(sock.rout);
		txtBufSize.setText("" + sock.bufSize);
	}

	/**
	 * Checks the fields in order and stops at the first failure with a single alert. Returns true
	 * only when every check passes.
	 */
	private boolean updateCheck() {
		String name = txtName.getText().trim();
		if (name.length() == 0) {
			DlgAlert.showCheckAlert(Lang.ALERTINPUTSOCKNAME[Lang.lang], getBounds());
			return false;
		}
		// The name must pass isAsciiInShow and be at most 20 characters, so a 21-character name
		// fails here.
		if (!EUtil.isAsciiInShow(name) || name.length() > 20) {
			DlgAlert.showCheckAlert(Lang.ALERTASCIISOCKNAME[Lang.lang], getBounds());
			return false;
		}
		// The server address must be 1 to 99 characters with no space. The same alert covers both
		// failures.
		if (!DlgAlert.textCheckString(txtServAddress, 1, 99) || txtServAddress.getText().indexOf(" ") >= 0) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.SERVADDR[Lang.lang], ">=1 <=99"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtServPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.SERVPORT[Lang.lang]), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtLocalPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.LOCALPORT[Lang.lang]), getBounds());
			return false;
		}
		String proto = (String) combProtocol.getSelectedItem();
		// The range check above allows 0, but TCP-SERVER and UDP-SERVER need a nonzero local port.
		// Other protocols may keep 0.
		if ((proto.equals("TCP-SERVER") || proto.equals("UDP-SERVER")) && EUtil.strToi(txtLocalPort.getText()) == 0) {
			DlgAlert.showCheckAlert("Local Port shall:!=0", getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.KEEPALIVE[Lang.lang], ">=0 <=10000000"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckNumber(txtTimeout, 0, 600)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.TIMEOUT[Lang.lang], ">=0 <=600"), getBounds());
			return false;
		}
		// The buffer size range is 32 to 99999999, but the alert text names only the lower bound.
		if (!DlgAlert.textCheckNumber(txtBufSize, 32, 99999999)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.BUFSIZE[Lang.lang], ">=32"), getBounds());
			return false;
		}
		return true;
	}
}
