package hiro.yoshioka.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * String helpers shared by the resources, the back ends and the code generators. No method throws
 * a checked exception.
 */
public class StringUtil {

	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return "" for null, otherwise the value's toString
	 */
	public static String nvl(Object value) {
		return value == null ? "" : value.toString();
	}

	public static void append(StringBuilder buf, String text) {
		buf.append(text);
	}

	public static void appendln(StringBuilder buf, String text) {
		buf.append(text).append(LINE_SEPARATOR);
	}

	/**
	 * Indents the line with one tab per depth.
	 */
	public static void appendln(StringBuilder buf, int depth, String text) {
		for (int i = 0; i < depth; i++) {
			buf.append('\t');
		}
		appendln(buf, text);
	}

	/**
	 * The longest prefix whose encoding in the charset takes at most maxBytes, never splitting a
	 * character. A null charset means the default one.
	 */
	public static String cutByBytes(String str, int maxBytes, Charset charset) {
		if (charset == null) {
			charset = Charset.defaultCharset();
		}
		int bytes = 0;
		int i = 0;
		while (i < str.length()) {
			int next = str.offsetByCodePoints(i, 1);
			bytes += str.substring(i, next).getBytes(charset).length;
			if (bytes > maxBytes) {
				break;
			}
			i = next;
		}
		return str.substring(0, i);
	}

	/**
	 * @return the printStackTrace text of the throwable
	 */
	public static String getStackTraceString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
