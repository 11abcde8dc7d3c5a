package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;

/**
 * The access control list of a Notes database.
 */
public class WolfACL extends WolfObject {

	public WolfACL(ClassManager classManager, Object acl) {
		super(classManager, acl);
	}

	/**
	 * @return an HTML table of the entries: name, access level, user type and roles
	 */
	public String toHtmlString() throws IllegalAccessException, InvocationTargetException {
		StringBuilder buf = new StringBuilder("<table>");
		for (Object entry = invoke("getFirstEntry"); entry != null; entry = invoke(
				"getNextEntry", entry)) {
			WolfObject e = new WolfObject(fClassManager, entry);
			buf.append("<tr><td>").append(e.invokeString("getName")).append("</td><td>")
					.append(LevelType.parse((Integer) e.invoke("getLevel")).getName())
					.append("</td><td>")
					.append(UserType.parse((Integer) e.invoke("getUserType")).getName())
					.append("</td><td>").append(e.invokeStrings("getRoles")).append("</td></tr>");
		}
		return buf.append("</table>").toString();
	}
}
