/*
 * Turns route segments and price data into flat Vectors of AudioSegment entries for playback.
 * buildPrompts and buildCountPrompts each assemble one root TxNode whose children are prompt
 * nodes, decoded street audio trees or rule nodes from SearchIndex. collectEntries then walks that
 * tree depth first and turns each node into entries. An ordinary id becomes an id entry. Id -1
 * becomes the node's binary data when it has any. Id -2 becomes a spoken-number sequence from
 * addDistanceEntries. When SearchIndex reports ready, both the prompt order and the number wording
 * come from it; otherwise fixed sequences keyed by segment kind and variant are used. The only
 * static state is the three per-language tables, which nothing here changes.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds ordered lists of AudioSegment prompts from TxNode trees. Each node carries value 0
 * as a tag (33 means a plain prompt, 43 means a container that only contributes its children) and
 * value 1 as a prompt id. Id -1 means the node's own binary data, and id -2 marks where the spoken
 * distance is inserted.
 */
public final class PromptBuilder {

    /**
     * These tables are indexed by lang, so lang must be 0 or 1. scales feeds the first fixed-point
     * step (shift 13), and offsets and multipliers feed the second (shift 14), as traced in
     * addDistanceEntries.
     */
    private static final int[] offsets   = {50, 264};
    private static final int[] scales    = {9119, 29919};
    private static final int[] multipliers = {164, 31};

    /**
     * Returns an empty Vector when seg1 is null, because collectEntries then gets a null tree.
     * Otherwise seg1.kind chooses the prompt pattern and variant chooses which alert rules apply,
     * or, without the index, whether the lead-in is added. seg2 supplies a following street or
     * kind. distance is spoken only where a -2 node ends up in the tree.
     */
    public static Vector buildPrompts(PathRun seg1, PathRun seg2,
                                      byte variant, long distance, int lang) throws Exception {
        TxNode root = null;
        TxNode firstPart = null;
        TxNode secondPart = null;

        if (seg1 == null) {
            return collectEntries(null, root, distance, lang);
        }

        // The root has tag 33 and id -1, so it gives an entry of its own only if it carries binary
        // data; its children supply the prompts.
        root = new TxNode();
        root.setValue(33L);
        root.setValue(-1L);

        // This is seg1's decoded street audio, or null when seg1 has no ids or the cache has no
        // bytes for the first id. Whether it is null also decides the hasSub argument passed to
        // adjustForGender.
        TxNode streetAudio = loadAudio(seg1);

        if (SearchIndex.getInstance().isReady()) {
            System.out.println("......use audio rule");
            boolean hasStreet = (streetAudio != null);
            boolean isBoy = (variant != 1);
            TxNode indexData = null;

            // Variant 2 reads alertOuter, 1 reads alertInner, and any other value reads
            // alertMiddle; isBoy above is false only for variant 1.
            if (variant == 2) {
                indexData = seg1.alertOuter;
            } else if (variant == 1) {
                indexData = seg1.alertInner;
            } else {
                indexData = seg1.alertMiddle;
            }

            // fall back to the index when the segment carries no rules of its own
            if (indexData == null || indexData.getChildCount() == 0) {
                indexData = SearchIndex.getInstance().findNode(hasStreet, isBoy, seg1.kind);
            }
            // On this path the rules from SearchIndex alone shape the tree, so none of the
            // kind-specific code below runs.
            appendAll(indexData, root, streetAudio);
            return collectEntries(null, root, distance, lang);
        }

        System.out.println("......unuse audio rule");

        // Kind 0 takes the last branch, which speaks the street audio with a short lead-in; every
        // other kind gets a lead-in and a kind-specific body.
        if (seg1.kind != 0) {
            // Variant 1 skips the lead-in, so in this branch its tree gets no -2 node and the
            // distance is not spoken.
            if (variant != 1) {
                TxNode node;

                node = new TxNode();
                node.setValue(33L);
                node.setValue(490L);
                root.addChild(node);
                
                node = new TxNode();
                node.setValue(33L);
                node.setValue(-2L);
                root.addChild(node);
            }

            if (seg1.kind == 21) {
                if (streetAudio != null) {
                    TxNode sep = new TxNode();
                    sep.setValue(33L);
                    sep.setValue(154L);
                    root.addChild(sep);

                    if (variant == 0) {
                        // For variant 0, a street tree with three or more children is spliced in
                        // child by child, up to the first four: a five-child tree adds children 0
                        // to 3. A tree with fewer children, or any other variant, adds the whole
                        // street tree.
                        if (streetAudio.getChildCount() >= 3) {
                            root.addChild(streetAudio.getChild(0));
                            root.addChild(streetAudio.getChild(1));
                            root.addChild(streetAudio.getChild(2));
                            if (streetAudio.getChildCount() >= 4) {
                                root.addChild(streetAudio.getChild(3));
                            }
                        } else {
                            root.addChild(streetAudio);
                        }
                    } else {
                        root.addChild(streetAudio);
                    }
                }

                // This suffix is added even without street audio; adjustForGender returns 21
                // unchanged for this kind.
                TxNode suffix = new TxNode();
                suffix.setValue(33L);
                int adjuster = seg1.kind;
                suffix.setValue(adjustForGender(adjuster, streetAudio != null));
                root.addChild(suffix);
            } else if (seg1.kind == 12 || seg1.kind == 13
                    || seg1.kind == 67 || seg1.kind == 70) {
                // Without seg1 street audio, these kinds add nothing after the lead-in. With it,
                // seg1's street is followed by 153 and then seg2's street; loadAudio returns null
                // when seg2 is null.
                if (streetAudio != null) {
                    TxNode sep = new TxNode();
                    sep.setValue(33L);
                    sep.setValue(154L);
                    root.addChild(sep);
                    root.addChild(streetAudio);

                    TxNode sep2 = new TxNode();
                    sep2.setValue(33L);
                    sep2.setValue(153L);
                    root.addChild(sep2);

                    streetAudio = loadAudio(seg2);
                    if (streetAudio != null) {
                        root.addChild(streetAudio);
                    }
                }
            } else if (seg1.kind == 113) {
                TxNode annexSlot;
                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                annexSlot.setValue(26L);
                root.addChild(annexSlot);

                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                annexSlot.setValue(11L);
                root.addChild(annexSlot);

                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                annexSlot.setValue(151L);
                root.addChild(annexSlot);
            } else if (seg1.kind == 114) {
                TxNode annexSlot;
                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                annexSlot.setValue(153L);
                root.addChild(annexSlot);

                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                annexSlot.setValue(152L);
                root.addChild(annexSlot);
            } else if (seg1.kind == 20) {
                TxNode annexSlot;
                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                // adjustForGender has no case for 20, so the id stays 20 whether or not street
                // audio exists.
                annexSlot.setValue(adjustForGender(seg1.kind, streetAudio != null));
                root.addChild(annexSlot);

                // keep the first two street parts for the following segment
                if (variant == 0 && streetAudio != null && streetAudio.getChildCount() >= 2) {
                    // Only the seg2 kind 21 branch below reads these, when seg2's street tree has
                    // fewer than three children.
                    firstPart = streetAudio.getChild(0);
                    secondPart = streetAudio.getChild(1);
                }
            } else if (seg1.kind >= 80 && seg1.kind <= 87) {
                TxNode outSlot = new TxNode();
                outSlot.setValue(33L);
                outSlot.setValue(155L);
                root.addChild(outSlot);

                outSlot = new TxNode();
                outSlot.setValue(33L);
                // Here the second id comes from seg2.kind, adjusted by whether seg1 had street
                // audio.
                outSlot.setValue(adjustForGender(seg2.kind, streetAudio != null));
                root.addChild(outSlot);
            } else {
                TxNode annexSlot;
                annexSlot = new TxNode();
                annexSlot.setValue(33L);
                // Example: kind 14 with street audio gives 15 and without gives 14; the street
                // tree, if any, follows the adjusted id.
                annexSlot.setValue(adjustForGender(seg1.kind, streetAudio != null));
                root.addChild(annexSlot);

                if (streetAudio != null) {
                    root.addChild(streetAudio);
                }
            }

            // seg2 is announced only when seg1 has priority 1 and seg2 has a non-zero kind and a
            // startIndex different from its endIndex.
            if (seg1.priority == 1 && seg2 != null
                    && seg2.kind != 0 && seg2.startIndex != seg2.endIndex) {

                TxNode restDir = new TxNode();
                restDir.setValue(33L);
                restDir.setValue(481L);
                root.addChild(restDir);

                // From here streetAudio is seg2's, so the splicing and every adjustForGender call
                // below test seg2's street presence.
                streetAudio = loadAudio(seg2);

                if (seg2.kind == 21) {
                    if (streetAudio != null) {
                        TxNode sep = new TxNode();
                        sep.setValue(33L);
                        sep.setValue(154L);
                        root.addChild(sep);

                        if (variant == 0) {
                            if (streetAudio.getChildCount() >= 3) {
                                root.addChild(streetAudio.getChild(0));
                                root.addChild(streetAudio.getChild(1));
                                root.addChild(streetAudio.getChild(2));
                                if (streetAudio.getChildCount() >= 4) {
                                    root.addChild(streetAudio.getChild(3));
                                }
                            } else {
                                // When seg2's street tree has fewer than three children, the two
                                // parts saved from a kind 20 seg1 with variant 0 go in front of
                                // it.
                                root.addChild(firstPart);
                                root.addChild(secondPart);
                                root.addChild(streetAudio);
                            }
                        } else {
                            root.addChild(streetAudio);
                        }
                    }

                    TxNode suffix = new TxNode();
                    suffix.setValue(33L);
                    int adjuster = seg2.kind;
                    suffix.setValue(adjustForGender(adjuster, streetAudio != null));
                    root.addChild(suffix);
                } else if (seg2.kind == 12 || seg2.kind == 13
                        || seg2.kind == 67 || seg2.kind == 70) {
                    if (streetAudio != null) {
                        // Unlike the seg1 case for these kinds, only 482 and seg2's street are
                        // added, with no separators around them.
                        TxNode code = new TxNode();
                        code.setValue(33L);
                        code.setValue(482L);
                        root.addChild(code);
                        root.addChild(streetAudio);
                    }
                } else if (seg2.kind == 113) {
                    TxNode kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(26L);
                    root.addChild(kindAnnex);

                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(11L);
                    root.addChild(kindAnnex);

                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(151L);
                    root.addChild(kindAnnex);
                } else if (seg2.kind == 114) {
                    TxNode kindAnnex;
                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(153L);
                    root.addChild(kindAnnex);

                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(152L);
                    root.addChild(kindAnnex);
                } else if (seg2.kind == 20) {
                    TxNode kindAnnex;
                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(adjustForGender(seg2.kind, streetAudio != null));
                    root.addChild(kindAnnex);
                } else {
                    // This keeps the same order as the last seg1 case: the adjusted id, then the
                    // street tree.
                    TxNode kindAnnex;
                    kindAnnex = new TxNode();
                    kindAnnex.setValue(33L);
                    kindAnnex.setValue(adjustForGender(seg2.kind, streetAudio != null));
                    root.addChild(kindAnnex);

                    if (streetAudio != null) {
                        root.addChild(streetAudio);
                    }
                }
            }
        } else if ((streetAudio = loadAudio(seg1)) != null) {
            // Both variants start with 490 and 0; only variants other than 1 add the -2 distance
            // marker, and the street tree is added last.
            if (variant != 1) {
                TxNode node;

                TxNode announceNode;
                announceNode = new TxNode();
                announceNode.setValue(33L);
                announceNode.setValue(490L);
                root.addChild(announceNode);

                node = new TxNode();
                node.setValue(33L);
                node.setValue(0L);
                root.addChild(node);

                node = new TxNode();
                node.setValue(33L);
                node.setValue(-2L);
                root.addChild(node);
            } else {
                TxNode announceNode;
                TxNode node;
                announceNode = new TxNode();
                announceNode.setValue(33L);
                announceNode.setValue(490L);
                root.addChild(announceNode);

                node = new TxNode();
                node.setValue(33L);
                node.setValue(0L);
                root.addChild(node);
            }
            root.addChild(streetAudio);
        }

        return collectEntries(null, root, distance, lang);
    }

    /**
     * Flattens indexData by one level. A child that has children passes each of its children to
     * appendOne, and a leaf child goes to appendOne itself. Deeper nesting is left for
     * collectEntries to walk. Example: children A(a1, a2) and B append a1, a2, B in that order.
     */
    private static void appendAll(TxNode indexData, TxNode root, TxNode streetAudio) {
        boolean hasStreet = (streetAudio != null);
        int count = indexData.getChildCount();
        for (int i = 0; i < count; i++) {
            TxNode node = indexData.getChild(i);
            int subCount = node.getChildCount();
            if (subCount > 0) {
                for (int j = 0; j < subCount; j++) {
                    appendOne(root, node.getChild(j),
                            hasStreet ? streetAudio : null);
                }
            } else {
                appendOne(root, node, hasStreet ? streetAudio : null);
            }
        }
    }

    /**
     * Resolves one rule node. A tag 43 node with id -1 is replaced by the street tree when one
     * exists. A positive id names a cached clip keyed by the id divided by 10 after the cast, so
     * 4375 reads key 437; a null payload or a null decode result drops the node silently. Any
     * other node is added as it is.
     */
    private static void appendOne(TxNode root, TxNode node,
                                  TxNode streetAudio) {
        if (node.getValue(0) == 43L) {
            if (streetAudio != null && node.getValue(1) == -1L) {
                root.addChild(streetAudio);
            } else if (node.getValue(1) > 0L) {
                byte[] payload = AudioCache.getInstance().proxyListener.read(
                    new Integer((int) node.getValue(1) / 10));
                TxNode audio = null;
                if (payload != null) {
                    audio = TxNode.decode(payload, 0);
                }
                if (audio == null) {
                    return;
                }
                root.addChild(audio);
            } else {
                root.addChild(node);
            }
        } else {
            root.addChild(node);
        }
    }

    /**
     * Builds a price prompt only when priceMinor is positive; zero or a negative value returns an
     * empty Vector. The order is 491, then priceMinor spoken through the -2 marker, then the
     * optional unit name and count audio, the price-type code, an optional unit group ending in
     * 651, and 659 when download is set.
     */
    public static Vector buildCountPrompts(byte priceType,
                                           TxNode unitName, byte unitIndex,
                                           TxNode countAudio, int priceMinor,
                                           int lang,
                                           boolean download) throws Exception {
        TxNode root = null;

        if (priceMinor > 0) {
            root = new TxNode();
            root.setValue(33L);
            root.setValue(-1L);

            TxNode node = new TxNode();
            node.setValue(33L);
            node.setValue(491L);
            root.addChild(node);

            node = new TxNode();
            node.setValue(33L);
            node.setValue(-2L);
            root.addChild(node);

            if (unitName != null && unitName.getChildCount() > 0) {
                root.addChild(unitName);
            }

            if (countAudio != null && countAudio.getChildCount() > 0) {
                // The caller's own countAudio node is changed here, not a copy.
                countAudio.setValue(33L);
                countAudio.setValue(-1L);
                root.addChild(countAudio);
            }

            TxNode priceNode = new TxNode();
            priceNode.setValue(33L);
            priceNode.setValue(codeForType(priceType));
            root.addChild(priceNode);

            // Examples: unitIndex 1 adds 501 then 661, and 5 adds 505 then 657. Values 100 to 127
            // add only 660, because the 500 + unitIndex node built first is replaced. Each case
            // then ends with 651, and zero or negative bytes skip the whole group.
            if (unitIndex > 0) {
                TxNode unitNode = new TxNode();
                unitNode.setValue(33L);
                unitNode.setValue(500 + unitIndex);

                if (unitIndex == 1) {
                    root.addChild(unitNode);
                    unitNode = new TxNode();
                    unitNode.setValue(33L);
                    unitNode.setValue(661L);
                    root.addChild(unitNode);
                } else if (unitIndex > 99) {
                    unitNode = new TxNode();
                    unitNode.setValue(33L);
                    unitNode.setValue(660L);
                    root.addChild(unitNode);
                } else {
                    root.addChild(unitNode);
                    unitNode = new TxNode();
                    unitNode.setValue(33L);
                    unitNode.setValue(657L);
                    root.addChild(unitNode);
                }

                unitNode = new TxNode();
                unitNode.setValue(33L);
                unitNode.setValue(651L);
                root.addChild(unitNode);
            }

            if (download) {
                TxNode cancelCode = new TxNode();
                cancelCode.setValue(33L);
                cancelCode.setValue(659L);
                root.addChild(cancelCode);
            }
        }

        if (root != null) {
            return collectEntries(null, root, priceMinor, lang);
        }
        return new Vector();
    }

    /**
     * Price types 1 to 5 map to 650 and 652 to 655, and every other type maps to 656; 651 is not
     * returned here because it closes the unit group.
     */
    private static int codeForType(byte priceType) {
        switch (priceType) {
            case 1: return 650;
            case 2: return 652;
            case 3: return 653;
            case 4: return 654;
            case 5: return 655;
            default: return 656;
        }
    }

    /**
     * Walks the tree depth first. A node's own entry comes before its children's entries, unless
     * the node has tag 43; children are visited in order and null children are skipped. Example: a
     * root without binary data, holding X(33, 490) and Y(43) with child Z(33, -2), yields X's
     * entry and then Z's distance entries. Entries for company, when it is given, come first.
     */
    private static Vector collectEntries(TxNode company, TxNode tree,
                                         long distance, int lang) throws Exception {
        Vector result = new Vector();

        if (company != null) {
            addEntries(result, company, distance, lang);
        }

        // a node whose first value is 43 only contributes its children
        if (tree != null && tree.getValue(0) != 43L) {
            addEntries(result, tree, distance, lang);
        }

        for (int i = 0; tree != null && i < tree.getChildCount(); i++) {
            TxNode node = tree.getChild(i);
            if (node != null) {
                Vector sub = collectEntries(null, node, distance, lang);
                if (sub != null && sub.size() > 0) {
                    int size = sub.size();
                    for (int j = 0; j < size; j++) {
                        result.addElement(sub.elementAt(j));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Id -2 expands to the distance words. Id -1 adds the node's binary data, or nothing when
     * binary is null. Any other id, including 0, becomes an id entry.
     */
    private static void addEntries(Vector target, TxNode node,
                                   long distance, int lang) throws Exception {
        int id = (int) node.getValue(1);
        if (id == -2) {
            addDistanceEntries(distance, target, lang);
            return;
        }
        AudioSegment entry;
        if (id != -1) {
            entry = new AudioSegment();
            entry.id = id;
        } else {
            if (node.binary == null) {
                return;
            }
            entry = new AudioSegment();
            entry.data = node.binary;
        }
        target.addElement(entry);
    }

    /**
     * Picks one of a pair of ids from whether street audio follows. Kinds 10, 11 and 88 give 11
     * with it and 10 without; 14, 15 and 16 give 15 or 14 in the same way. Kind 13 becomes 12, and
     * all other kinds come back unchanged.
     */
    private static int adjustForGender(int kind, boolean hasSub) throws Exception {
        int result = 0;
        switch (kind) {
            case 10:
                result = (hasSub ? 11 : 10);
                break;
            case 11:
            case 88:
                result = (!hasSub ? 10 : 11);
                break;
            case 13:
                result = 12;
                break;
            case 14:
                result = (hasSub ? 15 : 14);
                break;
            case 15:
                result = (!hasSub ? 14 : 15);
                break;
            case 16:
                result = (hasSub ? 15 : 14);
                break;
            default:
                result = kind;
                break;
        }
        return result;
    }

    /**
     * Only the first element of segmentIds is used as the cache key. A null seg, null ids or
     * missing bytes log the street name, or null, and return null.
     */
    private static TxNode loadAudio(PathRun seg) throws Exception {
        if (seg != null && seg.segmentIds != null) {
            Integer key = seg.segmentIds[0];
            byte[] data;
            if ((data = AudioCache.getInstance().proxyListener.read(key)) != null) {
                return TxNode.decode(data, 0);
            }
        }
        System.out.println(".....street audio null:" + (seg != null ? seg.streetName : null));
        return null;
    }

    /**
     * With SearchIndex ready, the decimal path resolves the words. Otherwise the number is spelled
     * here from ids of the form 500 + digit, with separator ids between them.
     */
    private static void addDistanceEntries(long rawDistance, Vector target, int lang) throws Exception {

        if (SearchIndex.getInstance().isReady()) {
            System.out.println("......use audio distance rule");
            addDecimalEntries(rawDistance, target, lang);
            return;
        }
        System.out.println("......unuse audio distance rule");

        boolean isUnitMatch = false;
        // fixed-point scaling by the per-language factor
        long d = rawDistance * scales[lang] >> 13;
        AudioSegment entry = new AudioSegment();
        AudioSegment reminder = null;
        // Below 1000 only the leading digit is spoken, then the smallUnits id for lang. For lang
        // 0, raw 500 gives 500 * 9119 >> 13 = 556, spoken as 505 and 498. A value of 47 gives 504
        // and 510, and 7 gives 507.
        if (d < 1000L) {
            long placeDown;
            AudioSegment suffix;
            if (d >= 100L) {
                long hundreds = (d - d % 100L) / 100L;
                entry = new AudioSegment();
                entry.id = 500 + (int) hundreds;
                target.addElement(entry);
                suffix = new AudioSegment();
                suffix.id = 498;
            } else if (d >= 10L) {
                placeDown = (d - d % 10L) / 10L;
                entry = new AudioSegment();
                entry.id = 500 + (int) placeDown;
                target.addElement(entry);
                suffix = new AudioSegment();
                suffix.id = 510;
            } else {
                suffix = new AudioSegment();
                suffix.id = 500 + (int) d;
            }

            target.addElement(suffix);
            entry = new AudioSegment();
            entry.id = PromptTables.smallUnits[lang];
            target.addElement(entry);
            return;
        }

        // The second fixed-point step keeps one decimal digit: adjusted / 10 is spoken as the
        // whole part and adjusted % 10 after 492. For lang 0, d = 1500 gives 1550 * 164 >> 14 =
        // 15, spoken as 501, 492, 505. A result of zero is raised to 1 below.
        long adjusted = (d + offsets[lang]) * multipliers[lang] >> 14;

        if (adjusted == 0L) {
            adjusted = 1L;
        }

        if (adjusted > 9L) {
            long tensPart = adjusted / 10L;
            // Whole parts above 999 are split into a thousands digit, then 499, then the rest. For
            // example, 1234 gives 501, 499, and then addHundreds(234).
            if (tensPart > 999L) {
                long thousands = tensPart / 1000L;
                AudioSegment thousandsSeg = new AudioSegment();
                thousandsSeg.id = 500 + (int) thousands;
                target.addElement(thousandsSeg);
                reminder = new AudioSegment();
                reminder.id = 499;
                target.addElement(reminder);
                tensPart -= 1000L * thousands;
                addHundreds(tensPart, target);
            } else if (tensPart > 99L) {
                addHundreds(tensPart, target);
            } else {
                isUnitMatch = addTens(tensPart, target);
            }
        }

        // The decimal digit is spoken only below 200, and d is reused to hold it. A value of 9 or
        // less first gets 500 for its zero whole part: for lang 1, d = 1000 gives 1264 * 31 >> 14
        // = 2, spoken as 500, 492, 502.
        if (adjusted < 200L && (d = adjusted % 10L) != 0L) {
            if (adjusted <= 9L) {
                reminder = new AudioSegment();
                reminder.id = 500;
                target.addElement(reminder);
            }

            reminder = new AudioSegment();
            reminder.id = 492;
            target.addElement(reminder);
            isUnitMatch = false;
            reminder = new AudioSegment();
            reminder.id = 500 + (int) d;
            target.addElement(reminder);
        }

        // The closing unit id comes from the per-lang PromptTables and is chosen by isUnitMatch.
        reminder = new AudioSegment();
        reminder.id = (isUnitMatch ? PromptTables.singularUnits[lang] : PromptTables.pluralUnits[lang]);
        target.addElement(reminder);
    }

    /**
     * Uses the same two fixed-point steps as the fallback, but has no below-1000 branch, and
     * SearchIndex resolves the digits from a decimal string. Examples: 10 gives "1" with the
     * singular unit, 15 gives "1.5" with the plural, 5 gives "0.5", and 250 gives "25", because no
     * decimal digit is kept at 200 or above.
     */
    private static void addDecimalEntries(long rawDistance, Vector target, int lang) {
        long km = (rawDistance * scales[lang] >> 13) + offsets[lang];
        long hmetra = km * multipliers[lang] >> 14;
        if (hmetra == 0L) {
            hmetra = 1L;
        }

        boolean isUnitMatch = false;
        long left;
        long right = -1L;
        if (hmetra > 9L) {
            right = hmetra / 10L;
            if (right < 20L) {
                // Only a whole part of exactly 1 keeps the singular unit, and the check below
                // clears it whenever a decimal digit is spoken.
                isUnitMatch = (right == 1L);
            }
        }

        if (hmetra < 200L && (hmetra % 10L) != 0L) {
            isUnitMatch = false;
            left = hmetra % 10L;
        } else {
            left = -1L;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(right > 0L ? "" + right : "0");
        if (left > 0L) {
            buf.append(".").append(left);
        }
        int[] segments = SearchIndex.getInstance().resolve("" + buf);

        for (int i = 0; i < segments.length; i++) {
            AudioSegment entry = new AudioSegment();
            entry.id = segments[i];
            target.addElement(entry);
        }

        AudioSegment suffix = new AudioSegment();
        suffix.id = (isUnitMatch ? PromptTables.singularUnits[lang] : PromptTables.pluralUnits[lang]);
        target.addElement(suffix);
    }

    /**
     * Speaks the hundreds digit and 498, then passes the remainder to addTens; 234 gives 502, 498,
     * 503, 510, 504.
     */
    private static boolean addHundreds(long value, Vector target) throws Exception {
        long hundreds = value / 100L;
        AudioSegment tacky = new AudioSegment();
        tacky.id = 500 + (int) hundreds;
        target.addElement(tacky);

        AudioSegment suffix = new AudioSegment();
        suffix.id = 498;
        target.addElement(suffix);

        long r = value - 100L * hundreds;
        return addTens(r, target);
    }

    /**
     * A tens digit above 1 is spoken before 510, a tens digit of 1 gives 510 alone, and a zero
     * ones digit adds nothing. So 34 gives 503, 510, 504; 14 gives 510, 504; and 30 gives 503,
     * 510.
     */
    private static boolean addTens(long value, Vector target) throws Exception {
        long tens = value / 10L;
        long onesPlace = value % 10L;

        if (tens > 1L) {
            AudioSegment entry = new AudioSegment();
            entry.id = 500 + (int) tens;
            target.addElement(entry);
        }

        if (tens > 0L) {
            AudioSegment tic = new AudioSegment();
            tic.id = 510;
            target.addElement(tic);
        }

        if (onesPlace > 0L) {
            AudioSegment entry = new AudioSegment();
            entry.id = 500 + (int) onesPlace;
            target.addElement(entry);
        }

        return false;
    }
}
