package iotservice.ui;

import iotservice.device.setup.SockSetup;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
 * Modal editor for the WEBSOCKET settings of a SockSetup: ping time, path, sub-protocol, server
 * address and ports. OK writes them into the SockSetup passed in (ss is that object) and sets
 * confirmed. "Reset DI/DO framing" clears the socket's GPIO prefix/suffix on the same object after
 * a confirmation and reports it through sockWsResetConfirmed.
 */
public class DlgWSHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtPingTime;
	private JTextField txtPath;
	private JTextField txtProtocol;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;

	public boolean confirmed = false;
	public boolean sockWsResetConfirmed = false;
	public SockSetup ss;

	public DlgWSHead(Rectangle bounds, final SockSetup sock) {
		ss = sock;
		setTitle(Lang.WEBSOCKEDIT[Lang.lang]);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 460, 310);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		txtPingTime = addField(Lang.PINGTIME[Lang.lang], 0);
		txtPath = addField("Path", 1);
		txtProtocol = addField(Lang.PROTO[Lang.lang], 2);
		txtServAddress = addField(Lang.SERVADDR[Lang.lang], 3);
		txtServPort = addField(Lang.SERVPORT[Lang.lang], 4);
		txtLocalPort = addField(Lang.LOCALPORT[Lang.lang], 5);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton btnReset = new JButton("Reset DI/DO");
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(getBounds(), 3, Lang.ALERTCONFIRM[Lang.lang], "Reset DI/DO prefix/suffix of this socket?", null);
				alert.setVisible(true);
				if (!alert.isCaneled) {
					sock.prefixLen = 0;
					sock.prefixCode = "";
					sock.suffixLen = 0;
					sock.suffixCode = "";
					sockWsResetConfirmed = true;
				}
			}
		});
		buttonPane.add(btnReset);

		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updateCheck()) {
					return;
				}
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
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);

		txtPingTime.setText("" + sock.pingTime);
		txtPath.setText(sock.wsPath);
		txtProtocol.setText(sock.wsProtocol);
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
	}

	private JTextField addField(String label, int row) {
		JLabel lbl = new JLabel(label + ":");
		lbl.setBounds(14, 14 + row * 34, 130, 18);
		contentPanel.add(lbl);
		JTextField txt = new JTextField();
		txt.setBounds(154, 11 + row * 34, 280, 24);
		contentPanel.add(txt);
		return txt;
	}

	private boolean updateCheck() {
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
