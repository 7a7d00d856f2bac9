package iotservice.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.EUtil;

/**
 * Busy indicator shown while a command is running. showView returns at once (callers go on to
 * start the command); the window that asked is disabled until hideView, or until the timeout
 * passes when no answer ever comes. Both may be called from any thread.
 */
public class Waiting extends JDialog {
	private static final long serialVersionUID = 1L;
	private static Waiting instance = null;
	private static Component owner = null;
	private static Timer timer = null;
	private JLabel lblWord;

	private Waiting() {
		setUndecorated(true);
		setModal(false);
		setAlwaysOnTop(true);
		setFocusableWindowState(false);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		lblWord = new JLabel("", SwingConstants.CENTER);
		panel.add(lblWord, BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.CENTER);
		setContentPane(panel);
	}

	/**
	 * @param bounds  the caller's bounds; the view is centred on them
	 * @param timeout ms after which the view hides itself
	 * @param parent  window disabled while waiting, or null
	 * @param mac     device the command goes to, shown when not blank
	 */
	public static synchronized void showView(final Rectangle bounds, int timeout, final Component parent, final String mac) {
		hideView();
		owner = parent;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				hideView();
			}
		}, timeout);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (instance == null)
					instance = new Waiting();
				if (parent != null)
					parent.setEnabled(false);
				instance.lblWord.setText(EUtil.isBlank(mac) ? "..." : mac + " ...");
				int width = 240;
				int height = 70;
				instance.setBounds((int) bounds.getCenterX() - width / 2, (int) bounds.getCenterY() - height / 2, width, height);
				instance.setVisible(true);
			}
		});
	}

	public static synchronized void hideView() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		final Component own = owner;
		owner = null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (own != null)
					own.setEnabled(true);
				if (instance != null)
					instance.setVisible(false);
			}
		});
	}
}
