package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Layout metrics, fonts, colours and key codes shared by the screens. A subclass fills the first
 * group in initLayout (LayoutConfig, for a 240x320 screen whose canvas is 240x266); the rest keep
 * the values given here. A "font" field is an index into fonts (0 and 1 draw digits from images),
 * a colour -1 means none.
 *
 * The same object is read under several names (AppConfig.theme, layout, instance, ...): a Theme
 * registers itself under all of them when it is made.
 */
public abstract class Theme {
    // Set by initLayout.
    public Font[] fonts;
    public int titleOffset, iconOffset, subtitleOffset, bodyOffset, hintOffset, labelOffset,
            valueOffset, rowHeight, accentColor, screenWidth, screenHeight, fullHeight,
            textColor, selectedTextColor, selectedBgColor, softkeyHeight, titleHeight,
            minRowHeight, padding, panelWidth, panelHeight, cellHeight, menuWidth, menuHeight,
            borderWidth, whiteColor, blackColor, blueColor, iconBox, lineWidth, buttonWidth,
            gapSize, fieldHeight, fieldGap, highlightColor, labelWidth, zeroOffset, mapWidth,
            mapHeight, fieldBottom, iconBoxSmall, iconBoxTall, rightColumnX, tinyHeight,
            listTop, centerX, listBottom, maxBarWidth, cursorSize, bottomY, bottomBarHeight,
            halfWidth, rowBottomY, rowSize, centerXAlt, quarterWidth, zeroA, zeroB, stepCount,
            cornerX, smallGap, cornerY, maxBarY, tabCount, tabGap, boxWidth, boxLeft, iconGap,
            zeroPad, boxTop, boxPadding, boxHeight, boxPaddingX, boxBottom, barLength,
            barHeight, barBottom, tileSize, iconSmall, rowHeightA, rowHeightB, dotCount,
            dotStart, darkColorA, grayColor, noColor, lightColor, darkColorB, darkColorC,
            noColorB, noColorC, darkColorD, darkColorE, topRowY, leftPad, defaultIconSize,
            smallIconSize, maxLevels, columnCount, rowCountA, rowCountB, spanA, spanB, spanC,
            spanD, spanE, listIconSize, listPad, listRowHeight, listGap, listIconHeight,
            listWidth, listHeight, itemIconSize, itemTextSize, itemGap, selectedIndex,
            accentColorA, accentColorB, focusColor, focusTextColor, accentColorC;
    public boolean compactMode, roundCorners, showTitle, showBorder, pulseEnabled, pulsing;
    public short[] titleBounds, emptyBounds, valueBounds, rowLayout;
    public int[] columnWidths;
    public String hintText;

    /** Colour highlightColor is taken from in LayoutConfig. */
    public int baseColor = 0x1940A2;

    // Key codes of the MicroEmulator device: soft keys -6 and -7, select -5, arrows -1 to -4,
    // clear -8, digits 48 to 57.
    public int leftSoftKey = -6, rightSoftKey = -7;
    /** Keys that run the screen's left and middle or right command in BaseScreen. */
    public int leftKeyCode = -6, selectKeyCode = -5;
    /** Clear: runs the left command while it is Back (2). */
    public int closeKeyCode = -8;
    /** Select in lists, rows and popups. */
    public int selectKey = -5, openKey = -5, confirmKey = -5, okKey = -5, keyOk = -5, keyFire = -5;
    /** Picks the focused row of a popup; the soft OK key stands for it. */
    public int dismissKey = -5, softDismissKey = -7;
    /** Clear: closes a screen or clears a field. */
    public int backKey = -8, clearKey = -8, keyClear = -8, shortcutKey = -8;
    /** Soft keys as the legacy soft-key bar and the map screens take them. */
    public int keyBack = -6, keySelect = -7, leftKey = -6, rightKey = -7, menuKey = -7;
    /** The soft-key bar's second binding of its two commands: the same soft keys, so the arrows stay free. */
    public int keyUp = -7, keyDown = -6;
    /** '1' and '3' turn pages, as BaseScreen's message box treats them as navigation keys. */
    public int keyPageUp = 49, keyPageDown = 51;

    // Fonts.
    public int titleAlignment = 2, titleFontIndex = 3, defaultFont = 4, defaultAnchor = 6;
    public int labelFont = 4, valueFont = 6, selectedFont = 5, listAnchor = 6, menuIcon = 3;
    public int titleAnchor = 3, valueAnchor = 4, textAnchor = 4;
    public int turnTextAnchor = 2, streetTextAnchor = 3, infoAnchor = 4;
    /** Font of the message text in AppInfo's dialogs. */
    public int textHeight = 6;

    // Colours.
    public int defaultBackground = 0xFFFFFF, backgroundColor = 0xFFFFFF, bgColor = 0xFFFFFF;
    public int containerColor = 0x315CBA, titleColor = 0xFFFFFF, frameColor = 0x315CBA;
    /** MenuItem fills its focused row with backColor under foreColor, the others with focusBackColor under focusForeColor. */
    public int backColor = 0xC8D8F0, foreColor = 0x000000, focusBackColor = 0xFFFFFF, focusForeColor = 0x000000;
    /** NavigationView's rows: focused itemBackColor under itemForeColor, the others itemFocusBackColor under highlightColor. */
    public int itemBackColor = 0xC8D8F0, itemFocusBackColor = 0xFFFFFF, itemForeColor = 0x000000;
    public int fillColor = 0xC8D8F0, highlightFill = 0xC8D8F0, highlightLine = 0x315CBA;
    public int hintColor = 0x808080, lineColor = 0x1940A2, selectedColor = 0x1940A2, barColor = 0x1940A2;
    public int activeColor = 0x315CBA, inactiveColor = 0x808080, overlayColor = 0x000000;
    /** The category tree's fill, LayoutConfig's dark blue (darkColorA...) under MenuPanelRow's near-white textColor. */
    public int scrollFillColor = 0x1940A2, scrollBorderColor = -1;
    /** Focused row background of MenuRow. */
    public int rowMargin = 0xC8D8F0;

    // Screen frame.
    public int defaultTitleHeight = 26, compactTitleHeight = 30, tallTitleHeight = 30;
    public String emptyTitle = "";
    public int separatorY = 25, separatorWidth = 240, tileAreaHeight = 266, displayWidth = 240;
    public boolean doubleBufferDefault = false, pauseRepaintDefault = false, helpEnabled = false;
    public boolean useBackgroundImage = false, plainFrames = true, swapSlots = false;
    /** Side a soft-key bar opens its command list on: 0 left, 1 right. */
    public byte defaultState = 1;

    // Popups, rows and lists.
    public int dialogWidth = 200, dialogHeight = 36, dialogHeightWide = 56, dialogTopOffset = 4;
    public int progressWidth = 200, progressHeight = 60, messageTop = 60;
    public int contentWidth = 220, topMargin = 10, headerHeight = 4;
    public int defaultWidth = 200, itemHeight = 24, itemWidth = 240, lineHeight = 30, textPadding = 4;
    public int headerRowHeight = 40, footerRowHeight = 20;
    /** MenuRow columns: index, amount, icon and label, and the row height. */
    public int labelX = 24, iconX = 90, valueX = 30, topY = 20;
    /** Scroll arrows of ScrollableContainer. */
    public int arrowX = 228, upArrowY = 2, downArrowY = 230;

    // Map screens.
    public byte margin = 2;
    public int iconY = 16, iconWidth = 55, iconHeight = 55, overlayHeight = 207;
    public boolean wideLayoutEnabled = false;
    /** Bounds {x, y, width, height} of the wide map layout. */
    public short[] wideBounds = {0, 0, 240, 207}, imageBounds = {0, 207, 55, 59}, separatorBounds = {0, 233, 240, 1};
    /** Corners of the heading arrow, y up: tip, left, right, notch. */
    public int[][] arrowVectors = {{0, 10}, {-7, -7}, {7, -7}, {0, -3}};

    // Guidance screen: rows of 24 for the turn and street, icons, then distance, detail, time and
    // the bottom bar from y 236.
    public int turnTextTop = 0, turnTextHeight = 24, streetTextTop = 24, streetTextHeight = 24;
    public int turnIconLeft = 10, turnIconTop = 56, turnIconWidth = 100, turnIconHeight = 100;
    public int junctionIconLeft = 130, junctionIconTop = 56, junctionIconWidth = 100, junctionIconHeight = 100;
    public int junctionMarkerOffset = 4;
    public int distanceLeft = 10, distanceTop = 168, distanceHeight = 28;
    public int detailTop = 198, detailHeight = 18, timeTop = 216, timeHeight = 20, timeWidth = 240;
    public int bottomBarTop = 236, categoryLeft = 0, categoryWidth = 120;

    // Compass screen: dial left and top, texts below it, signal bars at the right.
    public int compassWidth = 55, compassHeight = 4, lineX = 0, lineY = 138;
    public int textLeft = 10, textTop = 142, nextStreetLeft = 10, nextStreetTop = 194;
    public int needleWidth = 40, needleTop = 142, needleHeight = 40;

    // Category tree (MenuPanel, under the name AppConfig.spriteIndex): the font of a row without
    // the menu icon font, and the screen y of the bottom of the visible list, near which an
    // opened row moves the focus on so its children come into view.
    public int spriteOffset43 = 6, spriteOffset57 = 266;

    protected Theme() {
        AppConfig.layout = AppConfig.instance = AppConfig.config = AppConfig.current = AppConfig.display = this;
        AppConfig.displayInfo = AppConfig.mapConfig = AppConfig.metrics = AppConfig.settings = AppConfig.device = this;
        AppConfig.spriteIndex = this;
    }

    public abstract void initLayout();
}
