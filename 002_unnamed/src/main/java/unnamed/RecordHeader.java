package unnamed;

public final class RecordHeader {
    public TxNode secondary = null;
    public TxNode primary = null;

    public byte type;

    public byte flags;
    public int count;

    /**
     * Only the type, flags and count fields are kept; the other getValue and getMessage calls read
     * fields and discard them. A null node or one without a header yields null and its children
     * are not read.
     */
    public static RecordHeader parse(TxNode node) {
        RecordHeader header = null;
        // only nodes of type 54 carry a record header
        if (node != null && (int) node.getValue(0) == 54) {
            header = new RecordHeader();
            header.type = (byte) ((int) node.getValue(1));
            node.getValue(2);
            header.flags = (byte) ((int) node.getValue(3));
            node.getValue(4);
            node.getValue(5);
            node.getValue(6);
            header.count = (int) node.getValue(7);
            node.getValue(8);
            node.getMessage(0);
            node.getMessage(1);
        }

        // First child becomes primary, second secondary; further children are ignored.
        if (header != null && node.getChildCount() >= 2) {
            header.primary = node.getChild(0);
            header.secondary = node.getChild(1);
        } else if (header != null && node.getChildCount() == 1) {
            header.primary = node.getChild(0);
        }
        return header;
    }
}
