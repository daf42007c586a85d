/*
 * Builds a request tree, sends it through RequestManager and turns the tagged reply into public
 * fields for the listener and subclass. sendRequest first calls reset, then puts the command and
 * its arguments into a body node, adds an optional position block, and adds session blocks from
 * buildPackets or, for command 199, two short blocks. When the reply arrives, visit runs
 * dispatchItems, which copies each known child tag into fields and sets hasPayload. If there is a
 * payload, listener.saveState may veto; otherwise the subclass's process sets resultCode, and that
 * value goes to the listener's onStop or onError.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ServerRequest implements RequestListener {
    /**
     * visit sets this back to 1 before process runs, so 1 is also the result when process throws.
     */
    public int resultCode = 1;

    /**
     * The command of the last send; reset restores the default 103.
     */
    public int command = 103;

    /**
     * dispatchItems sets this for every tag it knows except 0 and 130, and for 113 only when that
     * node has a child. visit calls listener.saveState only when this is true.
     */
    public boolean hasPayload = false;


    /**
     * Collects every tag-32 node of one reply, in arrival order; created on the first one.
     */
    public Vector pendingList = null;

    public TxNode header;

    /**
     * The last packet sent; dispatchItems passes it to InstructionRewriter for tags 32 and 0.
     */
    public TxNode requestPacket;

    public ServerRequest(SettingsStore listener, AppInfo session) {
        this.listener = listener;
        this.session = session;
    }

    /**
     * Shorthand for a send with only a command and arguments: no child nodes and no position
     * block.
     */
    public final void sendCommand(int command, String[] args) {
        sendRequest(command, args, null, null, 0);
    }

    /**
     * Static, so clearing the RequestManager queue affects the requests of every instance.
     */
    public static void flushCache() {
        RequestManager.clearQueue();
    }

    /**
     * reset runs first so fields filled by the previous reply can't be read as part of this one.
     * The packet's first child is the body, and the body's value is the command; for example
     * command 42 gives a body with value 42, followed by one message per argument and then the
     * given children.
     */
    public final void sendRequest(int command, String[] args, TxNode[] children, GpsReceiver gpsSource, int coordKey) {
        reset();

        this.command = command;

        TxNode packet = new TxNode();
        TxNode body = new TxNode();

        packet.addChild(body);
        body.setValue((long) command);

        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                body.addMessage(args[i]);
            }
        }

        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                body.addChild(children[i]);
            }
        }

        // The position block is added to the outer packet as a sibling of the body, not inside it.
        // It is skipped when coordKey is 0 or less or there is no GPS source.
        if (coordKey > 0 && gpsSource != null) {
            appendEntries(packet, gpsSource.getEntries(coordKey));
        }

        if (command != 199) {
            Vector infoNodes = buildPackets();
            if (infoNodes != null) {
                for (int i = 0; i < infoNodes.size(); ++i) {
                    body.addChild(infoNodes.elementAt(i));
                }
            }
        } else {
            // Command 199 carries only the device and platform blocks.
            TxNode timerNode = new TxNode();
            timerNode.setValue(86L);
            timerNode.addMessage(this.session.getDeviceId());
            timerNode.addMessage(this.session.getSubscriberId());
            timerNode.addMessage(this.session.getNetworkCode());
            timerNode.addMessage("0");
            timerNode.addMessage(this.session.getCompanyCode());
            body.addChild(timerNode);

            TxNode gpsNode = new TxNode();
            gpsNode.setValue(82L);
            // Unlike the platform block from buildPackets, this one ends after the carrier: no two
            // empty messages and no navigation mode.
            gpsNode.addMessage(this.session.getVendor());
            gpsNode.addMessage(this.session.getPlatform());
            gpsNode.addMessage(this.session.getVersion());
            gpsNode.addMessage(this.session.getCarrier());
            body.addChild(gpsNode);
        }

        // sent must be true before the reply comes back, because visit runs process only while it
        // is set.
        this.requestPacket = packet;
        this.sent = true;

        // The returned handle is kept so cancel can stop this request.
        this.pending = RequestManager.request(packet, this);
    }

    /**
     * Returns the blocks in a fixed order, tagged 86, 82, 83, 87 and 85, then 100 only when a
     * usable fix exists. Each block carries its tag as its first value and then its data as
     * messages or values.
     */
    private Vector buildPackets() {
        Vector result = new Vector();

        TxNode timerNode = new TxNode();
        timerNode.setValue(86L);
        timerNode.addMessage(this.session.getDeviceId());
        timerNode.addMessage(this.session.getSubscriberId());
        timerNode.addMessage(this.session.getNetworkCode());
        timerNode.addMessage("0");
        timerNode.addMessage(this.session.getCompanyCode());
        result.addElement(timerNode);

        TxNode gpsNode = new TxNode();
        gpsNode.setValue(82L);
        gpsNode.addMessage(this.session.getVendor());
        gpsNode.addMessage(this.session.getPlatform());
        gpsNode.addMessage(this.session.getVersion());
        gpsNode.addMessage(this.session.getCarrier());
        gpsNode.addMessage("");
        gpsNode.addMessage("");
        gpsNode.addMessage(this.session.getNavigationMode());
        result.addElement(gpsNode);

        TxNode trainNode = new TxNode();
        trainNode.setValue(83L);
        // This block holds values only: the tag followed by four session numbers, for example [83,
        // defaultZoom, minZoom, zero value, defaultStep].
        trainNode.setValue((long) this.session.getDefaultZoom());
        trainNode.setValue((long) this.session.getMinZoom());
        trainNode.setValue((long) this.session.getZeroValue());
        trainNode.setValue((long) this.session.getDefaultStep());
        result.addElement(trainNode);

        // This block holds 24 messages whose positions come only from the order of these calls.
        // Inserting or removing one shifts every later field, including the eight empty
        // placeholders.
        TxNode mapNode = new TxNode();
        mapNode.setValue(87L);
        mapNode.addMessage(this.session.getCountry());
        mapNode.addMessage(this.session.getRegion());
        mapNode.addMessage(this.session.getMapHeight() + "");
        mapNode.addMessage(this.session.getMapWidth() + "");
        mapNode.addMessage(this.session.getRouteId());
        mapNode.addMessage(this.session.getAddress());
        mapNode.addMessage(this.session.getLocationName());
        mapNode.addMessage(this.session.getServerUrl());
        mapNode.addMessage(this.session.getProvince());
        mapNode.addMessage(this.session.isFakeTrafficEnabled() + "");
        mapNode.addMessage(this.session.isFakeTrafficEnabled() + "");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage("");
        mapNode.addMessage(this.session.getToken() + "");
        mapNode.addMessage(this.session.getBuildInfo() + "");
        mapNode.addMessage("1.0");
        mapNode.addMessage(this.session.getNotice());
        mapNode.addMessage(this.session.getRouteName());
        result.addElement(mapNode);

        TxNode resNode = new TxNode();
        resNode.setValue(85L);
        resNode.addMessage(this.session.getOperatorId());
        resNode.addMessage(this.session.getCity());
        resNode.addMessage(this.session.getDistrict());
        resNode.addMessage(this.session.getTownship());
        resNode.addMessage(this.session.getRoadName());
        resNode.addMessage(this.session.getNavigationUrl());
        result.addElement(resNode);

        // The fix block is added only for a non-null, valid, non-synthetic fix. Latitude and
        // longitude are cast to long and the fix time is sent as decimal text.
        GpsFix fix = this.session.getSingleResult();
        if (fix != null && fix.valid && !fix.synthetic) {
            TxNode trackNode = new TxNode();
            trackNode.setValue(100L);
            trackNode.setValue((long) fix.latitude);
            trackNode.setValue((long) fix.longitude);
            trackNode.addMessage("" + fix.fixTime);
            result.addElement(trackNode);
        }

        return result;
    }


    /**
     * userId, newPin, epin and phoneNumber are messages 0 to 3 of the first child of a tag-37
     * node.
     */
    public String userId;

    public String newPin;

    public String epin;

    public String phoneNumber;

    /**
     * The binary of that same first child of the tag-37 node.
     */
    public byte[] rawData;

    /**
     * Elements built from the children of a tag-27 node; still null when that node has no
     * children.
     */
    public Vector itemList;

    public Vector extraItems;

    public boolean pinFlag;

    public boolean altFlag;

    /**
     * The first message of a tag-46 node, or "0" when it has no messages.
     */
    public String status;

    /**
     * 42 ints from a tag-46 node; see parseSettings for where each slot comes from.
     */
    public int[] settings;

    public int[] profileIds;

    public byte[] bytesData;

    /**
     * Maps Integer(second value) of each child of a tag-33 node to its binary; tokenMap does the
     * same for tag 34. Children with null or empty binary are skipped, and a duplicate key keeps
     * the last binary.
     */
    public Hashtable sessionMap;

    public Hashtable tokenMap;

    public int[][] keyTable;

    public String hostName;

    public String hostPort;

    /**
     * Message 0 of a tag-31 node; sessionKey is message 1 when present, and is not cleared by
     * reset.
     */
    public String sessionToken;

    public String sessionKey;

    public String label;

    public String menuTitle;

    public TxNode menuPacket;

    /**
     * menuIds, menuNames and menuOptions are parallel arrays: index j describes child j of the
     * tag-150 node.
     */
    public int[] menuIds;

    public String[] menuNames;

    public String[][] menuOptions;

    public String caption;

    public String detail;

    public String note;

    public String code;

    public String reference;

    public TxNode extraInfoPacket;

    public TxNode extraPacket;

    public TxNode labelPacket = null;

    public TxNode captionPacket;

    public TxNode detailPacket;

    public TxNode notePacket;

    public TxNode codePacket;

    public TxNode listPacket;

    public TxNode choicePacket;

    public TxNode confirmPacket;

    public TxNode promptPacket;

    public int[] geometry;

    /**
     * Set by sendRequest and not cleared by reset; visit runs process only while it is true.
     */
    public boolean sent;

    public byte[] imageBytes;

    public String errorMessage;

    /**
     * Receives onError, onStop, saveState and onTick.
     */
    public SettingsStore listener;

    /**
     * Supplies every value placed in the session blocks.
     */
    public AppInfo session;

    /** The request last sent, so that cancel() can stop it. */
    private PendingRequest pending;

    /** Cancels the request last sent if its reply has not come yet; the reply is then dropped. */
    public void cancel() {
        // Reads the field once, so the null check and the cancel call use the same request.
        PendingRequest request = this.pending;
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Subclass hook that returns the result code: 1 or 5 goes to onError, any other value to
     * onStop. Any exception is swallowed and the result stays 1.
     */
    public abstract int process(TxNode response, TxNode request) throws Exception;

    /**
     * Clears the reply fields and restores resultCode 1 and command 103. It leaves settings,
     * profileIds, sessionKey, geometry, imageBytes, sent, requestPacket and pending unchanged.
     */
    public void reset() {
        this.resultCode = 1;
        this.command = 103;
        this.hasPayload = false;
        this.sessionMap = null;
        this.tokenMap = null;
        this.userId = null;
        this.newPin = null;
        this.rawData = null;
        this.itemList = null;
        this.extraItems = null;
        this.pinFlag = false;
        this.altFlag = false;
        this.status = null;
        this.bytesData = null;
        this.keyTable = null;
        this.pendingList = null;
        this.header = null;
        this.sessionToken = null;
        this.extraPacket = null;
        this.label = null;
        this.labelPacket = null;
        this.menuTitle = null;
        this.menuIds = null;
        this.menuNames = null;
        this.menuPacket = null;
        this.menuOptions = null;
        this.caption = null;
        this.captionPacket = null;
        this.detail = null;
        this.detailPacket = null;
        this.note = null;
        this.notePacket = null;
        this.code = null;
        this.codePacket = null;
        this.reference = null;
        this.hostName = null;
        this.hostPort = null;
        this.epin = null;
        this.phoneNumber = null;
        this.extraInfoPacket = null;
        this.listPacket = null;
        this.errorMessage = null;
        this.choicePacket = null;
        this.confirmPacket = null;
        this.promptPacket = null;
    }

    /**
     * Empty; the three-argument visit does the work.
     */
    public void visit(TxNode response, TxNode request, int errorCode, boolean hasData) throws Exception {
    }

    /**
     * A null response or a non-zero error code goes straight to the listener's onError and
     * nothing is parsed.
     */
    public void visit(TxNode response, TxNode request, int errorCode) throws Exception {
        if (response == null || errorCode != 0) {
            if (null != this.listener) {
                this.listener.onError(request, errorCode);
            }
            return;
        }

        // Fields are filled before saveState so the listener can read them.
        dispatchItems(response);

        boolean canContinue = true;

        // A false from saveState skips process and every further listener call. If saveState
        // throws, canContinue stays true and processing goes on.
        if (this.hasPayload) {
            try {
                canContinue = this.listener.saveState(this);
            } catch (Exception e) {
            }
        }

        this.resultCode = 1;
        if (canContinue && sent) {

            try {
                this.resultCode = process(response, request);
            } catch (Exception e) {
            }

            if (sent) {
                // For example process returning 0 gives onStop(0), while 5 gives onError(request,
                // 5). This onError call is not inside a try, so its exceptions leave visit.
                if (this.resultCode != 1 && this.resultCode != 5) {
                    if (null != this.listener) {
                        try {
                            this.listener.onStop(this.resultCode);
                        } catch (Exception e) {
                        }
                    }
                } else if (null != this.listener) {
                    this.listener.onError(request, this.resultCode);
                }
            }
        }
    }

    /**
     * Values 1 to 12 go to settings[0..11] and values 13 to 18 to settings[12..17]. The first
     * child then fills the rest: its values 1 to 4 go to [18..21], 5 to 10 to [22..27] and 11 to
     * 24 to [28..41]. Without a child, slots 18 to 41 stay 0. Any further children are read by the
     * type in their value 0.
     */
    private void parseSettings(TxNode node) {
        if (node == null) {
            return;
        }

        this.status = "0";
        if (node != null && node.getMessageCount() > 0) {
            this.status = node.getMessage(0);
        }

        this.settings = new int[42];
        for (int i = 1; i <= 12; ++i) {
            this.settings[i - 1] = (int) node.getValue(i);
        }

        for (int i = 13; i <= 18; ++i) {
            // The byte cast wraps values outside -128..127, for example 200 becomes -56 and 300
            // becomes 44.
            this.settings[i - 1] = (byte) (int) node.getValue(i);
        }

        if (node.getChildCount() > 0) {
            TxNode inner = node.getChild(0);

            // The inner index is i - 18, so settings slot 18 (i = 19) takes inner value 1.
            for (int i = 19; i <= 22; ++i) {
                this.settings[i - 1] = (int) inner.getValue(i - 18);
            }

            for (int i = 23; i <= 28; ++i) {
                this.settings[i - 1] = (byte) (int) inner.getValue(i - 18);
            }

            // From here on, slot k takes inner value k - 17, so slot 41 takes value 24.
            this.settings[28] = (int) inner.getValue(11);
            this.settings[29] = (int) inner.getValue(12);
            this.settings[30] = (int) inner.getValue(13);
            this.settings[31] = (int) inner.getValue(14);
            this.settings[32] = (int) inner.getValue(15);
            this.settings[33] = (int) inner.getValue(16);
            this.settings[34] = (int) inner.getValue(17);
            this.settings[35] = (int) inner.getValue(18);
            this.settings[36] = (int) inner.getValue(19);
            this.settings[37] = (int) inner.getValue(20);
            this.settings[38] = (int) inner.getValue(21);
            this.settings[39] = (int) inner.getValue(22);
            this.settings[40] = (int) inner.getValue(23);
            this.settings[41] = (int) inner.getValue(24);

            if (node.getChildCount() > 1) {
                // The loop starts at 1 because child 0 is the inner block read above.
                for (int i = 1; i < node.getChildCount(); ++i) {
                    TxNode child = node.getChild(i);
                    int childType = (int) child.getValue(0);

                    if (childType == 26) {
                        // The payload is every value after the type; for example values [26, 4, 7]
                        // give {4, 7}.
                        this.profileIds = new int[child.getValueCount() - 1];
                        for (int j = 0; j < child.getValueCount() - 1; ++j) {
                            this.profileIds[j] = (int) child.getValue(j + 1);
                        }
                    } else if (childType == 16) {
                        int len = child.getValueCount() - 1;
                        this.bytesData = new byte[len];
                        for (int j = 0; j < len; ++j) {
                            this.bytesData[j] = (byte) (int) child.getValue(j + 1);
                        }
                    } else if (childType == 20) {
                        if (child.binary != null && child.binary.length > 0) {
                            // 16-byte records, eight 16-bit values each
                            int cols = child.binary.length >> (1 << 2);
                            this.keyTable = new int[8][cols];
                            for (int j = 0; j < cols; ++j) {
                                this.keyTable[0][j] = ByteUtil.readUnsignedShort(child.binary, j << (1 << 2));
                                this.keyTable[1][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 2);
                                this.keyTable[2][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 4);
                                this.keyTable[3][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 6);
                                this.keyTable[4][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 8);
                                this.keyTable[5][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 10);
                                this.keyTable[6][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 12);
                                this.keyTable[7][j] = ByteUtil.readUnsignedShort(child.binary, (j << (1 << 2)) + 14);
                            }
                        }
                    } else if (childType == 53) {
                        // Host name and port are the first two messages of a type-53 child.
                        this.hostName = child.getMessage(0);
                        this.hostPort = child.getMessage(1);
                    }
                }
            }
        }
    }


    /**
     * Each top-level child is dispatched by its value 0. A later node with the same tag overwrites
     * the earlier one's fields, except tag 32, which accumulates. For tags 32 and 0, if
     * InstructionRewriter exists and handleFirstToken returns true, dispatch stops at once and the
     * remaining children are skipped.
     */
    private void dispatchItems(TxNode node) {
        if (node == null) {
            return;
        }

        for (int i = 0; node.getChildCount() > 0 && i < node.getChildCount(); ++i) {
            TxNode child = node.getChild(i);
            int tag = (int) child.getValue(0);

            switch (tag) {
                case 31:
                    this.hasPayload = true;
                    this.sessionToken = child.getMessage(0);
                    if (child.getMessageCount() > 1) {
                        this.sessionKey = child.getMessage(1);
                    }
                    this.header = child.getChild(0);
                    break;

                case 27:
                    this.hasPayload = true;
                    if (child.getChildCount() > 0) {
                        this.itemList = new Vector();
                        for (int j = 0; j < child.getChildCount(); ++j) {
                            TxNode el = child.getChild(j);
                            Element element = Element.fromNode(el);
                            this.itemList.addElement(element);
                        }
                    }
                    break;

                case 52:
                    this.hasPayload = true;
                    if (child.getChildCount() > 0) {
                        this.extraItems = new Vector();
                        for (int j = 0; j < child.getChildCount(); ++j) {
                            TxNode el = child.getChild(j);
                            this.extraItems.addElement(Element.fromNode(el));
                        }
                    }
                    break;

                case 37:
                    this.hasPayload = true;
                    TxNode parent = child;
                    TxNode info = child.getChild(0);

                    this.userId = info.getMessage(0);
                    this.newPin = info.getMessage(1);
                    this.epin = info.getMessage(2);
                    this.phoneNumber = info.getMessage(3);

                    // parent.getChild(0) is the same node as info, so rawData is the binary of the
                    // node whose messages were just read.
                    this.rawData = parent.getChild(0).binary;
                    break;

                case 41:
                    this.hasPayload = true;
                    this.pinFlag = true;
                    break;

                case 42:
                    this.hasPayload = true;
                    this.altFlag = true;
                    break;

                case 46:
                    this.hasPayload = true;
                    parseSettings(child);

                    if (this.settings != null) {
                        AppConfig2.getInstance().ids = this.settings;
                    }
                    if (this.profileIds != null) {
                        AppConfig2.getInstance().palette = this.profileIds;
                    }
                    if (this.keyTable != null) {
                        AppConfig2.getInstance().gains = this.keyTable;
                    }
                    break;

                case 32:
                    if (InstructionRewriter.getInstance() != null) {
                        // This return ends the whole dispatch, so the node is not queued and later
                        // children are not read.
                        if (InstructionRewriter.getInstance().handleFirstToken(this.requestPacket, this, child)) return;
                    }
                    this.hasPayload = true;
                    if (pendingList == null) {
                        pendingList = new Vector();
                    }
                    this.pendingList.addElement(child);
                    break;

                case 0:
                    if (InstructionRewriter.getInstance() != null) {
                        if (InstructionRewriter.getInstance().handleFirstToken(this.requestPacket, this, child)) return;
                    }
                    break;

                case 33:
                    this.hasPayload = true;
                    this.sessionMap = new Hashtable();
                    for (int j = 0; child.getChildCount() > 0 && j < child.getChildCount(); ++j) {
                        TxNode pair = child.getChild(j);
                        if (pair.binary != null && pair.binary.length > 0) {
                            this.sessionMap.put(new Integer(pair.getSecondValue()), pair.binary);
                        }
                    }
                    break;

                case 34:
                    this.hasPayload = true;
                    this.tokenMap = new Hashtable();
                    for (int j = 0; child.getChildCount() > 0 && j < child.getChildCount(); ++j) {
                        TxNode pair = child.getChild(j);
                        if (pair.binary != null && pair.binary.length > 0) {
                            this.tokenMap.put(new Integer(pair.getSecondValue()), pair.binary);
                        }
                    }
                    break;

                case 102:
                    this.hasPayload = true;
                    this.label = child.getMessage(0);
                    this.labelPacket = child.getChild(0);
                    break;

                case 150:
                    this.hasPayload = true;
                    this.menuTitle = child.getMessage(0);
                    this.menuPacket = child;
                    // Value 0 of each row is its id and message 0 its name; the remaining messages
                    // are its options. For example messages ["Go", "A", "B"] give name "Go" and
                    // options {"A", "B"}.
                    int n = child.getChildCount();
                    this.menuIds = new int[n];
                    this.menuNames = new String[n];
                    this.menuOptions = new String[n][];
                    for (int j = 0; j < n; ++j) {
                        TxNode row = child.getChild(j);
                        this.menuIds[j] = (int) row.getValue(0);
                        this.menuNames[j] = row.getMessage(0);
                        int optCount = row.getMessageCount() - 1;
                        this.menuOptions[j] = new String[optCount];
                        for (int k = 1; k <= optCount; ++k) {
                            this.menuOptions[j][k - 1] = row.getMessage(k);
                        }
                    }
                    break;

                case 164:
                    this.hasPayload = true;
                    this.listPacket = child;
                    break;

                case 113:
                    if (child.getChildCount() > 0) {
                        this.hasPayload = true;
                        this.choicePacket = child.getChild(0);
                    }
                    break;

                case 155:
                    this.hasPayload = true;
                    this.reference = child.getMessage(0);
                    break;

                case 115:
                    this.hasPayload = true;
                    this.errorMessage = child.getMessage(0);
                    // The error text is message 0; the first child is passed on as a tag-64
                    // geometry node.
                    applyGeometry(64, child.getChild(0));
                    break;

                case 130:
                    // Values 1 and 2 go to the static GpsReceiver.configure; this tag does not set
                    // hasPayload.
                    int idx = (int) child.getValue(1);
                    int val = (int) child.getValue(2);
                    GpsReceiver.configure(idx, val);
                    break;

                case 152:
                    this.hasPayload = true;
                    this.caption = child.getMessage(0);
                    this.captionPacket = child;
                    break;

                case 153:
                    this.hasPayload = true;
                    this.detail = child.getMessage(0);
                    this.detailPacket = child;
                    break;

                case 154:
                    this.hasPayload = true;
                    this.note = child.getMessage(0);
                    this.notePacket = child;
                    break;

                case 56:
                    this.hasPayload = true;
                    this.code = child.getMessage(0);
                    this.codePacket = child;
                    break;

                case 163:
                    this.hasPayload = true;
                    this.extraInfoPacket = child;
                    break;

                case 101:
                    this.hasPayload = true;
                    this.extraPacket = child;
                    break;

                case 172:
                    this.hasPayload = true;
                    this.confirmPacket = child;
                    break;

                case 220:
                    this.hasPayload = true;
                    this.promptPacket = child;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only valueIndex is forwarded to onTick; index is not used.
     */
    public final void update(int index, int valueIndex) throws Exception {
        if (listener != null) {
            this.listener.onTick(valueIndex);
        }
    }

    /**
     * Only tag 64 is handled. Message i is parsed as a decimal number into geometry[i] starting at
     * 1, so slot 0 stays 0; for example messages ["x", "12", "34"] give {0, 12, 34}. A non-numeric
     * message throws NumberFormatException.
     */
    public final void applyGeometry(int tag, TxNode node) {
        if (tag == 64) {
            this.geometry = new int[3];
            if (node.getMessageCount() > 0) {
                for (int i = 1; i < node.getMessageCount(); ++i) {
                    this.geometry[i] = Integer.parseInt(node.getMessage(i));
                }
            }
            this.imageBytes = node.binary;
        }
    }

    /**
     * Null or empty entries leave the node unchanged. Otherwise the first existing tag-51 child is
     * removed and a new tag-51 container is added at the end.
     */
    public static void appendEntries(TxNode node, Vector entries) {
        if (entries == null || entries.size() <= 0) {
            return;
        }

        // Replace any earlier position block (tag 51).
        if (node != null && node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); ++i) {
                TxNode child = node.getChild(i);
                long tag = child.getValue(0);
                if (tag == 51L) {
                    node.removeChild(i);
                    break;
                }
            }
        }

        TxNode container = new TxNode();
        node.addChild(container);
        container.setValue(51L);

        // The first entry is cast to GpsFix and throws ClassCastException if it is anything else.
        // The extra value 1 is added only when that fix is valid and not synthetic.
        GpsFix first = (GpsFix) entries.elementAt(0);
        if (first.valid && !first.synthetic) {
            container.setValue(1L);
        }

        for (int i = 0; i < entries.size(); ++i) {
            Object entry = entries.elementAt(i);
            TxNode converted = null;

            // GpsFix entries are converted, byte arrays are decoded from offset 0, TxNodes are
            // added as they are, and anything else is skipped.
            if (entry instanceof GpsFix) {
                converted = GpsFix.toNode((GpsFix) entry);
            } else if (entry instanceof byte[]) {
                converted = TxNode.decode((byte[]) entry, 0);
            } else if (entry instanceof TxNode) {
                converted = (TxNode) entry;
            }

            if (converted != null) {
                container.addChild(converted);
            }
        }
    }
}
