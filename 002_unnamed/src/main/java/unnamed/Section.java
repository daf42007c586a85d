/*
 * Tree node for a timestamped entry with an optional title and a flag. The TxNode constructor
 * reads these values and builds one child Section per child node, recursing through the whole
 * tree. The no-argument constructor leaves every field at its default.
 */
package unnamed;

import java.util.Vector;

final public class Section { public long timestamp; public String title; public boolean flagged; public Vector children = null;
  public Section() {}
  public final String getLabel() { return title; }
  public final Vector getChildren() { return children; }
  public final long getTimestamp() { return timestamp; }
  public final boolean isFlagged() { return flagged; }
  public Section(TxNode node) {
    timestamp = node.getValue(1); node.getValue(3);
    if (node.getValueCount() > 4) node.getValue(4);
    // The entry is flagged only when a fifth value exists and equals 3.
    flagged = (node.getValueCount() > 4 && node.getValue(4) == 3L);
    title = (node.getMessageCount() > 0) ? node.getMessage(0) : null;
    if (node.getChildCount() > 0) { children = new Vector(); for (int i = 0; i < node.getChildCount(); i++) children.addElement(new Section(node.getChild(i))); }
  }
}
