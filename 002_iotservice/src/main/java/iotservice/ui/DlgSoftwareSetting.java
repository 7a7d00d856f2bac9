/*
 * Builds a two-column grid of labels and editors from the shared Prof, adding one row per addRow
 * or addText call in the order shown. Confirm runs doSave, which checks the ports before writing
 * anything, so a failed check leaves Prof unchanged. On success the dialog hides and an info alert
 * is shown. Mail settings are kept as named Prof properties, and the rest as Prof fields.
 */
package iotservice.ui;

import iotservice.main.Prof;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import util.Lang;

/**
 * The tool's own settings (Prof): language, tray, auto upgrade, the ports it uses, the bridge and
 * the alarm mail. Confirm saves them; most take effect when the program starts again.
 */
public class DlgSoftwareSetting extends JDialog {
	private static final long serialVersionUID = 1L;
	private JComboBox<String> combLang;
	private JCheckBox chckTray;
	private JCheckBox chckAutoUpgrade;
	private JTextField txtUpgradeUrl;
	private JTextField txtServiceIp;
	private JTextField txtDevPort;
	private JTextField txtLocalPort;
	private JTextField txtVpathUdpPort;
	private JTextField txtVcomTcpPort;
	JTextField txtZone;
	private JTextField txtServAddr;
	JTextField txtServPort;
	private JTextField txtServId;
	private JTextField txtServName;
	private JTextField txtSmtpAddr;
	private JTextField txtSmtpPort;
	private JTextField txtMailUser;
	private JPasswordField txtMailPwd;
	JTextField txtMailTo;

	public DlgSoftwareSetting(Rectangle bounds) {
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.SOFTWARESETTING[Lang.lang]);
		int width = 520;
		int height = 640;
		// Centred by hand on the parent bounds. For example, a parent centered at (800, 450) puts
		// the 520x640 dialog at (540, 130).
		setBounds((int) bounds.getCenterX() - width / 2, (int) bounds.getCenterY() - height / 2, width, height);
		getContentPane().setLayout(new BorderLayout());

		Prof prof = Prof.sharedInstance();
		// GridLayout with 0 rows and 2 columns grows one row per label and editor pair, in the
		// order they are added.
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(panel, BorderLayout.CENTER);

		combLang = new JComboBox<String>(new String[] { "English", "中文" });
		// Only "CN" selects index 1. Any other stored value shows English, and saving then writes
		// "EN".
		combLang.setSelectedIndex(prof.lang.equals("CN") ? 1 : 0);
		addRow(panel, Lang.Language[Lang.lang], combLang);
		chckTray = new JCheckBox("", prof.closeToTray);
		addRow(panel, Lang.CLOSETOTRAY[Lang.lang], chckTray);
		chckAutoUpgrade = new JCheckBox("", prof.autoUpgrade);
		addRow(panel, Lang.AUTOUPGRADE[Lang.lang], chckAutoUpgrade);
		// The URL label reuses the auto-upgrade text with " URL" appended.
		txtUpgradeUrl = addText(panel, Lang.AUTOUPGRADE[Lang.lang] + " URL", prof.autoUpgradeUrl);

		txtServiceIp = addText(panel, Lang.IP[Lang.lang], prof.iotServiceIp);
		txtDevPort = addText(panel, Lang.UDPSCANPORT[Lang.lang], prof.devPort + "");
		txtLocalPort = addText(panel, Lang.UDPLOCALPORT[Lang.lang], prof.jcmdLocalPort + "");
		txtVpathUdpPort = addText(panel, Lang.VPATHUDPPORT[Lang.lang], prof.vcomDataUdpPort + "");
		txtVcomTcpPort = addText(panel, Lang.TCPSERVPORT[Lang.lang], prof.vcomTcpPort + "");
		txtZone = addText(panel, Lang.Zone[Lang.lang], prof.zone);

		txtServAddr = addText(panel, Lang.SERVERADDR[Lang.lang], prof.dalnoVelAddress);
		txtServPort = addText(panel, Lang.SERVPORT[Lang.lang], prof.dalnoVelPort + "");
		txtServId = addText(panel, Lang.SERVICEID[Lang.lang], prof.iotServId);
		txtServName = addText(panel, Lang.SERVICENAME[Lang.lang], prof.iotServName);

		// Each mail value falls back to an empty string when its property is missing.
		txtSmtpAddr = addText(panel, Lang.SMTPADDR[Lang.lang], prof.getProperty("MAIL_SMTP_HOST", ""));
		txtSmtpPort = addText(panel, Lang.SMTPPORT[Lang.lang], prof.getProperty("MAIL_SMTP_PORT", ""));
		txtMailUser = addText(panel, Lang.EMAILACCOUNT[Lang.lang], prof.getProperty("MAIL_USER", ""));
		txtMailPwd = new JPasswordField(prof.getProperty("MAIL_PASSWORD", ""));
		addRow(panel, Lang.EMAILPASSWORD[Lang.lang], txtMailPwd);
		// Recipients are stored comma-separated but shown with ';', so "a,b" appears as "a;b".
		// doSave turns ';' back into ','.
		txtMailTo = addText(panel, Lang.EMAILSENDLIST[Lang.lang], prof.getProperty("MAIL_TO", "").replace(',', ';'));

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (doSave()) {
					setVisible(false);
					// getBounds still returns this dialog's position after it is hidden, so the
					// alert appears where the dialog was.
					DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang],
							Lang.ALERTSOFTWAREUPDATE[Lang.lang], null);
					alert.setVisible(true);
				}
			}
		});
		buttonPane.add(btnOK);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPane.add(btnCancel);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}

	/**
	 * Each call adds exactly two cells, which keeps every label next to its editor in the
	 * two-column grid.
	 */
	private void addRow(JPanel panel, String label, JComponent comp) {
		panel.add(new JLabel(label));
		panel.add(comp);
	}

	private JTextField addText(JPanel panel, String label, String value) {
		JTextField txt = new JTextField(value);
		addRow(panel, label, txt);
		return txt;
	}

	/**
	 * Checks the ports, then stores every field in Prof and saves it. False (with an alert) when a
	 * port is not 0..65535.
	 */
	boolean doSave() {
		// All five port fields must pass before anything is written. The alert shows the bad text
		// itself, such as "70000", not the field label.
		JTextField[] ports = { txtDevPort, txtLocalPort, txtVpathUdpPort, txtVcomTcpPort, txtServPort };
		for (JTextField txt : ports) {
			if (!DlgAlert.textCheckNumber(txt, 0, 65535)) {
				DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], txt.getText()), getBounds());
				return false;
			}
		}
		// The SMTP port is optional. Empty is accepted and stored as empty; anything else must be
		// within 0..65535.
		if (!txtSmtpPort.getText().trim().isEmpty() && !DlgAlert.textCheckNumber(txtSmtpPort, 0, 65535)) {
			DlgAlert.showCheckAlert(String.format(Lang.ALERTPORTVALUE[Lang.lang], Lang.SMTPPORT[Lang.lang]), getBounds());
			return false;
		}
		Prof prof = Prof.sharedInstance();
		prof.lang = combLang.getSelectedIndex() == 1 ? "CN" : "EN";
		prof.closeToTray = chckTray.isSelected();
		prof.autoUpgrade = chckAutoUpgrade.isSelected();
		prof.autoUpgradeUrl = txtUpgradeUrl.getText().trim();
		prof.iotServiceIp = txtServiceIp.getText().trim();
		// parseInt runs only on text that has passed the port check above.
		prof.devPort = Integer.parseInt(txtDevPort.getText().trim());
		prof.jcmdLocalPort = Integer.parseInt(txtLocalPort.getText().trim());
		prof.vcomDataUdpPort = Integer.parseInt(txtVpathUdpPort.getText().trim());
		prof.vcomTcpPort = Integer.parseInt(txtVcomTcpPort.getText().trim());
		prof.zone = txtZone.getText().trim();
		prof.dalnoVelAddress = txtServAddr.getText().trim();
		prof.dalnoVelPort = Integer.parseInt(txtServPort.getText().trim());
		prof.iotServId = txtServId.getText().trim();
		prof.iotServName = txtServName.getText().trim();
		prof.setProperty("MAIL_SMTP_HOST", txtSmtpAddr.getText().trim());
		prof.setProperty("MAIL_SMTP_PORT", txtSmtpPort.getText().trim());
		prof.setProperty("MAIL_USER", txtMailUser.getText().trim());
		// The password is built from the field's char array and stored exactly as entered, without
		// trimming.
		prof.setProperty("MAIL_PASSWORD", new String(txtMailPwd.getPassword()));
		prof.setProperty("MAIL_TO", txtMailTo.getText().trim().replace(';', ','));
		// Every field is set before the single save call, so all the changes are written together.
		prof.save();
		return true;
	}
}
