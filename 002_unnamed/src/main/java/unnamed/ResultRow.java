package unnamed;

/**
 * Entry read positionally from a {@link TxNode}: several strings, one
 * numeric value and an optional {@link Element}.
 */
public final class ResultRow {
    public String date;
    public String author;
    public String url;
    public String label;
    public String summary;

    /** Numeric value read from the third value slot. */
    public int count;

    public Element category;

    public ResultRow() { }

    /**
     * Hydrate fields from a {@link TxNode}.
     *
     * @param root node whose messages and values are read positionally
     */
    public ResultRow(TxNode root) {
        int idx;

        // Messages are read in fixed order: label, url, author, date, one skipped entry, summary;
        // missing trailing entries leave fields null.
        if (root.getMessageCount() > 0) {
            idx = 0;
            if (idx < root.getMessageCount())
                label = root.getMessage(idx++);
            if (idx < root.getMessageCount())
                url = root.getMessage(idx++);
            if (idx < root.getMessageCount())
                author = root.getMessage(idx++);
            if (idx < root.getMessageCount())
                date = root.getMessage(idx++);
            if (idx < root.getMessageCount())
                root.getMessage(idx++);
            if (idx < root.getMessageCount())
                summary = root.getMessage(idx);
        }

        idx = 0;
        // Value slot 0 is skipped and slot 1 read and discarded, so count comes from slot 2.
        idx++;
        if (idx < root.getValueCount())
            root.getValue(idx++);
        if (idx < root.getValueCount())
            count = (int) root.getValue(idx++);
        // The remaining value slots are read but not stored.
        if (idx < root.getValueCount())
            root.getValue(idx++);
        if (idx < root.getValueCount())
            root.getValue(idx);

        // Only the first child becomes the category; others are ignored.
        if (root.getChildCount() > 0)
            category = Element.fromNode(root.getChild(0));
    }
}
