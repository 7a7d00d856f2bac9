/*
 * Collects three file paths and passes them to the main frame for an NLog read. addFileRow builds
 * each row as a label, a text field prefilled under the work home's data folder, and a browse
 * button. Read checks that all three paths are filled, hides the dialog, then calls
 * frame.doGetNLog with the trimmed paths.
 */
package iotservice.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

/**
 * Loads the selected device's NLog: the raw log is read from the device into the raw file, then
 * parsed with the parse (template) file into the log file (FrameMain.doGetNLog).
 */
public class DlgNLog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtParse;
	private JTextField txtRaw;
	private JTextField txtLog;

	public DlgNLog(Rectangle bounds, final FrameMain frame) {
		DlgForm.centred(this, contentPanel, bounds, Lang.NLOGSETUP[Lang.lang], 480, 190);

		String dataDir = EUtil.getWorkHome() + "/data/";
		txtParse = addFileRow(Lang.PARSEFILE[Lang.lang], dataDir + "nlog_parse.txt", 15);
		txtRaw = addFileRow("NLog", dataDir + "nlog.bin", 45);
		txtLog = addFileRow(Lang.LOGFILE[Lang.lang], dataDir + "nlog.log", 75);

		JButton btnRead = new JButton(Lang.READ[Lang.lang]);
		btnRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String parse = txtParse.getText().trim();
				String raw = txtRaw.getText().trim();
				String log = txtLog.getText().trim();
				// All three paths are required. A blank one shows an alert and keeps the dialog
				// open, so nothing is read.
				if (EUtil.isBlank(parse) || EUtil.isBlank(raw) || EUtil.isBlank(log)) {
					DlgAlert.showCheckAlert(Lang.ALERTINPUTFILE[Lang.lang], getBounds());
					return;
				}
				// The dialog is hidden first. The object is not disposed, so the edited paths are
				// still there if it is shown again.
				setVisible(false);
				frame.doGetNLog(parse, raw, log);
			}
		});
		btnRead.setBounds(250, 112, 95, 25);
		contentPanel.add(btnRead);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(355, 112, 95, 25);
		contentPanel.add(btnCancel);
	}

	/**
	 * Adds one label, field and browse-button row at height y and returns the field so the caller
	 * can read the path later. The rows at 15, 45 and 75 are 30 px apart.
	 */
	private JTextField addFileRow(String label, String path, int y) {
		JLabel lbl = new JLabel(label);
		lbl.setBounds(15, y, 90, 22);
		contentPanel.add(lbl);
		final JTextField txt = new JTextField(path);
		txt.setBounds(110, y, 290, 22);
		contentPanel.add(txt);
		JButton btn = new JButton("...");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens in the folder of the current path. If the path has no parent,
				// getParentFile gives null and JFileChooser uses its default directory.
				JFileChooser jfc = new JFileChooser(new File(txt.getText()).getParentFile());
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// Only an approved choice replaces the text. Cancelling the chooser leaves the
				// path as it was.
				if (jfc.showDialog(DlgNLog.this, Lang.SELECT[Lang.lang]) == JFileChooser.APPROVE_OPTION)
					txt.setText(jfc.getSelectedFile().getAbsolutePath());
			}
		});
		btn.setBounds(405, y, 45, 22);
		contentPanel.add(btn);
		return txt;
	}
}
