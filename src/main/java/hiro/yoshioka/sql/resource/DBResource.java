/*
 * Base for every node in the database resource tree. Each node holds a parent link, a name, a
 * comment, optional Properties and a map of children whose keys are stored upper-cased, so
 * getResource and putResource ignore case. Name and comment lookups return "" for null, which lets
 * the search, prefix and formatting helpers work without null checks. Searches use a
 * case-insensitive regular expression over the name and the comment. Display helpers build "name
 * \"comment\"" or "name As \"comment\"", optionally cutting the comment by byte length.
 */
package hiro.yoshioka.sql.resource;

import hiro.yoshioka.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DBリソース
 *
 */
public abstract class DBResource implements IDBResource, Serializable {

    private static final long serialVersionUID = 9999521409956L;

    /**
     * Transient, so readObject has to rebuild it or it stays null after deserialization.
     */
    protected transient Log fLogger = LogFactory.getLog(getClass());

    protected IDBResource _parent;

    protected String name;

    protected String comment;

    /**
     * A LinkedHashMap keeps children in insertion order; setResources can replace it with any map,
     * and then that map's order applies.
     */
    protected Map<String, IDBResource> _children = new LinkedHashMap<String, IDBResource>();

    protected int fResouceKind;

    protected Properties fProperties;

    protected boolean valid = true;

    public DBResource(IDBResource parent) {
        this._parent = parent;
    }

    @Override
    public Properties getProperties() {
        return fProperties;
    }

    @Override
    public void setProperties(Properties value) {
        this.fProperties = value;
    }

    @Override
    public String getPropertyValue(String key) {
        // With no properties object at all, every key reads as ""; otherwise the looked-up value
        // goes through StringUtil.nvl.
        if (fProperties == null) {
            return "";
        }
        return StringUtil.nvl(fProperties.getProperty(key));
    }

    @Override
    public void setPropertyValue(String key, String val) {

        if (this.fProperties == null) {
            fProperties = new Properties();
        }
        fProperties.setProperty(key, val);
    }

    @Override
    public void slimUp() {
        System.out.println(this.getName() + "// slim up");
        // Empties the existing child map and Properties in place rather than replacing them, so
        // other holders of those objects see them emptied too.
        _children.clear();
        if (fProperties != null) {
            fProperties.clear();
        }
    }

    public IDBResource getChildAt(int index) {

        // Copies all child values into a new list on every call, so indexed access costs linear
        // time and follows the map's iteration order.
        return new ArrayList<IDBResource>(_children.values()).get(index);
    }

    @Override
    public int childrenNum() {
        return _children.size();
    }

    public boolean hasChildren() {
        if (_children.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public String getNameWithComment() {
        return getNameWithComment(null, 0);
    }

    @Override
    public String getNameWithComment(Charset charset, int maxColumnNameLen) {
        if (getComment().length() > 0) {
            // A limit of 0 or below keeps the whole comment, e.g. name "EMP_NO" with comment
            // "employee" gives EMP_NO "employee". A positive limit cuts the comment by bytes in
            // the given charset.
            if (maxColumnNameLen <= 0) {
                return String.format("%s \"%s\"", getName(), getComment());
            } else {
                return String.format(
                        "%s \"%s\"",
                        getName(),
                        StringUtil.cutByBytes(getComment(), maxColumnNameLen,
                                charset));
            }
        }

        return getName();
    }

    @Override
    public String getNameWithAsComment() {
        // Passes a null charset with limit 0, so the charset is never needed because the cutting
        // branch is skipped.
        return getNameWithAsComment(null, 0);
    }

    @Override
    public String getNameWithAsComment(Charset charset, int maxColumnNameLen) {

        // Same rules as getNameWithComment with " As " inserted, e.g. EMP_NO As "employee";
        // without a comment only the name is returned.
        if (getComment().length() > 0) {
            if (maxColumnNameLen <= 0) {
                return String.format("%s As \"%s\"", getName(), getComment());
            } else {
                return String.format(
                        "%s As \"%s\"",
                        getName(),
                        StringUtil.cutByBytes(getComment(), maxColumnNameLen,
                                charset));
            }
        }

        return getName();
    }

    @Override
    public String getUName() {
        return getName().toUpperCase();
    }

    @Override
    public boolean startsNameWith(String name) {
        // Both sides are upper-cased, so the prefix test ignores case, e.g. "emp" matches
        // "EMP_NO".
        return getUName().startsWith(name.toUpperCase());
    }

    @Override
    public boolean startsCommentWith(String comment) {
        return getUComment().startsWith(comment.toUpperCase());
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getComment() {
        return comment == null ? "" : comment;
    }

    @Override
    public String getUComment() {
        return getComment().toUpperCase();
    }

    /**
     * Deliberately left empty here, so a comment set through this method is dropped unless a
     * subclass overrides it.
     */
    @Override
    public void setComment(String str) {

    }

    @Override
    public DBRoot getRoot() {
        // Recurses up the parent chain until some ancestor's override answers; a node with no
        // parent yields null.
        IDBResource parent = getParent();
        if (parent == null) {
            return null;
        }
        return parent.getRoot();
    }

    @Override
    public IDBResource getParent() {
        return this._parent;
    }

    @Override
    public String getImageString() {
        return "\u211b";
    }

    @Override
    public IDBResource[] listArrayResources() {
        List<IDBResource> list = listResources();
        return list.toArray(new IDBResource[list.size()]);
    }

    public List<IDBResource> listResources() {
        // Returns a fresh copy, so callers can change the list without touching the children.
        ArrayList<IDBResource> list = new ArrayList<IDBResource>();
        list.addAll(_children.values());
        return list;
    }

    protected List<DBResource> listResources(String name) {

        List<DBResource> list = new ArrayList<DBResource>();
        IDBResource[] target = listArrayResources();

        for (int i = 0; i < target.length; i++) {
            // Assumes each child is a DBResource, since the cast would fail for any other
            // IDBResource.
            DBResource resource = (DBResource) target[i];

            if (resource.containKeyInNameOrComment(name)) {
                list.add(resource);
            }
        }
        return list;
    }

    /**
     * 名前が指定の文字列から始まるオブジェクトを返します
     *
     * @param startsWithWord
     */
    @Override
    public List<IDBResource> startsWithResourceLists(String startsWithWord) {

        ArrayList<IDBResource> list = new ArrayList<IDBResource>();
        IDBResource[] target = listArrayResources();

        for (int i = 0; i < target.length; i++) {
            IDBResource resource = target[i];

            // Compares upper-cased names with the upper-cased prefix, so the match ignores case
            // and an empty prefix returns every child.
            if (resource.getUName().startsWith(startsWithWord.toUpperCase())) {
                list.add(resource);
            }
        }
        return list;
    }

    protected boolean containKeyInNameOrComment(String keyword) {
        try {
            // The keyword is compiled as a regular expression, e.g. "ord.*id" finds "ORDER_ID"; a
            // keyword that is not a valid pattern throws, the exception is swallowed and the
            // result is false.
            Pattern pattern_1 = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
            Matcher matcher_name = pattern_1.matcher(getName());
            Matcher matcher_comment = pattern_1.matcher(getComment());

            if (matcher_name.find() || matcher_comment.find()) {
                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    @Override
    public void setResources(Map<String, IDBResource> map) {
        this._children = map;
    }

    @Override
    public IDBResource getResource(String key) {
        // Keys are upper-cased on both put and get, so putResource("emp", r) is found by
        // getResource("Emp"); a null key returns null.
        return key == null ? null : _children.get(key.toUpperCase());
    }

    @Override
    public void putResource(String key, IDBResource resource) {
        _children.put(key.toUpperCase(), resource);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append(" UNAME[").append(getUName());
        buf.append("] ChildNum:");
        buf.append(_children.size());

        return buf.toString();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        ois.defaultReadObject();
        // Restores the transient logger that default deserialization leaves null.
        fLogger = LogFactory.getLog(getClass());
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public static transient Object image;

    @Override
    public Object getImage() {
        return image;
    }

    @Override
    public int hashCode() {
        // Combines class name and name, so two nodes of the same class with the same name hash
        // alike, and a null name hashes like "".
        return (getClass().getName() + getName()).hashCode();
    }

}
