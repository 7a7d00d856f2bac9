/*
 * Shows two byte streams, one passed to addSendStr and one to addRecvStr, in separate read-only
 * areas stacked one above the other. Both use the same display settings: UTF-8 decoding, or
 * EUtil.printByte output when Hex is checked, plus an optional timestamp and newline per chunk.
 * While Save To is checked and its path names an existing file, both streams are appended to that
 * single file. The Save To listener picks and empties the file, and each add method reads the
 * checkboxes and path at call time. Clear empties both areas, and setFocus does nothing.
 */
package iotservice.ui.stun;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

import util.EUtil;
import util.MFileAppend;

public class PnlStunUart extends PnlStun {

	private static final long serialVersionUID = 1L;
	private JButton btnClear;
	private JCheckBox chckSaveTo;
	private JTextField txtSaveFile;
	private JCheckBox chckHex;
	private JCheckBox chckShowTime;
	private JPanel panel;
	private JScrollPane scrollPane;
	private JScrollPane scrollPane_1;
	private JTextArea taSend;
	private JTextArea taRecv;

	/**
	 * Create the panel.
	 */
	public PnlStunUart(String name, int keyId, String devId) {
		super(name, keyId, devId);
		
		setBackground(UIManager.getColor("Button.background"));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{761, 0};
		gridBagLayout.rowHeights = new int[]{18, 150, 18, 150, 35, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Rows 1 and 3 (the two text areas) both have weight 1.0, so any extra height is split
		// equally between the send and receive views.
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblSend = new JLabel("Send:");
		lblSend.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblSend = new GridBagConstraints();
		gbc_lblSend.anchor = GridBagConstraints.NORTH;
		gbc_lblSend.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSend.insets = new Insets(0, 0, 5, 0);
		gbc_lblSend.gridx = 0;
		gbc_lblSend.gridy = 0;
		add(lblSend, gbc_lblSend);
		
		scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		add(scrollPane, gbc_scrollPane);
		
		taSend = new JTextArea();
		taSend.setEditable(false);
		scrollPane.setViewportView(taSend);
		
		JLabel lblRecv = new JLabel("Recv:");
		GridBagConstraints gbc_lblRecv = new GridBagConstraints();
		gbc_lblRecv.anchor = GridBagConstraints.NORTH;
		gbc_lblRecv.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRecv.insets = new Insets(0, 0, 5, 0);
		gbc_lblRecv.gridx = 0;
		gbc_lblRecv.gridy = 2;
		add(lblRecv, gbc_lblRecv);
		
		scrollPane_1 = new JScrollPane();
		scrollPane_1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
		gbc_scrollPane_1.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
		gbc_scrollPane_1.gridx = 0;
		gbc_scrollPane_1.gridy = 3;
		add(scrollPane_1, gbc_scrollPane_1);
		
		taRecv = new JTextArea();
		taRecv.setEditable(false);
		scrollPane_1.setViewportView(taRecv);
		
		panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 4;
		add(panel, gbc_panel);
		SpringLayout sl_panel = new SpringLayout();
		panel.setLayout(sl_panel);
		
		btnClear = new JButton("Clear");
		sl_panel.putConstraint(SpringLayout.NORTH, btnClear, 0, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.EAST, btnClear, -20, SpringLayout.EAST, panel);
		panel.add(btnClear);
		
		chckSaveTo = new JCheckBox("Save To:");
		sl_panel.putConstraint(SpringLayout.NORTH, chckSaveTo, 0, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, chckSaveTo, 0, SpringLayout.WEST, panel);
		panel.add(chckSaveTo);
		
		txtSaveFile = new JTextField();
		sl_panel.putConstraint(SpringLayout.NORTH, txtSaveFile, 1, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, txtSaveFile, 5, SpringLayout.EAST, chckSaveTo);
		panel.add(txtSaveFile);
		txtSaveFile.setColumns(10);
		
		chckHex = new JCheckBox("Hex");
		sl_panel.putConstraint(SpringLayout.EAST, txtSaveFile, -20, SpringLayout.WEST, chckHex);
		sl_panel.putConstraint(SpringLayout.NORTH, chckHex, 0, SpringLayout.NORTH, panel);
		panel.add(chckHex);
		
		chckShowTime = new JCheckBox("Show Time");
		sl_panel.putConstraint(SpringLayout.EAST, chckHex, -20, SpringLayout.WEST, chckShowTime);
		sl_panel.putConstraint(SpringLayout.NORTH, chckShowTime, 0, SpringLayout.NORTH, panel);
		// The bottom row is chained from the right: Clear sits 20 px from the panel edge, and Show
		// Time, Hex and the path field's right edge each sit 20 px left of the next. The path
		// field starts 5 px after Save To and stretches over whatever width remains.
		sl_panel.putConstraint(SpringLayout.EAST, chckShowTime, -20, SpringLayout.WEST, btnClear);
		panel.add(chckShowTime);
	
		chckSaveTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only checking the box opens the chooser. A non-blank choice is deleted and
				// recreated empty and shown in the path field. A blank result keeps the box
				// checked with the previous path.
				if (chckSaveTo.isSelected()) {
					String file = EUtil.fileChoose("data", "");
					if (!EUtil.isBlank(file)) {
						EUtil.fileRemove(file);
						EUtil.fileCreate(file);
						txtSaveFile.setText(file);
					}
				}
			}
		});
		
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clear resets both views, and the caret goes to 0 since each is empty.
				taSend.setText("");
				taSend.setCaretPosition(taSend.getText().length());
				taRecv.setText("");
				taRecv.setCaretPosition(taRecv.getText().length());
			}
		});
		
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void addSendStr(byte[] b) {
		String strH = "";
		String strT = "";
		// Without Show Time, chunks run together on one line: "ab" then "cd" shows "abcd". With
		// it, each chunk becomes "[time]ab\n".
		if (chckShowTime.isSelected()) {
			strH = "[" + EUtil.getTimeMsString() + "]";
			strT = "\n";
		}
		String str;
		if (chckHex.isSelected()) {
			str = EUtil.printByte(b);
		} else {
			str = EUtil.byteToString(b, "utf-8");
		}
		
		taSend.append(strH + str + strT);
		taSend.setCaretPosition(taSend.getText().length());
		
		String file = txtSaveFile.getText();
		// The write happens only if the field's text, which the user can edit, names an existing
		// file. The file is reopened and closed on every call.
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH + str + strT);
			ma.close();
		}

	}

	/**
	 * Formats exactly as addSendStr but appends to the receive area instead.
	 */
	@Override
	public void addRecvStr(byte[] b) {
		String strH = "";
		String strT = "";
		if (chckShowTime.isSelected()) {
			strH += "[" + EUtil.getTimeMsString() + "]";
			strT = "\n";
		}
		String str;
		if (chckHex.isSelected()) {
			str = EUtil.printByte(b);
		} else {
			str = EUtil.byteToString(b, "utf-8");
		}
		
		taRecv.append(strH + str + strT);
		taRecv.setCaretPosition(taRecv.getText().length());
		
		String file = txtSaveFile.getText();
		// Sent and received text go to the same file with no marker for direction. Only the order
		// of the calls shows which chunk came from which method.
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH + str + strT);
			ma.close();
		}
	}
}
