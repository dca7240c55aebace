import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The image shown while the program connects and reads the controller.
 */
public class SplashScreen extends JWindow {
	public SplashScreen(String image) {
		JLabel label = new JLabel(new ImageIconLoader().loadImageIcon(image));
		label.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(label);
		pack();
		// Passing null centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	} // SplashScreen

	/**
	 * Hides the window, then releases it; a dismissed splash is not shown again.
	 */
	public void dismiss() {
		setVisible(false);
		dispose();
	} // dismiss
} // SplashScreen
