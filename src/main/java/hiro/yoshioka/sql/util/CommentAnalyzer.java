package hiro.yoshioka.sql.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the comments of a statement. Interceptor scripts are named in a comment as
 * <code>@interceptor a.js,b.js</code>, in /* *&#47; or after --.
 */
public class CommentAnalyzer {

	private static final Pattern COMMENT = Pattern.compile("/\\*(.*?)\\*/|--([^\\r\\n]*)",
			Pattern.DOTALL);

	private static final Pattern INTERCEPTOR = Pattern.compile("@interceptor\\s+([^\\r\\n]+)");

	/**
	 * @return the comment information, or null for a null statement
	 */
	public static CommentInfo parse(String sql) {
		if (sql == null) {
			return null;
		}
		CommentInfo info = new CommentInfo();
		Matcher comment = COMMENT.matcher(sql);
		while (comment.find()) {
			String text = comment.group(1) != null ? comment.group(1) : comment.group(2);
			Matcher interceptor = INTERCEPTOR.matcher(text);
			while (interceptor.find()) {
				for (String name : interceptor.group(1).split("[,\\s]+")) {
					if (name.length() > 0) {
						info.interceptorsList.add(name);
					}
				}
			}
		}
		return info;
	}
}
