/*
 * Shows a centred legend panel with two labelled columns: three marker icons, each with a text
 * label, and three stacked speed-level icons, each with a sample speed value. initLayout places
 * every child with a running y cursor, then sizes and centres the panel from the final cursor.
 * handleKey offers each key to the focused child first, then maps page-down and game actions onto
 * OK and focus moves. Selecting any item only removes focus.
 */
package unnamed;

/**
 * Road-condition legend screen.
 * Shows the marker icons with their labels and the speed-level icons
 * with example speed values.
 */
public final class LegendScreen extends BaseView {

    public final void initLayout() {
        width = AppConfig.theme.screenWidth;
        // The subtraction binds before the shift, so this centres the panel horizontally; e.g.
        // displayWidth 240 and width 200 give left 20.
        left = AppConfig.theme.displayWidth - width >> 1;

        // Running vertical cursor; each section advances it, and the panel height is derived from
        // its final value.
        int y = padding;

        // Section title
        int textW = width - padding * 2;
        ScrollTextItem titleItem = new ScrollTextItem("\u8def\u51b5\u56fe\u4f8b");
        titleItem.setAnchor(itemSpacing);
        // The title row is 8 pixels taller than its font height.
        titleItem.setBounds(padding, y, textW, AppConfig.getFontHeight(itemSpacing) + 8);
        titleItem.alignment = 2;
        addChild(titleItem);
        y += titleItem.height;

        // Column headers: "标记" (marker type) and "速度" (speed)
        ScrollTextItem markHeader = new ScrollTextItem("\u6807\u8bb0");
        markHeader.setAnchor(itemHeight);
        // The marker header gets two thirds of the inner width and the speed header gets the rest;
        // e.g. width 200 and padding 10 give textW 180, a marker column of 120 and a speed column
        // of 60 starting at x 130.
        markHeader.setBounds(padding, y, textW * 2 / 3, AppConfig.getFontHeight(itemHeight));
        markHeader.alignment = 2;
        addChild(markHeader);

        ScrollTextItem speedHeader = new ScrollTextItem("\u901f\u5ea6");
        speedHeader.setAnchor(itemHeight);
        speedHeader.setBounds(markHeader.left + markHeader.width, y,
                width - markHeader.width - padding * 2,
                AppConfig.getFontHeight(itemHeight));
        speedHeader.alignment = 2;
        addChild(speedHeader);

        // Both headers sit on one row, so y advances only once.
        y += markHeader.height;

        int speedLabelX = speedHeader.left;

        y += 2;
        // markLabelY is a second cursor, used for the marker rows on the left and as the top of
        // the speed-icon stack.
        int markLabelY = y;

        // Speed level icons, stacked in the speed column
        final int iconGap = 2;

        ScrollTextItem levelIcon3 = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconLevel3));
        levelIcon3.left = speedLabelX;
        levelIcon3.top = markLabelY;
        addChild(levelIcon3);

        ScrollTextItem levelIcon2 = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconBest));
        levelIcon2.left = speedLabelX;
        // The speed icons stack with no gap, each top being the sum of the icon heights above it.
        levelIcon2.top = markLabelY + levelIcon3.height;
        addChild(levelIcon2);

        ScrollTextItem levelIcon1 = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconLevel1));
        levelIcon1.left = speedLabelX;
        levelIcon1.top = markLabelY + levelIcon3.height + levelIcon2.height;
        addChild(levelIcon1);

        ScrollTextItem badgeIcon = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconBadge));
        // Marker icons are inset by iconGap from the left padding.
        badgeIcon.left = padding + iconGap;
        badgeIcon.top = markLabelY;
        addChild(badgeIcon);

        // Marker icons, each with its label vertically centered beside it
        ScrollTextItem lightLabel = new ScrollTextItem("\u8f7b\u5fae");
        lightLabel.setAnchor(itemHeight);
        lightLabel.left = badgeIcon.left + badgeIcon.width + iconGap;
        // Centres the label on its icon; e.g. an icon 20 high and a label 14 high put the label 3
        // pixels below the icon top.
        lightLabel.top = badgeIcon.top + (badgeIcon.height - lightLabel.height) / 2;
        addChild(lightLabel);

        // Marker rows are spaced by iconGap plus the icon height, unlike the gapless speed icons.
        markLabelY += iconGap + badgeIcon.height;
        ScrollTextItem topeckIcon = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconFlag));
        topeckIcon.left = padding + iconGap;
        topeckIcon.top = markLabelY;
        addChild(topeckIcon);

        ScrollTextItem topeckLabel = new ScrollTextItem("\u4e2d\u7b49");
        topeckLabel.setAnchor(itemHeight);
        // All marker labels share the first label's x, so they line up in one column.
        topeckLabel.left = lightLabel.left;
        topeckLabel.top = topeckIcon.top + (topeckIcon.height - topeckLabel.height) / 2;
        addChild(topeckLabel);

        markLabelY += iconGap + topeckIcon.height;
        ScrollTextItem endIcon = new ScrollTextItem(
                ImageLoader.loadCachedImage(AppConfig.icons.iconDown));
        endIcon.left = padding + iconGap;
        endIcon.top = markLabelY;
        addChild(endIcon);

        ScrollTextItem endLabel = new ScrollTextItem("\u4e25\u91cd");
        endLabel.setAnchor(itemHeight);
        endLabel.left = lightLabel.left;
        endLabel.top = endIcon.top + (endIcon.height - endLabel.height) / 2;
        addChild(endLabel);

        // Speed example values, right of the speed icons
        ScrollTextItem speed3Value = new ScrollTextItem("35+");
        speed3Value.setAnchor(itemHeight);
        // Every value is placed 1 pixel right of the first speed icon, using that icon's width, so
        // the three values align. Each top is copied from a marker label, so values follow the
        // marker rows rather than their own icons.
        speed3Value.left = levelIcon3.left + levelIcon3.width + 1;
        speed3Value.top = lightLabel.top;
        addChild(speed3Value);

        ScrollTextItem speed2Value = new ScrollTextItem("20");
        speed2Value.setAnchor(itemHeight);
        speed2Value.left = levelIcon3.left + levelIcon3.width + 1;
        speed2Value.top = topeckLabel.top;
        addChild(speed2Value);

        ScrollTextItem speed1Value = new ScrollTextItem("0");
        speed1Value.setAnchor(itemHeight);
        speed1Value.left = levelIcon3.left + levelIcon3.width + 1;
        speed1Value.top = endLabel.top;
        addChild(speed1Value);

        // markLabelY now holds the top of the last marker row, so this puts the cursor 2 pixels
        // below it.
        y = markLabelY + endIcon.height + 2;

        // Back button
        MenuItem backBtn = new MenuItem(UiStrings.buttonLabels[27], 27, 0);
        backBtn.width = width - padding * 2;
        // Because the button is the inner width, this centring works out to left = padding.
        backBtn.left = (width - backBtn.width) / 2;
        backBtn.top = y;
        addChild(backBtn);

        y += backBtn.height;
        y += 2;

        // The height includes bottom padding; top then centres the panel vertically against
        // screenHeight.
        height = y + padding;
        top = AppConfig.theme.screenHeight - height >> 1;
    }

    // Focused child first; page-down and fire act like OK, up/down move the focus
    public final boolean handleKey(int keyCode) {
        if (focusIndex >= 0) {
            Widget child = getChild(focusIndex);
            // A child that consumes the key ends handling here.
            if (child.handleKey(keyCode)) {
                return true;
            }
        }

        if (keyCode == AppConfig.theme.keyPageDown) {
            // Re-entering handleKey with the OK code lets OK pass through the focused child as
            // well.
            handleKey(AppConfig.theme.keyOk);
            return true;
        }

        int gameAction = -1;
        try {
            gameAction = getItemAt(keyCode);
        } catch (Exception e) {
            // If getItemAt throws, gameAction stays -1 and no branch below matches.
            e.printStackTrace();
        }

        if (gameAction == 1) {
            if (focusPrevious()) {
                // notifyChanged runs only when the focus actually moved.
                notifyChanged();
                return true;
            }
        } else if (gameAction == 6) {
            if (focusNext()) {
                notifyChanged();
                return true;
            }
        } else if (gameAction == 5) {
            handleKey(AppConfig.theme.keyOk);
            return true;
        }

        // Every key path returns true, so this view consumes all keys.
        return true;
    }

    // Any command closes the legend
    public final void onItemSelected(int index) {
        // Every item selection calls unfocus, whatever its index.
        unfocus();
    }
}
