/*
 * Passes a row filter for the main device table to the main frame. The last entered text is kept
 * in a static field, so the next instance of the dialog opens with it. Filter, which is also the
 * Enter-key default, and Clear both end in doFilter, which hides the dialog.
 */
package iotservice.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.Lang;

/**
 * Filters the main device table: only rows with a cell matching the text stay shown; Clear shows
 * all rows again.
 */
public class DlgDevTableFilter extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	/**
	 * Shared by all instances and kept for the life of the process.
	 */
	private static String lastFilter = "";
	JTextField txtFilter;

	public DlgDevTableFilter(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.DEVTABLEFILTER[Lang.lang], 420, 120);

		JLabel lblFilter = new JLabel(Lang.FILTER[Lang.lang]);
		lblFilter.setBounds(15, 15, 70, 22);
		contentPanel.add(lblFilter);
		txtFilter = new JTextField(lastFilter);
		txtFilter.setBounds(90, 15, 305, 22);
		contentPanel.add(txtFilter);

		JButton btnFilter = new JButton(Lang.FILTER[Lang.lang]);
		btnFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doFilter(txtFilter.getText().trim());
			}
		});
		btnFilter.setBounds(90, 50, 95, 25);
		contentPanel.add(btnFilter);
		// Pressing Enter in the text field triggers Filter.
		getRootPane().setDefaultButton(btnFilter);

		JButton btnClear = new JButton(Lang.CLEAR[Lang.lang]);
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The field is emptied first because doFilter reads lastFilter from the field, so
				// the stored filter becomes empty as well.
				txtFilter.setText("");
				doFilter("");
			}
		});
		btnClear.setBounds(195, 50, 95, 25);
		contentPanel.add(btnClear);

		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnClose.setBounds(300, 50, 95, 25);
		contentPanel.add(btnClose);
	}

	/**
	 * The text is a regular expression; one that does not compile is matched literally.
	 */
	void doFilter(String txt) {
		try {
			// Compiling here only tests the syntax; the compiled pattern is discarded.
			Pattern.compile(txt);
		} catch (PatternSyntaxException e) {
			txt = Pattern.quote(txt);
		}
		// lastFilter keeps the text as typed, not the quoted form. For example, "a(b" is sent to
		// the table as \Qa(b\E but reopens as "a(b".
		lastFilter = txtFilter.getText().trim();
		FrameMain frame = FrameMain.sharedInstance();
		if (frame != null)
			frame.setTableFilter(txt);
		setVisible(false);
	}
}
