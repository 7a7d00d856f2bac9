/*
 * Shows bytes handed to addSendStr in one read-only area, decoded as UTF-8 or formatted by
 * EUtil.printByte when Hex is checked. When Show Time is checked, each chunk is wrapped in a
 * timestamp and a newline. While Save To is checked and the path in the text field names an
 * existing file, the same text is appended to that file. The Save To listener picks and empties
 * the file, and addSendStr reads the checkbox and path on every call. addRecvStr and setFocus do
 * nothing here.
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

import util.EUtil;
import util.MFileAppend;

public class PnlStunOther extends PnlStun {

	private static final long serialVersionUID = 1L;
	private JTextField txtSaveFile;
	private JCheckBox chckSaveTo;
	private JCheckBox chckHex;
	private JCheckBox chckShowTime;
	private JPanel panel;
	private JScrollPane scrollPane;
	private JTextArea taSend;

	/**
	 * Create the panel.
	 */
	public PnlStunOther(String name, int keyId, String devId) {
		super(name, keyId, devId);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{761, 0};
		gridBagLayout.rowHeights = new int[]{18, 325, 35, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel label = new JLabel("Send:");
		label.setBackground(Color.WHITE);
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.NORTH;
		gbc_label.fill = GridBagConstraints.HORIZONTAL;
		gbc_label.insets = new Insets(0, 0, 5, 0);
		gbc_label.gridx = 0;
		gbc_label.gridy = 0;
		add(label, gbc_label);
		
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
		
		panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 2;
		add(panel, gbc_panel);
		SpringLayout sl_panel = new SpringLayout();
		panel.setLayout(sl_panel);
		
		chckSaveTo = new JCheckBox("Save To:");
		sl_panel.putConstraint(SpringLayout.NORTH, chckSaveTo, 0, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, chckSaveTo, 0, SpringLayout.WEST, panel);
		// The Save To checkbox is pinned to a fixed 92-pixel width from the panel's left edge.
		sl_panel.putConstraint(SpringLayout.EAST, chckSaveTo, 92, SpringLayout.WEST, panel);
		panel.add(chckSaveTo);
		
		txtSaveFile = new JTextField();
		sl_panel.putConstraint(SpringLayout.NORTH, txtSaveFile, 1, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, txtSaveFile, 5, SpringLayout.EAST, chckSaveTo);
		panel.add(txtSaveFile);
		txtSaveFile.setColumns(10);
		
		chckHex = new JCheckBox("Hex");
		// The bottom row is chained from the right: Clear sits 20 px from the panel edge, and Show
		// Time, Hex and the path field's right edge each sit 20 px left of the next. The path
		// field's left edge is 5 px after the checkbox, so it stretches over whatever width
		// remains.
		sl_panel.putConstraint(SpringLayout.EAST, txtSaveFile, -20, SpringLayout.WEST, chckHex);
		sl_panel.putConstraint(SpringLayout.NORTH, chckHex, 0, SpringLayout.NORTH, panel);
		panel.add(chckHex);
		
		chckShowTime = new JCheckBox("Show Time");
		sl_panel.putConstraint(SpringLayout.EAST, chckHex, -20, SpringLayout.WEST, chckShowTime);
		sl_panel.putConstraint(SpringLayout.NORTH, chckShowTime, 0, SpringLayout.NORTH, panel);
		panel.add(chckShowTime);
		
		JButton btnClear = new JButton("Clear");
		sl_panel.putConstraint(SpringLayout.EAST, chckShowTime, -20, SpringLayout.WEST, btnClear);
		sl_panel.putConstraint(SpringLayout.NORTH, btnClear, 0, SpringLayout.NORTH, chckSaveTo);
		sl_panel.putConstraint(SpringLayout.EAST, btnClear, -20, SpringLayout.EAST, panel);
		panel.add(btnClear);
		
		
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				taSend.setText("");
				taSend.setCaretPosition(taSend.getText().length());
			}
		});
		
		chckSaveTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only checking the box opens the chooser; unchecking leaves the path as it is. A
				// non-blank choice is deleted and recreated, so each new selection starts as an
				// empty file. A blank result, such as a cancelled dialog, keeps the box checked
				// with the previous path.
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
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void addSendStr(byte[] b) {
		String strH = "";
		String strT = "";
		// Without Show Time, chunks run together: two calls with "ok" show "okok". With it, they
		// show "[t1]ok\n[t2]ok\n", with t1 and t2 from EUtil.getTimeMsString.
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
		// Moving the caret to the end scrolls the area to the newest text.
		taSend.setCaretPosition(taSend.getText().length());
		
		// The path is read from the field, which the user can also edit, so the write happens only
		// if that text names an existing file. The file is opened, appended to and closed on every
		// call.
		String file = txtSaveFile.getText();
		if (chckSaveTo.isSelected() && EUtil.fileExist(file)) {
			MFileAppend ma = new MFileAppend();
			ma.open(file);
			ma.write(strH + str + strT);
			ma.close();
		}

	}

	@Override
	public void addRecvStr(byte[] b) {
	}

}
