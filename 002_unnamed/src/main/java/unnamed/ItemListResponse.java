/*
 * Sends item requests under command 26 and reads the matching reply into public fields. sendItem
 * adds the given element as one operand node, while sendItemExtended sends only strings. process
 * fills items, count and total on result 64 and text otherwise, and reset clears the list, count
 * and text between exchanges.
 */
package unnamed;

import java.util.Vector;

public final class ItemListResponse extends ServerRequest {
    public Vector items;
    public int count;
    public int total;
    public String text = "";

    public ItemListResponse(SettingsStore cache, AppInfo manager) {
        super(cache, manager);
    }

    public final void reset() {
        super.reset();
        this.items = null;
        this.count = 0;
        this.text = "";
    }

    public final void sendItem(String title, int value1, int value2, Element node, int value3, int value4, int value5) {
        // Values go out in argument order, so the server sees value3 right after value2 even
        // though the element sits between them in the signature.
        String[] values = new String[]{title, "" + value1, "" + value2, "" + value3, "" + value4, "" + value5};
        TxNode[] operands = new TxNode[]{node.toNode()};
        this.sendRequest(26, values, operands, null, 0);
    }

    public final void sendItemExtended(String title, int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10, int value11, int value12) {
        String[] values = new String[]{title, "" + value1, "" + value2, "" + value3, "" + value4, "" + value5, "" + value6, "" + value7, "" + value8, "" + value9, "" + value10, "" + value11, "" + value12};
        this.sendRequest(26, values, null, null, 0);
    }

    public final int process(TxNode node, TxNode node2) {
        if (null == node) {
            // A null reply returns 5 and leaves every field as it was.
            return 5;
        }
        if (node.getChildCount() > 0) {
            for (int i2 = 0; i2 < node.getChildCount(); ++i2) {
                int type = node.getChild(i2).getSecondValue();
                int code = node.getChild(i2).getThirdValue();
                // Children with any tag other than 26 are skipped, and only the first child tagged
                // 26 is read, because every branch below ends the loop.
                if (type != 26) continue;
                this.command = type;
                this.resultCode = code;
                if (64 == this.resultCode) {
                    this.count = (int)node.getChild(i2).getValue(3);
                    this.total = (int)node.getChild(i2).getValue(4);
                    this.items = new Vector();
                    if (node.getChild(i2).getChildCount() > 0) {
                        for (int i4 = 0; i4 < node.getChild(i2).getChildCount(); ++i4) {
                            TxNode node3 = node.getChild(i2).getChild(i4);
                            ResultRow row = new ResultRow(node3);
                            this.items.addElement(row);
                        }
                    }
                    break;
                }
                // A non-64 code with no message leaves text unchanged, which is empty after reset.
                if (node.getChild(i2).getMessageCount() <= 0) break;
                this.text = node.getChild(i2).getMessage(0);
                break;
            }
        }
        // If no child is tagged 26, this returns whatever resultCode already held.
        return this.resultCode;
    }
}
