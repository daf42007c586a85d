package unnamed;

import java.util.Vector;

public final class SearchIndex {

    // ── Singleton setup ──────────────────────────────────────────────────────
    private static SearchIndex instance;

    private TxNode dataRoot;    // tree searched by findNode

    private TxNode indexRoot;   // tree the lookup tables are built from

    public Object[][] digitMap;    // <key(Long), values(int[])>

    public Object[][] rangeTable;    // <slot(String), bounds(int[]{lo, hi})>, narrowest first

    public Object[][] prefixTable;    // <key(String), pairs(Object[]{Long, String}[])> for keys without a dot

    public Object[][] suffixTable;    // same layout for keys with a dot, first char dropped

    public Vector candidates;    // candidate keys narrowed down by resolveName

    private SearchIndex() {
    }


    /**
     * Lazily created without synchronization; every caller shares the same tables and the mutable
     * candidates vector.
     */
    public static SearchIndex getInstance() {
        if (instance == null)
            instance = new SearchIndex();
        return instance;
    }


    // ── Setup ────────────────────────────────────────────────────────────────
    public final void setData(TxNode data, TxNode index) {
        // Both roots are stored even when one is null; tables are rebuilt only once both are
        // present.
        dataRoot = data;
        indexRoot = index;
        if (this.isReady()) {
            // Clearing all four tables first is required, because buildTables returns early when
            // every table is already non-empty and would keep the old data.
            digitMap = (Object[][]) null;
            rangeTable = (Object[][]) null;
            prefixTable = (Object[][]) null;
            suffixTable = (Object[][]) null;
            candidates = null;
            buildTables(this.indexRoot);
        }
    }


    public final boolean isReady() {
        return dataRoot != null && indexRoot != null;
    }


    // ── Raw data lookup ──────────────────────────────────────────────────────
    //
    // Walks dataRoot down three levels: flagA picks sections of type 3
    // (else type 2), flagB picks groups of type 2 (else type 0), and the
    // first leaf whose type == key is returned.
    //
    public final TxNode findNode(boolean flagA, boolean flagB, int key) {

        // Returns null before setData has supplied a data tree; indexRoot is not needed here.
        if (dataRoot == null)
            return null;

        int rootKids = dataRoot.getChildCount();

        for (int i = 0; i < rootKids; i++) {
            int sectionType;
            TxNode section;
            // Only child 0's value is compared, so a section whose first value is neither 2 nor 3
            // is skipped in both modes.
            if (((sectionType = (int) (section = dataRoot.getChild(i)).getValue(0)) == 3 && flagA) ||
                    (sectionType == 2 && !flagA)) {
                int groupKids = section.getChildCount();

                for (int j = 0; j < groupKids; j++) {
                    int groupType;
                    TxNode group;
                    if (((groupType = (int) (group = section.getChild(j)).getValue(0)) == 2 && flagB) ||
                            (groupType == 0 && !flagB)) {
                        int leafKids = group.getChildCount();

                        for (int k = 0; k < leafKids; k++) {
                            TxNode leaf;
                            int leafType;
                            // The first matching leaf wins; later leaves with the same type are
                            // never reached.
                            if ((leafType = (int) (leaf = group.getChild(k)).getValue(0)) == key) {
                                return leaf;
                            }
                        }
                    }
                }
            }
        }
        // Null means no section, group or leaf matched the three-level filter.
        return null;
    }


    // ── Name resolver ────────────────────────────────────────────────────────
    //
    // Resolves a name of the form "prefix.suffix" into a flat
    // array of indices packed as:
    //   [ prefix indices … ]  then  [ suffix indices … ]
    //
    public final int[] resolve(String input) {
        // ── resolve prefix (left of dot) ──
        String fullResolved = resolveName(input);
        if (fullResolved == null)
            fullResolved = "";
        // Empty strings mark a missing half, and the table loops below stop at once on an empty
        // key.
        String prefixKey = "";
        String fullPrefix = "";
        String suffixKey = "";
        String fullSuffix = "";

        // Input ".5" yields an empty prefix key and suffix key "5"; input "12" yields prefix key
        // "12" and no suffix.
        if (input.indexOf(".") != -1) {
            if (input.indexOf(".") != 0)
                prefixKey = input.substring(0, input.indexOf("."));
            suffixKey = input.substring(input.indexOf(".") + 1);
        } else {
            prefixKey = input;
        }

        // Splits the resolved name the same way, so fullPrefix and fullSuffix are the table keys
        // and prefixKey and suffixKey are the raw digits fed to "$k" and "#k" specs.
        if (fullResolved.indexOf(".") != -1) {
            if (fullResolved.indexOf(".") != 0)
                fullPrefix = fullResolved.substring(0, fullResolved.indexOf("."));
            fullSuffix = fullResolved.substring(fullResolved.indexOf(".") + 1);
        } else {
            fullPrefix = fullResolved;
        }

        int[] prefixIndices = null;

        // Requires buildTables to have run; a null prefixTable throws here, before resolveName's
        // empty-table check could matter.
        for (int i = 0; i < prefixTable.length; i++) {
            String key = (String) prefixTable[i][0];
            // An unresolved prefix leaves prefixIndices null, which counts as zero length when
            // packing.
            if (fullPrefix.length() == 0)
                break;
            if (!key.equals(fullPrefix))
                continue;

            Object[] rowPairs = (Object[]) prefixTable[i][1];
            prefixIndices = new int[rowPairs.length];
            for (int k = 0; k < rowPairs.length; k++)
                prefixIndices[k] = lookupIndex(
                        (int) ((Long) ((Object[]) rowPairs[k])[0]).longValue(),
                        (String) ((Object[]) rowPairs[k])[1],
                        prefixKey, false);
            // Only the first row with an equal key is used.
            break;
        }

        // ── resolve suffix (right of dot) ──
        int[] suffixIndices = null;

        // suffixTable keys have their first character dropped, so they compare against the text
        // after the dot.
        for (int i = 0; i < suffixTable.length; i++) {
            String key = (String) suffixTable[i][0];
            if (fullSuffix.length() == 0)
                break;
            if (!key.equals(fullSuffix))
                continue;

            Object[] rowPairs = (Object[]) suffixTable[i][1];
            suffixIndices = new int[rowPairs.length];
            for (int k = 0; k < rowPairs.length; k++)
                suffixIndices[k] = lookupIndex(
                        (int) ((Long) ((Object[]) rowPairs[k])[0]).longValue(),
                        (String) ((Object[]) rowPairs[k])[1],
                        suffixKey, true);
            break;
        }

        // pack both halves into one array
        Object unused = null;

        // A null or empty half contributes nothing; for example, 2 prefix and 3 suffix indices
        // give a 5-long result with the suffix at positions 2 to 4.
        int prefixLen = 0;
        int suffixLen = 0;

        if (prefixIndices != null && prefixIndices.length > 0)
            prefixLen = prefixIndices.length;
        if (suffixIndices != null && suffixIndices.length > 0)
            suffixLen = suffixIndices.length;

        int[] result = new int[prefixLen + suffixLen];

        if (prefixLen > 0)
            for (int i = 0; i < prefixLen; i++)
                result[i] = prefixIndices[i];

        if (suffixLen > 0)
            for (int i = 0; i < suffixLen; i++)
                result[prefixLen + i] = suffixIndices[i];

        return result;
    }


    // ── Index lookup ─────────────────────────────────────────────────────────
    //
    // Finds the digitMap row matching key and returns one of its values:
    //
    // Prefix mode (fromTail=false):
    // spec = "$k" → position is the k-th digit of name counted from the right
    // spec = "N" → position N
    // Suffix mode (fromTail=true):
    // spec = "#k" → position is the k-th digit of name counted from the left
    // spec = "N" → position N
    //
    private int lookupIndex(int key, String spec, String name, boolean fromTail) {
        // Scans linearly and uses the first row whose Long key truncated to int equals key.
        for (int i = 0; i < digitMap.length; i++) {
            int rowKey;
            if ((rowKey = (int) ((Long) digitMap[i][0]).longValue()) == key) {
                int[] digitRow = (int[]) digitMap[i][1];

                if (!fromTail) {
                    if (spec.indexOf("$") != -1) {
                        // "$2" against name "4817" reads the second digit from the right, '1', and
                        // returns digitRow[1].
                        int k = Integer.parseInt(spec.substring(spec.indexOf("$") + 1));
                        // k must be between 1 and name.length(), or charAt throws.
                        char c = name.charAt(name.length() - k);
                        return digitRow[Integer.parseInt(String.valueOf(c))];
                    } else {
                        // A spec without the marker is used directly as an index into digitRow.
                        return digitRow[Integer.parseInt(spec)];
                    }
                } else {
                    if (spec.indexOf("#") != -1) {
                        // "#1" is converted to index 0, so counting from the left is 1-based.
                        int k = Integer.parseInt(spec.substring(spec.indexOf("#") + 1)) - 1;
                        char c = name.charAt(k);
                        return digitRow[Integer.parseInt(String.valueOf(c))];
                    } else {
                        return digitRow[Integer.parseInt(spec)];
                    }
                }
            }
        }
        // -1 is also what a packed result will hold for a pair whose key has no digitMap row.
        return -1; // no match found
    }


    // ── Table construction ───────────────────────────────────────────────────
    //
    // Parses indexRoot (unless all tables are already filled) into:
    //
    // digitMap [i] = key → int[] values
    // rangeTable [i] = slot character → bounds {lo, hi}
    // prefixTable keys without a dot → value pairs
    // suffixTable keys with a dot, first char dropped → value pairs
    //
    private void buildTables(TxNode root) {
        // Rebuilds only when at least one table is missing or empty; setData clears all four so
        // that a new index is always parsed.
        if (digitMap != null && digitMap.length > 0 &&
                rangeTable != null && rangeTable.length > 0 &&
                prefixTable != null && prefixTable.length > 0 &&
                suffixTable != null && suffixTable.length > 0)
            return;

        int n = root.getChildCount();
        Vector suffixList = new Vector<>();
        Vector prefixList = new Vector<>();

        for (int i = 0; i < n; i++) {
            TxNode child;
            int type;

            // Children are dispatched on value 0; types other than 1, 2 and 3 are ignored.
            switch ((type = (int) (child = root.getChild(i)).getValue(0))) {

                case 1: {
                    // index for digitMap
                    int count = child.getChild(0).getMessageCount();
                    // A later type-1 child replaces the whole digitMap instead of appending to it.
                    digitMap = new Object[count][2];
                    for (int j = 0; j < count; j++) {
                        // Value j pairs with message j of the same node, so values and messages
                        // must line up one to one.
                        digitMap[j][0] = new Long(child.getChild(0).getValue(j));
                        // An empty message gives a null values array, which lookupIndex would fail
                        // on.
                        digitMap[j][1] = parseIntList(child.getChild(0).getMessage(j));
                    }
                    break;
                }

                case 2: {
                    // index for rangeTable
                    int count = child.getChild(0).getMessageCount();
                    rangeTable = new Object[count][2];
                    for (int j = 0; j < count; j++) {
                        rangeTable[j][0] = child.getChild(0).getMessage(j);
                        int[] bounds = new int[2];
                        // Bounds are read as consecutive value pairs (2j and 2j+1), while the slot
                        // name is message j.
                        bounds[0] = (int) child.getChild(0).getValue(j * 2);
                        bounds[1] = (int) child.getChild(0).getValue(j * 2 + 1);
                        rangeTable[j][1] = bounds;
                    }
                    // Sorting makes a row's position follow width, not input order; name-based
                    // lookups still find their slot.
                    sortByRange(rangeTable); // narrower ranges queried first
                    break;
                }

                case 3: {
                    // key with value pairs → split by "." into prefix or suffix table
                    int kidCount = child.getChildCount();
                    String key = child.getChild(0).getMessage(0);
                    // Child 0 holds the key; each later child supplies one (number, spec) pair, so
                    // kidCount must be at least 1.
                    Object[] rowPairs = new Object[kidCount - 1];

                    for (int p = 1; p < kidCount; p++) {
                        Object[] pair = new Object[2];
                        pair[0] = new Long(child.getChild(p).getValue(0)); // key number
                        pair[1] = child.getChild(p).getMessage(0); // index
                        rowPairs[p - 1] = pair;
                    }

                    // Any dot sends the key to the suffix list; there the first character is
                    // dropped, which assumes the dot comes first.
                    if (key.indexOf(".") != -1)
                        suffixList.addElement(new Object[]{key, rowPairs});
                    else
                        prefixList.addElement(new Object[]{key, rowPairs});
                    break;
                }

                default:
                    break;
            }
        }

        // ── build suffix table ──
        String suffCode;

        suffixTable = new Object[suffixList.size()][2];
        for (int i = 0; i < suffixList.size(); i++) {
            suffCode = (String) ((Object[]) suffixList.elementAt(i))[0];
            // For example, key ".3a" is stored as "3a".
            suffixTable[i][0] = suffCode.substring(1);
            suffixTable[i][1] = ((Object[]) suffixList.elementAt(i))[1];
        }
        suffixList.removeAllElements();

        // ── build prefix table ──
        String prefCode;

        prefixTable = new Object[prefixList.size()][2];
        for (int i = 0; i < prefixList.size(); i++) {
            prefCode = (String) ((Object[]) prefixList.elementAt(i))[0];
            prefixTable[i][0] = prefCode;
            prefixTable[i][1] = ((Object[]) prefixList.elementAt(i))[1];
        }
        prefixList.removeAllElements();
    }


    // ── parseIntList ─────────────────────────────────────────────────────────
    //
    // Converts a comma-separated number string e.g. "0, 1, 2, 3"
    // into int[]{0, 1, 2, 3}.  Returns null for null or empty strings.
    //
    private static int[] parseIntList(String raw) {
        Vector parts = new Vector<>();

        if (raw != null) {

            // "0, 1, 2" gives parts "0", "1" and "2"; the trim on each piece lets spaces around
            // commas pass parseInt.
            if (raw.indexOf(",") != -1) {
                // multi-value list
                String rest = raw;
                while (rest.indexOf(",") != -1) {
                    parts.addElement(rest.substring(0, rest.indexOf(",")).trim());
                    rest = rest.substring(rest.indexOf(",") + 1).trim();
                }
                // The last piece is trimmed by the loop above, so trailing spaces cannot reach
                // parseInt.
                parts.addElement(rest); // last entry has no trailing comma

            } else if (raw.length() > 0) {
                // single value
                parts.addElement(raw);
            }
        }

        // Null input, an empty string, or no parts collected all give null rather than an empty
        // array.
        if (parts.size() == 0)
            return null;

        int[] out = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++)
            out[i] = Integer.parseInt((String) parts.elementAt(i));
        return out;
    }


    // ── sortByRange ──────────────────────────────────────────────────────────
    //
    // Simple selection sort on an Object[n][2] table by range width.
    // Narrower ranges sort first so lookups try the most specific boundary.
    //
    private static void sortByRange(Object[][] table) {
        for (int i = 0; i < table.length; i++) {
            // Width is hi minus lo; equal widths keep their relative order only as far as the
            // swaps allow.
            int widthI = ((int[]) table[i][1])[1] - ((int[]) table[i][1])[0];
            for (int j = i + 1; j < table.length; j++) {
                int widthJ = ((int[]) table[j][1])[1] - ((int[]) table[j][1])[0];
                if (widthJ < widthI) {
                    Object[] tmp = table[i];
                    table[i] = table[j];
                    table[j] = tmp;
                    // Updating widthI keeps the comparison against the row now at position i.
                    widthI = widthJ;
                }
            }
        }
    }


    // ── toDigits ─────────────────────────────────────────────────────────────
    //
    // Converts a numeric string into an int[] of individual digits.
    // e.g. "195" → int[]{1, 9, 5}
    //
    private static int[] toDigits(String s) {
        int[] out = new int[s.length()];
        for (int i = 0; i < out.length; i++) {
            char ch = s.charAt(i);
            // Any non-digit character makes parseInt throw NumberFormatException.
            out[i] = Integer.parseInt(String.valueOf(ch));
        }
        return out;
    }


    // ── resolveName ──────────────────────────────────────────────────────────
    //
    // Given a digit key, optionally with a "." and a numeric suffix,
    // narrows the candidate keys and takes the first one left.
    //
    // Strategy:
    // 1. If key contains '.', split into base + numeric suffix.
    // 2. Narrow prefix-table keys by length and digit positions.
    // 3. Narrow suffix-table keys the same way for the suffix.
    // 4. Reassemble base + "." + suffix when a suffix key was found.
    // Returns null if the prefix table is empty.
    //
    private String resolveName(String input) {
        // Stays empty when nothing survives narrowing, so resolve then finds no prefix row.
        String nameDigits = ""; // accumulated best-match result
        Object fragment = null;

        String numeralSuffix = "";
        String baseKey;

        // ── split off suffix if present ──
        if (input.indexOf(".") != -1) {
            baseKey = input.substring(0, input.indexOf("."));
            numeralSuffix = input.substring(input.indexOf(".") + 1);
        } else {
            baseKey = input;
        }

        // The null return comes before candidates is rebuilt, so candidates keeps whatever an
        // earlier call left in it.
        if (prefixTable == null || prefixTable.length == 0)
            return null;

        // Build initial candidate set
        collectInitialCandidates(baseKey); // phase 0
        excludeByPosition(baseKey); // phase 1
        narrowByDepth(baseKey); // phase 2

        // The first surviving candidate wins, so table order decides ties.
        if (candidates.size() > 0)
            nameDigits = (String) candidates.elementAt(0);

        // ── resolve suffix separately ──
        if (numeralSuffix.length() > 0) {

            // Phase 3 replaces the candidates with suffix rows, discarding the prefix set, so
            // nameDigits must be read before this.
            narrowByLength(numeralSuffix); // phase 3

            narrowByLastDigits(numeralSuffix); // phase 4

            // reassemble: base + "." + suffix
            if (candidates.size() > 0)
                nameDigits = nameDigits + "." + (String) candidates.elementAt(0);
        }

        return nameDigits;
    }


    // ── Phase 2 — depth narrowing ────────────────────────────────────────────
    //
    // For each digit of key (right-to-left), narrows the candidates
    // via collectCandidates, counting positions from the right end.
    //
    private void narrowByDepth(String key) {
        // idx counts from 0 at the rightmost digit, matching the right-aligned offsets in
        // collectCandidates.
        int[] digits = toDigits(key);

        int idx = 0;
        for (int col = digits.length - 1; col >= 0; col--) {
            int digit = digits[col];
            // A fresh vector each step, because collectCandidates may adopt it as the new
            // candidates.
            Vector matches = new Vector();
            collectCandidates(digit, idx, matches, false);
            idx++;
        }
    }


    // ── Filter helpers ───────────────────────────────────────────────────────
    //
    // collectCandidates — keeps only rows that hold a literal digit
    // at depth (from the left or the right); if none do, keeps rows
    // by the first range in rangeTable that strictly contains digit.
    // Leaves the candidates unchanged if nothing matches.
    //
    private void collectCandidates(int digit, int depth, Vector matches, boolean fromLeft) {
        // phase 2a — keep rows with a digit at the same depth
        for (int j = 0; j < candidates.size(); j++) {
            String row = (String) candidates.elementAt(j);
            char digitInRow;
            // The slot is checked only for being a digit, not for equality with digit; a depth
            // beyond the row's length throws.
            if (Character.isDigit(digitInRow = (fromLeft ? row.charAt(depth) : row.charAt(row.length() - 1 - depth))))
                matches.addElement(row);
        }

        if (matches.size() > 0) {
            // The matches vector itself becomes candidates, so the caller must not reuse it.
            candidates = matches;
            return;
        }

        // ── phase 2b — partial match via rangeTable ──────────────────────────
        // If no row has a digit there, fall back to range matching:
        for (int r = 0; r < rangeTable.length; r++) {
            for (int j = 0; j < candidates.size(); j++) {
                String row = (String) candidates.elementAt(j);
                int hi = ((int[]) rangeTable[r][1])[1];
                int lo = ((int[]) rangeTable[r][1])[0];
                // The bounds are exclusive here but inclusive in excludeByPosition; the range test
                // does not depend on the row, so every candidate is kept or none.
                if (digit < hi && digit > lo)
                    matches.addElement(row);
            }
            if (matches.size() > 0) {
                candidates = matches;
                return;
            }
        }
    }


    // ── Phase 1 — positional elimination ────────────────────────────────────
    //
    // Walks the input key right-to-left.  At each step the digit from
    // the input is compared to the candidate's character slot at the
    // same depth.  If they differ, the candidate is eliminated.
    //
    // Range-character slots:
    // Slots that hold a letter represent a range rather than a fixed
    // digit.  The letter's bounds are looked up in rangeTable and a
    // candidate is only eliminated if the input digit falls OUTSIDE them.
    //
    private void excludeByPosition(String key) {
        int[] digits = toDigits(key);
        Vector excluded = new Vector<>();

        int row = 0;
        for (int col = digits.length - 1; col >= 0; col--) {
            int digit = digits[col];

            // eliminate candidates that match nothing at this depth
            for (int j = 0; j < candidates.size(); j++) {
                String candidate = (String) candidates.elementAt(j);
                boolean isExcluded = false;
                // A linear check so that a candidate already excluded at an earlier depth is not
                // added twice.
                for (int k = 0; k < excluded.size(); k++)
                    if (candidate.equals((String) excluded.elementAt(k))) {
                        isExcluded = true;
                        break;
                    }
                if (isExcluded)
                    continue;

                // row counts depth from the right end, the same as col from the right of the key.
                char ch = candidate.charAt(candidate.length() - 1 - row);

                if (!Character.isDigit(ch)) {

                    // range slot: scan rangeTable for a matching boundary pair
                    String bucket = String.valueOf(ch);

                    // A letter not present in rangeTable leaves lo and hi at 0, so only digit 0
                    // keeps the candidate.
                    int hi = 0;
                    int lo = 0;
                    for (int r = 0; r < rangeTable.length; r++) {
                        if (((String) rangeTable[r][0]).equals(bucket)) {
                            lo = ((int[]) rangeTable[r][1])[0];
                            hi = ((int[]) rangeTable[r][1])[1];
                            break;
                        }
                    }
                    if (digit >= lo && digit <= hi)
                        continue; // digit lies within the slot's range
                } else if (Integer.parseInt(String.valueOf(ch)) == digit) {

                    // literal digit slot: eliminate only on mismatch
                    continue;
                }
                // Removal waits until all depths are checked, so removing items never shifts the
                // loop over candidates.
                excluded.addElement(candidate);
            }
            row++;
        }

        // wipe excluded from candidates
        for (int i = 0; i < excluded.size(); i++)
            candidates.removeElement(excluded.elementAt(i));
    }


    // ── Phase 0 — length gate ────────────────────────────────────────────────
    //
    // Fills candidates from prefixTable:
    // rows shorter than the input are dropped;
    // longer rows are kept only if every extra leading slot is zero
    // (digit 0 or a zero-width range);
    // rows of equal length are kept only if their leading slot is non-zero.
    //
    private void collectInitialCandidates(String input) {
        // Always replaces candidates, clearing any result from an earlier call.
        int length = input.length();
        candidates = new Vector<>();
        for (int j = 0; j < prefixTable.length; j++) {
            String row = (String) prefixTable[j][0];
            boolean excluded = false;

            if (row.length() < length)
                excluded = true; // too short to match
            else if (row.length() > length) {

                // For a row of length 5 and input length 3, slots 0 and 1 must each be '0' or a
                // zero-width range.
                int offset = row.length() - length;
                for (int pos = 0; pos < offset; pos++) {
                    char ch = row.charAt(pos);

                    if (!Character.isDigit(ch)) {
                        // range slot: valid only if the range is 0-width
                        int idx = 0;
                        // A letter not found falls back to row 0, the narrowest range after
                        // sorting.
                        for (int r = 0; r < rangeTable.length; r++) {
                            if (((String) rangeTable[r][0]).equals(String.valueOf(ch))) {
                                idx = r;
                                break;
                            }
                        }
                        if (((int[]) rangeTable[idx][1])[0] - ((int[]) rangeTable[idx][1])[1] != 0) {
                            excluded = true;
                            break;
                        }
                    } else {
                        // literal digit slot: eliminate if nonzero
                        int val = Integer.parseInt(String.valueOf(ch));

                        if (val > 0) {
                            excluded = true;
                            break;
                        }
                    }
                }
            } else {

                // same length: kept only if the leading slot is non-zero
                char ch = row.charAt(0);
                // Assumes exclusion and clears it only for a non-zero leading slot, so an
                // equal-length row with a leading '0' is dropped.
                excluded = true;

                if (!Character.isDigit(ch)) {
                    // range slot at leading position: check width of range
                    int rangeIdx = 0;
                    for (int r = 0; r < rangeTable.length; r++) {
                        if (((String) rangeTable[r][0]).equals(String.valueOf(ch))) {
                            rangeIdx = r;
                            break;
                        }
                    }
                    if (((int[]) rangeTable[rangeIdx][1])[0] - ((int[]) rangeTable[rangeIdx][1])[1] != 0)
                        excluded = false;
                } else {
                    // literal leading digit: keep if not '0'
                    int val = Integer.parseInt(String.valueOf(ch));

                    if (val != 0)
                        excluded = false;
                }
            }

            if (!excluded)
                candidates.addElement(row);
        }
    }


    // ── Phase 4 — left-aligned digit matching ────────────────────────────────
    //
    // Used only for the numeral suffix: for each suffix digit i,
    // narrows the candidates via collectCandidates counting
    // positions from the left end of the row.
    //
    private void narrowByLastDigits(String s) {
        int[] digits = toDigits(s);
        // The suffix is matched left-aligned: digit i is compared against row position i.
        for (int i = 0; i < digits.length; i++) {
            Vector matches = new Vector();
            collectCandidates(digits[i], i, matches, true);
        }
    }


    // ── stripTrailingZeros ───────────────────────────────────────────────────
    //
    // Strips trailing '0' and zero-width range characters from a row
    // string, cutting one last character at a time.
    //
    private String stripTrailingZeros(String row) {
        while (row.length() > 0) {
            char ch = row.charAt(row.length() - 1);
            String bucket = String.valueOf(ch);
            if (Character.isDigit(ch)) {
                // literal digit slot: strip if '0'
                if (Integer.parseInt(bucket) != 0)
                    break;
                // Only the last character is cut, so "1020" becomes "102".
                row = row.substring(0, row.length() - 1);

            } else {
                // range slot: strip only if range is zero-width
                int hi = 0;
                int lo = 0;
                // A letter not in rangeTable counts as zero-width (lo = hi = 0) and is stripped.
                for (int r = 0; r < rangeTable.length; r++) {
                    if (((String) rangeTable[r][0]).equals(bucket)) {
                        lo = ((int[]) rangeTable[r][1])[0];
                        hi = ((int[]) rangeTable[r][1])[1];
                        break;
                    }
                }
                if (hi - lo != 0)
                    break;
                row = row.substring(0, row.length() - 1);
            }
        }
        return row;
    }


    // ── Phase 3 — suffix length filter ──────────────────────────────────────
    //
    // Replaces the candidates with suffixTable rows whose stripped
    // length equals the suffix length, then eliminates rows whose
    // slots don't fit the suffix digits, left to right.
    //
    private void narrowByLength(String s) {
        int[] digits = toDigits(s);

        int lengthN = s.length();
        // Clears the prefix candidates; resolveName has already taken their first element.
        candidates.removeAllElements();
        for (int j = 0; j < suffixTable.length; j++) {
            String row = stripTrailingZeros((String) suffixTable[j][0]);
            // Stripped length is only used for comparison; the full row is kept so later slots
            // line up.
            if (row.length() == lengthN)
                candidates.addElement((String) suffixTable[j][0]); // keep the full row
        }

        // apply phase-1 style elimination to the suffix
        int row = 0;
        Vector excluded = new Vector<>();

        for (int col = 0; col < digits.length; col++) {
            int digit = digits[col];

            // eliminate candidates that match nothing at this depth
            for (int j = 0; j < candidates.size(); j++) {
                String candidate = (String) candidates.elementAt(j);
                boolean isExcluded = false;
                for (int k = 0; k < excluded.size(); k++)
                    if (candidate.equals((String) excluded.elementAt(k))) {
                        isExcluded = true;
                        break;
                    }
                if (isExcluded)
                    continue;

                // Surviving rows have a stripped length equal to the suffix length, so col stays
                // in range.
                char ch = candidate.charAt(col);

                if (!Character.isDigit(ch)) {
                    // range slot: check if digit falls inside the range
                    String bucket = String.valueOf(ch);
                    int hi = 0;

                    int lo = 0;
                    for (int r = 0; r < rangeTable.length; r++) {
                        if (((String) rangeTable[r][0]).equals(bucket)) {
                            lo = ((int[]) rangeTable[r][1])[0];
                            hi = ((int[]) rangeTable[r][1])[1];
                            break;
                        }
                    }
                    if (digit >= lo && digit <= hi)
                        continue; // digit lies within the slot's range
                } else if (Integer.parseInt(String.valueOf(ch)) == digit) {
                    // literal digit slot: eliminate only on mismatch
                    continue;
                }
                excluded.addElement(candidate);
            }
        }

        // wipe excluded from candidates
        for (int i = 0; i < excluded.size(); i++)
            candidates.removeElement(excluded.elementAt(i));
    }
}
