/*
 * Builds a PackedData from a TxNode whose value 0 is 55 and returns null for anything else.
 * Messages after the first become names, and each child becomes a RecordHeader entry.
 */
package unnamed;

public final class PackedData {
    public String[] names;
    public RecordHeader[] entries;

    public static PackedData parse(TxNode element) {
        PackedData result = null;
        if (element != null && (int)element.getValue(0) == 55) {
            result = new PackedData();
            element.getValue(1);
            element.getValue(2);
            element.getValue(3);
            element.getValue(4);
            element.getValue(5);
            element.getValue(6);
            element.getValue(7);
            element.getValue(8);
            element.getMessage(0);
            int n;
            // With one message or none, names stays null rather than becoming an empty array.
            if ((n = element.getMessageCount() - 1) > 0) {
                result.names = new String[n];
                for (int i = 0; i < n; ++i) {
                    result.names[i] = element.getMessage(i + 1);
                }
            }
            result.entries = new RecordHeader[element.getChildCount()];
            for (int i = 0; i < result.entries.length; ++i) {
                RecordHeader record = RecordHeader.parse(element.getChild(i));
                result.entries[i] = record;
            }
        }
        return result;
    }
}
