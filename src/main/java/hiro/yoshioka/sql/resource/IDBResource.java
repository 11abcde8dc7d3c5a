/*
 * Declares the operations of every node in the captured database tree: properties, names and
 * comments in plain and formatted forms, parent and root links, child lookup and listing, a
 * validity flag and a search match.
 */
package hiro.yoshioka.sql.resource;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A node of the captured database tree: the root, schemas, tables, columns and the rest.
 */
public interface IDBResource {

	Properties getProperties();

	void setProperties(Properties value);

	String getPropertyValue(String key);

	void setPropertyValue(String key, String val);

	void slimUp();

	int childrenNum();

	String getName();

	String getNameWithComment();

	String getNameWithComment(Charset charset, int maxColumnNameLen);

	String getNameWithAsComment();

	String getNameWithAsComment(Charset charset, int maxColumnNameLen);

	String getUName();

	boolean startsNameWith(String name);

	boolean startsCommentWith(String comment);

	void setName(String name);

	String getComment();

	String getUComment();

	void setComment(String str);

	DBRoot getRoot();

	/**
	 * IDBColumn.compareTo follows this upward until it reaches null.
	 */
	IDBResource getParent();

	String getImageString();

	IDBResource[] listArrayResources();

	List<IDBResource> startsWithResourceLists(String startsWithWord);

	void setResources(Map<String, IDBResource> map);

	/**
	 * DBRoot.getTable and getColumn treat a null result as "not found".
	 */
	IDBResource getResource(String key);

	/**
	 * DBSchema.putTable and DBIndexRoot.putIndex key each child by its getName, so a second child
	 * with the same name goes under the key of the first.
	 */
	void putResource(String key, IDBResource resource);

	boolean isValid();

	void setValid(boolean valid);

	Object getImage();

	/**
	 * 検索キーに該当するか？
	 */
	boolean contain(String name);
}
