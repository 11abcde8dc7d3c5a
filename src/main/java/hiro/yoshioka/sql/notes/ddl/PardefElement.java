/*
 * Abstract serializable base for elements that render as HTML from a ResultSetDataHolder and an
 * int, keeping a text value set through setCharactor.
 */
package hiro.yoshioka.sql.notes.ddl;

import hiro.yoshioka.sdh.ResultSetDataHolder;

import java.io.Serializable;

public abstract class PardefElement implements Serializable {
  private static final long serialVersionUID = 5134968253707822866L;
  String charactors;

  public PardefElement() {
    super();
  }

  public abstract String toHtmlString(ResultSetDataHolder dh, int num);

  public void setCharactor(String charctors) {
    this.charactors = charctors;
  }

}
