package iotservice.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WaitingTest {

	static boolean enabled(final JPanel p) throws Exception {
		final boolean[] b = { false };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b[0] = p.isEnabled();
			}
		});
		return b[0];
	}

	/** The asking window is disabled while waiting and enabled again by hideView, or by the timeout. */
	@Test
	public void parentDisabledUntilHiddenOrTimedOut() throws Exception {
		JPanel parent = new JPanel();
		Rectangle bounds = new Rectangle(0, 0, 400, 300);
		Waiting.showView(bounds, 20000, parent, "F0FE6B2A0B01");
		assertFalse(enabled(parent));
		Waiting.hideView();
		assertTrue(enabled(parent));

		Waiting.showView(bounds, 300, parent, "");
		assertFalse(enabled(parent));
		Thread.sleep(800);
		assertTrue(enabled(parent));
	}
}
