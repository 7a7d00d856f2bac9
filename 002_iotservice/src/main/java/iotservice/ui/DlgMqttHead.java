/*
 * Edits the MQTT settings of one SockSetup in a modal form. The constructor lays out twelve rows,
 * attaches the OK action, and then loads the current values, pulling an out-of-range version or
 * QoS onto a valid choice. OK calls updateCheck; when it passes, the values are written into that
 * SockSetup, confirmed is set and the dialog hides. For GPort products the local port field is
 * disabled, and that value is never written back.
 */
package iotservice.ui;

import iotservice.device.DevType;
import iotservice.device.setup.SockSetup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Modal editor for the MQTT settings of a SockSetup: ping time, protocol version (3 = 3.1,
 * 4 = 3.1.1), client ID, user, password, the subscribe and publish topics with their QoS, and the
 * server address and ports. GPort products (pid) have no local port. OK writes into the SockSetup
 * passed in (ss is that object) and sets confirmed.
 */
public class DlgMqttHead extends DlgForm {
	private static final long serialVersionUID = 1L;
	private JTextField txtPingTime;
	private JComboBox<String> combVersion;
	private JTextField txtClientId;
	private JTextField txtUser;
	private JTextField txtPasswd;
	private JTextField txtSubTopic;
	private JComboBox<String> combSubQos;
	private JTextField txtPubTopic;
	private JComboBox<String> combPubQos;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;

	public SockSetup ss;

	public DlgMqttHead(Rectangle bounds, final SockSetup sock, String pid) {
		super(bounds, Lang.MQTTEDIT[Lang.lang], 460, 500);
		ss = sock;
		// Twelve rows 34 px apart start at y 11, so the last row sits at y 385 inside the 500 px
		// dialog.
		setRows(11, 34, 130, 154, 280);
		txtPingTime = addField(Lang.PINGTIME[Lang.lang]);
		combVersion = addCombo("MQTT Version", new String[] { "3.1", "3.1.1" });
		txtClientId = addField(Lang.CLIENTID[Lang.lang]);
		txtUser = addField(Lang.USER[Lang.lang]);
		txtPasswd = addField(Lang.PASSWORD[Lang.lang]);
		txtSubTopic = addField(Lang.SUBTOPIC[Lang.lang]);
		combSubQos = addCombo(Lang.SUBQOS[Lang.lang], new String[] { "0", "1", "2" });
		txtPubTopic = addField(Lang.PUBTOPISH[Lang.lang]);
		combPubQos = addCombo(Lang.PUBQOS[Lang.lang], new String[] { "0", "1", "2" });
		txtServAddress = addField(Lang.SERVADDR[Lang.lang]);
		txtServPort = addField(Lang.SERVPORT[Lang.lang]);
		txtLocalPort = addField(Lang.LOCALPORT[Lang.lang]);
		if (DevType.isGPort(pid)) {
			txtLocalPort.setEnabled(false);
		}

		addOkCancel(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updateCheck()) {
					return;
				}
				sock.pingTime = EUtil.strToi(txtPingTime.getText());
				// Maps the index to the protocol level: index 0 ("3.1") gives 3 and index 1
				// ("3.1.1") gives 4.
				sock.mqVersion = combVersion.getSelectedIndex() + 3;
				sock.mqClientID = txtClientId.getText();
				sock.mqUser = txtUser.getText();
				sock.mqPasswd = txtPasswd.getText();
				sock.mqSubscribeTopic = txtSubTopic.getText();
				// Each QoS item's text matches its index (0, 1, 2), so the index is stored as the
				// QoS itself.
				sock.mqSubscribeQos = combSubQos.getSelectedIndex();
				sock.mqPublishTopic = txtPubTopic.getText();
				sock.mqPublishQos = combPubQos.getSelectedIndex();
				sock.servAddress = txtServAddress.getText();
				sock.servPort = EUtil.strToi(txtServPort.getText());
				// A disabled field means a GPort product, and its stored localPort is kept as it
				// was.
				if (txtLocalPort.isEnabled()) {
					sock.localPort = EUtil.strToi(txtLocalPort.getText());
				}
				confirmed = true;
				setVisible(false);
			}
		});

		txtPingTime.setText("" + sock.pingTime);
		// Any stored value other than 3 shows as 3.1.1. A stored 0, for example, is saved back as
		// 4 if OK is pressed.
		combVersion.setSelectedIndex(sock.mqVersion == 3 ? 0 : 1);
		txtClientId.setText(sock.mqClientID);
		txtUser.setText(sock.mqUser);
		txtPasswd.setText(sock.mqPasswd);
		txtSubTopic.setText(sock.mqSubscribeTopic);
		// A QoS outside 0 to 2 shows as 0; a stored 5, for example, is saved back as 0.
		combSubQos.setSelectedIndex(sock.mqSubscribeQos >= 0 && sock.mqSubscribeQos <= 2 ? sock.mqSubscribeQos : 0);
		txtPubTopic.setText(sock.mqPublishTopic);
		combPubQos.setSelectedIndex(sock.mqPublishQos >= 0 && sock.mqPublishQos <= 2 ? sock.mqPublishQos : 0);
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		// The local port is filled even when disabled, so the port check in updateCheck still sees
		// a number.
		txtLocalPort.setText("" + sock.localPort);
	}

	/**
	 * Stops at the first failing check, shows its alert over this dialog and returns false. Client
	 * ID and both topics share one alert. User and password accept empty text (lower bound 0). The
	 * local port is checked even when disabled.
	 */
	private boolean updateCheck() {
		if (!DlgAlert.textCheckNumber(txtPingTime, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTNUMBERWORD[Lang.lang], Lang.PINGTIME[Lang.lang], ">=0 <=65535"), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckString(txtClientId, 1, 64) || !DlgAlert.textCheckString(txtSubTopic, 1, 128)
				|| !DlgAlert.textCheckString(txtPubTopic, 1, 128)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTINPUTFORMAT[Lang.lang], Lang.MQTTSOCKINFO[Lang.lang]), getBounds());
			return false;
		}
		if (!DlgAlert.textCheckString(txtUser, 0, 64) || !DlgAlert.textCheckString(txtPasswd, 0, 64)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTTXTLENGTHWORD[Lang.lang], Lang.USER[Lang.lang] + "/" + Lang.PASSWORD[Lang.lang], "<=64"), getBounds());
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
