/*
 * Encodes outgoing requests as TxNode trees and decodes the server's reply into public fields.
 * Each send method packs string arguments and element nodes and passes them to the inherited
 * sendRequest or sendCommand under a numeric command code. process walks the reply's children,
 * recording each child's command and result code. It fills the fields that belong to the first
 * recognised command and then stops. Callers read the fields after process returns, and reset
 * clears the parsed ranges, lists and name between requests.
 */
package unnamed;

import java.util.Vector;

public final class CommandEncoder extends ServerRequest {
  /**
   * Child elements of a command 13 or 15 reply with code 64, rebuilt by parseSettings only when
   * that reply has children.
   */
  public Vector entries;
  /**
   * Message strings of that same reply, rebuilt only when it has messages.
   */
  public Vector values;
  public String name;
  public int flags = 0;
  /**
   * Id, flags, elements and strings read from the reply sub-node tagged 112; -1 and null mean none
   * has been parsed since reset.
   */
  public long firstId = -1;
  public Element[] firstItems;
  public String[] firstValues;
  public int secondFlags = 0;
  /**
   * Same as the first group, taken from the sub-node tagged 111.
   */
  public long secondId = -1;
  public Element[] secondItems;
  public String[] secondValues;
  public Vector types19;
  public Vector types20;
  public Vector items61;
  public Vector items62;
  /**
   * Both sizes are parsed from the first two messages of a command 211 reply with code 64.
   */
  public int sizeX = 0;
  public int sizeY = 0;
  public String label2 = "";
  public Vector notes;

  public CommandEncoder(SettingsStore controller, AppInfo factory) {
    super(controller, factory);
  }

  public final void reset() {
    super.reset();
    name = null;
    entries = null;
    values = null;
    types19 = null;
    types20 = null;
    imageBytes = null;
    geometry = null;
    flags = 0;
    firstId = -1;
    firstItems = null;
    firstValues = null;
    secondFlags = 0;
    secondId = -1;
    secondItems = null;
    secondValues = null;
  }

  /**
   * The boolean travels as the string argument "1" or "0" next to the element's node under command
   * 13.
   */
  public final void sendFlag(Element element, boolean flag) {
    TxNode[] nodes = { element.toNode() };
    String[] args = null;
    if (flag)
      { args = new String[]{ "1" }; }
     else
      { args = new String[]{ "0" }; }
    sendRequest(13, args, nodes, null, 0);
  }

  /**
   * Sends two nodes tagged 112 and 111 under command 60, laid out the way dispatchItems reads a
   * command 60 reply back.
   */
  public final void sendRanges(long firstId, Vector firstElements, Vector firstStrings, Vector firstItemList, long secondId, Vector secondElements, Vector secondStrings, Vector secondItemList) {
    TxNode node1 = buildNode(112, firstId, firstElements, firstItemList, firstStrings);
    TxNode node2 = buildNode(111, secondId, secondElements, secondItemList, secondStrings);
    sendRequest(60, null, new TxNode[]{node1, node2}, null, 0);
  }

  /**
   * The flag picks command 20 or 19, and process stores the matching reply in types20 or types19.
   */
  public final void sendStatus(String name, int value, String detail, boolean flag) {
    String[] args = { name, String.valueOf(value), detail };
    ServerRequest.flushCache();
    if (flag)
      { sendRequest(20, args, null, null, 0); }
     else
      { sendRequest(19, args, null, null, 0); }
  }

  public final void sendName(String name) {
    // A null or empty name sends command 211 with no arguments instead of an empty argument.
    if (name == null || name.length() == 0) {
      sendCommand(211, (String[])null);
    } else {
      sendRequest(211, new String[]{ name }, null, null, 0);
    }
  }

  public final void sendClear() {
    sendCommand(213, (String[])null);
  }

  public final void sendPair(Element first, Element second) {
    // The second element's node is sent ahead of the first's.
    sendRequest(212, null, new TxNode[]{ second.toNode(), first.toNode() }, null, 0);
  }

  public final int process(TxNode root, TxNode other) {
    // A null root returns 5 and leaves every field untouched.
    if (root == null) { return 5; }
    int count = root.getChildCount();
    if (count > 0) {
      // Children with an unknown command only update command and resultCode, so the returned code
      // is that of the last child looked at. For example, children (999, 1) then (211, 64) read
      // the size fields and return 64.
      for (int i = 0; i < count; i++) {
        TxNode child = root.getChild(i);
        int cmd = child.getSecondValue();
        int code = child.getThirdValue();
        super.command = cmd;
        resultCode = code;
        // On any command, code 65 with at least one message copies the first message into name.
        readTitle(code, child);
        if (cmd == 60) {
          if (code == 64) {
            dispatchItems(child);
          }
          break;
        } else if (cmd == 61) {
          items61 = new Vector();
          collectItems(code, child, items61);
          break;
        } else if (cmd == 62) {
          items62 = new Vector();
          collectItems(code, child, items62);
          break;
        } else if (cmd == 19) {
          types19 = new Vector();
          collectItems(code, child, types19);
          break;
        } else if (cmd == 20) {
          types20 = new Vector();
          collectItems(code, child, types20);
          break;
        } else if (cmd == 322) {
          applyGeometry(code, child);
          break;
        } else if (cmd == 211) {
          if (code == 64) {
            readSize(child);
          } else {
            name = child.getMessage(0);
          }
          break;
        } else if (cmd == 213) {
          if (code == 64) {
            label2 = child.getMessage(0);
          } else {
            label2 = child.getMessage(0);
          }
          break;
        } else if (cmd == 13 || cmd == 15) {
          if (code == 64) {
            parseSettings(child);
          }
          break;
        } else if (cmd == 212) {
          if (code == 64) {
            readNotes(child);
          }
          break;
        }
      }
    }
    return resultCode;
  }

  /**
   * Values are written as code then id, followed by optional children tagged 103 for elements, 105
   * for the item list and 104 for strings.
   */
  private TxNode buildNode(int code, long id, Vector elements, Vector itemList, Vector strings) {
    TxNode node = new TxNode();
    node.setValue(code);
    node.setValue(id);
    addItemsTo(elements, node, 103);
    addItemsTo(itemList, node, 105);
    addStringsTo(strings, node);
    return node;
  }

  private static void addItemsTo(Vector elements, TxNode node, int tag) {
    // A null or empty vector adds no child, so its tag is absent from the node.
    if (elements != null) {
      if (elements.size() > 0) {
        TxNode child = new TxNode();
        node.addChild(child);
        child.setValue(tag);
        for (int i = 0; i < elements.size(); i++) {
          Element elem = (Element)elements.elementAt(i);
          child.addChild(elem.toNode());
        }
      }
    }
  }

  private static void addStringsTo(Vector strings, TxNode node) {
    if (strings != null) {
      if (strings.size() > 0) {
        TxNode child = new TxNode();
        node.addChild(child);
        child.setValue(104);
        for (int i = 0; i < strings.size(); i++) {
          String s = (String)strings.elementAt(i);
          child.addMessage(s);
        }
      }
    }
  }

  private void setFirst(long firstId, int flags, Element[] firstItems, String[] firstValues) {
    this.firstId = firstId;
    this.flags = flags;
    this.firstItems = firstItems;
    this.firstValues = firstValues;
  }

  private void setSecond(long secondId, int secondFlags, Element[] secondItems, String[] secondValues) {
    this.secondId = secondId;
    this.secondFlags = secondFlags;
    this.secondItems = secondItems;
    this.secondValues = secondValues;
  }

  private void readTitle(int resultCode, TxNode node) {
    if (resultCode == 65 && node.getMessageCount() > 0) {
      name = node.getMessage(0);
    }
  }

  private static void collectItems(int code, TxNode node, Vector vector) {
    // Only code 64 adds anything; callers pass a new Vector, so the previous list is replaced even
    // when nothing is added.
    if (code != 64) { return; }
    int count = node.getChildCount();
    if (count <= 0) { return; }
    for (int i = 0; i < count; i++) {
      TxNode child = node.getChild(i);
      Element elem = Element.fromNode(child);
      vector.addElement(elem);
    }
  }

  private void parseSettings(TxNode node) {
    // Fields keep their earlier contents when the node has no children or no messages.
    if (node.getValueCount() > 3) {
      node.getValue(3);
    }
    int childCount = node.getChildCount();
    if (childCount > 0) {
      entries = new Vector();
      collectItems(64, node, entries);
    }
    int msgCount = node.getMessageCount();
    if (msgCount > 0) {
      values = new Vector();
      for (int i = 0; i < msgCount; i++) {
        String msg = node.getMessage(i);
        values.addElement(msg);
      }
    }
  }

  private void dispatchItems(TxNode node) {
    int count = node.getChildCount();
    if (count <= 0) { return; }
    for (int i = 0; i < count; i++) {
      TxNode child = node.getChild(i);
      // Null children or ones with fewer than three values are skipped, because values 0, 1 and 2
      // hold tag, id and flags.
      if (child == null || child.getValueCount() <= 2) { continue; }
      int tag = (int)child.getValue(0);
      long sub = child.getValue(1);
      int flags = (int)child.getValue(2);
      Element[] elements = null;
      String[] strings = null;
      int childCount = child.getChildCount();
      if (childCount > 0) {
        for (int j = 0; j < childCount; j++) {
          TxNode subChild = child.getChild(j);
          if (subChild.getValueCount() > 0) {
            int subTag = (int)subChild.getValue(0);
            // The array is sized exactly from the sub-node's counts. A repeated 103 or 104
            // sub-node replaces the earlier array, and a missing one leaves it null.
            if (subTag == 103) {
              int subCount = subChild.getChildCount();
              elements = new Element[subCount];
              readElements(subChild, elements);
            } else if (subTag == 104) {
              int msgCount = subChild.getMessageCount();
              strings = new String[msgCount];
              readStrings(subChild, strings);
            }
          }
        }
      }
      // Tags other than 112 and 111 are parsed and then dropped.
      if (tag == 112) {
        setFirst(sub, flags, elements, strings);
      } else if (tag == 111) {
        setSecond(sub, flags, elements, strings);
      }
    }
  }

  private static void readElements(TxNode node, Element[] elements) {
    int childCount = node.getChildCount();
    for (int i = 0; i < childCount; i++) {
      TxNode child = node.getChild(i);
      Element elem = Element.fromNode(child);
      elements[i] = elem;
    }
  }

  private static void readStrings(TxNode node, String[] strings) {
    int msgCount = node.getMessageCount();
    for (int i = 0; i < msgCount; i++) {
      String msg = node.getMessage(i);
      strings[i] = msg;
    }
  }

  private void readSize(TxNode node) {
    int msgCount = node.getMessageCount();
    // With fewer than two messages the old sizes stay; non-numeric text makes Integer.parseInt
    // throw NumberFormatException.
    if (msgCount > 1) {
      sizeX = Integer.parseInt(node.getMessage(0));
      sizeY = Integer.parseInt(node.getMessage(1));
    }
  }

  private void readNotes(TxNode node) {
    int msgCount = node.getMessageCount();
    // notes is always replaced, and becomes an empty vector when there are no messages.
    notes = new Vector(msgCount);
    for (int i = 0; i < msgCount; i++) {
      String msg = node.getMessage(i);
      notes.addElement(msg);
    }
  }
}
