package hiro.yoshioka.sql.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What the comments of a statement say. Interceptor scripts see it as CI.
 */
public class CommentInfo {

	/** The interceptor script names, relative to the script folder. */
	public List<String> interceptorsList = new ArrayList<String>();
}
