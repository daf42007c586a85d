package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Label showing one image or a text. The font is the widget's anchor (an index into the theme
 * fonts; 0 and 1 draw digits from images). A text item sizes itself to its text, or, when made
 * with a width, wraps its text to that width and grows in height. A label takes no focus unless it
 * is made focusable (active).
 *
 * alignment: 0 left and top, 1 right, 2 centred both ways, 3 left and centred vertically.
 * Colours: selectedColor is the text colour and backgroundColor the fill (-1 none); while the
 * label has the focus, highlightColor and highlightBackgroundColor replace them unless -1.
 *
 * A single line wider than the label is clipped; startScroll runs it as a marquee until
 * stopScroll.
 */
public class ScrollTextItem extends Widget {
    private static final int SCROLL_STEP = 4;
    private static final int SCROLL_PERIOD = 200;
    private static final int SCROLL_HOLD = 5;
    private static Timer scrollTimer;

    public String text = "";
    public Image image;
    public int alignment;
    public int selectedColor = 0;
    public int backgroundColor = -1;
    public int highlightColor = -1;
    public int highlightBackgroundColor = -1;
    public boolean multiLine;
    /** Width the text wraps at; 0 for a one-line label as wide as its text. */
    private int wrapWidth;
    private Vector lines = new Vector();
    private TimerTask scrollTask;
    private int scrollX;
    private int scrollHold;

    public ScrollTextItem(String text) {
        this(text, false);
    }

    public ScrollTextItem(String text, boolean focusable) {
        this.active = focusable;
        setText(text, false);
    }

    public ScrollTextItem(String text, int width) {
        // 4 is the default anchor of every widget.
        this(text, 4, width);
    }

    public ScrollTextItem(String text, int font, int width) {
        this.active = false;
        this.anchor = font;
        this.wrapWidth = width;
        setText(text, false);
    }

    public ScrollTextItem(Image image) {
        this.active = false;
        setImage(image, false);
    }

    /**
     * An empty label in the given font, filled later by setText or setImage.
     */
    public ScrollTextItem(byte font) {
        this.active = false;
        this.anchor = font;
    }

    public void setFocusable(boolean focusable) {
        this.active = focusable;
    }

    /**
     * With keepSize the bounds stay and only the lines are wrapped again; otherwise the label is
     * sized to the new text.
     */
    public void setText(String text, boolean keepSize) {
        this.text = text == null ? "" : text;
        this.image = null;
        this.scrollX = 0;
        if (keepSize) {
            if (wrapWidth > 0) {
                wrapLines(width);
            } else {
                lines.removeAllElements();
                lines.addElement(this.text);
            }
        } else {
            updateSize();
        }
    }

    public void setImage(Image image, boolean keepSize) {
        this.image = image;
        this.text = "";
        lines.removeAllElements();
        if (!keepSize) {
            updateSize();
        }
    }

    /**
     * The anchor is the font: setting it measures the label again.
     */
    public void setAnchor(int font) {
        super.setAnchor(font);
        updateSize();
    }

    /**
     * Wraps the text to the label's current width from now on.
     */
    public void wrapText() {
        wrapWidth = width;
        updateSize();
    }

    /**
     * Sizes the label to its image, or to its text in the current font.
     */
    public void updateSize() {
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            return;
        }
        if (wrapWidth > 0) {
            wrapLines(wrapWidth);
            width = wrapWidth;
        } else {
            lines.removeAllElements();
            lines.addElement(text);
            multiLine = false;
            width = textWidth(text);
        }
        height = lines.size() * AppConfig.getFontHeight(anchor);
    }

    /**
     * Text wider than the label is cut to what fits, followed by "...".
     */
    public void truncateText() {
        if (image != null || textWidth(text) <= width) {
            return;
        }
        String suffix = "...";
        int end = text.length();
        while (end > 0 && textWidth(text.substring(0, end) + suffix) > width) {
            end--;
        }
        text = text.substring(0, end) + suffix;
        lines.removeAllElements();
        lines.addElement(text);
        multiLine = false;
    }

    /**
     * Starts the marquee; it moves only while the one-line text is wider than the label.
     */
    public synchronized void startScroll() {
        if (scrollTask != null) {
            return;
        }
        if (scrollTimer == null) {
            scrollTimer = new Timer();
        }
        scrollX = 0;
        scrollHold = SCROLL_HOLD;
        scrollTask = new TimerTask() {
            public void run() {
                stepScroll();
            }
        };
        scrollTimer.schedule(scrollTask, SCROLL_PERIOD, SCROLL_PERIOD);
    }

    public synchronized void stopScroll() {
        if (scrollTask == null) {
            return;
        }
        scrollTask.cancel();
        scrollTask = null;
        if (scrollX != 0) {
            scrollX = 0;
            notifyChanged();
        }
    }

    /**
     * Moves the text left by one step, holds at the end, then starts again from the beginning.
     */
    private synchronized void stepScroll() {
        int overflow = multiLine || image != null ? 0 : textWidth(text) - width;
        if (overflow <= 0) {
            if (scrollX != 0) {
                scrollX = 0;
                notifyChanged();
            }
            return;
        }
        if (scrollHold > 0) {
            scrollHold--;
            return;
        }
        if (scrollX >= overflow) {
            scrollX = 0;
            scrollHold = SCROLL_HOLD;
        } else {
            scrollX += SCROLL_STEP;
            if (scrollX >= overflow) {
                scrollX = overflow;
                scrollHold = SCROLL_HOLD;
            }
        }
        notifyChanged();
    }

    public void paint(Graphics g) {
        boolean focused = isFocused();
        int fill = focused && highlightBackgroundColor != -1 ? highlightBackgroundColor : backgroundColor;
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(0, 0, width, height);
        }
        if (image != null) {
            int x = alignment == 1 ? width - image.getWidth() : (alignment == 2 ? (width - image.getWidth()) / 2 : 0);
            int y = alignment == 2 || alignment == 3 ? (height - image.getHeight()) / 2 : 0;
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(focused && highlightColor != -1 ? highlightColor : selectedColor);
        int lineHeight = AppConfig.getFontHeight(anchor);
        int y = alignment == 2 || alignment == 3 ? (height - lines.size() * lineHeight) / 2 : 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int x;
            if (scrollX > 0) {
                x = -scrollX;
            } else if (alignment == 1) {
                x = width - textWidth(line);
            } else if (alignment == 2) {
                x = (width - textWidth(line)) / 2;
            } else {
                x = 0;
            }
            AppConfig.drawText(g, line, x, y, anchor, false);
            y += lineHeight;
        }
    }

    private void wrapLines(int maxWidth) {
        lines = AppConfig.wrapText(text, anchor, maxWidth);
        if (lines.size() == 0) {
            lines.addElement("");
        }
        multiLine = lines.size() > 1;
    }

    private int textWidth(String s) {
        return AppConfig.getTextWidth(s.toCharArray(), anchor);
    }
}
