/*
 * Gives a terminal-style panel: each key typed in a one-line input field is sent at once as one
 * byte through the shared ToolStunNodeManage instance, tagged with devId and pnlName, and the
 * field is then cleared. Bytes handed to addSendStr are drawn in a read-only text area, where byte
 * 8 erases the last character. The Clear button and setFocus both put keyboard focus back in the
 * input field.
 */
package iotservice.ui.stun;

import iotservice.itf.stun.client.tool.ToolStunNodeManage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;

public class PnlStunCli extends PnlStun {

	private static final long serialVersionUID = 1L;

	/**
	 * Create the panel.
	 */
	public PnlStunCli(String name, int keyId, String devId) {
		super(name, keyId, devId);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{757, 0};
		gridBagLayout.rowHeights = new int[]{18, 325, 35, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblCli = new JLabel("Cli:");
		lblCli.setBackground(Color.WHITE);
		GridBagConstraints gbc_lblCli = new GridBagConstraints();
		gbc_lblCli.anchor = GridBagConstraints.NORTH;
		gbc_lblCli.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCli.insets = new Insets(0, 0, 5, 0);
		gbc_lblCli.gridx = 0;
		gbc_lblCli.gridy = 0;
		add(lblCli, gbc_lblCli);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		add(scrollPane, gbc_scrollPane);
		
		taCli = new JTextArea();
		taCli.setEditable(false);
		scrollPane.setViewportView(taCli);
		
		// The output area cannot take focus, so clicking it leaves keystrokes going to the input
		// field's listener.
		taCli.setFocusable(false);
		
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 2;
		add(panel, gbc_panel);
		SpringLayout sl_panel = new SpringLayout();
		panel.setLayout(sl_panel);
		
		JButton button = new JButton("Clear");
		sl_panel.putConstraint(SpringLayout.NORTH, button, 0, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.EAST, button, -20, SpringLayout.EAST, panel);
		panel.add(button);
	
		txtCmdInput = new JTextField();
		sl_panel.putConstraint(SpringLayout.NORTH, txtCmdInput, 0, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, txtCmdInput, 0, SpringLayout.WEST, panel);
		sl_panel.putConstraint(SpringLayout.EAST, txtCmdInput, -1, SpringLayout.WEST, panel);
		panel.add(txtCmdInput);
		txtCmdInput.setColumns(10);
		// keyTyped fires once per character, so each key goes out at once with no line buffering;
		// Backspace arrives as char 8, the same code addSendStr treats as erase.
		txtCmdInput.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				byte[] b = new byte[1];
				// The cast keeps only the low 8 bits of the char: 'a' (97) is sent as 97, but a
				// character above 255 loses its high bits.
				b[0] = (byte) e.getKeyChar();
				doStunSend(b);
				txtCmdInput.setText("");
			}
			@Override
			public void keyReleased(KeyEvent e) { }
			@Override
			public void keyPressed(KeyEvent e) { }
		});
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				taCli.setText("");
				// The text is now empty, so the caret goes to 0; focus returns to the input so
				// typing resumes without a click.
				taCli.setCaretPosition(taCli.getText().length());
				txtCmdInput.requestFocus();
			}
		});
		
		// doStunSend passes pnlName to doKeySend on every keystroke, alongside devId.
		pnlName = name;
	}
	
	private void doStunSend(byte[] bcmd) {
		ToolStunNodeManage tsnMan = ToolStunNodeManage.sharedInstance();
		tsnMan.doKeySend(bcmd, devId, pnlName);
	}

	@Override
	public void setFocus() {
		txtCmdInput.requestFocus();
	}
	
	private JTextField txtCmdInput;
	private JTextArea taCli;

	@Override
	public void addSendStr(byte[] b) {
		String str = taCli.getText();
		
		// Bytes are applied in order to the current text: from "ab", the bytes 'c', 8, 8 give
		// "abc", then "ab", then "a". A backspace on empty text is ignored.
		for (int i=0;i<b.length;i++) {
			// backspace
			if (((int)b[i] & 0xff) == 8) { 
				if (str.length() > 0) {
					str = str.substring(0, str.length()-1);
				}
			} else {
				// Each byte becomes one char in 0–255 by itself, so a multi-byte UTF-8 sequence
				// shows as several characters.
				str += String.format("%c", (char) (b[i] & 0xff));
			}
		}
		taCli.setText(str);
		taCli.setCaretPosition(taCli.getText().length());
	}

	@Override
	public void addRecvStr(byte[] b) {
	}

}
