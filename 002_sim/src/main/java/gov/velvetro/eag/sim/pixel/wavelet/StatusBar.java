package gov.velvetro.eag.sim.pixel.wavelet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The one-line message bar at the bottom of the GUI windows; the worker threads report their
 * progress through it.
 */
public class StatusBar extends JLabel {

	private static final long serialVersionUID = 1L;

	public StatusBar() {
		super("Ready");
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
	}

	public void setMessage(String message) {
		setText(message);
	}
}
