/*
 * A modal Swing dialog that shows and edits a DevIO's serial and reporting settings: baud rate, DI
 * auto-report on/off, device address, DI report address and two AI report intervals. The
 * constructor lays out a four-column GridBag form, wires the Search, Confirm and Cancel buttons,
 * and finally calls _init to copy the DevIO fields into the controls. Confirm reads the form and,
 * for each group of settings that differs from the DevIO fields, calls the matching doSet method
 * and writes the new values back only when that call returns true. Search runs devIO.doSearch
 * behind a Waiting overlay and, on success, reloads the form through _init.
 */
package iotservice.app.io.dev.ui;

import common.Callback;

import iotservice.app.io.AppIOProf;
import iotservice.app.io.dev.DevIO;
import iotservice.ui.DlgAlert;
import iotservice.ui.Waiting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

/**
 * The Confirm handler reads the input controls and _init writes them. devIO is the object whose
 * fields are both shown here and overwritten after successful device calls.
 */
public class DlgReportSetup extends JDialog {
	private static final long serialVersionUID = -7508694103471547805L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtDevId;
	private JTextField txtReportAddr;
	private JTextField txtAI1ReportInterval;
	private JTextField txtAI2ReportInterval;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combReportEnable;
	private JButton btnSearch;
	/**
	 * The dialog does not copy this object: it writes baudrate, reportAddr, diReportEn,
	 * modbusDevId and the AI intervals straight onto the instance it was given.
	 */
	private DevIO devIO;

	/**
	 * Create the dialog.
	 */
	public DlgReportSetup(Rectangle bounds, DevIO devIO) {
		this.devIO = devIO;
		// Being modal, setVisible(true) blocks the caller until Confirm or Cancel hides the
		// dialog.
		setModal(true);
		setTitle(Lang.DETAIL[Lang.lang]);
		setBounds(100, 100, 536, 224);
		// The first setBounds only sets the 536x224 size. This call passes that size and the
		// centre of the caller's bounds to EUtil.uiBoundFit and uses the rectangle it returns.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[5];
		gbl_contentPanel.rowHeights = new int[5];
		// Only the two input columns (1 and 3) take extra width when the dialog is resized. Rows
		// never stretch.
		gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		JLabel lblNewLabel = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);

		combBaudrate = new JComboBox<>();
		// The choices are strings, so Confirm parses the selection with Integer.parseInt and _init
		// selects by devIO.baudrate + "". A baud rate not in this list leaves the selection as it
		// was.
		combBaudrate.setModel(
				new DefaultComboBoxModel<>(new String[] { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" }));
		GridBagConstraints gbc_combBaudrate = new GridBagConstraints();
		gbc_combBaudrate.insets = new Insets(0, 0, 5, 5);
		gbc_combBaudrate.fill = GridBagConstraints.HORIZONTAL;
		gbc_combBaudrate.gridx = 1;
		gbc_combBaudrate.gridy = 0;
		contentPanel.add(combBaudrate, gbc_combBaudrate);

		JLabel lblNewLabel_1 = new JLabel(Lang.AUTOREPORT[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_1.gridx = 2;
		gbc_lblNewLabel_1.gridy = 0;
		contentPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);

		combReportEnable = new JComboBox<>();
		// Index 0 means false and index 1 means true. _init and the Confirm handler both rely on
		// this order.
		combReportEnable.setModel(new DefaultComboBoxModel<>(new String[] { "No", "Yes" }));
		GridBagConstraints gbc_combReportEnable = new GridBagConstraints();
		gbc_combReportEnable.insets = new Insets(0, 0, 5, 0);
		gbc_combReportEnable.fill = GridBagConstraints.HORIZONTAL;
		gbc_combReportEnable.gridx = 3;
		gbc_combReportEnable.gridy = 0;
		contentPanel.add(combReportEnable, gbc_combReportEnable);

		JLabel lblNewLabel_2 = new JLabel(Lang.DEVADDR[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_2.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_2.gridx = 0;
		gbc_lblNewLabel_2.gridy = 1;
		contentPanel.add(lblNewLabel_2, gbc_lblNewLabel_2);

		txtDevId = new JTextField();
		GridBagConstraints gbc_txtDevId = new GridBagConstraints();
		gbc_txtDevId.insets = new Insets(0, 0, 5, 5);
		gbc_txtDevId.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDevId.gridx = 1;
		gbc_txtDevId.gridy = 1;
		contentPanel.add(txtDevId, gbc_txtDevId);
		txtDevId.setColumns(10);

		JLabel lblNewLabel_3 = new JLabel("DI" + Lang.REPORTADDR[Lang.lang] + ":");
		GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
		gbc_lblNewLabel_3.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_3.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_3.gridx = 2;
		gbc_lblNewLabel_3.gridy = 1;
		contentPanel.add(lblNewLabel_3, gbc_lblNewLabel_3);

		txtReportAddr = new JTextField();
		txtReportAddr.setColumns(10);
		GridBagConstraints gbc_txtReportAddr = new GridBagConstraints();
		gbc_txtReportAddr.insets = new Insets(0, 0, 5, 0);
		gbc_txtReportAddr.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtReportAddr.gridx = 3;
		gbc_txtReportAddr.gridy = 1;
		contentPanel.add(txtReportAddr, gbc_txtReportAddr);

		JLabel lblAi = new JLabel("AI1" + Lang.REPORTINTER[Lang.lang] + ":");
		GridBagConstraints gbc_lblAi = new GridBagConstraints();
		gbc_lblAi.anchor = GridBagConstraints.WEST;
		gbc_lblAi.insets = new Insets(0, 5, 5, 5);
		gbc_lblAi.gridx = 0;
		gbc_lblAi.gridy = 2;
		contentPanel.add(lblAi, gbc_lblAi);

		txtAI1ReportInterval = new JTextField();
		txtAI1ReportInterval.setColumns(10);
		GridBagConstraints gbc_txtAI1ReportInterval = new GridBagConstraints();
		gbc_txtAI1ReportInterval.insets = new Insets(0, 0, 5, 5);
		gbc_txtAI1ReportInterval.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtAI1ReportInterval.gridx = 1;
		gbc_txtAI1ReportInterval.gridy = 2;
		contentPanel.add(txtAI1ReportInterval, gbc_txtAI1ReportInterval);

		// The hint describes the AI interval fields. Confirm passes whatever EUtil.strToi returns
		// for them straight to doSetAIReport.
		JLabel lblms = new JLabel("(0~65535ms) 0-" + Lang.FORDISABLE[Lang.lang]);
		lblms.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblms = new GridBagConstraints();
		gbc_lblms.insets = new Insets(0, 5, 5, 0);
		gbc_lblms.anchor = GridBagConstraints.WEST;
		// The hint spans columns 2 and 3 because no input field follows it in this row.
		gbc_lblms.gridwidth = 2;
		gbc_lblms.gridx = 2;
		gbc_lblms.gridy = 2;
		contentPanel.add(lblms, gbc_lblms);

		JLabel lblAi_1 = new JLabel("AI2" + Lang.REPORTINTER[Lang.lang] + ":");
		GridBagConstraints gbc_lblAi_1 = new GridBagConstraints();
		gbc_lblAi_1.anchor = GridBagConstraints.WEST;
		gbc_lblAi_1.insets = new Insets(0, 5, 0, 5);
		gbc_lblAi_1.gridx = 0;
		gbc_lblAi_1.gridy = 3;
		contentPanel.add(lblAi_1, gbc_lblAi_1);

		txtAI2ReportInterval = new JTextField();
		txtAI2ReportInterval.setColumns(10);
		GridBagConstraints gbc_txtAI2ReportInterval = new GridBagConstraints();
		gbc_txtAI2ReportInterval.insets = new Insets(0, 0, 0, 5);
		gbc_txtAI2ReportInterval.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtAI2ReportInterval.gridx = 1;
		gbc_txtAI2ReportInterval.gridy = 3;
		contentPanel.add(txtAI2ReportInterval, gbc_txtAI2ReportInterval);

		JLabel lblms_1 = new JLabel("(0~65535ms) 0-" + Lang.FORDISABLE[Lang.lang]);
		lblms_1.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblms_1 = new GridBagConstraints();
		gbc_lblms_1.anchor = GridBagConstraints.WEST;
		gbc_lblms_1.gridwidth = 2;
		gbc_lblms_1.insets = new Insets(0, 5, 0, 5);
		gbc_lblms_1.gridx = 2;
		gbc_lblms_1.gridy = 3;
		contentPanel.add(lblms_1, gbc_lblms_1);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The combo box is not editable, so the selected item is always one of the
						// baud strings and parses cleanly.
						int baud = Integer.parseInt((String) combBaudrate.getSelectedItem());
						boolean repEn = combReportEnable.getSelectedIndex() != 0;
						int devId = EUtil.strToi(txtDevId.getText());
						int reportAddr = EUtil.strToi(txtReportAddr.getText());
						int AI1Interval = EUtil.strToi(txtAI1ReportInterval.getText());
						int AI2Interval = EUtil.strToi(txtAI2ReportInterval.getText());

						// If the device address and DI report address match (for example, both 1),
						// an alert is shown and the handler returns. Nothing is sent and the
						// dialog stays open.
						if (devId == reportAddr) {
							final String word[] = { "Device Address,DI Report Address shall not be same!", "设备地址和DI上报地址不能相同!" };
							DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], word[Lang.lang], null);
							dlg.setVisible(true);
							return;
						}

						// Baud rate and report address go to the device in a single call, made
						// only when either one changed. The cached fields change only if the call
						// reports success, so a failed write leaves the old values for the next
						// comparison.
						if (devIO.baudrate != baud || devIO.reportAddr != reportAddr) {
							if (devIO.doSetBaudReportAddr(baud, reportAddr)) {
								devIO.baudrate = baud;
								devIO.reportAddr = reportAddr;
							}
						}
						// Report enable and device address are likewise sent together and cached
						// only on success.
						if (devIO.diReportEn != repEn || devIO.modbusDevId != devId) {
							if (devIO.doSetDevIdReportEn(repEn, devId)) {
								devIO.diReportEn = repEn;
								devIO.modbusDevId = devId;
							}
						}
						if (devIO.ai1ReportInterval != AI1Interval) {
							// The first argument picks the AI channel, 1 or 2. Each channel is
							// sent only when its own interval changed.
							if (devIO.doSetAIReport(1, AI1Interval)) {
								devIO.ai1ReportInterval = AI1Interval;
							}
						}
						if (devIO.ai2ReportInterval != AI2Interval) {
							if (devIO.doSetAIReport(2, AI2Interval)) {
								devIO.ai2ReportInterval = AI2Interval;
							}
						}
						// The dialog closes whether or not each doSet call succeeded; a failed
						// write shows no message.
						setVisible(false);
					}
				});

				btnSearch = new JButton(Lang.SEARCHDEV[Lang.lang]);
				btnSearch.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AppIOProf ioProf = AppIOProf.sharedInstance();
						// The overlay gets 13 times the profile's cmdSearchTimeout (for example,
						// 200 gives 2600).
						Waiting.showView(getBounds(), ioProf.cmdSearchTimeout * 13, DlgReportSetup.this, null);
						// The callback removes the overlay directly but defers the alerts and
						// _init with invokeLater, so that Swing work runs on the event dispatch
						// thread.
						devIO.doSearch(new Callback() {
							@Override
							public void cb(boolean state) {
								Waiting.hideView();
								if (state) {
									SwingUtilities.invokeLater(() -> {
										DlgAlert dlg = new DlgAlert(DlgReportSetup.this.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.SEARCHDEVOK[Lang.lang], null);
										dlg.setVisible(true);
										// This reloads every control from devIO, so the form shows
										// the device fields as they stand after the search.
										_init();
									});
								} else {
									SwingUtilities.invokeLater(() -> {
										DlgAlert dlg = new DlgAlert(DlgReportSetup.this.getBounds(), 2, Lang.INFOMATION[Lang.lang], Lang.SEARCHDEVNOK[Lang.lang], null);
										dlg.setVisible(true);
									});
								}
							}
						});
					}
				});
				// Search shares the "OK" action command with Confirm. Neither listener reads the
				// command.
				btnSearch.setActionCommand("OK");
				buttonPane.add(btnSearch);
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in the dialog triggers Confirm.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Cancel discards edits and leaves devIO unchanged. A new dialog reloads
						// from devIO in its constructor.
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		// This must come last, because _init writes to every control, including btnSearch.
		_init();
	}

	/**
	 * _init copies the cached DevIO fields into the form and sets whether Search is available. It
	 * runs at construction and again after a successful search.
	 */
	private void _init() {
		combBaudrate.setSelectedItem(devIO.baudrate + "");
		combReportEnable.setSelectedIndex(devIO.diReportEn ? 1 : 0);
		txtDevId.setText(devIO.modbusDevId + "");
		txtReportAddr.setText(devIO.reportAddr + "");
		txtAI1ReportInterval.setText(devIO.ai1ReportInterval + "");
		txtAI2ReportInterval.setText(devIO.ai2ReportInterval + "");

		// searching is only offered for adapter type 0
		if (devIO.adapt.type == 0)
			btnSearch.setEnabled(true);
		else
			btnSearch.setEnabled(false);
	}

}
