/*
 * Untyped list that carries the dragged rows' items between tables.
 */
package unnamed;

import java.util.ArrayList;

public class RowList extends ArrayList {
  public RowList() {
    super();
  }
}
