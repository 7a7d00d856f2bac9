/*
 * Modal panel with two toggle buttons for the device's two DiDo flags in sysSetup, each drawn by
 * updateButton as "1" on green or "0" on red. A click sends a config with that flag inverted, and
 * only when the device answers with state 0 is the local flag flipped and the buttons redrawn.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.EUtil;

public class DlgDiDo extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JButton btnDiDo1;
	private JButton btnDiDo2;
	/**
	 * Same object as the constructor's dev; its sysSetup flags are what updateButton draws and
	 * what a successful request flips.
	 */
	private Device device;

	/**
	 * Create the dialog.
	 */
	public DlgDiDo(Rectangle bounds, final Device dev) {

		this.device = dev;
		setResizable(false);
		setTitle("DiDo Ctrl");
		setModal(true);

		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));

		setBounds(100, 100, 314, 214);

		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		{
			JLabel lblDido = new JLabel("DiDo 1:");
			lblDido.setBounds(47, 29, 72, 18);
			contentPanel.add(lblDido);
		}
		{
			btnDiDo1 = new JButton("1");
			btnDiDo1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// The change goes into a clone, so the live Device keeps its old value until
					// the request succeeds; the clone also carries the current value of the other
					// flag.
					Device newDev = Device.clone(dev);
					newDev.sysSetup.didoctrl1 = !newDev.sysSetup.didoctrl1;
					// The request is sent 50 ms later on a java.util.Timer thread instead of
					// inside the click handler; the task cancels its timer first so that thread
					// ends after this one run.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {

							timer.cancel();
							// The waiting view lasts 6000 ms, one second longer than the 5000 ms
							// request timeout.
							Waiting.showView(getBounds(), 1000 * 6, DlgDiDo.this, device.status.mac);
							device.doSetConfig(1000 * 5, new JcmdCB() {

								@Override
								public void cb(int state) {
									// On any non-zero state the flag and buttons stay as they
									// were, but the waiting view is hidden either way.
									if (state == 0) {
										device.sysSetup.didoctrl1 = !device.sysSetup.didoctrl1;
										updateButton();
									}
									Waiting.hideView();
								}
							}, newDev);
						}
					}, 50);
				}
			});
			btnDiDo1.setBounds(133, 25, 113, 27);
			contentPanel.add(btnDiDo1);
		}
		{
			JLabel lblDido = new JLabel("DiDo 2:");
			lblDido.setBounds(47, 69, 72, 18);
			contentPanel.add(lblDido);
		}
		{
			btnDiDo2 = new JButton("1");
			btnDiDo2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					Device newDev = Device.clone(dev);
					newDev.sysSetup.didoctrl2 = !newDev.sysSetup.didoctrl2;
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {

							timer.cancel();
							Waiting.showView(getBounds(), 1000 * 6, DlgDiDo.this, device.status.mac);
							device.doSetConfig(1000 * 5, new JcmdCB() {

								@Override
								public void cb(int state) {
									if (state == 0) {
										device.sysSetup.didoctrl2 = !device.sysSetup.didoctrl2;
										updateButton();
									}
									Waiting.hideView();
								}
							}, newDev);
						}
					}, 50);
				}
			});
			btnDiDo2.setBounds(133, 65, 113, 27);
			contentPanel.add(btnDiDo2);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}

		// First paint; this replaces the "1" both buttons were created with by the stored flag
		// values.
		updateButton();
	}

	private void updateButton() {

		if (device.sysSetup.didoctrl1) {
			btnDiDo1.setText("1");
			btnDiDo1.setBackground(Color.green);
		} else {
			btnDiDo1.setText("0");
			btnDiDo1.setBackground(Color.red);
		}

		if (device.sysSetup.didoctrl2) {
			btnDiDo2.setText("1");
			btnDiDo2.setBackground(Color.green);
		} else {
			btnDiDo2.setText("0");
			btnDiDo2.setBackground(Color.red);
		}
	}
}
