package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text field of a form row (DialogPanel.input), edited on the phone keypad. The font is the
 * widget's anchor, as for ScrollTextItem.
 *
 * inputType: 1 digits only (phone numbers, PINs), 8 an address (digits, '*' types '.' and '#'
 * types ':'), any other type letters by multi-tap: pressing a digit key again within a second
 * steps through its letters and then the digit ("ABC2"). On a full keyboard (KeyCharMapper.enabled)
 * keys type their characters directly.
 *
 * Clear deletes the character before the caret, left and right move the caret, and down enters
 * the suggestion list while it offers suggestions. Every edit tells the screen's listener (-100).
 */
public class TextInput extends Widget {
    private static final String[] KEY_LETTERS = {" 0", ".,?!-@:/1", "ABC2", "DEF3", "GHI4", "JKL5",
            "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static final int MULTI_TAP_MILLIS = 1000;

    public String text = "";
    public String hint;
    public int inputType = 1;
    /** Caret position, 0 to text.length(). */
    public int cursor;
    /** Most characters the field takes; 0 or less for no limit. */
    public int maxLength;
    /** Lines the field is tall; the text wraps when it is more than one. */
    public int maxLines = 1;
    /** The text was given with the field: the first edit replaces it (drawn selected). */
    public boolean hasLabel;
    /** A given text is edited rather than replaced. */
    public boolean editable;
    /** The text is selected again each time the field gains focus. */
    public boolean autoSelect;
    /** Read only: keys do not change the text. */
    public boolean locked;
    public boolean focusable = true;
    /** The row's value is the list's currentText rather than the field's (see DialogPanel). */
    public boolean useCurrent;
    /** The text was changed by the user since it was last set. */
    public boolean dirty;
    /** Suggestions may open from this field. */
    public boolean open = true;
    /** The field has focus and takes keys. */
    public boolean inputActive;
    /** The suggestion list holds suggestions for the current text. */
    public boolean suggesting;
    public ItemList list;
    private int lastKey;
    private long lastKeyTime;
    private int tapIndex;
    private int scrollX;

    public TextInput(String value) {
        setText(value);
        height = computeHeight();
    }

    public String getText() {
        return text;
    }

    /**
     * Sets the text from the program: not a user edit, the caret goes to the end.
     */
    public void setText(String value) {
        text = value == null ? "" : value;
        cursor = text.length();
        lastKey = 0;
        notifyChanged();
    }

    /**
     * What the field shows: its text, or the hint while the text is empty.
     */
    public String getHint() {
        if (text.length() > 0 || hint == null) {
            return text;
        }
        return hint;
    }

    public void setHint(String value) {
        hint = value;
        notifyChanged();
    }

    public void setInputType(int type) {
        inputType = type;
        lastKey = 0;
        notifyChanged();
    }

    public void setCursor(int position) {
        cursor = Math.max(0, Math.min(position, text.length()));
        lastKey = 0;
        notifyChanged();
    }

    /**
     * The field's maximum length.
     */
    public void setBadge(int length) {
        maxLength = length;
    }

    public void setInputEnabled(boolean on) {
        locked = !on;
        notifyChanged();
    }

    public int computeHeight() {
        return Math.max(1, maxLines) * AppConfig.getFontHeight(anchor) + 4;
    }

    /**
     * Takes text as the field's text after a user edit (a typed key or a picked suggestion): puts
     * the caret at the end when toEnd, tells the screen's listener (-100) when notify, and
     * repaints.
     */
    public void refresh(boolean toEnd, boolean notify, String value) {
        text = value == null ? "" : value;
        if (toEnd || cursor > text.length()) {
            cursor = text.length();
        }
        dirty = true;
        hasLabel = false;
        if (notify) {
            BaseScreen screen = getScreen();
            if (screen != null && screen.commandListener != null) {
                screen.commandListener.notifyCommand(screen, -100);
            }
        }
        notifyChanged();
    }

    public boolean isShown() {
        return focusable && super.isShown();
    }

    /** Gains focus. */
    public void onSizeChanged() {
        inputActive = !locked;
        if (autoSelect && text.length() > 0) {
            hasLabel = true;
        }
        super.onSizeChanged();
    }

    /** Loses focus: editing and suggestions end. */
    public void onStateChanged() {
        inputActive = false;
        suggesting = false;
        lastKey = 0;
        if (list != null) {
            list.setVisible(false);
        }
        super.onStateChanged();
    }

    public boolean handleKey(int keyCode) {
        if (!enabled || !visible) {
            return false;
        }
        if (keyCode > 0) {
            if (locked) {
                return false;
            }
            if (KeyCharMapper.enabled) {
                char c = KeyCharMapper.mapKeyCode(keyCode, inputType == 1 ? 1 : 0);
                if (inputType == 1 && (c < '0' || c > '9') || c < ' ') {
                    return false;
                }
                insert(c);
                return true;
            }
            return typeKey((char) keyCode);
        }
        if (keyCode == AppConfig.theme.clearKey) {
            return !locked && deleteChar();
        }
        int action = getItemAt(keyCode);
        if (action == Canvas.LEFT && cursor > 0 && !locked) {
            moveCursor(cursor - 1);
            return true;
        }
        if (action == Canvas.RIGHT && cursor < text.length() && !locked) {
            moveCursor(hasLabel ? text.length() : cursor + 1);
            return true;
        }
        if (action == Canvas.DOWN && suggesting && open && list != null && list.visible && list.getChildCount() > 0) {
            // Into the suggestion list: it keeps the typed text and shows its first entry here.
            list.active = true;
            list.focusFirst();
            list.onSizeChanged();
            return true;
        }
        return false;
    }

    private boolean typeKey(char key) {
        if (key < '0' || key > '9') {
            if (key != '*' && key != '#' || inputType == 1) {
                return false;
            }
            insert(inputType != 8 ? key : key == '*' ? '.' : ':');
            return true;
        }
        if (inputType == 1 || inputType == 8) {
            insert(key);
            return true;
        }
        String letters = KEY_LETTERS[key - '0'];
        long now = System.currentTimeMillis();
        if (key == lastKey && now - lastKeyTime < MULTI_TAP_MILLIS && cursor > 0) {
            // Same key again: the character before the caret steps to the key's next one.
            tapIndex = (tapIndex + 1) % letters.length();
            lastKeyTime = now;
            refresh(false, true, text.substring(0, cursor - 1) + letters.charAt(tapIndex) + text.substring(cursor));
            return true;
        }
        tapIndex = 0;
        if (insert(letters.charAt(0))) {
            lastKey = key;
            lastKeyTime = now;
        }
        return true;
    }

    /**
     * Inserts c at the caret, or replaces a given text that is not to be edited. False when the
     * field is full.
     */
    private boolean insert(char c) {
        String value = text;
        int position = cursor;
        if (hasLabel && !editable) {
            value = "";
            position = 0;
        }
        lastKey = 0;
        if (maxLength > 0 && value.length() >= maxLength) {
            return false;
        }
        cursor = position + 1;
        refresh(false, true, value.substring(0, position) + c + value.substring(position));
        return true;
    }

    private boolean deleteChar() {
        lastKey = 0;
        if (text.length() == 0) {
            return false;
        }
        if (hasLabel && !editable) {
            cursor = 0;
            refresh(false, true, "");
        } else if (cursor > 0) {
            cursor--;
            refresh(false, true, text.substring(0, cursor) + text.substring(cursor + 1));
        }
        return true;
    }

    private void moveCursor(int position) {
        cursor = position;
        lastKey = 0;
        hasLabel = false;
        notifyChanged();
    }

    public void paint(Graphics g) {
        Font font = AppConfig.getFont(anchor);
        boolean focused = isFocused();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(focused ? AppConfig.theme.lineColor : AppConfig.theme.inactiveColor);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(font);
        int lineHeight = font.getHeight();
        boolean caret = focused && !locked;
        if (text.length() == 0) {
            if (hint != null) {
                g.setColor(AppConfig.theme.hintColor);
                g.drawString(hint, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            if (caret) {
                g.setColor(AppConfig.theme.foreColor);
                g.drawLine(2, 2, 2, 1 + lineHeight);
            }
            return;
        }
        boolean selected = focused && hasLabel && !editable;
        if (maxLines <= 1) {
            // One line scrolled sideways so the caret stays inside the field.
            int caretX = font.substringWidth(text, 0, cursor);
            if (caretX - scrollX > width - 6) {
                scrollX = caretX - (width - 6);
            } else if (caretX < scrollX) {
                scrollX = caretX;
            }
            drawLine(g, font, 0, text.length(), 2 - scrollX, 2, selected);
            if (caret && !selected) {
                g.drawLine(2 + caretX - scrollX, 2, 2 + caretX - scrollX, 1 + lineHeight);
            }
            return;
        }
        int start = 0;
        for (int line = 0; line < maxLines && start <= text.length(); line++) {
            int end = lineEnd(font, start);
            int y = 2 + line * lineHeight;
            drawLine(g, font, start, end, 2, y, selected);
            boolean last = end >= text.length() || line == maxLines - 1;
            if (caret && !selected && cursor >= start && (cursor < end || last && cursor == end)) {
                int x = 2 + font.substringWidth(text, start, cursor - start);
                g.drawLine(x, y, x, y + lineHeight - 1);
            }
            if (end >= text.length()) {
                break;
            }
            start = end;
        }
    }

    private void drawLine(Graphics g, Font font, int start, int end, int x, int y, boolean selected) {
        if (selected) {
            g.setColor(AppConfig.theme.lineColor);
            g.fillRect(x, y, font.substringWidth(text, start, end - start), font.getHeight());
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(AppConfig.theme.foreColor);
        }
        g.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** End of the wrapped line that starts at start: at least one character. */
    private int lineEnd(Font font, int start) {
        int end = start;
        while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width - 4) {
            end++;
        }
        return end == start && end < text.length() ? end + 1 : end;
    }
}
