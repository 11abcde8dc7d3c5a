/*
 * Enumerates user kinds, each pairing a numeric id with a display name. Ids 0 through 5 are the
 * real kinds, and UNKOWN holds a sentinel id.
 */
package hiro.yoshioka.sql.notes.reflect;

public enum UserType {
  TYPE_MIXED_GROUP(3, "\ufffd\ufffd\ufffd\u0743O\ufffd\ufffd\ufffd[\ufffdv"),
  TYPE_PERSON(1, "\ufffd\ufffd\ufffd[\ufffdU\ufffd["),
  TYPE_PERSON_GROUP(4, "\ufffd\ufffd\ufffd[\ufffdU\ufffd[\ufffdO\ufffd\ufffd\ufffd[\ufffdv"),
  TYPE_SERVER(2, "\ufffdT\ufffd[\ufffdo\ufffd["),
  TYPE_SERVER_GROUP(5, "\ufffdT\ufffd[\ufffdo\ufffd[\ufffdO\ufffd\ufffd\ufffd[\ufffdv"),
  TYPE_UNSPECIFIED(0, "\ufffdw\ufffd\ufffd\u0202\ufffd"),
  UNKOWN(-99999999, "\ufffds\ufffd\ufffd");

  private String name;
  private int typeId;

  private UserType(int id, String name) {
    this.typeId = id;
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Linear search over values() comparing typeId; an id outside 0 to 5, for example 6, returns
   * UNKOWN rather than null.
   */
  public static UserType parse(int id) {
    for (UserType target : values()) {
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
