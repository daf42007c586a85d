/*
 * Sends map, route and navigation requests to the server and unpacks the replies into public
 * fields and a shared cache. Each request method encodes its arguments as decimal strings under
 * its own command number, and some add element operands or a GPS buffer as payload. process walks
 * the reply's children: tile nodes become GridTile records, and status nodes route by command and
 * result code to helpers that fill names, route entries, zoom, image bytes or cache entries.
 * Callers read the fields after process returns and call reset before reusing the object.
 */
package unnamed;

import java.util.Vector;

public final class MapDataResponse extends ServerRequest {
    /**
     * Category-19 entries are written here. It is cleared before a full 64 or 68 reply is parsed,
     * but not for command 35 replies, which add to it.
     */
    private CacheStore cache;
    public Vector records;

    public Vector names;
    public int height;
    public byte[] tileData;
    public byte[] extraBytes;
    public int totalCount;
    public int width;
    public int rotation;
    public int zoom;
    public String message;
    public int offsetY;
    /**
     * Filled from category-15 nodes; slots for children whose value 0 is not 2 stay null.
     */
    public Route[] entries;
    public int offsetX;
    public TxNode pathData;
    /**
     * Index of the entries slot whose totalLength matches the category-15 node's value 1; when
     * none matches, it keeps its earlier value, since reset does not clear it.
     */
    public int selectedIndex;

    /**
     * The first two arguments go to ServerRequest; cache is the store that category-19 entries
     * are written into.
     */
    public MapDataResponse(SettingsStore listener, AppInfo session, CacheStore cache) {
        super(listener, session);
        this.tileData = null;
        this.message = null;
        this.cache = cache;
    }

    public final void reset() {
        super.reset();
        this.pathData = null;
        this.names = null;
        this.zoom = 0;
        this.tileData = null;
        this.message = null;
        this.records = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.width = 0;
        this.height = 0;
        this.rotation = 0;
        this.extraBytes = null;
    }

    public final void requestTiles(int runCount, int start, int end, int routeId, int a5, int a6) {
        String[] values = new String[]{"" + runCount, "" + start, "" + end, "" + routeId, "" + a5, "" + a6};
        this.sendCommand(35, values);
    }

    public final void requestRecalc(Element node, Element node2, Element node3, int value) {
        String[] values = new String[]{"" + value};
        TxNode[] operands = null;
        // node3 is optional; node and node2 always come first, so the operand array holds two or
        // three nodes in argument order.
        if (node3 != null) {
            operands = new TxNode[3];
            operands[0] = node.toNode();
            operands[1] = node2.toNode();
            operands[2] = node3.toNode();
        } else {
            operands = new TxNode[2];
            operands[0] = node.toNode();
            operands[1] = node2.toNode();
        }
        this.sendRequest(34, values, operands, null, 0);
    }

    public final void requestNavigation(int status, GpsReceiver buffer, int flags) {
        // The buffer's length is sent in the values, and the buffer itself goes as payload along
        // with flags.
        String[] values = new String[]{"" + status, "" + buffer.getLength()};
        this.sendRequest(32, values, null, buffer, flags);
    }

    public final void requestRoute(Element node, Element node2, int value, GpsReceiver buffer, int flags) {
        // Here the buffer length comes first and value second, the reverse of requestNavigation's
        // order of status then length.
        String[] values = new String[]{"" + buffer.getLength(), "" + value};
        TxNode[] operands = null;
        if (node2 != null) {
            operands = new TxNode[2];
            operands[0] = node.toNode();
            operands[1] = node2.toNode();
        } else {
            operands = new TxNode[1];
            operands[0] = node.toNode();
        }
        this.sendRequest(33, values, operands, buffer, flags);
    }

    public final void requestFinish(int stepCount, int driftCount, int dragCount, int routeId, boolean turnReached, GpsReceiver pendingData, int flags) {
        // The turnReached flag is encoded as "1" or "0", not as "true" or "false".
        String[] values = new String[]{"" + pendingData.getLength(), "" + stepCount, "" + driftCount, "" + dragCount, "" + routeId, turnReached ? "1" : "0"};
        this.sendRequest(31, values, null, pendingData, flags);
    }

    public final void requestSegment(int first, int second) {
        String[] values = new String[]{"" + first, "" + second};
        this.sendCommand(38, values);
    }

    public final void requestOutline(int code) {
        this.sendCommand(202, new String[]{"" + code});
    }

    public final void selectRoute(int code, boolean flag) {
        // Unlike requestFinish, the flag here goes out as Java's "true" or "false".
        this.sendCommand(206, new String[]{"" + code, "" + flag});
    }

    private void parseSettings(TxNode node) {
        // Each child is dispatched on its first value; categories not listed are ignored.
        for (int i2 = 0; i2 < node.getChildCount(); ++i2) {
            TxNode node2 = node.getChild(i2);
            switch (node2.getFirstValue()) {
                case 156: {
                    node2.getValue(1);
                    break;
                }
                case 18: {
                    this.pathData = node2;
                    break;
                }
                case 19: {
                    // A category-19 node replaces the cache contents rather than adding to them.
                    this.cache.clear();
                    this.parseCacheEntries(node2);
                    break;
                }
                case 15: {
                    int selectedLength = (int)node2.getValue(1);
                    node2.getValue(3);
                    // The array has one slot per child so indexes match the children; when several
                    // routes share the selected length, the last one wins.
                    this.entries = new Route[node2.getChildCount()];
                    for (int i3 = 0; i3 < node2.getChildCount(); ++i3) {
                        TxNode node3 = node2.getChild(i3);
                        if ((int)node3.getValue(0) != 2) continue;
                        this.entries[i3] = Route.parse(node3);
                        if (this.entries[i3].totalLength != selectedLength) continue;
                        this.selectedIndex = i3;
                    }
                    break;
                }
                case 8: {
                    this.zoom = (int)node2.getValue(1);
                    break;
                }
            }
        }
    }

    private void dispatchItems(TxNode node) {
        this.parseSettings(node);
        if (node.getSecondValue() == 38) {
            Integer.parseInt(node.getMessage(0));
            Integer.parseInt(node.getMessage(1));
            // For command 38 the third message is the total count; a non-numeric message throws
            // NumberFormatException out of process.
            this.totalCount = Integer.parseInt(node.getMessage(2));
        }
    }

    private void resetAndParse(TxNode node) {
        // Emptying the cache before each full reply keeps entries from an earlier reply from
        // mixing with the new ones.
        this.cache.clear();
        this.dispatchItems(node);
    }

    private void parseCacheEntries(TxNode node) {
        for (int i2 = 0; i2 < node.getChildCount(); ++i2) {
            TxNode node2 = node.getChild(i2);
            int id = (int)node2.getValue(1);
            // Entries are keyed by id divided by ten, so ids 1230 to 1239 all map to key 123, and
            // the whole node is stored in encoded form.
            int key = id / 10;
            this.cache.write(new Integer(key), TxNode.encode(node2));
        }
    }

    private void parseSubResults(TxNode node) {
        if (node.getChildCount() > 0) {
            // Used for command 35 replies: unlike resetAndParse it does not clear the cache first,
            // so entries from successive replies accumulate.
            for (int i2 = 0; i2 < node.getChildCount(); ++i2) {
                TxNode node2 = node.getChild(i2);
                int type = node2.getFirstValue();
                if (type == 19) {
                    this.parseCacheEntries(node2);
                    continue;
                }
                if (type != 8) continue;
                this.zoom = (int)node2.getValue(1);
            }
        }
    }

    private void parseNames(TxNode node) {
        // names stays null, not empty, when the node has no messages.
        if (node.getMessageCount() > 0) {
            this.names = new Vector();
            for (int i2 = 0; i2 < node.getMessageCount(); ++i2) {
                this.names.addElement(node.getMessage(i2));
            }
        }
    }

    public final int process(TxNode node, TxNode containerNode) {
        TxNode node2 = node;
        // 15 is the default zoom, kept unless a category-8 node sets another.
        this.zoom = 15;
        if (null == node2) {
            return 5;
        }
        if (node2.getChildCount() > 0) {
            // records is rebuilt for every reply that has children; a reply with none leaves the
            // previous records in place.
            this.records = new Vector();
            int index = 0;
            while (index < node2.getChildCount()) {
                TxNode node3 = node2.getChild(index);
                // Nodes tagged 1234 or 1235 carry tile bytes, with the key in value 1 and the
                // level in value 2; those without bytes are dropped.
                if (node3.getFirstValue() == 1235 || node3.getFirstValue() == 1234) {
                    byte[] data = node3.binary;
                    long key = node3.getValue(1);
                    int level = (int)node3.getValue(2);
                    if (data != null) {
                        GridTile tile = new GridTile();
                        tile.key = key;
                        tile.level = level;
                        tile.rawData = data;
                        this.records.addElement(tile);
                    }
                }
                // A value 0 of 0 marks a status node, whose second value is the command and third
                // the result code.
                if (0 == (int)node3.getValue(0)) {
                    int command = node3.getSecondValue();
                    int code = node3.getThirdValue();
                    this.command = command;
                    this.resultCode = code;
                    // codes 69 and 90 end processing at once
                    if (code == 69 || code == 90) {
                        if (node3.getMessageCount() > 0) {
                            this.message = node3.getMessage(0);
                        }
                        return this.resultCode;
                    }
                    // These commands share one handler: code 72 carries a list of names, 64 and 68
                    // a full result that resets the cache, and other codes leave the fields
                    // unchanged.
                    if (command == 33 || command == 32 || command == 31 || command == 34 || command == 38 || command == 204 || command == 206) {
                        switch (code) {
                            case 72: {
                                this.parseNames(node3);
                                break;
                            }
                            case 68:
                            // 68 falls through into the 64 case, so both are parsed the same way.
                            case 64: {
                                this.resetAndParse(node3);
                            }
                        }
                    } else if (command == 35) {
                        if (code == 64) {
                            this.parseSubResults(node3);
                        }
                    } else if (command == 55) {
                        if (this.resultCode == 64 && node3.binary != null) {
                            this.tileData = node3.binary;
                            // This break leaves the while loop, not just the branch, so children
                            // after a command 55 status node are never read; the image commands
                            // below end the loop the same way.
                            break;
                        }
                        if (node3.getMessageCount() > 0) {
                            this.message = node3.getMessage(0);
                        }
                        break;
                    } else if (command == 205 || command == 203 || command == 207 || command == 208) {
                        if (this.resultCode == 64) {
                            // On success the first child holds x offset, y offset, width, height
                            // and rotation in values 0 to 4, and the image bytes as binary.
                            TxNode node4 = node3.getChild(0);
                            this.offsetX = (int)node4.getValue(0);
                            this.offsetY = (int)node4.getValue(1);
                            this.width = (int)node4.getValue(2);
                            this.height = (int)node4.getValue(3);
                            this.rotation = (int)node4.getValue(4);
                            this.tileData = node4.binary;
                            break;
                        }
                        if (node3.getMessageCount() > 0) {
                            this.message = node3.getMessage(0);
                        }
                        break;
                    } else if (command == 202) {
                        if (this.resultCode == 64 && node3.binary != null) {
                            this.extraBytes = node3.binary;
                        } else if (node3.getMessageCount() > 0) {
                            this.message = node3.getMessage(0);
                        }
                    }
                }
                ++index;
            }
        }
        // The result is the code of the last status node read, or whatever resultCode held before
        // if there was none.
        return this.resultCode;
    }
}
