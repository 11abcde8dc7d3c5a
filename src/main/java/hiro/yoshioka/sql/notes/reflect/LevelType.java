/*
 * Enumerates access levels, each pairing a numeric id with a display name. The ordinary levels use
 * ids 0 through 6, ACL_MAX_ROLES uses 80, and UNKOWN holds a sentinel id.
 */
package hiro.yoshioka.sql.notes.reflect;

public enum LevelType {
  LEVEL_NOACCESS(0, "\ufffd\u0202\ufffd"),
  LEVEL_DEPOSITOR(1, "\ufffd\ufffd\ufffde\ufffd\ufffd"),
  LEVEL_READER(2, "\ufffd\u01ce\ufffd"),
  LEVEL_AUTHOR(3, "\ufffd\uc42c\ufffd\ufffd"),
  LEVEL_EDITOR(4, "\ufffd\u048fW\ufffd\ufffd"),
  LEVEL_DESIGNER(5, "\ufffd\u074cv\ufffd\ufffd"),
  LEVEL_MANAGER(6, "\ufffd\u01d7\ufffd\ufffd\ufffd"),
  ACL_MAX_ROLES(80, "\ufffd\ufffd\ufffd\u0743O\ufffd\ufffd\ufffd[\ufffdv"),
  UNKOWN(-999999, "\ufffds\ufffd\ufffd");

  private String name;
  private int typeId;

  private LevelType(int id, String name) {
    this.typeId = id;
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Scans values() in declaration order and returns the constant whose id equals the argument; no
   * two constants share an id, so an id such as 7 matches none and yields UNKOWN.
   */
  public static LevelType parse(int id) {
    for (LevelType target : values()) {
      if (target.typeId == id) {
        return target;
      }
    }

    return UNKOWN;
  }

  public int getTypeId() {
    return typeId;
  }
}
