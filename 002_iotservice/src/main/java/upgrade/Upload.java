/*
 * Adds a firmware file. The user picks a file, product, optional customer, kind and version;
 * doUpload validates them and calls save. save copies the file under the web root and adds a
 * DBFirmware row only after the copy succeeds. Because save is public and static, it can also be
 * used without the dialog.
 */
package upgrade;

import iotservice.ui.DlgAlert;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

import util.EUtil;
import util.Lang;

/**
 * Firmware upload: the picked file is copied to ews/webRoot/FWUpgrade/<product>[/<customer>]/
 * as <kind>_<version>.bin (the name tells the module the version it gets) and listed in
 * DBFirmware. confirm is true after an upload.
 */
public class Upload extends JDialog {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Upload.class);
	/**
	 * The combo lists these in this order. "app" is the only kind DBFirmware.getFile ties to a
	 * version.
	 */
	public static final String[] KINDS = { "app", "web", "cfg", "script" };

	/**
	 * The caller reads this after the modal dialog returns. It stays false after Cancel or when a
	 * check fails.
	 */
	public boolean confirm = false;
	private JTextField txtFile;
	private JComboBox<String> combProd;
	private JTextField txtCustId;
	private JComboBox<String> combKind;
	private JTextField txtVersion;

	/**
	 * Copies the file into the web root and records it; the stored file name, null on failure.
	 */
	public static String save(String srcPath, String prodType, String custId, String kind, String version) {
		// A customer gets its own subdirectory under the product, and a blank customer uses the
		// product directory itself. This is the layout DlgFWList.path rebuilds.
		String dir = EUtil.getWorkHome() + "/ews/webRoot/FWUpgrade/" + prodType;
		if (!EUtil.isBlank(custId))
			dir += "/" + custId;
		// The name holds only kind and version. A second upload of the same kind and version for
		// the same product and customer replaces the file, and insert still adds another row.
		String fileName = kind + "_" + version + ".bin";
		try {
			// If the directories cannot be made, copy throws an IOException and save returns null
			// without recording a row.
			new File(dir).mkdirs();
			Files.copy(new File(srcPath).toPath(), new File(dir, fileName).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("Upload " + srcPath, e);
			return null;
		}
		DBFirmware.insert(prodType, custId, kind, version, fileName);
		return fileName;
	}

	public Upload(Rectangle bounds) {
		setTitle(Lang.FIRMWAREUPLOAD[Lang.lang]);
		setModal(true);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), new Rectangle(0, 0, 420, 290)));
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(null);
		setContentPane(contentPane);

		JLabel lblFile = new JLabel(Lang.FILENAME[Lang.lang] + ":");
		lblFile.setBounds(10, 14, 120, 20);
		contentPane.add(lblFile);
		txtFile = new JTextField();
		txtFile.setBounds(130, 12, 210, 24);
		contentPane.add(txtFile);
		JButton btnFile = new JButton("...");
		btnFile.setBounds(346, 12, 45, 24);
		btnFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(EUtil.getWorkHome());
				if (fc.showOpenDialog(Upload.this) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
					txtFile.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		contentPane.add(btnFile);

		JLabel lblProd = new JLabel(Lang.PRODUCTTYPE[Lang.lang] + ":");
		lblProd.setBounds(10, 50, 120, 20);
		contentPane.add(lblProd);
		// The combo is editable, so a product missing from ProfProd's list can be typed in.
		combProd = new JComboBox<String>(new DefaultComboBoxModel<String>(ProfProd.sharedInstance().getAllProduct()));
		combProd.setEditable(true);
		combProd.setBounds(130, 48, 210, 24);
		contentPane.add(combProd);

		JLabel lblCust = new JLabel(Lang.CUSTOMERID[Lang.lang] + ":");
		lblCust.setBounds(10, 86, 120, 20);
		contentPane.add(lblCust);
		txtCustId = new JTextField();
		txtCustId.setBounds(130, 84, 210, 24);
		contentPane.add(txtCustId);

		JLabel lblKind = new JLabel(Lang.FIRMWARETYPE[Lang.lang] + ":");
		lblKind.setBounds(10, 122, 120, 20);
		contentPane.add(lblKind);
		combKind = new JComboBox<String>(KINDS);
		combKind.setBounds(130, 120, 210, 24);
		contentPane.add(combKind);

		JLabel lblVer = new JLabel(Lang.FIRMWAREVERSION[Lang.lang] + ":");
		lblVer.setBounds(10, 158, 120, 20);
		contentPane.add(lblVer);
		txtVersion = new JTextField();
		txtVersion.setBounds(130, 156, 210, 24);
		contentPane.add(txtVersion);

		JButton btnOk = new JButton(Lang.CONFIRM[Lang.lang]);
		btnOk.setBounds(130, 205, 100, 28);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUpload();
			}
		});
		contentPane.add(btnOk);
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.setBounds(240, 205, 100, 28);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		contentPane.add(btnCancel);
	}

	private void doUpload() {
		String file = txtFile.getText().trim();
		// This is an empty string when the combo has no item; otherwise it is the trimmed text.
		String prod = combProd.getSelectedItem() == null ? "" : combProd.getSelectedItem().toString().trim();
		String version = txtVersion.getText().trim();
		if (!EUtil.fileExist(file)) {
			DlgAlert.alert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.CONFIRM[Lang.lang], Lang.ALERTSELECTFILE[Lang.lang]);
			return;
		}
		// The product may not contain '-', and the version may not contain '-', '_' or '/'. '_'
		// separates kind and version in "kind_version.bin", and '/' would turn the version into a
		// sub-path. For example, version 1.2_beta is rejected.
		if (EUtil.isBlank(prod) || EUtil.isBlank(version) || prod.contains("-") || version.contains("-")
				|| version.contains("_") || version.contains("/")) {
			DlgAlert.alert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.CONFIRM[Lang.lang], Lang.ALERTWRONGVERSION[Lang.lang]);
			return;
		}
		// A failed copy shows the same select-file alert as a missing file, and the dialog stays
		// open.
		if (save(file, prod, txtCustId.getText().trim(), (String) combKind.getSelectedItem(), version) == null) {
			DlgAlert.alert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.CONFIRM[Lang.lang], Lang.ALERTSELECTFILE[Lang.lang]);
			return;
		}
		// confirm becomes true only after save has copied the file and recorded the row.
		confirm = true;
		dispose();
	}
}
