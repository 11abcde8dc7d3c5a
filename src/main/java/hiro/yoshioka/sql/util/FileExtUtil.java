package hiro.yoshioka.sql.util;

/**
 * Guesses a file's extension from its first bytes.
 */
public class FileExtUtil {

	/**
	 * Only the ASCII parts of the magic numbers are compared, since the head was decoded with the
	 * default charset. OLE2 files (xls, doc, ppt) give null, so that the caller probes them.
	 *
	 * @param head the first bytes of the file as a String
	 * @return the extension without a dot, or null when unknown
	 */
	public static String getExt(String head) {
		if (head.startsWith("GIF8")) {
			return "gif";
		}
		if (head.startsWith("PNG", 1)) {
			return "png";
		}
		if (head.startsWith("JFIF", 6) || head.startsWith("Exif", 6)) {
			return "jpg";
		}
		if (head.startsWith("%PDF")) {
			return "pdf";
		}
		if (head.startsWith("PK\u0003\u0004")) {
			return "zip";
		}
		if (head.startsWith("BM")) {
			return "bmp";
		}
		if (head.startsWith("II*\u0000") || head.startsWith("MM\u0000*")) {
			return "tif";
		}
		if (head.startsWith("{\\rtf")) {
			return "rtf";
		}
		if (head.startsWith("<?xml")) {
			return "xml";
		}
		if (head.regionMatches(true, 0, "<html", 0, 5)) {
			return "html";
		}
		return null;
	}
}
