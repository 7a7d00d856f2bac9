/*
 * Modal close prompt with three choices. Minimize hides this prompt and the main frame and asks
 * the tray for its notice. Exit hands over to IOTService.iotExit. Cancel only hides the prompt and
 * leaves the main window as it was.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.main.Resource;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.Lang;

/**
 * Asked when the main window is closed: exit the program, minimize it to the tray, or cancel.
 */
public class DlgClosing extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	public DlgClosing(Rectangle bounds) {
		DlgForm.centred(this, contentPanel, bounds, Lang.CLOSING[Lang.lang], 420, 130);

		JLabel lblIcon = new JLabel(new ImageIcon(Resource.resFold + "infomation.png"));
		lblIcon.setBounds(15, 12, 39, 40);
		contentPanel.add(lblIcon);

		JLabel lblWord = new JLabel(Lang.ALERTTOEXIT[Lang.lang]);
		// The label asks for a named CJK font face; when it is not installed, Java substitutes a
		// default font.
		lblWord.setFont(new Font("微软雅黑", Font.BOLD, 14));
		lblWord.setBounds(65, 15, 330, 30);
		contentPanel.add(lblWord);

		JButton btnTray = new JButton(Lang.MINTOTRAY[Lang.lang]);
		btnTray.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				FrameMain frame = FrameMain.sharedInstance();
				// sharedInstance can return null, so the frame and the tray are each checked
				// before use.
				if (frame != null)
					frame.setVisible(false);
				Tray tray = Tray.sharedInstance();
				if (tray != null)
					tray.showInfo();
			}
		});
		// Without a system tray there is nowhere to minimise to.
		btnTray.setEnabled(SystemTray.isSupported());
		btnTray.setBounds(15, 60, 150, 25);
		contentPanel.add(btnTray);

		JButton btnExit = new JButton(Lang.EXIT[Lang.lang]);
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing is hidden or confirmed here; exiting is left entirely to iotExit.
				IOTService.iotExit();
			}
		});
		btnExit.setBounds(175, 60, 110, 25);
		contentPanel.add(btnExit);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(295, 60, 100, 25);
		contentPanel.add(btnCancel);
	}
}
