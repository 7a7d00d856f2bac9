package iotservice.ui;

import iotservice.device.setup.SockSetup;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * Modal editor for the HTTP socket settings of a SockSetup: request type, path, HTTP version,
 * the other header lines, and the server address and ports. The SockSetup passed in is written
 * only when OK passes the checks; confirmed is then set and sh is that same object.
 */
public class DlgHttpHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combType;
	private JTextField txtPath;
	private JComboBox<String> combVersion;
	private JTextArea txtOther;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;

	public boolean confirmed = false;
	public SockSetup sh;

	public DlgHttpHead(Rectangle bounds, final SockSetup sock) {
		sh = sock;
		setTitle(Lang.HTTPSETUP[Lang.lang]);
		setModal(true);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 460, 400);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblType = new JLabel(Lang.TYPE[Lang.lang] + ":");
		lblType.setBounds(14, 14, 120, 18);
		contentPanel.add(lblType);
		combType = new JComboBox<String>();
		combType.setModel(new DefaultComboBoxModel<String>(new String[] { "GET", "POST" }));
		combType.setBounds(144, 11, 290, 24);
		contentPanel.add(combType);

		JLabel lblPath = new JLabel("Path:");
		lblPath.setBounds(14, 46, 120, 18);
		contentPanel.add(lblPath);
		txtPath = new JTextField();
		txtPath.setBounds(144, 43, 290, 24);
		contentPanel.add(txtPath);

		JLabel lblVersion = new JLabel("HTTP Version:");
		lblVersion.setBounds(14, 78, 120, 18);
		contentPanel.add(lblVersion);
		combVersion = new JComboBox<String>();
		combVersion.setModel(new DefaultComboBoxModel<String>(new String[] { "1.1", "1.0" }));
		combVersion.setBounds(144, 75, 290, 24);
		contentPanel.add(combVersion);

		JLabel lblOther = new JLabel(Lang.OTHERS[Lang.lang] + ":");
		lblOther.setBounds(14, 110, 120, 18);
		contentPanel.add(lblOther);
		txtOther = new JTextArea();
		JScrollPane scroll = new JScrollPane(txtOther);
		scroll.setBounds(144, 107, 290, 120);
		contentPanel.add(scroll);

		JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		lblServAddress.setBounds(14, 240, 120, 18);
		contentPanel.add(lblServAddress);
		txtServAddress = new JTextField();
		txtServAddress.setBounds(144, 237, 290, 24);
		contentPanel.add(txtServAddress);

		JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		lblServPort.setBounds(14, 272, 120, 18);
		contentPanel.add(lblServPort);
		txtServPort = new JTextField();
		txtServPort.setBounds(144, 269, 290, 24);
		contentPanel.add(txtServPort);

		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
		lblLocalPort.setBounds(14, 304, 120, 18);
		contentPanel.add(lblLocalPort);
		txtLocalPort = new JTextField();
		txtLocalPort.setBounds(144, 301, 290, 24);
		contentPanel.add(txtLocalPort);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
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
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);

		combType.setSelectedItem(sock.httpType == null ? "GET" : sock.httpType);
		txtPath.setText(sock.httpPath == null ? "/" : sock.httpPath);
		combVersion.setSelectedItem(sock.httpVersion == null ? "1.1" : sock.httpVersion);
		txtOther.setText(sock.httpOther == null ? "" : sock.httpOther.replace("\r\n", "\n"));
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
	}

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
