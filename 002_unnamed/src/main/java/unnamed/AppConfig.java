/*
 * Keeps program-wide static state (theme, glyph and frame image ids, settings, label mode) and the
 * text and soft-key helpers that screens share. Font types 0 (small) and 1 (large) are bitmap
 * text: digits come from ImageLoader slot images, and dots and the letters f, k and m from cached
 * images whose ids are in textIds. Any other font type is drawn and measured with the MIDP Font in
 * theme.fonts. getTextWidth and drawTextAligned walk characters the same way, so a centred bitmap
 * string starts half its measured width to the left. theme and textIds must be set before nearly
 * any method here runs; wrapText also depends on lineSpacing, which is set once when the class
 * loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppConfig {
    /**
     * Selects Command priorities in the factories below: 0 for the left and 2 for the right
     * command when set, 1 for both otherwise.
     */
    public static boolean compactLabels;
    public static CacheStore gameSettings;
    /**
     * Its fonts array is indexed directly by font type, so a type outside that array throws
     * ArrayIndexOutOfBoundsException wherever a Font is looked up.
     */
    public static Theme theme;
    /**
     * Supplies the image ids for bitmap digits' neighbours (dot, f, k, m, mi) and for the eight
     * frame pieces that Component loads.
     */
    public static BaseIndex textIds;
    // Other names callers read theme and textIds under; a Theme and a BaseIndex set them to
    // themselves when made.
    public static Theme layout, instance, config, current, display, displayInfo, mapConfig, metrics, settings, device,
            spriteIndex;
    public static BaseIndex imageIds, images, icons, assets, resources;
    /**
     * Margin subtracted from maxWidth in wrapLines, so every wrapped line stops short of the full
     * width by this many pixels.
     */
    public static int lineSpacing;
    /**
     * Numbers two controllers hand over when their classes load: MainController a level (7) and a
     * retry count (4), RouteNavigationPage a layout (2) and a resource count (34). They are kept
     * here as given; no code in the program reads them back.
     */
    public static int level, retries, layoutId, resourceCount;

    public static void setLevel(int value) {
        level = value;
    }

    public static void setRetries(int value) {
        retries = value;
    }

    public static void initLayout(int value) {
        layoutId = value;
    }

    public static void initResources(int value) {
        resourceCount = value;
    }

    public static Font getFont(int style) {
        return theme.fonts[style];
    }

    /**
     * Types other than 0 and 1 go straight to Font.charsWidth over the whole array. For bitmap
     * types the width is the sum of glyph image widths, with glyphs that fail to load adding
     * nothing. Example for "12 km" in type 0: slot 1 width plus slot 2 width, nothing for the
     * space, then the smallK width, and the loop returns before the m.
     */
    public static int getTextWidth(char[] text, int fontType) {
        int x = 0;
        boolean isSmallFont = fontType == 0;
        if (fontType != 0 && fontType != 1) {
            Font font = theme.fonts[fontType];
            return font.charsWidth(text, 0, text.length);
        }
        // An empty bitmap string measures 0; this check comes after the Font branch, so it guards
        // only the bitmap path.
        if (text == null || text.length == 0) {
            return 0;
        }
        for (int i = 0; i < text.length; ++i) {
            int id;
            Image img;
            if (Character.isDigit(text[i])) {
                // Subtracting 48, the code of '0', turns the characters '0' to '9' into slot
                // indexes 0 to 9.
                img = ImageLoader.getSlotImage(text[i] - 48, isSmallFont);
                if (img == null) continue;
                x += img.getWidth();
                continue;
            }
            if (text[i] == '.') {
                id = isSmallFont ? textIds.smallDot : textIds.largeDot;
                img = ImageLoader.loadCachedImage(id);
                if (img == null) continue;
                x += img.getWidth();
                continue;
            }
            // A space adds no width in bitmap text, so "1 2" measures the same as "12".
            if (text[i] == ' ') continue;
            char lcChar = Character.toLowerCase(text[i]);
            img = null;
            if (isSmallFont) {
                if (lcChar == 'f') {
                    id = textIds.smallF;
                    img = ImageLoader.loadCachedImage(id);
                } else if (lcChar == 'k') {
                    id = textIds.smallK;
                    img = ImageLoader.loadCachedImage(id);
                } else if (lcChar == 'm') {
                    // An m followed by i is measured as one mi glyph: "mi" uses smallMi, while "m"
                    // at the end or before another letter uses smallM.
                    id = i < text.length - 1 && Character.toLowerCase(text[i + 1]) == 'i' ? textIds.smallMi : textIds.smallM;
                    img = ImageLoader.loadCachedImage(id);
                }
            } else if (lcChar == 'f') {
                id = textIds.largeF;
                img = ImageLoader.loadCachedImage(id);
            } else if (lcChar == 'k') {
                id = textIds.largeK;
                img = ImageLoader.loadCachedImage(id);
            } else if (lcChar == 'm') {
                id = i < text.length - 1 && Character.toLowerCase(text[i + 1]) == 'i' ? textIds.largeMi : textIds.largeM;
                img = ImageLoader.loadCachedImage(id);
            }
            // Any character that is not a digit, dot or space reaches this point; f, k and m add
            // their glyph width, and every other character adds nothing before the return below.
            if (img != null) {
                x += img.getWidth();
            }
            // only the first letter of a suffix is measured
            return x;
        }
        return x;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawText(Graphics g, String text, int x, int y, int fontType, boolean highlighted) {
        AppConfig.drawTextAligned(g, text, x, y, fontType, highlighted, 20);
    }

    /**
     * The bitmap path honours only the HCENTER bit (1) of the anchor: every glyph is drawn
     * top-left at y, moving right by each image width. Other font types use drawString with the
     * full anchor.
     */
    private static void drawTextAligned(Graphics g, String text, int x, int y, int fontType, boolean highlighted, int anchor) {
        char[] chars = text.toCharArray();
        if (fontType == 0 || fontType == 1) {
            boolean isSmallFont = fontType == 0;
            int startX = x;
            if ((anchor & 1) != 0) {
                // Example: a bitmap string measuring 40 pixels and drawn centred at x = 100 starts
                // at x = 80.
                startX -= AppConfig.getTextWidth(chars, fontType) / 2;
            }
            for (int i = 0; i < chars.length; ++i) {
                int id;
                Image img;
                if (Character.isDigit(chars[i])) {
                    img = ImageLoader.getSlotImage(chars[i] - 48, isSmallFont);
                    if (img == null) continue;
                    g.drawImage(img, startX, y, 20);
                    startX += img.getWidth();
                    continue;
                }
                if (chars[i] == '.') {
                    id = isSmallFont ? textIds.smallDot : textIds.largeDot;
                    img = ImageLoader.loadCachedImage(id);
                    if (img == null) continue;
                    g.drawImage(img, startX, y, 20);
                    startX += img.getWidth();
                    continue;
                }
                if (chars[i] == ' ') continue;
                char lcChar = Character.toLowerCase(chars[i]);
                img = null;
                if (isSmallFont) {
                    if (lcChar == 'f') {
                        id = textIds.smallF;
                        img = ImageLoader.loadCachedImage(id);
                    } else if (lcChar == 'k') {
                        id = textIds.smallK;
                        img = ImageLoader.loadCachedImage(id);
                    } else if (lcChar == 'm') {
                        id = i < chars.length - 1 ? textIds.smallMi : textIds.smallM;
                        img = ImageLoader.loadCachedImage(id);
                    }
                } else if (lcChar == 'f') {
                    id = textIds.largeF;
                    img = ImageLoader.loadCachedImage(id);
                } else if (lcChar == 'k') {
                    id = textIds.largeK;
                    img = ImageLoader.loadCachedImage(id);
                } else if (lcChar == 'm') {
                    id = i < chars.length - 1 ? textIds.largeMi : textIds.largeM;
                    img = ImageLoader.loadCachedImage(id);
                }
                if (img != null) {
                    g.drawImage(img, startX, y, 20);
                    startX += img.getWidth();
                }
                // only the first letter of a suffix is drawn
                return;
            }
        } else {
            Font font = theme.fonts[fontType];
            g.setFont(font);
            // The previous colour is saved and put back so that the highlight colour does not
            // carry over into later drawing on the same Graphics.
            int oldColor = g.getColor();
            if (highlighted) {
                // 16777215 is 0xFFFFFF, plain white.
                g.setColor(16777215);
            }
            g.drawString(text, x, y, anchor);
            g.setColor(oldColor);
        }
    }

    private static int measureChars(char[] text, Font font) {
        return font.charsWidth(text, 0, text.length);
    }

    /**
     * Type 0 reports a fixed 20 pixels because its glyphs are images; every other type, 1
     * included, uses the height of theme.fonts at that index.
     */
    public static int getFontHeight(int fontType) {
        if (fontType == 0) {
            return 20;
        }
        Font font = theme.fonts[fontType];
        return font.getHeight();
    }

    /**
     * Wrapping always measures with theme.fonts, even for types 0 and 1. A font type outside that
     * array yields an empty Vector rather than an exception.
     */
    public static Vector wrapText(String text, int fontType, int maxWidth) {
        if (fontType >= 0 && fontType < theme.fonts.length) {
            Font font = theme.fonts[fontType];
            return AppConfig.wrapLines(text, font, maxWidth);
        }
        return new Vector();
    }

    /**
     * Greedy wrapping: each pass grows a candidate line from the current start, backs up to a word
     * boundary when needed, trims it and moves on. len2 is always at least 1 (lastSpace is used
     * only when above 0), so start always advances and the loop ends. Null text gives an empty
     * Vector.
     */
    private static Vector wrapLines(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            int charsPerLine = text.length() - start;
            int len2 = 1;
            // Growth stops at a newline, at the end of the text, or at the first prefix of len2
            // characters whose width reaches maxWidth - lineSpacing.
            while (len2 < charsPerLine && text.charAt(start + len2) != '\n') {
                int width = AppConfig.measureChars(text.substring(start, start + len2).toCharArray(), font);
                if (width >= maxWidth - lineSpacing) break;
                ++len2;
            }
            String line = text.substring(start, start + len2);
            // The cut lies inside a word when neither the last kept character nor the next one is
            // a space. Example: for "hello world" stopping after "hello wo", the last space is at
            // 5, so the line becomes "hello" and the next starts at the space.
            if (line.charAt(len2 - 1) != ' ' && start + len2 != text.length() && text.charAt(start + len2) != ' ') {
                int lastSpace = line.lastIndexOf(32);
                if (lastSpace > 0) {
                    len2 = lastSpace;
                }
            }
            // trim drops the space left at the start of a line that began at a word boundary.
            lines.addElement(text.substring(start, start + len2).trim());
            // A newline that ended the line is stepped over, so it does not open the next line.
            if (start + len2 < text.length() && text.charAt(start + len2) == '\n') {
                ++len2;
            }
            start += len2;
        }
        return lines;
    }

    public static void drawRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the outline
        // fill exactly width by height.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * labelType indexes UiStrings.buttonLabels; -1 means no command and returns null. Type 3 is
     * Command.CANCEL.
     */
    public static Command makeLeftCommand(int labelType) {
        Command cmd = null;
        if (labelType != -1) {
            cmd = new Command(UiStrings.buttonLabels[labelType], 3, compactLabels ? 0 : 1);
        }
        return cmd;
    }

    /**
     * Same as makeLeftCommand, but builds a Command.OK (type 4) with priority 2 or 1.
     */
    public static Command makeRightCommand(int labelType) {
        Command cmd = null;
        if (labelType != -1) {
            cmd = new Command(UiStrings.buttonLabels[labelType], 4, compactLabels ? 2 : 1);
        }
        return cmd;
    }

    /**
     * Always builds an OK command with label 37 and priority 0, whatever compactLabels is.
     */
    public static Command makeDefaultCommand() {
        Command cmd = null;
        cmd = new Command(UiStrings.buttonLabels[37], 4, 0);
        return cmd;
    }

    static {
        // The font here is MIDP proportional face (64), plain style (0), small size (8); one
        // character width plus 2 becomes the wrap margin.
        lineSpacing = Font.getFont(64, 0, 8).charWidth('\u6211') + 2;
    }
}
