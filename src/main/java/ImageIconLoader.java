import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the program's images from the classpath.
 */
public class ImageIconLoader {
	// a missing image gives a blank 16 x 16 icon, so no caller ever gets null
	public ImageIcon loadImageIcon(String name) {
		// The leading "/" resolves from the classpath root, not this class's package.
		URL url = ImageIconLoader.class.getResource("/" + name);
		if (url == null) {
			Utility.println("ImageIconLoader: " + name + " not found");
			// TYPE_INT_ARGB starts fully transparent.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		} // if
		return new ImageIcon(url);
	} // loadImageIcon
} // ImageIconLoader
