/*
 * Pairs a fixed bind index with a BindObject value, which may be set later or replaced.
 */
package hiro.yoshioka.sql.params;

import hiro.yoshioka.sql.util.BindObject;

public class Parameter {
  public final int index;
  public BindObject value;

  public Parameter(int index) {
    this.index = index;
  }

  public Parameter(int index, BindObject value) {
    this(index);
    this.value = value;
  }

}
