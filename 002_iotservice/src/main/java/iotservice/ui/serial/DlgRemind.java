/*
 * Shows small non-modal notes centred on a caller's bounds, and keeps each one in a shared static
 * list. closeAll disposes every note created since the last closeAll, including notes the user has
 * already closed, and then empties the list.
 */
package iotservice.ui.serial;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import util.EUtil;

/**
 * Non-modal note of the serial tool (for example after a firmware upload). Every open note is
 * kept until closeAll.
 */
public class DlgRemind extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Accessed only while synchronized on the list itself, both when a note is added and when
	 * closeAll walks and clears it.
	 */
	private static ArrayList<DlgRemind> list = new ArrayList<DlgRemind>();

	public DlgRemind(Rectangle bounds, String title, String text) {
		setTitle(title);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 360, 140);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().add(new JLabel(text, SwingConstants.CENTER), BorderLayout.CENTER);
		synchronized (list) {
			list.add(this);
		}
	}

	public static void closeAll() {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).dispose();
			}
			list.clear();
		}
	}
}
