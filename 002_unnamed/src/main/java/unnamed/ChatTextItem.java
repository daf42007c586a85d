/*
 * Builds outgoing commands through the inherited sendCommand and reads a response tree back into
 * its own flags and strings. Each send method passes a fixed command number, with two strings for
 * addEntry and none for the others. process walks the response's children and copies each child's
 * command id and result code into the inherited command and resultCode fields. It stops at the
 * first child whose id it knows, setting sender, recipient or a flag on the way. reset clears
 * these added fields and calls the inherited reset first, so one instance can be reused between
 * exchanges.
 */
package unnamed;

public final class ChatTextItem extends ServerRequest {
    public String sender;
    public boolean pendingAck;
    public boolean closing;
    public String recipient;
    public boolean ready;

    /**
     * All three flags start false; sender and recipient stay null until process or a caller fills
     * them.
     */
    public ChatTextItem(SettingsStore baseController, AppInfo appInfo) {
        super(baseController, appInfo);
        this.pendingAck = false;
        this.closing = false;
        this.ready = false;
    }

    public final void reset() {
        super.reset();
        this.pendingAck = false;
        this.closing = false;
        this.ready = false;
        this.sender = null;
        this.recipient = null;
    }

    public final void addEntry(String first, String second) {
        this.sendCommand(1, new String[]{first, second});
    }

    public final void sendAck() {
        this.sendCommand(64, (String[])null);
    }

    public final void sendStart() {
        this.sendCommand(414, (String[])null);
    }

    public final void sendStop() {
        this.sendCommand(214, (String[])null);
    }

    /**
     * Returns 5 for a null response; with no children it returns whatever resultCode already held.
     * Example: child A (id 5, first value 37) then child B (id 2, code 64). A sets ready, command
     * 111 and resultCode 64, and the loop goes on; B then sets pendingAck and returns 64.
     */
    public final int process(TxNode response, TxNode request) {
        if (response == null) {
            return 5;
        }
        if (response.getChildCount() > 0) {
            for (int i = 0; i < response.getChildCount(); ++i) {
                TxNode child = response.getChild(i);
                int commandId = child.getSecondValue();
                int code = child.getThirdValue();
                this.command = commandId;
                this.resultCode = code;
                // For ids 1, 2, 3 and 63, a code other than 64 stores the child's first message,
                // when there is one, in sender.
                if (commandId == 1) {
                    if (code != 64) {
                        if (child.getMessageCount() > 0) {
                            this.sender = child.getMessage(0);
                        }
                        return this.resultCode;
                    }
                    if (child.getValueCount() > 3 && child.getValue(3) == 1L) {
                    }
                    return this.resultCode;
                }
                // With code 64, id 2 sets pendingAck and id 3 sets closing.
                if (commandId == 2 || commandId == 3) {
                    if (code != 64) {
                        if (child.getMessageCount() > 0) {
                            this.sender = child.getMessage(0);
                        }
                        return this.resultCode;
                    }
                    if (commandId == 2) {
                        this.pendingAck = true;
                        return this.resultCode;
                    }
                    if (commandId == 3) {
                        this.closing = true;
                        return this.resultCode;
                    }
                    return this.resultCode;
                }
                if (commandId == 63) {
                    if (code == 64) {
                        if (child.getMessageCount() > 0) {
                            this.recipient = child.getMessage(0);
                        }
                        return this.resultCode;
                    }
                    if (child.getMessageCount() > 0) {
                        this.sender = child.getMessage(0);
                    }
                    return this.resultCode;
                }
                // These reads of message 0 have no count check, so a child with id 64 or 214 must
                // carry at least one message.
                if (commandId == 64) {
                    if (code == 64) {
                        this.recipient = child.getMessage(0);
                        return this.resultCode;
                    }
                    this.sender = child.getMessage(0);
                    return this.resultCode;
                }
                // Any code ends here with ready cleared, and the child's own code is returned.
                if (commandId == 414) {
                    this.ready = false;
                    this.command = 414;
                    return this.resultCode;
                }
                if (commandId == 214) {
                    if (code == 64) {
                        this.recipient = child.getMessage(0);
                    } else {
                        this.sender = child.getMessage(0);
                    }
                    this.ready = false;
                    this.command = 214;
                    return this.resultCode;
                }
                // A child with an unknown id leaves its id and code in the fields. Only a first
                // value of 37 overrides them, and the loop then moves on to later children.
                if (child.getFirstValue() != 37) continue;
                this.ready = true;
                this.command = 111;
                this.resultCode = 64;
            }
        }
        return this.resultCode;
    }
}
