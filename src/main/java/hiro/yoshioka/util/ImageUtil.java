package hiro.yoshioka.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The icons of the programs, read from the classpath beside this class and kept until the display
 * is disposed.
 */
public class ImageUtil {

	private static final Map<String, Image> fImages = new HashMap<String, Image>();

	/**
	 * @param path such as "action/43go.gif"
	 * @return the image, or null when there is none
	 */
	public static synchronized Image getImage(String path) {
		Image image = fImages.get(path);
		if (image == null || image.isDisposed()) {
			try (InputStream in = ImageUtil.class.getResourceAsStream(path)) {
				if (in == null) {
					return null;
				}
				final Display display = Display.getCurrent();
				image = new Image(display, in);
				fImages.put(path, image);
				final Image created = image;
				display.disposeExec(() -> created.dispose());
			} catch (Exception e) {
				return null;
			}
		}
		return image;
	}
}
