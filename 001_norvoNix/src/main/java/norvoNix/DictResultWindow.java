/*
 * Shows one dictionary lookup result on a small MIDP screen: a scrolling headword title, a tab
 * strip, and an explanation, synonym or antonym page below it. setContent parses the raw
 * explanation, synonym and antonym strings into four static Vectors that every instance shares.
 * draw and handleKey read those Vectors, so setContent must run before the first paint, and a
 * later setContent on any instance replaces what the others show. handleKey changes tabs, scrolls
 * with topLine, listTop and selectedItem, runs a three-item menu, and on select either plays the
 * word's WAV resource or opens the chosen synonym or antonym through WindowManager. A background
 * thread running run() advances titleScroll for wide titles, and PlayerListener events release the
 * audio player.
 */
package norvoNix;

import java.util.Vector;

import control.Widget;
import ctrlDict.DictList;
import dictData.DictItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import localres.ResourceConfig;
import wnd.Listener;
import wnd.Window;
import wnd.WindowHost;

public final class DictResultWindow extends Window implements Runnable, PlayerListener, Listener {
    /**
     * Current audio player. playAudio closes and replaces it on each call, and an end or stop
     * event closes it and sets it to null.
     */
    private Player player;
    public String word;
    public int entryId;
    public int dictType;
    /**
     * Sound number for the headword. It is -1 until parseAudioId finds one. playAudio and the
     * sound soft key both require it to be 0 or more.
     */
    public int audioId;
    /**
     * Highlighted menu row, from 0 to 2. Keys 1 and 6 wrap it around at both ends.
     */
    private int menuIndex;
    /**
     * Index of the first synonym or antonym drawn. It moves with selectedItem so the selected row
     * stays within rowHeight rows.
     */
    private int listTop;
    /**
     * Static, so it blocks a second playback from any window. It is set when playback starts and
     * cleared by setContent or by an endOfMedia or stoppedAtTime event.
     */
    public static boolean soundPlaying;
    protected boolean menuOpen;
    /**
     * The four Vectors below are static and are created once in the static initializer. Each parse
     * clears its Vector before filling it.
     */
    private static Vector antonyms;
    private static Vector synonyms;
    private static Vector explanationLines;
    private static Vector sourceTags;
    /**
     * Character offset into the title where drawing starts. -1 tells the next drawTitle to start
     * the scroll thread. It is volatile because run() changes it on another thread while paints
     * read it.
     */
    volatile int titleScroll;
    /**
     * Tabs 0 and 1 show the explanation, 2 shows synonyms and 3 shows antonyms. Any other value
     * draws no content.
     */
    private int tab;
    /**
     * Mode passed to setContent. In parseExplanation, 0 selects the tag, audio and body format,
     * and any other value splits the text on ';'.
     */
    private int resultType;
	private Font font;
    private int lineHeight;
    /**
     * First visible row of the explanation page. Tag rows come first, then wrapped text rows.
     */
    private int topLine;
    /**
     * When this is 1, the tab-switching keys and taps return false and leave the tab as it is.
     */
    private int startMode;
    private int margin;
    /**
     * Index of the highlighted synonym or antonym. drawListScrollBar uses it for the thumb
     * position.
     */
    private int selectedItem;
    /**
     * The code always calls titleCtrl.search(word) just before it asks dictionary.hasEntry(word)
     * or reads the entry in dispatchAction.
     */
    protected DictList titleCtrl;
    protected DictItem dictionary;
  	/**
  	 * y of the highlighted list row, saved while drawing. A tap in the content area is measured
  	 * from this row's centre.
  	 */
  	private int selectedY;

    public DictResultWindow(final String title, final WindowHost host) {
        super(title, host);
        this.audioId = -1;
        this.menuIndex = 0;
        this.listTop = 0;
        this.menuOpen = false;
        this.titleScroll = 0;
        this.tab = 0;
        this.resultType = 0;
        this.font = Font.getDefaultFont();
        // For a font 16 px high, rows are 16 px on 128-class screens, 17 px on 176-class screens
        // and 21 px otherwise.
        this.lineHeight = (ResourceConfig.is128 ? this.font.getHeight() : (ResourceConfig.is176 ? (this.font.getHeight() + 1) : (this.font.getHeight() + 5)));
        this.topLine = 0;
        this.margin = 6;
        this.titleCtrl = new DictList("查询结果", this);
        this.dictionary = new DictItem("ec");
        // Links the list control to the dictionary, so both stay paired for the life of the
        // window.
        this.titleCtrl.setDictionary(this.dictionary);
    }
    
    /**
     * Resets all view state and reparses the three strings. audioId and resultType are set before
     * parseExplanation, because that method reads both to choose how to split the text.
     * Underscores become spaces only in the displayed title; the word field keeps them.
     */
    public final void setContent(final int mode, final int entryId, final int dictType, final String word, final String explanation, final String synonymList, final String antonymList) {
        super.title = word.replace('_', ' ');
        this.tab = mode;
        this.resultType = mode;
        this.word = word;
        this.entryId = entryId;
        this.dictType = dictType;
        this.topLine = 0;
        this.audioId = -1;
        DictResultWindow.soundPlaying = false;
        this.listTop = 0;
        this.parseExplanation(explanation);
        this.setSynonyms(synonymList);
        this.setAntonyms(antonymList);
        // titles wider than the window scroll horizontally
        if (super.titleFont.stringWidth(super.title) >= super.getClientWidth() - this.margin * 4) {
            // -1 makes the next drawTitle start the scroll thread and then reset the offset to 0.
            this.titleScroll = -1;
        }
        else {
            this.titleScroll = 0;
        }
        // startMode keeps the opening mode even after tab switches change tab.
        this.startMode = mode;
    }
    
    public final int getResultType() {
        return this.resultType;
    }
    
    private int parseExplanation(final String s) {
        DictResultWindow.explanationLines.removeAllElements();
        // Null or empty input leaves both the lines and the tags as they were before this call,
        // apart from the lines being cleared.
        if (s == null || s.length() == 0) {
            return 0;
        }
        int lastIndex = -1;
        s.replace('_', ' ');
        if (this.resultType == 0) {
            this.parseSourceTags(s);
            if (this.audioId <= 0) {
                lastIndex = s.lastIndexOf(']');
            }
            else {
                lastIndex = s.lastIndexOf('@');
            }
            // With no ']' or '@', the whole string is the body.
            if (lastIndex < 0) {
                lastIndex = 0;
            }
            else {
                ++lastIndex;
            }
            // Text wraps 24 px inside the client width, which leaves room for the margins and the
            // scroll bar.
            this.wrapText(s.substring(lastIndex), super.getClientWidth() - this.margin * 4);
            return DictResultWindow.explanationLines.size();
        }
        // Other result types carry no tags. With the list empty, drawExplanation and handleKey
        // both reserve one blank row above the text.
        DictResultWindow.sourceTags.removeAllElements();
        int indexOfFirst = 0;
        int indexOfLast = 0;
        lastIndex = s.lastIndexOf(';');
        // With no ';', or only one at index 0, the whole string wraps as one paragraph.
        if (lastIndex <= 0) {
            this.wrapText(s, super.getClientWidth() - this.margin * 4);
        }
        else {
            while ((indexOfLast = s.indexOf(';', indexOfFirst)) <= lastIndex && indexOfLast >= 0) {
                if (indexOfFirst == 0) {
                    indexOfFirst = 0;
                }
                this.wrapText(s.substring(indexOfFirst, indexOfLast), super.getClientWidth() - this.margin * 4);
                indexOfFirst = indexOfLast + 1;
            }
            this.wrapText(s.substring(lastIndex + 1), super.getClientWidth() - this.margin * 4);
        }
        return DictResultWindow.explanationLines.size();
    }
    
    private int parseAudioId(final String s) {
    	int indexofatfirst = 0;
       	int indexofatsec = 0;
       	int lastIndex = s.lastIndexOf('@');
       	String audioStr = null;
        if ((indexofatfirst = s.indexOf('@')) < 0) {
            return 0;
        }
        if ((indexofatsec = s.indexOf('@', indexofatfirst + 1)) < 0) {
            return 0;
        }
        // The choice of segment also sets ResourceConfig.initialized: false when there are exactly
        // two '@', true when there are more.
        if (indexofatsec == lastIndex) {
        	audioStr = s.substring(indexofatfirst + 1, indexofatsec);
        	ResourceConfig.initialized = false;
        }
        else {
        	audioStr = s.substring(indexofatsec + 1, lastIndex);
        	ResourceConfig.initialized = true;
        }
        if (audioStr.length() == 0) {
            return 0;
        }
        return audioId= Integer.parseInt(audioStr);
    }
    
    /**
     * Splits the text inside the first [...] on ';' into bracketed tags and returns how many it
     * added. If the text has no non-empty bracket pair, it returns early and never reaches
     * parseAudioId, so audio needs tags. For "[n;v]" the tags are "[n]" and "[v]".
     */
    private int parseSourceTags(final String s) {
        int lastSepOpen = 0;
        int lastSep = 0;
        String sub = null;
        DictResultWindow.sourceTags.removeAllElements();
        if ((lastSepOpen = s.indexOf('[')) < 0) {
            return 0;
        }
        if ((lastSep = s.indexOf(']', lastSepOpen + 1)) < 0) {
            return 0;
        }
        if ((sub = s.substring(lastSepOpen + 1, lastSep)).length() == 0) {
            return 0;
        }
        int tagStart = 0;
        int indexofsemicolon = 0;
        // The loop stops at a ';' at index 0, so a leading ';' skips it and only the last segment
        // is kept. Empty segments between two ';' are dropped.
        for (indexofsemicolon = sub.indexOf(';'); indexofsemicolon > 0; indexofsemicolon = sub.indexOf(';', tagStart)) {
            final String tag = sub.substring(tagStart, indexofsemicolon);
            if (tag != null && tag.length() > 0) {
                DictResultWindow.sourceTags.addElement("[" + tag + "]");
            }
            tagStart = indexofsemicolon + 1;
        }
        // Whatever follows the last ';', or the whole inner text if there is no ';', becomes the
        // final tag.
        if ((lastSepOpen = sub.lastIndexOf(';')) < 0) {
            lastSepOpen = 0;
        }
        else {
            ++lastSepOpen;
        }
        if ((sub = sub.substring(lastSepOpen)) != null && sub.length() > 0) {
            DictResultWindow.sourceTags.addElement("[" + sub + "]");
        }
        // Runs after the tags are collected. A tag count above one then sets
        // ResourceConfig.initialized to true, whatever parseAudioId set.
        parseAudioId(s);
        if (DictResultWindow.sourceTags.size() > 1) {
        	ResourceConfig.initialized = true;
        }
        return DictResultWindow.sourceTags.size();
    }
    
    /**
     * Splits on ',' into the synonyms list. With no comma, or only one at index 0, the whole
     * string is one item. Empty pieces are kept: "a,,b" gives "a", "" and "b".
     */
    public final void setSynonyms(final String s) {
        DictResultWindow.synonyms.removeAllElements();
        if (s == null || s.length() == 0) {
            return;
        }
        int lastIndex = -1;
        s.replace('_', ' ');
        int indexOfFirst = 0;
        int indexOfLast = 0;
        lastIndex = s.lastIndexOf(',');
        if (lastIndex <= 0) {
            DictResultWindow.synonyms.addElement(s);
        }
        else {
            while ((indexOfLast = s.indexOf(',', indexOfFirst)) <= lastIndex && indexOfLast >= 0) {
                if (indexOfFirst == 0) {
                    indexOfFirst = 0;
                }
                DictResultWindow.synonyms.addElement(s.substring(indexOfFirst, indexOfLast));
                indexOfFirst = indexOfLast + 1;
            }
            DictResultWindow.synonyms.addElement(s.substring(lastIndex + 1));
        }
    }
    
    /**
     * Same splitting as setSynonyms, into the antonyms list. "x,y" gives "x" and "y".
     */
    public final void setAntonyms(final String s) {
        DictResultWindow.antonyms.removeAllElements();
        if (s == null || s.length() == 0) {
            return;
        }
        int lastIndex = -1;
        s.replace('_', ' ');
        int indexOfFirst = 0;
        int indexOfLast = 0;
        lastIndex = s.lastIndexOf(',');
        if (lastIndex <= 0) {
            DictResultWindow.antonyms.addElement(s);
        }
        else {
            while ((indexOfLast = s.indexOf(',', indexOfFirst)) <= lastIndex && indexOfLast >= 0) {
                if (indexOfFirst == 0) {
                    indexOfFirst = 0;
                }
                DictResultWindow.antonyms.addElement(s.substring(indexOfFirst, indexOfLast));
                indexOfFirst = indexOfLast + 1;
            }
            DictResultWindow.antonyms.addElement(s.substring(lastIndex + 1));
        }
    }
    
    /**
     * Appends wrapped lines of s to explanationLines. It cuts the prefix that findLineBreak
     * returns until the rest fits, and drops a trailing '\n' from each cut. For "ab\ncd" the break
     * is 3, so it adds "ab" and then "cd".
     */
    public final void wrapText(String s, final int width) {
        int df = 0;
        while ((df = findLineBreak(s, this.font, width, true)) != 0) {
            if (s.charAt(df - 1) == '\n') {
                DictResultWindow.explanationLines.addElement(s.substring(0, df - 1));
            }
            else {
                DictResultWindow.explanationLines.addElement(s.substring(0, df));
            }
            s = s.substring(df, s.length());
        }
        // The remainder is always added, so even an empty s adds one empty line.
        DictResultWindow.explanationLines.addElement(s);
    }
    
    // returns the length of the first line that fits into width, or 0 if the whole text fits
    public static final int findLineBreak(final String s, final Font font, int width, final boolean breakAtWord) {
        int lastFit = 0;
        for (int i = 0; i < s.length(); ++i) {
            // A newline ends the line. Each earlier character fitted, so lastFit is i-1 and the
            // returned length, i+1, includes the newline. A leading newline returns 1.
            if (s.charAt(i) == '\n') {
                if (i == 0) {
                    return lastFit + 1;
                }
                return lastFit + 2;
            }
            else if ((width -= font.charWidth(s.charAt(i))) < 0) {
                if (breakAtWord) {
                    // It searches back for a break character: anything below '0' or at U+0080 and
                    // above, such as a space or a CJK character. In 20 px with 6 px characters,
                    // "ab cdef" breaks after "ab " (length 3). "abcdef" finds no break and is cut
                    // hard after "abc".
                    for (int j = lastFit; j >= 0; --j) {
                        if (s.charAt(j) >= '0' && s.charAt(j) < '\u0080') {
                            continue;
                        }
                        lastFit = j;
                        break;
                    }
                }
                return lastFit + 1;
            }
            else {
                lastFit = i;
            }
        }
        // 0 tells wrapText that the rest fits on one line.
        return 0;
    }
    
    protected final void drawTitle(final Graphics graphics) {
        if (super.title == null || super.title.length() == 0) {
            return;
        }
        // The first paint after setContent starts the scroll thread only once, because titleScroll
        // is then reset to 0.
        if (this.titleScroll == -1) {
            this.titleScroll = 0;
            new Thread(this).start();
        }
        final int color = graphics.getColor();
        final Font font = graphics.getFont();
        // Title baseline offset depends on the screen class.
        final int top = ResourceConfig.is128 ? 15 : (ResourceConfig.is176 ? 23 : 30);
        graphics.setFont(super.titleFont);
        graphics.setColor(0);
        final int scroll = this.titleScroll;
        // Takes as many characters from the scroll offset as fit in the client width less 8 px,
        // with no word breaking.
        final int charsize = fitLength(super.title.substring(scroll), super.titleFont, super.getClientWidth() - 8, false);
        if (ResourceConfig.is128) {
            TextPainter.drawText(graphics, super.titleFont, super.title.substring(scroll, scroll + charsize), 4, top);
        }
        else {
            TextPainter.drawText(graphics, super.titleFont, super.title.substring(scroll, scroll + charsize), 8, top);
        }
        graphics.setColor(color);
        graphics.setFont(font);
    }
    
    // like findLineBreak, but returns the full length when the whole text fits
    public static final int fitLength(final String s, final Font font, int width, final boolean breakAtWord) {
        int lastFit = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '\n') {
                if (i == 0) {
                    return lastFit + 1;
                }
                return lastFit + 2;
            }
            else if ((width -= font.charWidth(s.charAt(i))) < 0) {
                if (breakAtWord) {
                    for (int j = lastFit; j >= 0; --j) {
                        // Unlike findLineBreak, this test also counts U+0080 itself as a character
                        // that cannot start a break.
                        if (s.charAt(j) >= '0' && s.charAt(j) <= '\u0080') {
                            continue;
                        }
                        lastFit = j;
                        break;
                    }
                }
                return lastFit + 1;
            }
            else {
                lastFit = i;
            }
        }
        // When everything fits, this returns the full length rather than 0, so substring(scroll,
        // scroll + charsize) takes the whole rest of the title.
        if (s.length() > 0) {
            return s.length();
        }
        return 0;
    }
    
    /**
     * Paints in this order: background, title, tab strip, the active tab's page, then the soft
     * keys or the open menu. Content starts titleHeight + 4 below the tab row. For example, with
     * titleHeight 20 on a 128-class screen, the tabs are at 34 and the content at 58.
     */
    protected final void draw(final Graphics graphics) {
        super.draw(graphics);
        this.drawBackground(graphics);
        this.drawTitle(graphics);
        final int width = super.getClientWidth();
        int left = this.margin + 4;
        if (ResourceConfig.is128) {
            left = this.margin + 3;
        }
        int tabTop = super.titleHeight + 40;
        if (ResourceConfig.is128) {
            tabTop = super.titleHeight + 14;
        }
        else if (ResourceConfig.is176) {
            tabTop = super.titleHeight + 25;
        }
        this.drawTabs(graphics, left, tabTop, width, this.lineHeight);
        final int top = tabTop + (super.titleHeight + 4);
        if (this.tab == 1) {
            this.drawExplanation(graphics, left, top, width);
        }
        else if (this.tab == 0) {
            this.drawExplanation(graphics, left, top, width);
        }
        else if (this.tab == 2) {
            this.drawSynonyms(graphics, left, top, width);
        }
        else if (this.tab == 3) {
            this.drawAntonyms(graphics, left, top, width);
        }
        if (!this.menuOpen) {
            this.drawSoftKeys(graphics);
        }
        if (this.menuOpen) {
            this.drawMenu(graphics);
        }
        System.gc();
    }
    
    public final void drawBackground(final Graphics graphics) {
        ScreenPainter.drawBackground(graphics);
    }
    
    /**
     * Tab 0 shows a sound key only when sound is on and a sound number exists. Tabs 2 and 3 show a
     * select key, tab 1 shows neither, and the back key is always drawn.
     */
    public final void drawSoftKeys(final Graphics graphics) {
        ScreenPainter.drawSoftKeyBar(graphics);
        if (this.tab != 1) {
            if (this.tab == 0) {
                if (ResourceConfig.soundEnabled && this.audioId >= 0) {
                    ScreenPainter.drawSoundKey(graphics);
                }
            }
            else if (this.tab == 2) {
                ScreenPainter.drawSelectKey(graphics);
            }
            else if (this.tab == 3) {
                ScreenPainter.drawSelectKey(graphics);
            }
        }
        ScreenPainter.drawBackKey(graphics);
    }
    
    public final void drawMenu(final Graphics graphics) {
        ScreenPainter.drawMenu(graphics, super.getClientWidth(), super.getClientHeight(), this.menuIndex);
        ScreenPainter.drawSelectKey(graphics);
        ScreenPainter.drawBackKey(graphics);
    }
    
    /**
     * Draws three labels: left-aligned, centred and right-aligned. The active tab gets a filled
     * frame and color2. A synonym or antonym tab with an empty list stays in color4, and one with
     * items but inactive uses color3. Font.getFont(64, 1, 0) is proportional, bold, medium size.
     */
    private void drawTabs(final Graphics graphics, final int left, final int top, final int width, final int height) {
        final int color = graphics.getColor();
        final int color2 = 15728640;
        final int color3 = 2649072;
        final int color4 = 13158600;
        final Font font = graphics.getFont();
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(color2);
        if (this.tab == 0 || this.tab == 1) {
            graphics.setColor(color2);
            ScreenPainter.fillTab(graphics, 0);
            ScreenPainter.drawTabFrame(graphics, 0);
        }
        else {
            graphics.setColor(color3);
        }
        int ii = 0;
        int txtleft = left + ii + 12;
        if (ResourceConfig.is128) {
        	txtleft = left + ii + 2;
        }
        else if (ResourceConfig.is176) {
            txtleft = left + ii + 10;
        }
        String word1 = "解釋";
        String word2 = "同義詞";
        String word3 = "反義詞";
        // Traditional-script labels are used only when hasFtBuild is set; otherwise the simplified
        // forms are used.
        if (!ResourceConfig.hasFtBuild) {
            word1 = "解释";
            word2 = "同义词";
            word3 = "反义词";
        }
        if (ResourceConfig.is128) {
            graphics.drawString(word1, txtleft - 2, top, 16 | 0x4);
        }
        else {
            graphics.drawString(word1, txtleft, top, 16 | 0x4);
        }
        // color4 is reset before each list label, so the label keeps it when that list is empty.
        graphics.setColor(color4);
        if (DictResultWindow.synonyms.size() > 0) {
            if (this.tab == 2) {
                graphics.setColor(color2);
                ScreenPainter.fillTab(graphics, 1);
                ScreenPainter.drawTabFrame(graphics, 1);
            }
            else {
                graphics.setColor(color3);
            }
        }
        if (ResourceConfig.is128) {
            graphics.drawString(word2, super.getClientWidth() / 2 - 3, top, 16 | 0x1);
        }
        else {
            graphics.drawString(word2, super.getClientWidth() / 2, top, 16 | 0x1);
        }
        graphics.setColor(color4);
        if (DictResultWindow.antonyms.size() > 0) {
            if (this.tab == 3) {
                graphics.setColor(color2);
                ScreenPainter.fillTab(graphics, 2);
                ScreenPainter.drawTabFrame(graphics, 2);
            }
            else {
                graphics.setColor(color3);
            }
        }
        if (ResourceConfig.is128) {
            graphics.drawString(word3, super.getClientWidth() - txtleft + ii + 9, top, 16 | 0x8);
        }
        else if (ResourceConfig.is176) {
            graphics.drawString(word3, super.getClientWidth() - txtleft + ii + 14, top, 16 | 0x8);
        }
        else {
            graphics.drawString(word3, super.getClientWidth() - txtleft + ii + 10, top, 16 | 0x8);
        }
        graphics.setColor(color);
        graphics.setFont(font);
    }
    
    /**
     * Tag rows and text rows share one row counter, so topLine scrolls through tags first and then
     * text. Tags are drawn up to topLine + rowHeight inclusive. Only the last tag receives
     * audioId; the others get -1.
     */
    private void drawExplanation(final Graphics graphics, final int x, int y, final int width) {
        int row = -1;
        int i;
        for (i = 0; i < DictResultWindow.sourceTags.size(); ++i) {
            ++row;
            if (row < this.topLine) {
                continue;
            }
            if (row > this.topLine + ResourceConfig.rowHeight) {
                break;
            }
            if (i != DictResultWindow.sourceTags.size() - 1) {
                TagPainter.drawTag(graphics, DictResultWindow.sourceTags.elementAt(i).toString(), x, y, -1);
            }
            else {
                TagPainter.drawTag(graphics, DictResultWindow.sourceTags.elementAt(i).toString(), x, y, this.audioId);
            }
            y += this.lineHeight;
        }
        int visibleRows = ResourceConfig.rowHeight;
        int lastRow = this.topLine + ResourceConfig.rowHeight;
        // With no tags, one blank row is left at the top and one fewer text row is shown.
        // handleKey mirrors this by reducing maxlineheight when there are no tags.
        if (i == 0) {
            y += this.lineHeight;
            --lastRow;
            --visibleRows;
        }
        for (int j = 0; j < DictResultWindow.explanationLines.size(); ++j) {
            ++row;
            if (row < this.topLine) {
                continue;
            }
            if (row >= lastRow) {
                break;
            }
            graphics.drawString(DictResultWindow.explanationLines.elementAt(j).toString(), x, y, 16 | 0x4);
            y += this.lineHeight;
        }
        final int size;
        // The scroll bar gets the number of topLine positions. For 3 tags, 10 lines and rowHeight
        // 8, that is 13 - 8 + 1 = 6, so topLine runs from 0 to 5.
        if ((size = DictResultWindow.sourceTags.size() + DictResultWindow.explanationLines.size()) > visibleRows) {
            this.drawScrollBar(graphics, size - visibleRows + 1);
        }
    }
    
    /**
     * Draws up to rowHeight synonyms starting at listTop. Words the dictionary knows use one
     * colour and other words another. Only a known selected word is highlighted, and its y is
     * saved in selectedY for tap handling.
     */
    private void drawSynonyms(final Graphics graphics, final int x, int y, final int width) {
        final int color = graphics.getColor();
        final Font font = graphics.getFont();
        graphics.setColor(255);
        graphics.setFont(ResourceConfig.smallFont);
        for (int i = this.listTop; i < DictResultWindow.synonyms.size(); ++i) {
            graphics.setColor(255);
            graphics.setFont(ResourceConfig.smallFont);
            // The search must come before hasEntry for each word, since hasEntry is asked about
            // the word just searched.
            this.titleCtrl.search(DictResultWindow.synonyms.elementAt(i).toString());
            if (this.dictionary.hasEntry(DictResultWindow.synonyms.elementAt(i).toString())) {
                graphics.setColor(2649072);
                graphics.setFont(ResourceConfig.defaultFont);
            }
            else {
                graphics.setColor(6250335);
                graphics.setFont(ResourceConfig.defaultFont);
            }
            if (this.selectedItem == i && this.dictionary.hasEntry(DictResultWindow.synonyms.elementAt(this.selectedItem).toString())) {
                this.drawHighlight(graphics, x, y, DictResultWindow.synonyms.elementAt(this.selectedItem).toString());
                graphics.setColor(ResourceConfig.getColor(ResourceConfig.fgColorIndex));
                selectedY = y;
            }
            graphics.drawString(DictResultWindow.synonyms.elementAt(i).toString(), x, y, 16 | 0x4);
            y += this.lineHeight;
            if (i - this.listTop + 1 >= ResourceConfig.rowHeight) {
                break;
            }
        }
        graphics.setFont(font);
        graphics.setColor(color);
        final int size;
        if ((size = DictResultWindow.synonyms.size()) > ResourceConfig.rowHeight) {
            this.drawListScrollBar(graphics, size);
        }
    }
    
    /**
     * Same layout and highlighting rules as drawSynonyms, applied to the antonyms list.
     */
    private void drawAntonyms(final Graphics graphics, final int x, int y, final int width) {
        final int color = graphics.getColor();
        final Font font = graphics.getFont();
        for (int i = this.listTop; i < DictResultWindow.antonyms.size(); ++i) {
        	this.titleCtrl.search(DictResultWindow.antonyms.elementAt(i).toString());
        	if (this.dictionary.hasEntry(DictResultWindow.antonyms.elementAt(i).toString())) {
                graphics.setColor(2649072);
                graphics.setFont(ResourceConfig.defaultFont);
            }
            else {
                graphics.setColor(6250335);
                graphics.setFont(ResourceConfig.defaultFont);
            }
            if (this.selectedItem == i && this.dictionary.hasEntry(DictResultWindow.antonyms.elementAt(this.selectedItem).toString())) {
            	this.drawHighlight(graphics, x, y, DictResultWindow.antonyms.elementAt(this.selectedItem).toString());
                graphics.setColor(ResourceConfig.getColor(ResourceConfig.fgColorIndex));
                selectedY = y;
            }
            graphics.drawString(DictResultWindow.antonyms.elementAt(i).toString(), x, y, 16 | 0x4);
            y += this.lineHeight;
            if (i - this.listTop + 1 >= ResourceConfig.rowHeight) {
                break;
            }
        }
        graphics.setFont(font);
        graphics.setColor(color);
        final int size;
        if ((size = DictResultWindow.antonyms.size()) > ResourceConfig.rowHeight) {
            this.drawListScrollBar(graphics, size);
        }
    }
    
    /**
     * The bar is the text width plus 2 px wide, and 18 px high on 128-class screens or 20 px
     * elsewhere.
     */
    public final void drawHighlight(final Graphics graphics, final int x, int y, final String str) {
        final int color = graphics.getColor();
        graphics.setColor(8835);
        if (ResourceConfig.is128) {
            graphics.fillRect(x, y, ResourceConfig.defaultFont.stringWidth(str) + 2, 18);
        }
        else {
            graphics.fillRect(x, y, ResourceConfig.defaultFont.stringWidth(str) + 2, 20);
        }
        graphics.setColor(color);
    }
    
    /**
     * The thumb offset is topLine times (track height - thumb height - 20) / total. For a 120 px
     * track, a 20 px thumb, total 6 and topLine 3, that is 3 * 80 / 6 = 40 px. The last position
     * is fixed at 72, 99 or 151 px depending on screen size.
     */
    public final void drawScrollBar(final Graphics graphics, final int total) {
        int x = 233;
        int y = 99;
        if (ResourceConfig.is128) {
            x = 125;
            y = 52;
        }
        else if (ResourceConfig.is176) {
            x = 170;
            y = 71;
        }
        ScreenPainter.drawScrollTrack(graphics);
        int screenHeight = this.topLine * (ScreenPainter.getTrackHeight() - ScreenPainter.getThumbHeight() - 20) / total;
        if (this.topLine == total - 1) {
            screenHeight = 151;
            if (ResourceConfig.is128) {
                screenHeight = 72;
            }
            else if (ResourceConfig.is176) {
                screenHeight = 99;
            }
        }
        ScreenPainter.drawScrollThumb(graphics, x, y + screenHeight);
    }
    
    /**
     * Same as drawScrollBar, except the thumb follows selectedItem over the full list size.
     */
    public final void drawListScrollBar(final Graphics graphics, final int total) {
        int x = 233;
        int y = 99;
        if (ResourceConfig.is128) {
            x = 125;
            y = 52;
        }
        else if (ResourceConfig.is176) {
            x = 170;
            y = 71;
        }
        ScreenPainter.drawScrollTrack(graphics);
        int screenHeight = this.selectedItem * (ScreenPainter.getTrackHeight() - ScreenPainter.getThumbHeight() - 20) / total;
        if (this.selectedItem == total - 1) {
            screenHeight = 151;
            if (ResourceConfig.is128) {
                screenHeight = 72;
            }
            else if (ResourceConfig.is176) {
                screenHeight = 99;
            }
        }
        ScreenPainter.drawScrollThumb(graphics, x, y + screenHeight);
    }
    
    /**
     * count is the number of scrollable rows on the current tab: tags plus lines on tab 0, lines
     * on tab 1, and list items on tabs 2 and 3. It limits topLine below.
     */
    public final boolean handleKey(final int keyCode) {
        int count = DictResultWindow.explanationLines.size();
        switch (this.tab) {
            case 0 : {
                count = DictResultWindow.sourceTags.size() + DictResultWindow.explanationLines.size();
                break;
            }
            case 1 : {
                count = DictResultWindow.explanationLines.size();
                break;
            }
            case 2 : {
                count = DictResultWindow.synonyms.size();
                break;
            }
            case 3 : {
                count = DictResultWindow.antonyms.size();
                break;
            }
        }
        // 911 is a pointer event at (scrollLimit, scrollSpeed)
        if (ResourceConfig.debugFlag && keyCode == 911) {
            if (this.menuOpen) {
                // Menu taps must fall inside x 51–187 and y 87–162. Rows split at y 118 and 141.
                // Tapping the row that is already highlighted acts as key 8 and runs it.
                if (ResourceConfig.scrollLimit > 50 && ResourceConfig.scrollLimit < 188 && ResourceConfig.scrollSpeed > 86 && ResourceConfig.scrollSpeed < 163) {
                    final int previous = this.menuIndex;
                    if (ResourceConfig.scrollSpeed < 118) {
                        this.menuIndex = 0;
                    }
                    else if (ResourceConfig.scrollSpeed < 141) {
                        this.menuIndex = 1;
                    }
                    else if (ResourceConfig.scrollSpeed < 164) {
                            this.menuIndex = 2;
                    }
                    if (previous == this.menuIndex) {
                        this.handleKey(8);
                        return true;
                    }
                }
                this.requestRepaint();
                return true;
            }
            // Taps in the tab strip (y 55–82) choose a tab by x: below 78 explanation, 79–150
            // synonyms, above 151 antonyms. Choosing an empty list falls back to tab 0.
            if (ResourceConfig.scrollLimit > 78 && ResourceConfig.scrollLimit < 151 && ResourceConfig.scrollSpeed > 54 && ResourceConfig.scrollSpeed < 83) {
                if (this.startMode == 1) {
                    return false;
                }
                if (this.tab == 2) {
                	return true;
                }
                if (DictResultWindow.synonyms.size() > 0) {
                    this.tab = 2;
                    this.selectedItem = 0;
                    this.listTop = 0;
                }
                else {
                    this.tab = 0;
                }
                this.topLine = 0;
                WindowManager.refresh();
                return true;
            }
            else if (ResourceConfig.scrollLimit > 151 && ResourceConfig.scrollSpeed > 54 && ResourceConfig.scrollSpeed < 83) {
                if (this.startMode == 1) {
                    return false;
                }
                if (this.tab == 3) {
                	return true;
                }
                if (DictResultWindow.antonyms.size() > 0) {
                    this.tab = 3;
                    this.selectedItem = 0;
                    this.listTop = 0;
                }
                else {
                    this.tab = 0;
                }
                this.topLine = 0;
                WindowManager.refresh();
                return true;
            }
            else if (ResourceConfig.scrollLimit < 78 && ResourceConfig.scrollSpeed > 54 && ResourceConfig.scrollSpeed < 83) {
                if (this.startMode == 1) {
                    return false;
                }
                if (this.tab == 0) {
                	return true;
                }
                this.tab = 0;
                this.selectedItem = 0;
                this.listTop = 0;
                this.topLine = 0;
                WindowManager.refresh();
                return true;
            }
            else if (ResourceConfig.scrollSpeed > 83 && ResourceConfig.scrollSpeed < 283) {
              	// A tap below the strip is measured from the centre of the selected row and
              	// rounded to whole rows. With lineHeight 20, a tap 25 px below gives (25 / 10 + 1)
              	// / 2 = 1 step down, and a tap within 9 px gives 0, which acts as key 8.
              	final int mid = selectedY + lineHeight / 2;
                final int delta = ResourceConfig.scrollSpeed - mid;
                int distance;
                if (delta > 0) {
                    distance = delta;
                }
                else {
                    distance = mid - ResourceConfig.scrollSpeed;
                }
                int step = distance / (lineHeight / 2);
                step ++;
                step = step / 2;
                if (step == 0) {
                	this.handleKey(8);
                	return true;
                }
                if (delta > 0) {
                    for (int i = 0; i < step; ++i) {
                        if (this.tab == 2) {
                            ++this.selectedItem;
                            if (this.selectedItem > DictResultWindow.synonyms.size() - 1) {
                                this.selectedItem = DictResultWindow.synonyms.size() - 1;
                            }
                            if (this.listTop + ResourceConfig.rowHeight - 1 < this.selectedItem) {
                                ++this.listTop;
                            }
                            if (this.listTop > this.selectedItem) {
                                this.listTop = this.selectedItem;
                            }
                        }
                        else if (this.tab == 3) {
                            ++this.selectedItem;
                            if (this.selectedItem > DictResultWindow.antonyms.size() - 1) {
                                this.selectedItem = DictResultWindow.antonyms.size() - 1;
                            }
                            if (this.listTop + ResourceConfig.rowHeight - 1 < this.selectedItem) {
                                ++this.listTop;
                            }
                            if (this.listTop > this.selectedItem) {
                                this.listTop = this.selectedItem;
                            }
                        }
                    }
                    // A tap moves topLine by one row, not by step. Past the end it wraps to 0,
                    // whereas key 6 stops at the last position.
                    int maxlineheight = ResourceConfig.rowHeight;
                    if (this.startMode == 1 || (this.startMode == 0 && DictResultWindow.sourceTags.size() == 0)) {
                        --maxlineheight;
                    }
                    if (this.topLine + count <= maxlineheight) {
                    	WindowManager.refresh();
                        return true;
                    }
                    ++this.topLine;
                    if (maxlineheight + this.topLine > count) {
                        this.topLine = 0;
                        WindowManager.refresh();
                        return true;
                    }
                    WindowManager.refresh();
                }
                else if (delta < 0) {
                	for (int i = 0; i < step; ++i) {
                        if (this.tab == 2 || this.tab == 3) {
                            --this.selectedItem;
                            if (this.selectedItem < 0) {
                                this.selectedItem = 0;
                                this.listTop = 0;
                            }
                            if (this.listTop > this.selectedItem) {
                                this.listTop = this.selectedItem;
                            }
                        }
                	}
                    if (this.topLine == 0) {
                        WindowManager.refresh();
                        return true;
                    }
                    --this.topLine;
                    if (this.topLine < 0) {
                        this.topLine = 0;
                        WindowManager.refresh();
                        return true;
                    }
                }
                WindowManager.refresh();
                return true;
           }
        }
        // In the menu, keys 1 and 6 move the highlight with wrap-around. Key 8 closes the menu and
        // fires the action for the row. Every other key is swallowed and returns false.
        if (this.menuOpen) {
            switch (keyCode) {
                case 1: {
                    if (this.menuOpen) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 2;
                        }
                        this.requestRepaint();
                        return true;
                    }
                    return true;
                }
                case 6: {
                    if (this.menuOpen) {
                        ++this.menuIndex;
                        if (this.menuIndex > 2) {
                            this.menuIndex = 0;
                        }
                        this.requestRepaint();
                        return true;
                    }
                    return true;
                }
                case 8: {
                    if (this.menuOpen) {
                        this.menuOpen = false;
                        switch (this.menuIndex) {
                            case 0: {
                                super.fireAction("addBM");
                                break;
                            }
                            case 1: {
                                super.fireAction("BM");
                                break;
                            }
                            case 2: {
                                super.fireAction("histroy");
                                break;
                            }
                            default: {
                                return true;
                            }
                        }
                    }
                    this.requestRepaint();
                    return false;
                }
            }
            return false;
        }
        else {
            switch (keyCode) {
                // Key 5 cycles tabs forward, 0 → 2 → 3 → 0, skipping empty lists. From tab 0 with
                // both lists empty it returns false and changes nothing except the reset
                // selection.
                case 5: {
                	selectedItem = 0;
                    listTop = 0;
                    if (this.startMode == 1) {
                        return false;
                    }
                    if (this.tab == 0) {
                        if (DictResultWindow.synonyms.size() > 0) {
                            this.tab = 2;
                        }
                        else {
                            if (DictResultWindow.antonyms.size() <= 0) {
                                return false;
                            }
                            this.tab = 3;
                        }
                    }
                    else if (this.tab == 2) {
                        if (DictResultWindow.antonyms.size() > 0) {
                            this.tab = 3;
                        }
                        else {
                            this.tab = 0;
                        }
                    }
                    else {
                        this.tab = 0;
                    }
                    this.topLine = 0;
                    WindowManager.refresh();
                    return true;
                }
                // Key 2 cycles backward, 0 → 3 → 2 → 0, skipping empty lists. From tab 0 with both
                // lists empty it returns true.
                case 2: {
                    selectedItem = 0;
                    listTop = 0;
                    if (this.startMode == 1) {
                        return false;
                    }
                    if (this.tab == 0) {
                        if (DictResultWindow.antonyms.size() > 0) {
                            this.tab = 3;
                        }
                        else {
                            if (DictResultWindow.synonyms.size() <= 0) {
                                return true;
                            }
                            this.tab = 2;
                        }
                    }
                    else if (this.tab == 2) {
                        this.tab = 0;
                    }
                    else if (DictResultWindow.synonyms.size() > 0) {
                        this.tab = 2;
                    }
                    else {
                        this.tab = 0;
                    }
                    this.topLine = 0;
                    WindowManager.refresh();
                    return true;
                }
                case 1: {
                    // Moves the list selection up and keeps listTop at or above it. It then moves
                    // topLine up unless it is already 0.
                    if (this.tab == 2 || this.tab == 3) {
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = 0;
                            this.listTop = 0;
                        }
                        if (this.listTop > this.selectedItem) {
                            this.listTop = this.selectedItem;
                        }
                        WindowManager.refresh();
                    }
                    if (this.topLine == 0) {
                        return true;
                    }
                    --this.topLine;
                    if (this.topLine < 0) {
                        this.topLine = 0;
                        return true;
                    }
                    WindowManager.refresh();
                    break;
                }
                case 6: {
                    if (this.tab == 2) {
                        ++this.selectedItem;
                        if (this.selectedItem > DictResultWindow.synonyms.size() - 1) {
                            this.selectedItem = DictResultWindow.synonyms.size() - 1;
                        }
                        if (this.listTop + ResourceConfig.rowHeight - 1 < this.selectedItem) {
                            ++this.listTop;
                        }
                        if (this.listTop > this.selectedItem) {
                            this.listTop = this.selectedItem;
                        }
                        WindowManager.refresh();
                    }
                    else if (this.tab == 3) {
                        ++this.selectedItem;
                        if (this.selectedItem > DictResultWindow.antonyms.size() - 1) {
                            this.selectedItem = DictResultWindow.antonyms.size() - 1;
                        }
                        if (this.listTop + ResourceConfig.rowHeight - 1 < this.selectedItem) {
                            ++this.listTop;
                        }
                        if (this.listTop > this.selectedItem) {
                            this.listTop = this.selectedItem;
                        }
                        WindowManager.refresh();
                    }
                    // maxlineheight is the number of visible text rows: rowHeight, less one when
                    // no tag row exists. topLine advances only while at least that many rows
                    // remain below it. For count 13 and maxlineheight 8, it stops at 5.
                    int maxlineheight = ResourceConfig.rowHeight;
                    if (this.startMode == 1 || (this.startMode == 0 && DictResultWindow.sourceTags.size() == 0)) {
                        --maxlineheight;
                    }
                    if (this.topLine + count <= maxlineheight) {
                        return true;
                    }
                    ++this.topLine;
                    if (maxlineheight + this.topLine > count) {
                        --this.topLine;
                        return true;
                    }
                    WindowManager.refresh();
                    break;
                }
                case 8: {
                    // On tab 0 this plays the sound. On tabs 2 and 3 it opens the selected word
                    // only if the dictionary has it, and returns false if it does not.
                    if (this.tab != 1) {
                        if (this.tab == 0) {
                            this.playAudio();
                        }
                        else if (this.tab == 2) {
                        	this.titleCtrl.search(DictResultWindow.synonyms.elementAt(this.selectedItem).toString());
                            if (!this.dictionary.hasEntry(DictResultWindow.synonyms.elementAt(this.selectedItem).toString())) {
                            	return false;
                            }
                            this.dispatchAction(0);
                        }
                        else if (this.tab == 3) {
                        	this.titleCtrl.search(DictResultWindow.antonyms.elementAt(this.selectedItem).toString());
                            if (!this.dictionary.hasEntry(DictResultWindow.antonyms.elementAt(this.selectedItem).toString())) {
                            	return false;	
                            }
                            this.dispatchAction(0);
                        }
                    }
                    return true;
                }
            }
        }
        return true;
    }
    
    /**
     * Plays the headword's WAV resource once. It returns early when sound is off, there is no
     * sound number, or another playback is running.
     */
    public final void playAudio() {
    	if (!ResourceConfig.soundEnabled) {
    		return;
    	}
        if (audioId < 0) {
            return;
        }
        if (DictResultWindow.soundPlaying) {
            return;
        }
        DictResultWindow.soundPlaying = true;
        // path is /sound/<group of 200, 3 digits>/<id, 5 digits>.wav
        final StringBuffer sb = new StringBuffer(256);
        // For audioId 4321 the group is 21 and the path is /sound/021/04321.wav. Ids of 10000 or
        // more get no padding.
        int group = audioId / 200;
      	sb.append("/sound/");
      	if (group >= 10 && group < 100) {
      		sb.append("0");
      	}
      	else if (group < 10){
      		sb.append("00");
      	}
      	else if (group >= 100){
      		sb.append("");
      	}
      	sb.append(group);
      	sb.append("/");
      	if (audioId < 10000) {
      		if (audioId >= 1000){
      			sb.append("0");
      		}else if (audioId >= 100){
      			sb.append("00");
      		}else if (audioId >= 10){
      			sb.append("000");
      		}else  {
      			sb.append("0000");
      		}
      	}
      	sb.append(audioId);
      	sb.append(".wav");
      	final String filename = sb.toString();
        if (filename == null) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            // Streams the resource from the application JAR as WAV. The listener is added before
            // start, so endOfMedia reaches onPlayerEvent.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/x-wav");
            player.addPlayerListener(this);
            if (player == null){
            	return;
            }
            try{
              // Steps the player through its realized and prefetched states before starting it.
              // The run thread started next loops only while the title is too wide.
              player.realize();
              player.prefetch();
              player.start();
              new Thread(this).start();
            }catch (Exception e)
            {
            }
        }
        catch (Exception ex) {
            // If creating the player fails, any player is closed and the field is set to null.
            if (player != null) {
                player.close();
                player = null;
            }
            System.out.println("异常");
        }
    }
    
    /**
     * Ignores events from any player other than the current one, such as a player that has already
     * been replaced.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (player == this.player) {
            this.onPlayerEvent(s, o);
        }
    }
    
    /**
     * endOfMedia and stoppedAtTime both close the player and clear soundPlaying, so the next
     * select can play again.
     */
    public final void onPlayerEvent(final String event, final Object data) {
        if (event.equals("endOfMedia")) {
            if (player == null) {
                return;
            }
            player.close();
            player = null;
            DictResultWindow.soundPlaying = false;
        }
        if (event.equals("stoppedAtTime")) {
            if (player == null) {
                return;
            }
            player.close();
            player = null;
            DictResultWindow.soundPlaying = false;
        }
    }
    
    /**
     * While the word is wider than the client area and this window is current, advances the title
     * offset every 500 ms. At word.length() - 2 it returns to 0; a 10-character word cycles
     * through offsets 0 to 7. The new offset shows at the next paint, since the loop requests no
     * repaint.
     */
    public final void run() {
        while (super.titleFont.stringWidth(word) >= super.getClientWidth()) {
            if (!WindowManager.isCurrent(this)) {
                break;
            }
            try {
                Thread.sleep(500L);
                ++this.titleScroll;
                if (this.titleScroll >= word.length() - 2) {
                    this.titleScroll = 0;
                }
            }
            catch (Exception ex) {}
        }
        final long currentTimeMillis = System.currentTimeMillis();
    }
    
    /**
     * Always resets the highlight to the first row. It repaints only when the menu was closed
     * before.
     */
    public final void openMenu() {
        this.menuIndex = 0;
        if (!this.menuOpen) {
            this.menuOpen = true;
            this.requestRepaint();
        }
    }
    
    /**
     * The first back closes an open menu. With the menu already closed, back fires "return".
     */
    public final void closeMenu() {
        if (this.menuOpen) {
            this.menuOpen = false;
            this.requestRepaint();
            return;
        }
        super.fireAction("return");
    }
    
    /**
     * Ignores the widget argument and reports whether this window is the current one.
     */
    public final boolean isShowing(final Widget widget) {
        return WindowManager.isCurrent(this);
    }
    
    public final void requestRepaint() {
        WindowManager.refresh();
    }
    
    /**
     * Opens the entry the dictionary holds after the last titleCtrl.search. It passes the entry
     * id, type, headword text and fields 0, 1 and 2 in the same order as setContent's parameters.
     */
    protected final void dispatchAction(final int mode) {
        WindowManager.openEntry(mode, this.dictionary.getEntryId(), this.dictionary.getDictType(), this.dictionary.getHeadword().getText(), this.dictionary.getField(0, 0), this.dictionary.getField(1, 0), this.dictionary.getField(2, 0));
    }
    
    public final int getMode() {
        return 0;
    }
    
    static {
        // The lists are created once per class load. Every instance shares them, and each
        // setContent clears and refills them.
        DictResultWindow.soundPlaying = false;
        DictResultWindow.antonyms = new Vector();
        DictResultWindow.synonyms = new Vector();
        DictResultWindow.explanationLines = new Vector();
        DictResultWindow.sourceTags = new Vector();
    }
}
