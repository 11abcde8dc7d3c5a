/*
 * Holds the settings for one database connection inside a Properties map: host, driver, URL and
 * display text as string properties; credentials, Mongo options, row limit and regex sets as
 * object entries. Plain fields carry the capture flags, the filter mode and an optional DBRoot.
 * isCapturingTarget combines the filter mode with the catalog, file path and title regex sets to
 * decide which names are captured. Identity rests on the creation timestamp alone: equals and
 * hashCode use it. Custom serialization resets the connected flag and keeps DBRoot out of the
 * stream unless asked.
 */
package hiro.yoshioka.sql.params;

import com.mongodb.MongoOptions;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Non-string values are stored with put, so getProperty on those keys returns null; the typed
 * getters cast them back from get.
 */
public class ConnectionProperties extends Properties implements Serializable, Cloneable {
  public static final String ADMIN_AUTHENTICATE = "admin";
  public static final String MONGO_OPTIONS = "MONGO_OPTIONS";
  /** サーバURL */
  public static final String HOST = "HOST";
  /** JDBC DRIVER MANAGER NAME */
  public static final String DRIVER_NAME = "DRIVER_NAME";
  /** JDBC DRIVER REGSTED PATH FOR CLASSPATH */
  public static final String DRIVER_FILE_PATH = "DRIVER_FILE_PATH";
  /** 表示文字列 */
  public static final String DISPLAY = "DISPLAY";
  /** ポート */
  public static final String PORT = "PORT";
  /** リレーショナルデータベース URL */
  public static final String URL = "url";
  public static final String INTERNAEL_LOGIN = "INTERNAEL_LOGIN";
  public static final String MAX_ROW_NUM = "MAX_ROW_NUM";
  public static final String DBMS = "DBMS";
  /**
   * Written to the stream only when doSerializableDBRoot is true; see writeObject.
   */
  private DBRoot root;
  private boolean doSerializableDBRoot;
  private boolean captureWithViewInfo;
  private boolean captureWithColumnInfo;
  private boolean captureWithDDL;
  // FILTER RULE
  private DBResourceCapturingFilter capturingFilter = DBResourceCapturingFilter.NOTHING;
  /**
   * Map keys whose values are TreeSet<String> of patterns, created by addRegrex on first use and
   * read back through getRegrexSet.
   */
  private static final String CATALOG_REGREX = "CATALOG_REGREX";
  private static final String TITLE_REGREX = "TITLE_REGREX";
  private static final String FILEPATH_REGREX = "FILEPATH_REGREX";
  // 接続が完了後 DBリソースを取得する。
  private boolean captureResourceAfterTheConnectProcess;
  /**
   * Transient, and readObject sets it to false, so a deserialized copy never reports a live
   * connection.
   */
  private transient boolean connected;
  private int recursiveSearchDepth;
  /**
   * Creation time in milliseconds; equals and hashCode compare only this, not the map contents.
   */
  private long created = System.currentTimeMillis();

  /**
   * @return the captureWithColumnInfo
   */
  public boolean isCaptureWithColumnInfo() {
    return captureWithColumnInfo;
  }

  /**
   * カラム情報を取得する。
   * 
   * @param captureWithColumnInfo
   *          the captureWithColumnInfo to set
   */
  public void setCaptureWithColumnInfo(boolean captureWithColumnInfo) {
    this.captureWithColumnInfo = captureWithColumnInfo;
  }

  /**
   * @return the captureResourceAfterTheConnectProcess
   */
  public boolean isCaptureResourceAfterTheConnectProcess() {
    return captureResourceAfterTheConnectProcess;
  }

  /**
   * @param captureResourceAfterTheConnectProcess
   *          the captureResourceAfterTheConnectProcess to set
   */
  public void setCaptureResourceAfterTheConnectProcess(boolean captureResourceAfterTheConnectProcess) {
    this.captureResourceAfterTheConnectProcess = captureResourceAfterTheConnectProcess;
  }

  public boolean isCaptureWithViewInfo() {
    return captureWithViewInfo;
  }

  public void setCaptureWithViewInfo(boolean captureWithViewInfo) {
    this.captureWithViewInfo = captureWithViewInfo;
  }

  /**
   * DDLを取得させるか否か 処理が重たくなるのを防止させるための項目。
   * 
   * @param captureWithDDL
   *          DDLを取得させるか否か
   * @see #isCaptureWithColumnInfo()
   */
  public void setCaptureWithDDL(boolean captureWithDDL) {
    this.captureWithDDL = captureWithDDL;
  }

  /**
   * DDLを取得させるか否か 処理が重たくなるのを防止させるための項目。
   * 
   * @return DDLを取得させるか否か
   * @see #isCaptureWithColumnInfo()
   */
  public boolean isCaptureWithDDL() {
    return captureWithDDL;
  }

  public boolean isSerializableDBRoot() {
    return doSerializableDBRoot;
  }

  public void setSerializableDBRoot(boolean serializableDBRoot) {
    this.doSerializableDBRoot = serializableDBRoot;
  }

  public void setAdminAuthenticate(String user, String pass) {
    // The key "admin" is also passed as the DBUserPass database name.
    put(ADMIN_AUTHENTICATE, new DBUserPass(ADMIN_AUTHENTICATE, user, pass));
  }

  public void setAuthenticate(DBUserPass dup) {
    // Stored under the literal key "Authenticate", which getAuthenticate reads back with a cast.
    this.put("Authenticate", dup);
  }

  public void setAuthenticate(String dbName, String user, String pass) {
    setAuthenticate(new DBUserPass(dbName, user, pass));
  }

  public DBUserPass getAuthenticate() {
    return (DBUserPass) this.get("Authenticate");
  }

  public void setHost(String host) {
    setProperty(HOST, host);
  }

  public DBUserPass getAdminAuthenticate() {
    return (DBUserPass) this.get(ADMIN_AUTHENTICATE);
  }

  public String getHost() {
    return StringUtil.nvl(getProperty(HOST));
  }

  public void setMongoOptions(MongoOptions options) {
    put(MONGO_OPTIONS, options);
  }

  public void setDisplayString(String displayString) {
    setProperty(DISPLAY, displayString);
  }

  public String getDisplayString() {
    return StringUtil.nvl(getProperty(DISPLAY));
  }

  public void setURLString(String url) {
    setProperty(URL, url);
  }

  public String getURLString() {
    return StringUtil.nvl(getProperty(URL));
  }

  public void setDriverName(String driverName) {
    setProperty(DRIVER_NAME, driverName);
  }

  public String getDriverName() {
    return StringUtil.nvl(getProperty(DRIVER_NAME));
  }

  public void setDriverFilePath(String driverFilePath) {
    setProperty(DRIVER_FILE_PATH, driverFilePath);
  }

  public String getDriverFilePath() {
    return StringUtil.nvl(getProperty(DRIVER_FILE_PATH));
  }

  public MongoOptions getMongoOptions() {
    return (MongoOptions) get(MONGO_OPTIONS);
  }

  public void setDBRoot(DBRoot root) {
    this.root = root;
  }

  public DBRoot getDBRoot() {
    return this.root;
  }

  @Override
  public  synchronized String toString() {
    return "Fielter[" //
        + getCapturingFilter() //
        + "] TITLE_REX["//
        + getTitleRegres() //
        + "]" + super.toString() + " :DBRoot (" + (root != null) + ")";
  }

  @Override
  public  synchronized Object clone() {
    // Hashtable.clone copies the map shallowly, so the copy shares the regex sets, DBUserPass and
    // DBRoot objects; created is copied too, so the clone equals the original.
    return super.clone();
  }

  @Override
  public synchronized int hashCode() {
    // Narrows the creation timestamp to int, matching equals, which also looks only at created.
    return (int) created;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public void setRecursiveSearchDepth(int recursiveSearchDepth) {
    this.recursiveSearchDepth = recursiveSearchDepth;
  }

  public int getRecursiveSearchDepth() {
    return this.recursiveSearchDepth;
  }

  public boolean isOnlyConnectedUserInfo() {
    // True only when the filter is MATCHES and the catalog set holds exactly one pattern equal to
    // the authenticated user name, ignoring case. The pattern is compared as text, not as a regex:
    // {"SCOTT"} with user "scott" gives true. Reaching that comparison expects an Authenticate
    // entry to be stored.
    if (DBResourceCapturingFilter.MATCHES.equals(getCapturingFilter())) {
      Set<String> set = getCalalogRegrex();
      if (set.size() == 1) {
        Iterator<String> i = set.iterator();
        if (i.hasNext()) {
          String s = i.next();
          return s.equalsIgnoreCase(getAuthenticate().user);
        }
      }
    }

    return false;
  }

  @Override
  public synchronized boolean equals(Object o) {
    // Two instances are equal exactly when their created timestamps match, whatever their
    // properties hold.
    if (o instanceof ConnectionProperties) {
      if (created == ((ConnectionProperties) o).created) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  public long getCreated() {
    return this.created;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Restores the non-transient fields, then clears connected so the stream never carries a
    // connection state.
    in.defaultReadObject();
    connected = false;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Root is left out of the stream unless doSerializableDBRoot is set; the live object keeps it.
    DBRoot keep = root;
    if (!doSerializableDBRoot) {
      this.root = null;
    }
    // defaultWriteObject writes only this subclass's fields, so root goes out as null when
    // cleared. The map entries are written by Hashtable's own serialization.
    out.defaultWriteObject();
    this.root = keep;
  }

  /**
   * Builds the user, password and url entries for a JDBC connect from the Authenticate entry and
   * the url property. It expects setAuthenticate to have been called first.
   */
  public Properties getRelationalDBConnectionProperties() {
    Properties p = new Properties();
    DBUserPass dup = getAuthenticate();
    p.setProperty("user", dup.user);
    p.setProperty("password", dup.pass);
    p.setProperty("url", getURLString());
    return p;
  }

  public DBResourceCapturingFilter getCapturingFilter() {
    return capturingFilter;
  }

  public void setCapturingFilter(DBResourceCapturingFilter capturingFilter) {
    this.capturingFilter = capturingFilter;
    // Switching to NOTHING also drops all three regex sets, so a later switch to IGNORE or MATCHES
    // starts with no patterns; the other modes keep them.
    if (capturingFilter == DBResourceCapturingFilter.NOTHING) {
      remove(CATALOG_REGREX);
      remove(FILEPATH_REGREX);
      remove(TITLE_REGREX);
    }
  }

  public Set<String> getCalalogRegrex() {
    return getRegrexSet(CATALOG_REGREX);
  }

  public Set<String> getFilePathRegrex() {
    return getRegrexSet(FILEPATH_REGREX);
  }

  public Set<String> getTitleRegres() {
    return getRegrexSet(TITLE_REGREX);
  }

  public void addCalalogRegrex(String matchingString) {
    addRegrex(matchingString, CATALOG_REGREX);
  }

  public void addFilePathRegrex(String matchingString) {
    addRegrex(matchingString, FILEPATH_REGREX);
  }

  public void addTitleRegrex(String matchingString) {
    addRegrex(matchingString, TITLE_REGREX);
  }

  private Set<String> getRegrexSet(String key) {
    // Returns the stored set itself, so the public getters see later additions; an absent key
    // gives the shared immutable empty set.
    Set<String> ret = (Set<String>) get(key);
    if (ret == null) {
      return (Set<String>) Collections.EMPTY_SET;
    }
    return ret;
  }

  private void addRegrex(String matchingString, String key) {
    // Patterns that StringUtil.isEmpty rejects are skipped. The TreeSet keeps patterns sorted and
    // ignores a duplicate add.
    if (StringUtil.isEmpty(matchingString)) {
      return;
    }

    Set<String> ret = (Set<String>) get(key);
    if (ret == null) {
      ret = new TreeSet<String>();
      put(key, ret);
    }
    ret.add(matchingString);
  }

  public void setMaxRowNum(int rownum) {
    // Autoboxed to Integer, which getMaxRowNum casts back.
    put(MAX_ROW_NUM, rownum);
  }

  public int getMaxRowNum() {
    Integer max = (Integer) get(MAX_ROW_NUM);
    // Without a stored value the limit defaults to 100.
    if (max == null) {
      return 100;
    }

    return max;
  }

  /**
   * 編集対象とするかの判断をおこなう。
   * 
   * @param categoriesOrSchemaName
   *          カテゴリまたはスキーマ
   * @return 編集対象フラグ
   */
  public boolean isCapturingTarget(String categoriesOrSchemaName) {
    boolean targetFlag;// 編集対象フラグ
    // String.matches must match the whole name. Under IGNORE, pattern "SYS.*" excludes "SYSTEM"
    // but not "MYSYS", and an empty name stays a target.
    switch (getCapturingFilter()) {
    case NOTHING: {
      targetFlag = true;
    }
      break;
    case IGNORE: {
      targetFlag = true;
      if (!StringUtil.isEmpty(categoriesOrSchemaName)) {
        Set<String> set = getCalalogRegrex();
        for (String ignore : set) {
          if (categoriesOrSchemaName.matches(ignore)) {
            targetFlag = false;
            break;
          }
        }
      }
    }
      break;
    case MATCHES: {
      // An empty name or an empty catalog set counts as a target here; otherwise some pattern must
      // match the whole name.
      targetFlag = isAnyMatch(categoriesOrSchemaName, getCalalogRegrex());
    }
      break;
    default:
      targetFlag = true;
    }
    return targetFlag;
  }

  /**
   * 編集対象とするかの判断をおこなう。
   * 
   * @param categories
   *          カテゴリ
   * @param filePath
   *          ファイルパス
   * @param title
   *          タイトル
   * @return 編集対象フラグ
   */
  public boolean isCapturingTarget(String categories, String filePath, String title) {
    boolean targetFlag;// 編集対象フラグ
    // IGNORE checks categories, then file path, then title, and stops at the first exclusion.
    // MATCHES requires all three checks to pass: with title set {"A.*"} and title "B" the result
    // is false even if the category matches.
    switch (getCapturingFilter()) {
    case NOTHING: {
      targetFlag = true;
    }
      break;
    case IGNORE: {
      targetFlag = true;
      // categories
      if (!StringUtil.isEmpty(categories)) {
        Set<String> set = getCalalogRegrex();
        for (String ignore : set) {
          if (categories.matches(ignore)) {
            targetFlag = false;
            break;
          }
        }
      }
      // FILE PATH
      if (targetFlag && !StringUtil.isEmpty(filePath)) {
        Set<String> set = getFilePathRegrex();
        for (String ignore : set) {
          if (filePath.matches(ignore)) {
            targetFlag = false;
            break;
          }
        }
      }
      // TITLE
      if (targetFlag && !StringUtil.isEmpty(title)) {
        Set<String> set = getTitleRegres();
        for (String ignore : set) {
          if (title.matches(ignore)) {
            targetFlag = false;
            break;
          }
        }
      }
    }
      break;
    case MATCHES: {
      targetFlag = isAnyMatch(categories, getCalalogRegrex()) && isAnyMatch(filePath, getFilePathRegrex())
          && isAnyMatch(title, getTitleRegres());
    }
      break;
    default:
      targetFlag = true;
    }
    return targetFlag;
  }

  /**
   * いずれかの正規表現に一致するかを判定する。検査対象またはルール群が空なら一致とみなす。
   * 
   * @param compareTarget
   *          検査対象
   * @param matchSet
   *          実行ルール群
   * @return boolean
   */
  private boolean isAnyMatch(String compareTarget, Set<String> matchSet) {
    if (StringUtil.isEmpty(compareTarget)) {
      return true;
    }
    if (matchSet.size() == 0) {
      return true;
    }

    Iterator<String> i = matchSet.iterator();
    String ok;
    while (i.hasNext()) {
      ok = i.next();
      // String.matches anchors to the whole string, so "ab" does not match pattern "a"; a
      // malformed pattern throws PatternSyntaxException.
      if (compareTarget.matches(ok)) {
        return true;
      }
    }

    return false;
  }

  public DatabaseType getDatabaseType() {
    // The type comes from passing the driver name to DatabaseType.parse.
    return DatabaseType.parse(this.getDriverName());
  }
}
