/*
 * Lays out icon menu entries inside a PagedMenu, either as a grid of rows or, when built with c ==
 * -1, as one row that scrolls sideways. layoutItems creates, for each entry, a normal sprite from
 * icons, a highlight sprite from hIcons and an optional title label. paint and handleKey then keep
 * those sprites in step with the 1-based selectedIndex, show the normal sprite only for the
 * selected entry, and fire cmds through the container. itemSprites, highlightSprites, labels and
 * cmds share one 0-based entry index, so layoutItems must run before paint or handleKey read them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableItem extends ComponentContainer {

    private int columns = 3;// 一行中可以显示item的个数
    /**
     * Normal-icon sprites, one per entry in creation order; highlightSprites holds the matching
     * hIcons sprite at the same index.
     */
    private Vector itemSprites = new Vector();
    /**
     * Title labels keyed by Integer entry index; entries without a title have no key, so lookups
     * can return null.
     */
    private Hashtable labels = new Hashtable();
    private Vector highlightSprites = new Vector();
    private int itemCount = 0;

    /**
     * Counts from 1; entry i is selected when selectedIndex is i + 1.
     */
    public int selectedIndex = 1;
    private int marginLeft = 10;
    private int marginRight = 10;
    /**
     * In grid mode this is the 1-based row of the selection; DOWN moves only while it is below 2.
     */
    private int pageIndex = 1;
    private int pages;
    /**
     * While true, the next focused paint picks the starting entry from the container's
     * navDirection.
     */
    private boolean firstShow = true;
    public int[] cmds;
    private ScrollTextItem item;
    private ScrollTextItem highlightItem;
    private ScrollTextItem label;
    /**
     * Entry numbers in imgs index these six ids, so they must run from 0 to 5; hIcons lists the
     * matching ids in the same order.
     */
    private short[] icons = {(short) AppConfig.textIds.subMenuIcon1, (short) AppConfig.textIds.subMenuIcon2, (short) AppConfig.textIds.subMenuIcon4, (short) AppConfig.textIds.subMenuIcon5, (short) AppConfig.textIds.subMenuIcon3, (short) AppConfig.textIds.subMenuIcon6};
    private short[] hIcons = {(short) AppConfig.textIds.subMenuIconOff1, (short) AppConfig.textIds.subMenuIconOff2, (short) AppConfig.textIds.subMenuIconOff4, (short) AppConfig.textIds.subMenuIconOff5, (short) AppConfig.textIds.subMenuIconOff3, (short) AppConfig.textIds.subMenuIconOff6};
    private boolean oneColumn = false;
    private boolean needLeftArrow = false;
    private boolean needRightArrow = false;
    /**
     * Height saved by layoutItems before the grid height is computed; refreshLayout restores it in
     * one-row mode.
     */
    public int height2 = 0;

    public TableItem(int mleft, int mright) {
        super.width = AppConfig.theme.screenWidth;
        height = AppConfig.theme.lineHeight * 2;
        marginLeft = mleft;
        marginRight = mright;
    }

    /**
     * 根据传入的参数一行显示几个二级菜单（TableItem）
     *
     * @param imgs 用于显示二级菜单图标的数组
     * @param c    每一行有几个二级菜单
     * @param ids  点击二级菜单后，执行对应的命令号
     * @param ls   二级菜单的标题
     */
    public final void layoutItems(int[] imgs, int c, int[] ids, String[] ls) {
        height2 = height;
        selectedIndex = 1;
        cmds = ids;// 保存命令号

        // Every cell is sized from the first icon, measured through throwaway items.
        int itemw = new ScrollTextItem(ImageLoader.loadCachedImage(icons[0])).width;
        int itemh = new ScrollTextItem(ImageLoader.loadCachedImage(icons[0])).height;

        this.columns = c;// 每一行的图标个数
        if (c == -1) {// 单行模式：只显示一行，左右滚动
            this.oneColumn = true;
            columns = 3;
        }
        // 一行之内显示不下所有二级菜单，减少一行的个数
        while (super.width - marginLeft - marginRight < columns * itemw) {
            columns--;
        }
        // 页数 = 总个数/每一行显示个数
        if (imgs.length % columns == 0) {
            pages = imgs.length / columns;
        } else {
            pages = (imgs.length / columns) + 1;
        }

        int oneLineWidth = (super.width - marginLeft - marginRight) / columns;// 每一个二级菜单-图标加标题的宽度
        int offset = 0;
        for (int i = 0; i < pages; i++) {// 一个一个显示图标和标题
            label = null;
            for (int j = 0; j < columns; j++) {
                int current = i * columns + j;
                item = new ScrollTextItem(ImageLoader.loadCachedImage(icons[imgs[current]]));
                item.setFocusable(true);
                highlightItem = new ScrollTextItem(ImageLoader.loadCachedImage(hIcons[imgs[current]]));
                highlightItem.setFocusable(true);
                // Only the first entry ever created starts with its normal icon; all others start
                // with the highlight icon.
                itemCount++;
                if (itemCount == 1) {
                    highlightItem.visible = false;
                } else {
                    item.visible = false;
                }
                // Centres the icon in its cell. With marginLeft 10, cell width 110, column 1 and a
                // 40-pixel icon, left is 10 + 110 + 55 - 20 = 155.
                item.left = marginLeft + j * oneLineWidth + ((oneLineWidth >> 1) - (item.width >> 1));
                item.top = 3 + offset;
                highlightItem.left = item.left;
                highlightItem.top = item.top;

                itemSprites.addElement(item);
                highlightSprites.addElement(highlightItem);
                addChild(item);
                addChild(highlightItem);

                // A label is added only while ls has a title at that index. label keeps the last
                // one made in the row, and its height is then added to the row height, or 2 when
                // the row made none.
                if (ls != null && current < ls.length) {
                    label = new ScrollTextItem(ls[current]);
                    label.setAnchor(6);
                    label.left = marginLeft + j * oneLineWidth + ((oneLineWidth >> 1) - (label.width >> 1));
                    label.top = offset + itemh + 2;
                    label.backgroundColor = -1;
                    addChild(label);
                    labels.put(new Integer(current), label);
                }

            }
            offset += itemh;
            if (label != null) {
                offset += label.height;
            } else {
                offset += 2;
            }

        }
        height = offset + 2;// 二级菜单组件的高度 = 图标高度+标题高度
        // In grid mode refreshLayout returns at once and this height stays; in one-row mode it
        // replaces it with the height of one row.
        refreshLayout();
    }

    /**
     * Used only in one-row mode. It shows a window of columns entries that ends at the selection,
     * moves them into the first row, sets the arrow flags, and sets height to one icon plus one
     * label.
     */
    private void refreshLayout() {
        if (!oneColumn) {
            return;
        }
        // one column
        height = height2;
        int oneLineWidth = (super.width - marginLeft - marginRight) / columns;// 每一个二级菜单-图标加标题的宽度
        int currentIndex = 0;
        needLeftArrow = false;
        needRightArrow = false;
        // The left arrow shows once selectedIndex reaches columns; the right arrow shows while the
        // selection is before the last entry.
        if (selectedIndex / columns > 0) {
            needLeftArrow = true;
        }

        if (selectedIndex < highlightSprites.size()) {
            needRightArrow = true;
        }

        // With columns 3 and selectedIndex 5, firstShown is 2 and entries 2 to 4 are shown, with
        // the selected one in the last slot. Up to selectedIndex 3 the window stays at entries 0
        // to 2.
        int firstShown = selectedIndex - columns;
        if (firstShown < 0) {
            firstShown = 0;
        }

        for (int i = 0; i < highlightSprites.size(); i++) {
            ScrollTextItem hItem = (ScrollTextItem) highlightSprites.elementAt(i);
            ScrollTextItem pItem = (ScrollTextItem) itemSprites.elementAt(i);
            ScrollTextItem lbl = (ScrollTextItem) labels.get(new Integer(i));

            Widget pwidget;
            boolean visible;
            if (i >= firstShown && i < firstShown + columns) {
                pItem.left = marginLeft + (i - firstShown) * oneLineWidth + ((oneLineWidth >> 1) - (pItem.width >> 1));
                pItem.top = 3;

                hItem.left = pItem.left;
                hItem.top = pItem.top;

                // The label is used without a null check, so this mode needs a title for every
                // entry.
                lbl.left = marginLeft + (i - firstShown) * oneLineWidth + ((oneLineWidth >> 1) - (lbl.width >> 1));
                lbl.top = pItem.top + pItem.height + 2;
                // item and label end up as the last shown entry, whose sizes give the height at
                // the end.
                item = pItem;
                label = lbl;

                Widget hidden;
                // The selected entry shows its normal icon and hides the highlight one; the other
                // shown entries do the reverse.
                if (i == selectedIndex - 1) {
                    pItem.visible = true;
                    hidden = hItem;
                } else {
                    hItem.visible = true;
                    hidden = pItem;
                }
                hidden.visible = false;
                pwidget = lbl;
                visible = true;
            } else {
                hItem.visible = false;
                pItem.visible = false;
                pwidget = lbl;
                visible = false;
            }
            pwidget.visible = visible;
        }
        height = item.height + label.height + 2 + 4;
    }

    public final void setHeight(int h) {
        height = h;
    }

    public final void paint(Graphics g) {
        // Clamps selectedIndex into the range 1 to the entry count before refreshLayout and the
        // elementAt calls below use it, which also repairs the value left by a rejected digit key.
        if (selectedIndex < 1) {
            selectedIndex = 1;
        }
        if (selectedIndex > highlightSprites.size()) {
            selectedIndex = highlightSprites.size();
        }
        refreshLayout();

        // Resets every label to the theme colours, so that only the selected label is recoloured
        // below.
        for (int i = 0; i < highlightSprites.size(); i++) {
            ScrollTextItem lbl = (ScrollTextItem) labels.get(new Integer(i));
            if (lbl != null) {
                lbl.selectedColor = AppConfig.theme.highlightColor;
                lbl.backgroundColor = -1;
            }
        }

        if (isFocused()) {
            // On the first focused paint, navDirection 0 starts at the last entry and last row;
            // any other value starts at the first.
            if (firstShow) {
                PagedMenu panel = (PagedMenu) container;
                if (panel.navDirection == 0) {
                    selectedIndex = itemCount;
                    pageIndex = pages;
                } else {
                    selectedIndex = 1;
                    pageIndex = 1;
                }
                firstShow = false;
            }
            ScrollTextItem sprite = (ScrollTextItem) highlightSprites.elementAt(selectedIndex - 1);
            sprite.visible = false;
            sprite = (ScrollTextItem) itemSprites.elementAt(selectedIndex - 1);
            sprite.visible = true;

            ScrollTextItem lbl = (ScrollTextItem) labels.get(new Integer(selectedIndex - 1));
            if (lbl != null) {
                lbl.selectedColor = 16777215;
                lbl.backgroundColor = AppConfig.theme.highlightColor;
            }

        } else {
            // Without focus the selected entry goes back to its highlight icon.
            ScrollTextItem sprite = (ScrollTextItem) highlightSprites.elementAt(selectedIndex - 1);
            sprite.visible = true;
            sprite = (ScrollTextItem) itemSprites.elementAt(selectedIndex - 1);
            sprite.visible = false;
        }

        // Arrows are drawn 2 pixels in from the edges, raised above the bottom by the image height
        // plus 5.
        if (needLeftArrow) {
            Image img = ImageLoader.loadCachedImage(AppConfig.textIds.imgArrowLeft);
            g.drawImage(img, 2, height - img.getHeight() - 5, Graphics.LEFT | Graphics.VCENTER);
        }

        if (needRightArrow) {
            Image img = ImageLoader.loadCachedImage(AppConfig.textIds.imgArrowRight);
            g.drawImage(img, super.width - 2, height - img.getHeight() - 5, Graphics.RIGHT | Graphics.VCENTER);
        }

        super.paint(g);
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // selectedIndex keeps the digit even when it is rejected below; paint clamps it back
            // into range.
            selectedIndex = keyCode - Canvas.KEY_NUM0;
            // Digits 1 to 6, up to the number of entries, select the entry and fire its command at
            // once.
            if (selectedIndex >= 1 && selectedIndex <= 6 && selectedIndex <= itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    ScrollTextItem sprite;
                    if (i == selectedIndex - 1) {
                        sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                        sprite.visible = false;
                        sprite = (ScrollTextItem) itemSprites.elementAt(i);
                        sprite.visible = true;
                    } else {
                        sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                        sprite.visible = true;
                        sprite = (ScrollTextItem) itemSprites.elementAt(i);
                        sprite.visible = false;
                    }
                }
                firstShow = false;
                notifyChanged();
                PagedMenu panel = (PagedMenu) container;
                panel.fireCommand(cmds[selectedIndex - 1]);
                return true;
            } else {
                return false;
            }
        } else {
            int event = getItemAt(keyCode);
            // UP and DOWN move a row, LEFT and RIGHT move one entry, and FIRE fires the selection.
            // Any other event falls through and still returns true.
            switch (event) {
                case Canvas.UP:
                    // Grid UP moves back one row, so with columns 3 selectedIndex 5 on row 2
                    // becomes 2 on row 1. From row 1 it resets to entry 1 with all highlight icons
                    // and firstShow set, and returns false so the container takes the key. In
                    // one-row mode UP is not handled here.
                    if (!oneColumn) {
                        if (pageIndex > 1) {
                            pageIndex--;
                            selectedIndex -= columns;
                            if (selectedIndex > 6) {
                                int r = 0;
                            }
                        } else {
                            pageIndex = 1;
                            selectedIndex = 1;
                            for (int i = 0; i < itemCount; i++) {
                                ScrollTextItem sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                                sprite.visible = true;
                                sprite = (ScrollTextItem) itemSprites.elementAt(i);
                                sprite.visible = false;
                            }
                            firstShow = true;
                            return false;
                        }
                        break;
                    } else {
                        return false;
                    }
                case Canvas.LEFT:
                    // pageIndex drops when the new index is a multiple of columns: with columns 3,
                    // moving from 4 to 3 goes from row 2 to row 1.
                    if (selectedIndex > 1) {
                        selectedIndex--;
                        if (!oneColumn) {
                            if (selectedIndex % columns == 0) {
                                pageIndex--;
                            }
                        }
                    } else {
                        // At the first entry, the key is handed to the container as
                        // the UP key.
                        return container.handleKey(getKeyCode2(Canvas.UP));
                    }
                    break;

                case Canvas.RIGHT:
                    if (selectedIndex < 6 && selectedIndex < itemCount) {
                        // pageIndex rises when the index before the move is a multiple of columns:
                        // with columns 3, moving from 3 to 4 goes from row 1 to row 2.
                        if (!oneColumn) {
                            if (selectedIndex % columns == 0) {
                                pageIndex++;
                            }
                        }
                        selectedIndex++;
                    } else {
                        // Past entry 6 or the last entry, the key goes to the container as the DOWN key.
                        return container.handleKey(getKeyCode2(Canvas.DOWN));
                    }
                    break;

                case Canvas.DOWN:
                    if (!oneColumn) {
                        // DOWN moves a row only from row 1, adding columns, so with columns 3
                        // entry 2 becomes 5. From any later row it resets like UP and returns
                        // false so the container takes the key. In one-row mode DOWN is never
                        // handled here.
                        if (pageIndex < 2) {
                            pageIndex++;
                            selectedIndex += columns;
                            if (selectedIndex > 6) {
                                int r = 0;
                            }
                        } else {
                            pageIndex = 1;
                            selectedIndex = 1;
                            for (int i = 0; i < itemCount; i++) {
                                ScrollTextItem sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                                sprite.visible = true;
                                sprite = (ScrollTextItem) itemSprites.elementAt(i);
                                sprite.visible = false;
                            }
                            firstShow = true;
                            return false;
                        }
                        break;
                    } else {
                        return false;
                    }

                case Canvas.FIRE:
                    // FIRE then falls through to the icon update and returns true.
                    PagedMenu panel = (PagedMenu) container;
                    panel.fireCommand(cmds[selectedIndex - 1]);
                    break;
            }
        }

        // In grid mode the icons are resynced so only the selected entry shows its normal icon;
        // one-row mode leaves this to refreshLayout on the next paint.
        if (!oneColumn) {
            for (int i = 0; i < itemCount; i++) {
                ScrollTextItem sprite;
                if (i == selectedIndex - 1) {
                    sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                    sprite.visible = false;
                    sprite = (ScrollTextItem) itemSprites.elementAt(i);
                    sprite.visible = true;
                } else {
                    sprite = (ScrollTextItem) highlightSprites.elementAt(i);
                    sprite.visible = true;
                    sprite = (ScrollTextItem) itemSprites.elementAt(i);
                    sprite.visible = false;
                }
            }
        }

        notifyChanged();
        return true;
    }
}
