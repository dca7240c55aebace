import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The close box of a KFrame: closes the frame the way its own Exit item does.
 */
public class FrameWindowListener extends WindowAdapter {
	private final KFrame frame;

	public FrameWindowListener(KFrame frame) {
		this.frame = frame;
	} // FrameWindowListener

	public void windowClosing(WindowEvent event) {
		// Whether the frame really closes is up to closeFrame.
		frame.closeFrame();
	} // windowClosing
} // FrameWindowListener
