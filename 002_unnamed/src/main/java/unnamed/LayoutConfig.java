/*
 * Sets every Theme field this layout uses to fixed values for a 240 × 320 screen: ten fonts,
 * offsets, colours, sizes and several bounds arrays. Assignments run top to bottom and later ones
 * read earlier fields, so derived values follow the constants above them, and a field assigned
 * twice keeps its last value. ListCache.start calls initLayout right after creating the theme and
 * may then overwrite compactMode and titleOffset from the platform version. The method also
 * rewires the static ActiveMapping from BaseMapping.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class LayoutConfig extends Theme {

	public final void initLayout() {
	
        // Face 0x40 is Font.FACE_PROPORTIONAL, and sizes 16, 0 and 8 are SIZE_LARGE, SIZE_MEDIUM
        // and SIZE_SMALL. Slots 0–1 are large bold, 2–3 medium bold, 4–5 small bold, 6–7 small
        // plain, 8 small italic and 9 small underlined.
        super.fonts = new Font[10];
        super.fonts[0] = Font.getFont(0x40, Font.STYLE_BOLD, 16);
        super.fonts[1] = Font.getFont(0x40, Font.STYLE_BOLD, 16);
        super.fonts[2] = Font.getFont(0x40, Font.STYLE_BOLD, 0x0);
        super.fonts[3] = Font.getFont(0x40, Font.STYLE_BOLD, 0x0);
        super.fonts[4] = Font.getFont(0x40, Font.STYLE_BOLD, 8);
        super.fonts[5] = Font.getFont(0x40, Font.STYLE_BOLD, 8);
        super.fonts[6] = Font.getFont(0x40, Font.STYLE_PLAIN, 8);
        super.fonts[7] = Font.getFont(0x40, Font.STYLE_PLAIN, 8);
        super.fonts[8] = Font.getFont(0x40, Font.STYLE_ITALIC, 8);
        super.fonts[9] = Font.getFont(0x40, Font.STYLE_UNDERLINED, 8);
        
        super.titleOffset = -10;
        super.iconOffset = -11;
        super.subtitleOffset = -8;
        super.bodyOffset = -5;
        super.hintOffset = -5;
        super.labelOffset = -6;	
        super.valueOffset = -7;
        // ListCache.start recomputes this after initLayout, keeping true only for a platform major
        // version above 7 or a version property it cannot parse.
        super.compactMode = true;
        super.rowHeight = 90;
        super.accentColor = 0x359a;
        super.screenWidth = 240;
        super.screenHeight = 320;
        super.fullHeight = 266;
        super.titleOffset = -10;
        super.textColor = 0xECF4FF;
        super.selectedTextColor = 0xFFFFFFFF;
        super.selectedBgColor = 0xFFFFFFFF;
        super.softkeyHeight = 40;
        super.titleHeight = 26;
        super.minRowHeight = 32;
        super.padding = 5;

        super.panelWidth = 187;
        super.panelHeight = 107;
        super.cellHeight = 27;

        super.menuWidth = 176; 
        super.menuHeight = 187;

        super.borderWidth = 2;

        super.whiteColor = 0xFFFFFF;
        super.blackColor = 0x0;
        super.blueColor = 0xff;

        super.roundCorners = true;
        super.iconBox = 63;
        super.lineWidth = 1;

        super.buttonWidth = 40;
        super.gapSize = 2;

        super.fieldHeight = 42;
        super.fieldGap = 25;
        super.highlightColor = baseColor;

        super.labelWidth = 67;
        super.zeroOffset = 0;
        super.mapWidth = 120;
        super.mapHeight = 120;
        
        // fieldBottom = 42 + 25 = 67.
        super.fieldBottom = super.fieldHeight + super.fieldGap;
        super.iconBoxSmall = super.iconBox;
        super.iconBoxTall = super.iconBox;

        // rightColumnX = 240 − 63 = 177.
        super.rightColumnX = super.screenWidth - super.iconBoxSmall;

        super.tinyHeight = 39;
        // listTop = 67 + 63 + 5 = 135.
        super.listTop = super.fieldBottom + super.iconBox + 5;
        super.centerX = super.screenWidth / 2;
        // iconBox is the inherited field set above, so listBottom = 99 − 63 + 60 − 40 = 56.
        super.listBottom = 99 - iconBox + 60 - 40;

        super.maxBarWidth = 200;
        super.cursorSize = 30;
        // bottomY = 266 − 30 = 236; rowBottomY below gets the same value.
        super.bottomY = super.fullHeight - 30;
        super.bottomBarHeight = 30;
        // halfWidth and centerXAlt both come to 120, and quarterWidth to 60.
        super.halfWidth = super.screenWidth / 2;

        super.rowBottomY = super.fullHeight - 30;
        super.rowSize = 30;
        super.centerXAlt = super.screenWidth / 2;
        super.quarterWidth = super.screenWidth / 4;

        super.zeroA = 0;
        super.zeroB = 0;
        super.stepCount = 4;
        super.cornerX = 220;
        super.smallGap = 5;
        super.cornerY = 215;
        super.maxBarY = 250;

        super.tabCount = 6;
        super.tabGap = 5;
        super.boxWidth = 149;
        // boxLeft = (240 − 149) / 2 = 45 after integer division, which centres the box
        // horizontally.
        super.boxLeft = (super.screenWidth - super.boxWidth) / 2;
        super.iconGap = 15;
        super.zeroPad = 0;
        super.boxTop = 205;
        super.boxPadding = 5;
        super.boxHeight = 185;
        super.boxPaddingX = super.boxPadding;
        super.boxBottom = 205;
        super.barLength = 100;
        super.barHeight = 185;
        // barBottom = 205 + 5 = 210.
        super.barBottom = super.boxBottom + 5;

        super.tileSize = 30;
        super.iconSmall = 16;
        super.rowHeightA = 26;
        super.rowHeightB = 26;
        super.dotCount = 3;
        super.dotStart = 0;
        
        super.darkColorA = 0x1940A2;
        super.grayColor = 0x808080;
        super.noColor = 0xffffffff;
        super.lightColor = 0xffffff;
        super.darkColorB = 0x1940A2;
        super.darkColorC = 0x1940A2;
        super.noColorB = 0xffffffff;
        super.noColorC = 0xffffffff;
        super.darkColorD = 0x1940A2;
        super.darkColorE = 0x1940A2;
        
        // topRowY = 266 − 59 = 207, the base for the three bounds arrays below.
        super.topRowY = super.fullHeight - 59;
        super.leftPad = 55;
        // Evaluates to {65, 209, 185, 25}.
        super.titleBounds = new short[] {
            (short)(super.leftPad + 10), (short)(super.topRowY + 2), (short)(super.screenWidth - super.leftPad), (short)25
        };
        super.emptyBounds = new short[] { 0, 0, 0, 0 };
        // Evaluates to {65, 238, 165, 34}.
        super.valueBounds = new short[] {
            (short)(super.leftPad + 10), (short)(super.topRowY + 31), (short)(super.screenWidth - super.leftPad - 20), (short)(27 + 7)
        };
        // Evaluates to {169, 245, 68, 20}; only the second value depends on topRowY.
        super.rowLayout = new short[] {
            (short)169, (short)(super.topRowY + 38), (short)68, (short)20
        };
        
        short[] cornerBounds = { 0, 0, 0, 0 };
        super.defaultIconSize = 64;
        super.smallIconSize = 54;
        super.maxLevels = 3;
        super.columnCount = 4;
        super.rowCountA = 6;
        super.rowCountB = 6;
        super.spanA = 5;
        super.spanB = 2;
        super.spanC = 7;
        super.spanD = 5;
        super.spanE = 5;

        super.listIconSize = 64;
        super.listPad = 10;
        super.listRowHeight = 55;
        super.listGap = 6;
        super.listIconHeight = 27;
        super.listWidth = 175;
        super.listHeight = 56;

        super.columnWidths = new int[] { 60, 40, 140 };
        super.itemIconSize = 36;
        super.itemTextSize = 28;
        super.itemGap = 6;
        
        int[] softkeyBounds = { 60, 120, 30, 30 };

        // ActiveMapping keeps BaseMapping's first entry and takes its second and third entries
        // swapped.
        ActiveMapping.first = BaseMapping.first;
        ActiveMapping.third = BaseMapping.second;
        ActiveMapping.second = BaseMapping.third;

        super.selectedIndex = 0;
        super.showTitle = true;
        super.showBorder = true;
        // Replaces the 176 set earlier, so menuWidth ends at 185.
        super.menuWidth = 185;

        super.accentColorA = 0x315CBA;
        super.accentColorB = 0x315CBA;
        super.focusColor = 0xF8F8F8;
        super.focusTextColor = 0xFFFFFF;
        super.accentColorC = 0x315CBA;
        super.hintText = "请输入";
        super.pulseEnabled = false;
        super.pulsing = true;
        
	}
}
