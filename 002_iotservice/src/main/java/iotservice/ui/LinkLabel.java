/*
 * A label that shows its text underlined with a hand cursor and opens its URL in the desktop
 * browser on click, logging instead of failing when that is not possible.
 */
package iotservice.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * A label shown as an underlined link; a click opens the URL in the system browser.
 */
public class LinkLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(LinkLabel.class);
	private String url;

	public LinkLabel(String text, String url) {
		// The text is wrapped in HTML because a plain JLabel text has no underline style.
		super("<html><u>" + text + "</u></html>");
		this.url = url;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openUrl();
			}
		});
	}

	private void openUrl() {
		String str = url;
		if (str.indexOf("://") < 0)
			str = "http://" + str;
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(str));
			} else {
				logger.info("No browser to open " + str);
			}
		} catch (Exception e) {
			logger.error("Open " + str + " failed: " + e.getMessage());
		}
	}
}
