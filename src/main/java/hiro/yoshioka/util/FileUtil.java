package hiro.yoshioka.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File helpers. save writes Java serialization, which SQLUtil.readObject reads back.
 */
public class FileUtil {

	private static final Log fLogger = LogFactory.getLog(FileUtil.class);

	/**
	 * @return the whole file read as UTF-8
	 */
	public static String getText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Serializes the object into the file, creating missing parent folders.
	 */
	public static boolean save(File file, Serializable object) throws IOException {
		makeParent(file);
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
		return true;
	}

	/**
	 * Writes the text in the charset, creating missing parent folders. A failure is logged and
	 * gives false.
	 */
	public static boolean writeFile(File file, String text, String charsetName) {
		try {
			makeParent(file);
			Files.write(file.toPath(), text.getBytes(Charset.forName(charsetName)));
			return true;
		} catch (Exception e) {
			fLogger.error("writeFile[" + file + "]", e);
			return false;
		}
	}

	private static void makeParent(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}
}
