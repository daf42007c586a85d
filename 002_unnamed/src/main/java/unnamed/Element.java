/*
 * Holds one stored place with its texts, integer coordinates, flags and a text hash, and converts
 * it to and from a TxNode tagged 28 whose values and messages sit at fixed positions. computeHash
 * derives hash from the text fields. matches compares two places by lower-cased, trimmed texts and
 * close coordinates. containsText looks for a word at the start of a searched field or after a
 * space or comma.
 */
package unnamed;

/**
 * 兴趣点类
 *
 */
public final class Element {
    public byte type = 0;
    /** Synchronisation state of a stored place: 1 added, 2 deleted, 3 changed on the phone. */
    public byte state = 0;
    public String title = "";
    public String subtitle = "";
    public String address = "";
    public String phone = "";
    public String name = "";
    public int latitude;
    public int longitude;
    public String notes = "";
    public boolean starred = false;
    public int hash;
    /** The two levels of the region the place is in. */
    public String city = "";
    public String province = "";

    /**
     * Tag 28 in value 0 marks the record. Values and messages must stay in the order fromNode
     * reads them.
     */
    public final TxNode toNode() {
        // Values are 0 tag, 1 latitude, 2 longitude, 3 type, 4 state, 5 starred, 6 hash; messages
        // run from 0 name through 7 province.
        TxNode record = new TxNode();
        record.setValue(28);
        record.setValue(latitude);
        record.setValue(longitude);
        record.setValue(type);
        record.setValue(state);

        // Stored as 1 or 0; fromNode reads back true only for exactly 1.
        record.setValue(starred ? 1 : 0);
        record.setValue(hash);

        record.addMessage(name);
        record.addMessage(title);
        record.addMessage(subtitle);
        record.addMessage(address);
        record.addMessage(notes);
        record.addMessage(phone);
        record.addMessage(city);
        record.addMessage(province);
        return record;
    }

    public static Element fromNode(TxNode record) {
        Element element = null;
        // Returns null for a null node or for one whose value 0 is not 28.
        if (record != null && record.getValue(0) == 28) {
            element = new Element();
            element.latitude = (int) record.getValue(1);
            element.longitude = (int) record.getValue(2);
            element.type = (byte) record.getValue(3);
            element.state = (byte) record.getValue(4);
            element.starred = (int) record.getValue(5) == 1;
            // Nodes with six values or fewer leave hash at 0.
            if (record.getValueCount() > 6) {
                element.hash = (int) record.getValue(6);
            }

            element.name = record.getMessage(0);
            element.title = record.getMessage(1);
            element.subtitle = record.getMessage(2);
            element.address = record.getMessage(3);
            element.notes = record.getMessage(4);
            element.phone = record.getMessage(5);
            // The region follows in nodes that carry it.
            if (record.getMessageCount() > 7) {
                element.city = record.getMessage(6);
                element.province = record.getMessage(7);
            }

        }
        return element;
    }

    /**
     * Joins name and title, then subtitle plus address when both are non-null, otherwise phone,
     * and keeps String.hashCode of the result. For name "A", title "B", subtitle "C" and address
     * "D" the text is "ABCD" and phone is ignored. Notes, coordinates and region never affect the
     * hash.
     */
    public final void computeHash() {
        StringBuffer sb = new StringBuffer();

        if (name != null) {
            sb.append(name);
        }
        if (title != null) {
            sb.append(title);
        }
        if (subtitle != null && address != null) {
            sb.append(subtitle);
            sb.append(address);
        } else if (phone != null) {
            sb.append(phone);
        }

        this.hash = sb.toString().hashCode();
    }

    // ---------------------------------------------------------------------------------------
    // null 与空串视为相等，否则调用 equals(b)
    // ---------------------------------------------------------------------------------------
    private static boolean equalsIgnoreEmpty(String a, String b) {
        if ((a == null && b == null)
                || (a == null && b.length() == 0)
                || (b == null && a.length() == 0)) {
            return true;
        }
        return a.equals(b);
    }

    /**
     * 比较当前的兴趣点与pttn参数中兴趣点是否一致
     */
    public final boolean matches(Element pttn) {
        // Name, notes and region are not compared; each coordinate may differ by up to 5, so
        // latitude 100 matches 105 but not 106.
        if (pttn == null) {
            return false;
        }

        // 将兴趣点名称、描述、地址、电话转成小写之后，进行比较
        if (!equalsIgnoreEmpty(title.toLowerCase().trim(), pttn.title.toLowerCase().trim())) {
            return false;
        }

        if (!equalsIgnoreEmpty(subtitle.toLowerCase().trim(), pttn.subtitle.toLowerCase().trim())) {
            return false;
        }
        if (!equalsIgnoreEmpty(address.toLowerCase().trim(), pttn.address.toLowerCase().trim())) {
            return false;
        }

        if (!equalsIgnoreEmpty(phone.toLowerCase().trim(), pttn.phone.toLowerCase().trim())) {
            return false;
        }
        // 比较经纬度是否一致
        if (Math.abs(latitude - pttn.latitude) > 5 || Math.abs(longitude - pttn.longitude) > 5) {
            return false;
        }
        return true;
    }

    // checks whether any of the text fields contains the given word
    public final boolean containsText(String ts) {
        // Notes, city and province are not searched.
        if (containsWord(name, ts) || containsWord(title, ts) || containsWord(subtitle, ts) || containsWord(address, ts) || containsWord(phone, ts)) {
            return true;
        }
        return false;
    }

    /**
     * The text is upper-cased but the word is not, so the word must already be upper case to match
     * letters. A hit counts at the start of the text or after a space or comma; otherwise the text
     * is cut after the hit and searched again. In "MAIN ST, PARK", "PARK" is found at 9 after a
     * space and matches, while "ARK" is found at 10 after "P", the rest is empty and the loop ends
     * with false.
     */
    private static boolean containsWord(String text, String word) {
        if (text == null || text.length() == 0 || word == null || word.length() == 0) {
            return false;
        }
        text = text.toUpperCase();
        while (text.length() > 0) {
            int i = text.indexOf(word);
            if (i >= 0) {
                if (i == 0) {
                    return true;
                }
                // else, the match must be preceded by a space or ','
                if (text.substring(i - 1, i).equals(" ") || text.substring(i - 1, i).equals(",")) {
                    return true;
                }
                // else
                text = text.substring(i + word.length());
            }
            // no more matching
            else {
                return false;
            }
        }
        return false;
    }
}
