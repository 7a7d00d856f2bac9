package iotservice.ui;

import iotservice.IOTService;
import iotservice.main.Resource;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import util.Lang;

/**
 * The tray icon: Open shows the main window again, Exit ends the program. Where the platform has
 * no system tray, the main window is simply kept on screen instead.
 */
public class Tray {
	private static Logger logger = Logger.getLogger(Tray.class);
	private static Tray instance = null;
	private TrayIcon trayIcon = null;
	private FrameMain frame;

	public static Tray sharedInstance(FrameMain frame) {
		if (instance == null)
			instance = new Tray(frame);
		return instance;
	}

	public static Tray sharedInstance() {
		return instance;
	}

	private Tray(FrameMain frame) {
		this.frame = frame;
		if (!SystemTray.isSupported()) {
			logger.info("System tray is not supported, the main window stays shown");
			showFrame();
			return;
		}
		PopupMenu menu = new PopupMenu();
		MenuItem itemOpen = new MenuItem(Lang.OPEN[Lang.lang]);
		itemOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFrame();
			}
		});
		menu.add(itemOpen);
		MenuItem itemExit = new MenuItem(Lang.EXIT[Lang.lang]);
		itemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SystemTray.getSystemTray().remove(trayIcon);
				IOTService.iotExit();
			}
		});
		menu.add(itemExit);
		trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"), Lang.EPTOOL[Lang.lang], menu);
		trayIcon.setImageAutoSize(true);
		// A double click on the icon (its action event) opens the window too.
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFrame();
			}
		});
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			logger.error("Add tray icon failed: " + e.getMessage());
			trayIcon = null;
			showFrame();
		}
	}

	/**
	 * The window is hidden in the tray: tell the user where it went. Without a tray icon the window
	 * is kept as it is (e.g. minimised) instead of hidden, as it could not be reached otherwise.
	 */
	public void showInfo() {
		if (trayIcon != null) {
			trayIcon.displayMessage(Lang.EPTOOL[Lang.lang], Lang.MINTOTRAY[Lang.lang], TrayIcon.MessageType.INFO);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					FrameMain.sharedInstance().setVisible(true);
				}
			});
		}
	}

	/**
	 * The frame of the latest language switch (FrameMain.sharedInstance) wins over the first one.
	 */
	private void showFrame() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				FrameMain fm = FrameMain.sharedInstance();
				if (fm == null)
					fm = frame;
				fm.setVisible(true);
				fm.setExtendedState(JFrame.NORMAL);
				fm.toFront();
			}
		});
	}
}
