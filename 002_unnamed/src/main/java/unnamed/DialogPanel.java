/*
 * Builds one row of a list screen out of ScrollTextItem labels, plus an optional TextInput or
 * OptionPicker. Each layout method sizes the row, places its children and usually records a mode
 * number. paint, handleKey and the focus callbacks branch on that mode, so a layout method should
 * run once, after construction and before the row is painted. The layout methods also set
 * valueItem, routeItem, maxWidth and overflowItem, which setValue, activate and the scroll start
 * and stop in onSizeChanged and onStateChanged read later. Keys go to the children first; this row
 * handles only the keys they leave unconsumed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// DialogPanel — composite row widget with several layout modes:
// labelled inputs, option pickers, headers, text lines and status lines.
public final class DialogPanel extends ComponentContainer implements Lifecycle {
    /**
     * Layout mode that paint and handleKey branch on. This class assigns 2 (setMessage), 3
     * (setOption), 4 (layoutPair), 5 (layoutHeader), 6 (layoutFormatted), 7 (setChoices), 8
     * (setBadge) and 9 (layoutList). Values 10 and 11 are only tested here. layoutLines and
     * layoutSingle leave the mode unchanged.
     */
    public int mode;
    /**
     * When false, handleKey ignores the select key for picker opening, menu commands and
     * fireCommand.
     */
    public boolean active2 = true;
    /**
     * The static style values below are read from Resources.layout once, when the class loads.
     * labelColor and valueColor also serve as indexes into Resources.layout.fonts, as
     * layoutFormatted and setMessage show.
     */
    public static int labelColor = Resources.layout.labelFont;
    public static int valueColor = Resources.layout.valueFont;
    /**
     * Also used as an anchor value: setMessage passes it to setAnchor for the text after the '@'.
     */
    public static int padding = 8;
    public static int hintColor = Resources.layout.hintColor;
    public static int lineColor = Resources.layout.lineColor;
    public static int selectedColor = Resources.layout.selectedFont;
    public TextInput input;
    private Image leftImage;
    private Image rightImage;
    private Image tileImage;
    private Image edgeImage;
    private Image barStart;
    private Image barTile;
    private Image barEnd;
    private Image headerImage;
    private static Image badgeImage;
    /**
     * Set to 23 when the input switches to type 1, 22 for type 3 and -1 for type 4, both in
     * setState and in handleKey's post-submit toggle.
     */
    public int cursorState;
    /**
     * Passed to PagedMenu.fireCommand when the select key reaches this row.
     */
    public int pageIndex;
    /**
     * When waitingInput and submitted are both true, a select flips the input between types 1 and
     * 3. While submitted is true, handleKey does not offer keys to the children.
     */
    public boolean waitingInput = false;
    public boolean submitted = false;
    /**
     * scrollHost and scrollBar swap visibility in paint: scrollHost is shown while focused and
     * scrollBar while unfocused. Both must be set for the swap to happen.
     */
    private ScrollTextItem scrollHost;
    private ScrollTextItem scrollBar;
    private ScrollTextItem titleItem;
    public ScrollTextItem counterItem = null;
    private ScrollTextItem routeItem;
    /**
     * Width left for routeItem in mode 7; option text wider than this is clamped and scrolled.
     */
    private int maxWidth;
    /**
     * Text that onStateChanged restores through setValue when a subscriber is set; setBadge
     * replaces it with the padded text.
     */
    private String savedText;
    public ScrollTextItem valueItem;
    private int margin = 6;
    /**
     * The child whose text was wider than its box. onSizeChanged starts it scrolling and
     * onStateChanged stops it; null when everything fits.
     */
    private ScrollTextItem overflowItem;
    public boolean hasMenu;
    /**
     * When non-null, onStateChanged cancels it on the TimerQueue and restores savedText.
     */
    public Lifecycle subscriber;
    private String counterText;
    public int count;
    private OptionPicker choiceList;
    /**
     * Static, so shared by every panel; maps Integer image ids to images and is used only by
     * loadImage.
     */
    private static Hashtable imageCache = new Hashtable();
    private ScrollTextItem statusItem;
    private String titleText;
    /**
     * The last whole second shown by awaitMillis, so the status text is rebuilt once per second
     * rather than on every tick.
     */
    private int elapsedSeconds;

    public DialogPanel() {
        // -1 for both cursorState and pageIndex.
        this(-1, -1);
    }

    public DialogPanel(int cursorState, int pageIndex) {
        overflowItem = null;
        hasMenu = false;
        this.cursorState = cursorState;
        this.pageIndex = pageIndex;
        hasMenu = false;
        subscriber = null;
    }

    /**
     * Label followed by a text input.
     *
     * @param heightMode  1=compact(dialogHeight), 2=wide(dialogHeightWide)
     */
    public final void initLayout(String label, String value, int inputState,
                                  int iconSrc, boolean useCurrent, int editable,
                                  int heightMode) {
        // Builds mode-free label and input children. width must already be set, because the
        // input's width is derived from it. inputState goes to setInputType, editable to maxLines,
        // and iconSrc adds a badge only when positive. useCurrent makes getInputText prefer the
        // input list's current text. A heightMode other than 1 or 2 leaves height and the child
        // positions untouched.
        titleItem = new ScrollTextItem(label);
        titleItem.setAnchor(labelColor);
        titleItem.selectedColor = lineColor;

        input = new TextInput(value);
        // Whitespace-only values such as "  " leave hasLabel false.
        if (value != null && value.trim().length() > 0)
            input.hasLabel = true;
        input.useCurrent = useCurrent;
        input.setInputType(inputState);
        input.maxLines = editable;
        input.setCursor(0);

        if (iconSrc > 0)
            input.setBadge(iconSrc);

        if (heightMode == 1) {
            // Label and input on one row
            this.height = Resources.layout.dialogHeight;
            input.height = input.computeHeight();
            // With margin 6 and a 30 px label, the input starts at 6 - 5 + 6 + 30 = 37. A 240 px
            // row then gives it 240 - 37 - 16 = 187 px. Both children are centred vertically: a 30
            // px row and a 20 px input give top 5.
            titleItem.left = margin;
            titleItem.top = (height - titleItem.height) >> 1;
            input.left = margin - 5 + 6
                         + Resources.getFont(titleItem.anchor).stringWidth(titleItem.text);
            input.top = (height - input.height) >> 1;
            input.width = width - input.left - 16; // reserve 16 px at the right end
        } else if (heightMode == 2) {
            // Input below the label
            this.height = Resources.layout.dialogHeightWide;
            input.height = input.computeHeight();
            titleItem.left = margin;
            titleItem.top = Resources.layout.dialogTopOffset;
            input.left = margin;
            input.top = titleItem.top + titleItem.height;
            // The shift multiplies by four, so margin 6 on a 240 px row gives 240 - 24 = 216 px.
            input.width = width - (input.left << 2);
        }

        addChild(titleItem);
        addChild(input);
    }

    // ==================================================================
    // setMessage — text row; an '@' splits it into a styled prefix and rest
    // ==================================================================
    public final void setMessage(String contents) {
        // leftImage and rightImage drive the focused tiled background in paint. The three bar
        // images decide whether the unfocused row gets a plain colour fill.
        leftImage = ImageLoader.loadCachedImage(Resources.imageIds.imgLeft);
        rightImage = ImageLoader.loadCachedImage(Resources.imageIds.imgRight);
        barStart = ImageLoader.loadCachedImage(Resources.imageIds.imgBarStart);
        barTile = ImageLoader.loadCachedImage(Resources.imageIds.imgBarTile);
        barEnd = ImageLoader.loadCachedImage(Resources.imageIds.imgBarEnd);

        // Only the first '@' splits the text. For example, "Total @5 items" gives a labelColor
        // part "Total " and a second part "5 items" drawn with anchor padding.
        int cp = contents.indexOf('@');
        mode = 2;
        if (cp < 0) {
            savedText = contents;
            valueItem = new ScrollTextItem(contents);
            valueItem.setAnchor(labelColor);
            valueItem.selectedColor = hintColor;
            this.width = Resources.layout.screenWidth;
            this.height = Resources.layout.rowHeightA;
            valueItem.left = margin;
            valueItem.top = (height - valueItem.height) >> 1;
            addChild(valueItem);
        } else {
            this.width = Resources.layout.screenWidth;
            this.height = Resources.layout.rowHeightA;
            String dark  = contents.substring(0, cp);
            String white = contents.substring(cp + 1);
            savedText = dark + white;
            savedText = contents; // keep raw input with markers
            valueItem = new ScrollTextItem(dark);
            valueItem.setAnchor(labelColor);
            valueItem.selectedColor = hintColor;
            valueItem.left = margin;
            valueItem.top = (height - valueItem.height) >> 1;
            // Set to the exact string width in the labelColor font so the second part can start
            // right where the first ends, at margin + that width.
            valueItem.width = Resources.layout.fonts[labelColor].stringWidth(dark);
            addChild(valueItem);

            ScrollTextItem el2 = new ScrollTextItem(white);
            el2.setAnchor(padding);
            el2.selectedColor = 0;
            el2.left = margin + valueItem.width;
            el2.top = (height - el2.height) >> 1;
            addChild(el2);
        }
    }

    /**
     * Label followed by an input on one row.
     */
    public final void setOption(String label, String value, int inputState) {
        // Mode 3 row: a label and an input centred in listHeight - 28 px. The input is measured
        // from the label width measured in this panel's own anchor font: margin 6 and a 40 px
        // label put it at 54, leaving screenWidth - 62 px.
        ScrollTextItem el0 = new ScrollTextItem(label);
        el0.setAnchor(labelColor);
        el0.selectedColor = lineColor;

        input = new TextInput(value);

        this.width = Resources.layout.screenWidth;
        this.height = Resources.layout.listHeight - 30 + 2;

        // Input editor
        input.height = input.computeHeight();

        // Position — center vertically
        el0.left = (margin - 6) + 4;
        el0.top = (height - el0.height) >> 1;
        input.left = margin + Resources.getFont(anchor).stringWidth(label) + 8;
        input.top = (height - input.height) >> 1;
        input.width = Resources.layout.screenWidth - input.left - 8;
        // Maps the caller's state to an input type: 3 stays 3, 5 becomes 4, 6 stays 6, and any
        // other value, e.g. 2, becomes type 1.
        input.setInputType(inputState == 3 ? 3 : inputState == 5 ? 4
                : inputState == 6 ? 6 : 1);
        input.focusable = true;

        addChild(el0);
        addChild(input);
        mode = 3;
    }

    // ==================================================================
    // layoutPair — title with up to two value lines below it
    // ==================================================================
    public final void layoutPair(String label, String sub1, String sub2) {
        // The row is made inactive, so isShown reports false. The title uses 0xFF0000FF as its
        // selectedColor, and empty or null strings create no item.
        this.active = false;

        // Create ScrollTextItems
        ScrollTextItem el0 = null;
        ScrollTextItem el1 = null;
        ScrollTextItem el2 = null;

        if (label != null && label.length() != 0) {
            el0 = new ScrollTextItem(label);
            el0.setAnchor(labelColor);
            el0.selectedColor = 0xFF0000FF;
        }

        if (sub1 != null && sub1.length() != 0) {
            el1 = new ScrollTextItem(sub1);
            el1.setAnchor(valueColor);
        }

        if (sub2 != null && sub2.length() != 0) {
            el2 = new ScrollTextItem(sub2);
            el2.setAnchor(valueColor);
        }

        width = Resources.layout.screenWidth;

        // Position title
        if (el0 != null) {
            el0.left = margin;
            el0.top = 1;
            addChild(el0);
        }

        // "Route:" special case: value on the same line as the title
        if (label != null && label.equals("Route:") && el1 != null) {
            el1.left = margin + el0.left + el0.width;
            this.height = el0.height;
            // The + 1 rounds the centring up when the height difference is odd.
            el1.top = (this.height - el1.height + 1) / 2;
            addChild(el1);
            mode = 4;
            return;
        }

        // Position value lines
        int y = el0 != null ? el0.top + el0.height - 2 : 1;
        if (el1 != null) {
            el1.left = margin;
            el1.top = y;
            el1.width = width - el1.left;
            el1.wrapText();
            addChild(el1);
            y = el1.top + el1.height - 2;
        }

        if (el2 != null) {
            el2.left = margin;
            el2.top = y;
            el2.width = width - el2.left;
            el2.wrapText();
            addChild(el2);
        }

        // Height is the bottom of the last line present plus 1; with all three strings empty the
        // row is 1 px tall.
        this.height = (el2 != null ? el2.top + el2.height
                : el1 != null ? el1.top + el1.height
                : el0 != null ? el0.top + el0.height : 0) + 1;
        mode = 4;
    }

    // ==================================================================
    // layoutHeader — header bar with up to three text lines (mode=5)
    // ==================================================================
    public final void layoutHeader(String label, String sub1, String sub2) {
        // The divider and footer images are only loaded into the loader's cache. The header
        // image's height sets the row height.
        ImageLoader.loadCachedImage(Resources.imageIds.imgDivider);
        headerImage = ImageLoader.loadCachedImage(Resources.imageIds.imgHeader);
        ImageLoader.loadCachedImage(Resources.imageIds.imgFooter);
        mode = 5;
        this.height = headerImage.getHeight();

        ScrollTextItem el0 = null, el1 = null, el2 = null;
        // Sub-lines use selectedColor unless the label and both sub-lines are present, in which
        // case they switch to valueColor.
        int color = DialogPanel.selectedColor;

        if (label != null && label.length() != 0) {
            el0 = new ScrollTextItem(label);
            el0.setAnchor(labelColor);
            if (sub1 != null && sub1.length() > 0 && sub2 != null && sub2.length() > 0)
                color = valueColor; // all three lines present
        }
        if (sub1 != null && sub1.length() != 0) {
            el1 = new ScrollTextItem(sub1);
            el1.setAnchor(color);
        }
        if (sub2 != null && sub2.length() != 0) {
            el2 = new ScrollTextItem(sub2);
            el2.setAnchor(color);
        }

        width = Resources.layout.screenWidth;
        // height is borrowed as a running y cursor: the block of three font-height lines is
        // centred, then pushed down 4 px. A 60 px image and a 14 px font give (60 - 42) / 2 + 4 =
        // 13.
        height = (height - 3 * Resources.getFont(anchor).getHeight()) >> 1;
        height += 4;

        if (el0 != null) {
            el0.left = margin;
            el0.top = height;
            el0.width = width - 2 * margin;
            el0.wrapText();
            // Each line advances the cursor by its wrapped height plus a 2 px gap.
            height += el0.height;
            height += 2;
            addChild(el0);
        }
        if (el1 != null) {
            el1.left = margin;
            el1.top = height;
            el1.width = width - 2 * margin;
            el1.wrapText();
            height += el1.height;
            height += 2;
            addChild(el1);
        }
        if (el2 != null) {
            el2.left = margin;
            el2.top = height;
            el2.width = width - 2 * margin;
            el2.wrapText();
            height += el2.height;
            height += 2;
            addChild(el2);
        }

        // Resets height to the header image height, overwriting the cursor. The row's height
        // therefore does not depend on how many lines were placed.
        this.height = headerImage.getHeight();
    }

    // ==================================================================
    // layoutLines — up to three stacked text lines
    // ==================================================================
    public final void layoutLines(String label, String sub1, String sub2) {
        // The label gets a 2 px gap after it, the value lines get none, and the row has 2 px
        // padding at top and bottom. A 16 px label and one 14 px sub-line give 2 + 16 + 2 + 14 + 2
        // = 36.
        ScrollTextItem el0 = null;
        ScrollTextItem el1 = null;
        ScrollTextItem el2 = null;

        if (label != null && label.length() != 0) {
            el0 = new ScrollTextItem(label);
            el0.setAnchor(labelColor);
        }
        if (sub1 != null && sub1.length() != 0) {
            el1 = new ScrollTextItem(sub1);
            el1.setAnchor(valueColor);
        }
        if (sub2 != null && sub2.length() != 0) {
            el2 = new ScrollTextItem(sub2);
            el2.setAnchor(valueColor);
        }

        width = Resources.layout.screenWidth;
        this.height = 0;
        this.height += 2; // top padding

        if (el0 != null) {
            el0.left = margin;
            el0.top = this.height;
            el0.width = width - 2 * margin;
            el0.wrapText();
            this.height += el0.height;
            this.height += 2; // item padding
            addChild(el0);
        }
        if (el1 != null) {
            el1.left = margin;
            el1.top = this.height;
            el1.width = width - 2 * margin;
            el1.wrapText();
            this.height += el1.height;
            addChild(el1);
        }
        if (el2 != null) {
            el2.left = margin;
            el2.top = this.height;
            el2.width = width - 2 * margin;
            el2.wrapText();
            this.height += el2.height;
            addChild(el2);
        }

        this.height += 2; // bottom padding
    }

    // ==================================================================
    // layoutList — text lines plus one row joining the items (mode=9)
    // ==================================================================
    public final void layoutList(String label, String sub1, String sub2,
            Vector items) {
        // Lays out the text lines first, then adds one extra line holding the items. The loaded
        // images are the same set layoutHeader uses, and headerImage is kept.
        layoutLines(label, sub1, sub2);
        ImageLoader.loadCachedImage(Resources.imageIds.imgDivider);
        headerImage = ImageLoader.loadCachedImage(Resources.imageIds.imgHeader);
        ImageLoader.loadCachedImage(Resources.imageIds.imgFooter);

        if (items != null && items.size() > 0) {
            // Together with the unconditional + 2 below, this places the items line directly under
            // the text lines, with one 2 px bottom padding. With no items, the row ends 4 px below
            // the last line.
            this.height -= 2; // remove bottom padding from layout, add items instead
            String content = "";
            for (int i = 0; i < items.size(); i++) {
                // Every element must be a String or the cast throws. Empty or null elements are
                // skipped, and each kept item is followed by a space: ["A", "", "B"] gives "A B ".
                String item = (String) items.elementAt(i);
                if (item != null && item.length() != 0)
                    content = content + item + " ";
            }
            ScrollTextItem el = new ScrollTextItem(content);
            el.left = margin;
            el.top = this.height;
            el.setAnchor(valueColor);
            int maxW = width - 2 * margin;
            // Text wider than the row minus both margins is clipped to that width and recorded for
            // scrolling.
            if (el.width > maxW) {
                overflowItem = el;
                el.width = maxW;
            }
            addChild(el);
            this.height += el.height;
        }

        this.height += 2; // restore bottom padding
        mode = 9;
    }

    // ==================================================================
    // setChoices — label plus a selectable option (mode=7)
    // ==================================================================
    public final void setChoices(String label, String[] options, int currentIndex) {
        // options must not be null. An index outside the options shows an empty value but still
        // sets the picker focus to currentIndex + 1.
        mode = 7;
        String labelStr = "";
        if (currentIndex >= 0 && currentIndex < options.length)
            labelStr = options[currentIndex];

        width = Resources.layout.screenWidth;
        height = Resources.layout.rowHeightA;
        maxWidth = width;

        if (label != null && label.length() != 0) {
            titleItem = new ScrollTextItem(label);
            titleItem.setAnchor(labelColor);
            titleItem.left = margin;
            titleItem.top = (height - titleItem.height) >> 1;
            // maxWidth ends as width - labelWidth - 6 - 2 * margin. A 240 px row and a 50 px label
            // give 172, and routeItem.left = 240 - 6 - 172 = 62, which is just past the label and
            // its gap. Without a label, maxWidth is 228 and the value starts at the margin.
            maxWidth -= titleItem.width;
            maxWidth -= 6; // gap between label and option
            addChild(titleItem);
        }

        maxWidth -= margin * 2; // reserve margins at edges
        routeItem = new ScrollTextItem(labelStr);
        routeItem.setAnchor(selectedColor);
        routeItem.left = width - margin - maxWidth;
        routeItem.top = (height - routeItem.height) >> 1;

        // An option wider than maxWidth is clipped and becomes overflowItem, so it scrolls when
        // focus arrives.
        if (routeItem.width > maxWidth) {
            overflowItem = routeItem;
            routeItem.width = maxWidth;
        }
        addChild(routeItem);

        // Create OptionPicker for arrow key navigation
        choiceList = new OptionPicker(label, this);
        choiceList.setOptionList(options);
        // The picker index is one-based: option i is index i + 1, and getSelectedIndex subtracts the
        // 1 again.
        choiceList.setFocus(currentIndex + 1);
        // The picker draws on whatever screen this row belongs to at the time of the call.
        choiceList.canvas = getScreen();
    }

    // ==================================================================
    // layoutSingle — label and value on one row, value wraps below if long
    // ==================================================================
    public final void layoutSingle(String label, String value) {
        // Leaves the mode unchanged but reads it: in mode 11 both items are made unfocusable, the
        // row becomes inactive and takes the label's height. Otherwise both items are centred in
        // rowHeightA.
        ScrollTextItem el0 = null;
        ScrollTextItem el1 = null;
        width = Resources.layout.screenWidth;
        this.height = Resources.layout.rowHeightA;
        int remaining = width;

        if (label != null && label.length() != 0) {
            el0 = new ScrollTextItem(label);
            el0.setAnchor(labelColor);
            el0.left = margin;
            remaining -= el0.width;
            remaining -= 6;

            if (mode == 11) {
                el0.setFocusable(false);
                this.height = el0.height;
                this.active = false;
            } else {
                el0.top = (height - el0.height) >> 1;
            }
            addChild(el0);
        }

        if (value != null && value.length() != 0) {
            // remaining becomes width - labelWidth - 6 - margin. A 240 px row and a 60 px label
            // give 168, so the value starts at 72, 6 px after the label's right edge at 66.
            remaining -= margin;
            el1 = new ScrollTextItem(value, width - (margin << 1));
            el1.setAnchor(selectedColor);
            el1.left = width - remaining;
            el1.width = remaining;
            // Wrapped value goes below the label at full width
            if (el1.multiLine) {
                this.height = el1.height + (el0 == null ? 0 : el0.height);
                el1.left = margin;
                el1.width = width - (margin << 1);
                el1.top = el0 == null ? 0 : el0.height;
            }

            if (mode == 11) {
                el1.setFocusable(false);
                this.active = false;
            } else {
                el1.top = (height - el1.height) >> 1;
            }
            addChild(el1);
        }
    }

    // ==================================================================
    // layoutFormatted — a '%' splits the text into a label and a value
    // ==================================================================
    public final void layoutFormatted(String text, int xOffset) {
        // Mode 6 row. text must not be null. With no '%' the whole text is one value starting at
        // xOffset + margin and clipped to width - xOffset - 2 * margin. On a 240 px row with
        // xOffset 0 that is 228 px, starting at 6.
        leftImage = loadImage(Resources.imageIds.imgLeft);
        barStart = loadImage(Resources.imageIds.imgBarStart);
        barTile = loadImage(Resources.imageIds.imgBarTile);
        barEnd = loadImage(Resources.imageIds.imgBarEnd);

        ScrollTextItem el0;
        ScrollTextItem el1;
        el0 = el1 = null;

        this.width = Resources.layout.screenWidth;
        this.height = Resources.layout.rowHeightA;
        int remaining = this.width - xOffset;
        int pctPos;

        if ((pctPos = text.indexOf('%')) == -1) {
            // No % — simple display
            if (text != null && text.length() != 0) {
                remaining -= margin << 1;
                valueItem = el1 = new ScrollTextItem(text);
                el1.setAnchor(selectedColor);
                el1.left = this.width - margin - remaining;
                el1.top = (height - el1.height) >> 1;
                if (el1.width > remaining) {
                    overflowItem = el1;
                    el1.width = remaining;
                }
                addChild(el1);
            }
        } else {
            // Only the first '%' splits. In "Speed%,40" the label is "Speed" and the value is
            // "40", because one leading ',', '%' or '@' after the split is dropped. A trailing '%'
            // yields a label with no value.
            String substring = text.substring(0, pctPos);
            el0 = new ScrollTextItem(substring);
            el0.setAnchor(labelColor);

            el0.left = xOffset + 3; // 3px inset
            el0.top = (height - el0.height) >> 1;
            el0.width = Resources.getFont(labelColor).stringWidth(substring);

            addChild(el0);

            // Space left for the value. A 240 px row, xOffset 10 and a 40 px label give remaining
            // 230 and label left 13, so pct = 230 - 40 - 13 - 12 = 165, and the value starts at 13
            // + 2 + 40 + 6 = 61.
            int pct = remaining - el0.width - el0.left;
            pct -= margin << 1;

            // This guard ensures the substring is non-empty before its first character is read.
            if (pctPos < text.length() - 1) {
                substring = text.substring(pctPos + 1);
                if (substring.charAt(0) == ',' || substring.charAt(0) == '%'
                        || substring.charAt(0) == '@')
                    substring = substring.substring(1);
                valueItem = el1 = new ScrollTextItem(substring);
                el1.setAnchor(selectedColor);
                el1.left = el0.left + 2 + el0.width + margin;
                el1.top = (height - el1.height) >> 1;
                if (el1.width > pct) {
                    overflowItem = el1;
                    el1.width = pct;
                }
                addChild(el1);
            }
        }

        mode = 6;
    }

    public final String getInputText() {
        // Prefers the input list's current text when useCurrent is set and that text is non-null,
        // then the input's own text. Returns null when there is no input.
        String val = null;
        if (input != null) {
            if (input.useCurrent && input.list != null)
                val = input.list.currentText;
            if (val == null)
                val = input.getText();
        }
        return val;
    }

    /** Get hint from the input, or the current list text when useCurrent is set */
    public final String getInputHint() {
        // Returns null when the row has no input.
        String val = null;
        if (input != null) {
            if (input.useCurrent && input.list != null)
                val = input.list.currentText;
            if (val == null)
                val = input.getHint();
        }
        return val;
    }

    public final void setInput(String val) {
        // A null value leaves the text unchanged; clearing needs an empty string.
        if (val == null)
            return;
        if (input != null) {
            input.setText(val);
        }
    }

    // ----------------------------------------------------------
    // paint — conditional background + framework render
    // ----------------------------------------------------------
    public final void paint(Graphics g) {
        // Draws the mode's background first, then the mode 8 badge, then the children, then the
        // separator lines, so text sits above the background and the lines sit above the text.
        if (!visible)
            return;

        // Mode 11: children only, no background
        if (this.mode == 11) {
            super.paint(g);
            return;
        }

        // Mode 3 always takes the focused branch, whether or not the row has focus.
        if (!isFocused() && this.mode != 3) {
            // Not focused
            if (this.mode == 4) {
                // Unfocused: mode 4 gets a white fill, while modes 5 and 6 draw no background.
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, width, height);
            } else if (this.mode != 5) {
                if (this.mode == 9) {
                    // White background with a double frame
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, width, height);
                    // Two nested 1 px rectangles form the double frame.
                    g.setColor(0x0076B4F0);
                    g.drawRect(1, 1, width - 2, height - 2);
                    g.drawRect(2, 2, width - 4, height - 4);
                } else if (this.mode != 6) {
                    if (this.mode == 10)
                    {
                        // width / imageWidth + 1 tiles cover the whole row, with the last one
                        // clipped: a 240 px row and 50 px tiles draw 5 tiles spanning 250 px.
                        int tiles = (width / leftImage.getWidth()) + 1;
                        for (int i = 0; i < tiles; i++)
                            g.drawImage(leftImage, i * leftImage.getWidth(), 0,
                                    Graphics.TOP | Graphics.LEFT);
                    } else {
                        // The fill happens only when a bar image is missing and the background
                        // colour is not 0xFFFFFFFF; otherwise nothing is drawn behind the
                        // children.
                        if (!(barStart != null && barTile != null
                                && barEnd != null)) {
                            // Background color fill when bar images are missing
                            if (Resources.layout.backgroundColor != 0xFFFFFFFF) {
                                g.setColor(Resources.layout.backgroundColor);
                                g.fillRect(0, 0, width, height);
                            }
                        }
                        if (this.scrollHost != null && this.scrollBar != null) {
                            this.scrollHost.visible = false;
                            this.scrollBar.visible = true;
                        }
                    }
                }
            }
        } else {
            // Focused (or mode 3)
            if (this.mode == 4) {
                int tiles = (width / tileImage.getWidth()) + 1;
                for (int i = 0; i < tiles; i++)
                    g.drawImage(tileImage, i * tileImage.getWidth(), 0,
                            Graphics.TOP | Graphics.LEFT);
                g.drawImage(edgeImage, width, 0, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, width, height);
            } else if (this.mode == 6) {
                g.setColor(Resources.layout.fillColor);
                g.fillRect(0, 0, width, height);
            } else if (this.mode == 5) {
                // Header mode → bar tile pattern
                g.drawImage(barStart, 0, 0, Graphics.TOP | Graphics.LEFT);
                int tiles = (width - barStart.getWidth() - barEnd
                        .getWidth()) / barTile.getWidth() + 1;
                for (int i = 0; i < tiles; i++)
                    g.drawImage(barTile, barStart.getWidth() + barTile.getWidth()
                            * i, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(barEnd, width - barEnd.getWidth() + 1, 0,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Default focused mode
                if (leftImage != null && rightImage != null) {
                    int tiles = (width / leftImage.getWidth()) + 1;
                    for (int i = 0; i < tiles; i++)
                        g.drawImage(leftImage, i * leftImage.getWidth(), 0,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(rightImage, width - rightImage.getWidth() - 5,
                            0, Graphics.TOP | Graphics.LEFT);
                } else if (this.mode == 3) {
                    // In mode 3 without those images only the colour is set, so the row keeps
                    // whatever was already drawn beneath it.
                    if (Resources.layout.backgroundColor != 0xFFFFFFFF) {
                        g.setColor(Resources.layout.backgroundColor);
                    }
                    // skip fillRect for mode 3
                } else {
                    g.setColor(Resources.layout.fillColor);
                    g.fillRect(0, 0, width, height);
                }
                if (this.scrollHost != null && this.scrollBar != null) {
                    this.scrollHost.visible = true;
                    this.scrollBar.visible = false;
                }
            }
        }

        // Mode 8: counter badge drawn before content
        if (this.mode == 8) {
            // The badge is loaded lazily into a static field, once for all panels. The count is
            // centred on the badge using font 6, or centred at x = 5 when the badge image could
            // not be loaded.
            if (badgeImage == null)
                badgeImage = ImageLoader.loadCachedImage(Resources.imageIds.imgBadge);
            if (badgeImage != null)
                g.drawImage(badgeImage, 3,
                        1 + ((this.height - badgeImage.getHeight()) >> 1),
                        Graphics.TOP | Graphics.LEFT);
            g.setFont(Resources.layout.fonts[6]);
            g.setColor(0x00000000);
            if (badgeImage != null)
                g.drawString(this.count + "", 3 + (badgeImage.getWidth() >> 1),
                        1 + ((this.height - Resources.layout.fonts[6]
                                .getHeight()) >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            else
                g.drawString(this.count + "", 5,
                        1 + ((this.height - Resources.layout.fonts[6]
                                .getHeight()) >> 1),
                        Graphics.TOP | Graphics.HCENTER);
        }
        super.paint(g);

        // Separator lines based on mode
        if (this.mode == 3) {
            // Bottom line: 1px black
            g.setColor(0x00000000);
            g.drawLine(0, this.height - 1, this.width, this.height - 1);
        }
        if (this.mode == 5) {
            // Border rect: black frame around header widget
            g.setColor(0x00000000);
            g.drawRect(0, 0, this.width, this.height - 1);
        }
        // Focused rows get black lines along the top and bottom edges, except in mode 4.
        if (isFocused()) {
            g.setColor(0x00000000);
            if (this.mode != 4) {
                g.drawLine(0, 0, this.width, 0);
                g.drawLine(0, this.height - 1, this.width, this.height - 1);
            }
        }
    }


    // ----------------------------------------------------------
    // handleKey — children first, then mode-specific keys
    // ----------------------------------------------------------
    public final boolean handleKey(int key) {
        // When submitted is false and a child consumes the key, control skips the whole chain
        // below and ends in notifyChanged returning true. When submitted is true, the children are
        // not asked at all.
        if (submitted || !super.handleKey(key))
            if (mode == 10) {
                // Mode 10 consumes every key that reaches it. Select sends command 4 to the canvas
                // listener; any other key stops the timer and restores titleText without the
                // seconds suffix.
                if (canvas != null && key == Resources.layout.selectKey)
                    canvas.commandListener.notifyCommand(canvas, 4);
                else {
                    TimerQueue.getInstance().stop();
                    statusItem.setText(titleText, true);
                    notifyChanged();
                }
                return true;
            } else // Number keys 1-9 pick a child in mode 8
            {
                int digit = -1;
                // Key codes are compared with the characters '0' to '9'. Key '3' gives digit 3,
                // which focuses the parent's child at index 2 and sends it select; digits beyond
                // the child count fall through.
                if (key >= '0' && key <= '9')
                    digit = key - '0';
                if (mode == 8 && digit >= 1 && digit <= 9 && digit - 1 < container.children.size()) {
                    container.setFocus(digit - 1);
                    container.handleKey(Resources.layout.selectKey);
                    return true;
                }

                // A select tries, in order: opening the picker in mode 7, sending menu command
                // 1008 when hasMenu, or firing pageIndex on the parent, which must be a PagedMenu.
                if (active2 && key == Resources.layout.selectKey) {
                    if (mode == 7 && choiceList != null) {
                        // Open OptionPicker overlay for option selection
                        BaseScreen screen = getScreen();
                        screen.dialogLayer = choiceList;
                        // Find the option matching the shown text
                        String[] opts = choiceList.options;
                        int startIdx = 0;
                        // The picker starts on the first option equal to the shown text, or on
                        // option 0 when none matches; +1 converts to the picker's one-based focus.
                        for (int i = 0; i < opts.length; i++)
                            if (routeItem.text.equals(opts[i])) { startIdx = i; break; }
                        choiceList.setFocus(startIdx + 1);
                        choiceList.focus();

                        return true;
                    }
                    if (hasMenu) {
                        getScreen().commandListener.notifyCommand(getScreen(), 1008);
                        return true;
                    }
                    PagedMenu c = (PagedMenu) container;
                    c.fireCommand(pageIndex);
                    // After a submit, switch the input type and refocus
                    if (waitingInput && input != null && submitted) {
                        // Type 3 becomes type 1 with cursorState 23, and any other type becomes
                        // type 3 with cursorState 22, matching setState.
                        if (input.inputType == 3) {
                            cursorState = 23;
                            input.setInputType(1);
                        } else {
                            cursorState = 22;
                            input.setInputType(3);
                        }
                        submitted = false;
                        c.setFocus(this);
                    }
                    return true;
                }
                // Action 2 steps to the previous option and action 5 to the next; both share the
                // overflow rule in activate.
                if (getItemAt(key) == 2 && digit < 0 && mode == 7 && choiceList != null) {
                    String textUp = choiceList.previousOption();
                    routeItem.setText(textUp, false);
                    // A longer option is clipped to maxWidth and starts scrolling only if nothing
                    // is scrolling yet. A shorter option stops and clears the scroll. With
                    // maxWidth 172, a 200 px option is cut to 172.
                    if (routeItem.width > maxWidth) {
                        routeItem.width = maxWidth;
                        if (overflowItem == null) {
                            overflowItem = routeItem;
                            overflowItem.startScroll();
                        }
                    } else if (overflowItem != null) {
                        overflowItem.stopScroll();
                        overflowItem = null;
                    }
                    notifyChanged();
                    return true;
                }
                if (getItemAt(key) == 5 && digit < 0 && mode == 7 && choiceList != null) {
                    String textDown = choiceList.nextOption();
                    routeItem.setText(textDown, false);
                    if (routeItem.width > maxWidth) {
                        routeItem.width = maxWidth;
                        if (overflowItem == null) {
                            overflowItem = routeItem;
                            overflowItem.startScroll();
                        }
                    } else if (overflowItem != null) {
                        overflowItem.stopScroll();
                        overflowItem = null;
                    }
                    notifyChanged();
                    return true;
                }
                // Unhandled keys return false so the parent can act on them.
                return false;
            }
        notifyChanged();
        return true;
    }

    public final boolean isShown() {
        // Reports the active flag rather than visibility; layoutPair and mode 11 layoutSingle set
        // that flag to false.
        return active;
    }

    // ----------------------------------------------------------
    // onSizeChanged — re-activate selection
    // ----------------------------------------------------------
    public final void onSizeChanged() {
        // Counterpart of onStateChanged: this restarts the overflow scroll, focuses this row in
        // its parent PagedMenu and marks valueItem active. onStateChanged stops and deactivates
        // them.
        if (overflowItem != null)
            // Re-enable scrolling for long text
            overflowItem.startScroll();

        PagedMenu menu = (PagedMenu) container;
        menu.setFocus(this);

        if (this.valueItem != null)
            this.valueItem.active = true;

        super.onSizeChanged();
    }

    // ----------------------------------------------------------
    // onStateChanged — notify screen, stop scrolling and timers
    // ----------------------------------------------------------
    public final void onStateChanged() {
        BaseScreen screen = getScreen();
        if (screen != null && screen.commandListener != null) {
            // Sends command -109 to the screen's listener before anything else is torn down.
            screen.commandListener.notifyCommand(screen, -109);
        }
        if (overflowItem != null)
            overflowItem.stopScroll();
        if (input != null)
            input.onStateChanged();
        // valueItem must exist here, because setValue dereferences it.
        if (subscriber != null) {
            TimerQueue.getInstance().cancel(subscriber);
            // Restore the saved text
            setValue(savedText);
        }
        if (this.valueItem != null)
            this.valueItem.active = false;

        super.onStateChanged();
    }

    // ----------------------------------------------------------
    // setActive — disable/enable both framework and TextInput
    // ----------------------------------------------------------
    public final void setActive(boolean b) {
        // Sets enabled and active together and mirrors the flag only onto the input and title;
        // other children keep their state.
        enabled = b;
        active = b;
        if (input != null)
            input.enabled = b;
        if (titleItem != null)
            titleItem.enabled = b;
    }

    // ----------------------------------------------------------
    // setState — transition sub-editor input states
    // ----------------------------------------------------------
    public final void setState(int inputState) {
        if (input == null)
            return;
        // Nothing happens without an input or when the type already matches. Types other than 1, 3
        // and 4 change nothing but still refocus the row.
        if (input.inputType == inputState)
            return;

        if (inputState == 1) {
            cursorState = 23;
            input.setInputType(1);
        } else if (inputState == 3) {
            cursorState = 22;
            input.setInputType(3);
        } else if (inputState == 4) {
            cursorState = -1;
            input.setInputType(4);
        }

        PagedMenu trx = (PagedMenu) container;
        trx.setFocus(this);
    }

    public final void setInputEnabled(boolean bl) {
        if (input != null)
            input.setInputEnabled(bl);
    }

    public final void setHint(String label) {
        if (input != null)
            input.setHint(label);
    }

    public final boolean isInputDirty() {
        if (input != null)
            return input.dirty;
        return false;
    }

    public final void setValue(String text) {
        // The identity comparison skips only the same String object; an equal string held in a
        // different object still resets the text and colour. valueItem must not be null.
        if (this.valueItem.text == text)
            return;
        valueItem.setText(text, false);
        valueItem.selectedColor = hintColor;
        notifyChanged();
    }

    public final void setCount(int n) {
        // n + "" is never null or empty, so the counter is always added; a negative n shows as
        // "-3". The row is reset to full width and rowHeightA.
        this.counterText = n + "";

        this.width = Resources.layout.screenWidth;
        this.height = Resources.layout.rowHeightA;

        if (this.counterText != null && this.counterText.length() != 0) {
            if (this.counterItem == null) {
                this.counterItem = new ScrollTextItem(this.counterText);
            } else {
                this.counterItem.setText(this.counterText, false);
            }
            this.counterItem.setAnchor(labelColor);
            this.counterItem.left = margin;
            this.counterItem.top = (height - this.counterItem.height) >> 1;
            addChild(this.counterItem);
        }
    }

    public final void setInputOpen(boolean b) {
        if (input != null)
            input.open = b;
    }

    public final void activate() {
        // Reapplies the current picker option to routeItem with the same clip-and-scroll rule
        // handleKey uses; only mode 7 rows react.
        if (mode != 7)
            return;
        if (choiceList != null) {
            String text = choiceList.currentOption();
            routeItem.setText(text, false);
            if (routeItem.width > maxWidth) {
                routeItem.width = maxWidth;
                if (overflowItem == null) {
                    overflowItem = routeItem;
                    overflowItem.startScroll();
                }
            } else if (overflowItem != null) {
                overflowItem.stopScroll();
                overflowItem = null;
            }
            notifyChanged();
        }
    }

    // ================================================================
    // getSelectedIndex — option picker's focused index
    // ================================================================
    public final int getSelectedIndex() {
        // Undoes the picker's one-based focus, so focus 1 gives option 0. Returns -1 outside mode
        // 7 or without a picker.
        if (mode != 7)
            return -1;
        if (choiceList != null)
            return ((ComponentContainer) choiceList).focusIndex - 1;
        return -1;
    }

    // ================================================================
    // setBadge — store the count; switch a mode 2 row to badge mode (8)
    // when the screen is a dirty PagedMenuScreen
    // ================================================================
    public final void setBadge(int n) {
        // The count is always stored. Only a mode 2 row on a dirty PagedMenuScreen is converted,
        // and since the mode then becomes 8, later calls only update the count and never add more
        // padding.
        this.count = n;
        BaseScreen s = getScreen();
        if (mode == 2
                && s instanceof PagedMenuScreen) {
            PagedMenuScreen m = (PagedMenuScreen) s;
            if (m.dirty) {
                this.mode = 8;
                // Leading spaces leave room for the badge
                this.savedText = "     " + valueItem.text;
                valueItem.setText(savedText, false);
            }
        }
    }

    private static Image loadImage(int i) {
        // Null results are not cached, so a failed load is retried on the next call.
        Image img = (Image) imageCache.get(new Integer(i));
        if (img == null) {
            img = ImageLoader.loadCachedImage(i);
            if (img != null)
                imageCache.put(new Integer(i), img);
        }
        return img;
    }

    public final void cancel() throws Exception {
        // Acts as a select key press through handleKey, and only while the canvas is shown.
        if (canvas != null && canvas.isShown())
            handleKey(Resources.layout.selectKey);
    }

    public final void awaitMillis(long elapsed) throws Exception {
        // Stops the timer when the canvas is gone or hidden, but still updates the text for this
        // tick.
        if (canvas == null || !canvas.isShown())
            // Stop the timer when the screen is hidden
            TimerQueue.getInstance().stop();

        // The cast applies to elapsed before the division. 2500 and 2900 both give 2, so only the
        // first of them rewrites the status text, e.g. the title followed by "  <2>".
        int sec = (int) elapsed / 1000;
        if (sec != elapsedSeconds) {
            elapsedSeconds = sec;
            String display = titleText + "  <" + elapsedSeconds + ">";
            statusItem.setText(display, true);
            notifyChanged();
        }
    }

    public final String getValue() {
        // Returns "" rather than null for rows without a value item.
        if (valueItem != null)
            return valueItem.text;
        else
            return "";
    }

    /** The text the row shows: that of its first label, or null without one. */
    public final String getText() {
        // Returns the first ScrollTextItem in add order: in setChoices that is the label when one
        // was given, otherwise the option text.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof ScrollTextItem)
                return ((ScrollTextItem) getChild(i)).text;
        }
        return null;
    }
}
