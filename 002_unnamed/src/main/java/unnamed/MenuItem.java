/*
 * Draws one selectable menu entry as its label over either solid theme colours or a tiled
 * background image. With layout 0 the entry is full width and shows a ">" arrow; otherwise it is
 * sized to the label. A select key press on an enabled entry passes its id to the enclosing
 * Component. The two tile images are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//菜单命令(单个)

public final class MenuItem extends ComponentContainer {
   public String label;
   private int id;
   private int fontId;
   private static Image bgTile;
   private static Image bgTileFocused;
   private int padding;
   private boolean showArrow;
   private int layoutFlag;
   private int defaultColor;
   public boolean isHighlighted;
   public int backColorId;
   public int colorKey;
   public int colorCfgKey;
   public int fontCfgId;

   /**
    * labelId indexes UiStrings.buttonLabels, and layout 0 makes this a full-width item with an
    * arrow.
    */
   public MenuItem(int labelId, int idValue) {
      this(UiStrings.buttonLabels[labelId], idValue, 0);
   }

   /**
    * When layout is 0 the item takes the theme's full width and shows an arrow. Otherwise the width
    * fits the label plus padding on each side. The background images are loaded once and shared by
    * all items.
    */
   public MenuItem(String label, int id, int layout) {
      this.id = -1;
      this.fontId = AppConfig.theme.defaultFont;
      this.padding = 4;
      this.showArrow = false;
      this.defaultColor = 1003214;
      this.isHighlighted = false;
      // A colour of -1 makes paint tile a background image instead of filling a rectangle.
      // backColorId and colorKey serve the focused state; colorCfgKey and fontCfgId serve the
      // other state.
      this.backColorId = AppConfig.theme.backColor;
      this.colorKey = AppConfig.theme.foreColor;
      this.colorCfgKey = AppConfig.theme.focusBackColor;
      this.fontCfgId = AppConfig.theme.focusForeColor;

      this.layoutFlag = layout;
      this.label = label;
      this.id = id;
//加载背景图
      if (bgTile == null) {
         bgTile = ImageLoader.loadCachedImage(AppConfig.icons.bgTileId);
         bgTileFocused = ImageLoader.loadCachedImage(AppConfig.icons.bgTileFocusedId);
      }

      if (this.layoutFlag == 0) {
         this.width = AppConfig.theme.defaultWidth;
         this.height = AppConfig.theme.itemHeight;
         this.showArrow = true;
      } else {
         // For example, a label 40 pixels wide with padding 4 gives a width of 48.
         this.width = AppConfig.getFont(this.fontId).stringWidth(this.label) + this.padding * 2;
         this.height = AppConfig.theme.itemHeight;
         this.showArrow = false;
      }
   }

   public final int getTextWidth() {
      return AppConfig.getFont(this.fontId).stringWidth(this.label) + this.padding * 2;
   }

   /**
    * Only label-fitted items (layout not 0) resize for the new font; full-width items keep the
    * theme width.
    */
   public final void setAnchor(int valueId) {
      this.fontId = valueId;
      if (this.layoutFlag != 0) {
         this.width = AppConfig.getFont(this.fontId).stringWidth(this.label) + this.padding * 2;
      }
   }

   /**
    * The label is always drawn last at x = padding, so each branch only needs to paint the
    * background and choose the text colour.
    */
   public final void paint(Graphics g) {
      g.setFont(AppConfig.getFont(this.fontId));
      int x;
      Image tile;
      if (super.enabled) {
         if (this.isFocused()) {
            if (this.backColorId != -1) {
               g.setColor(this.backColorId);
               g.fillRect(0, 0, this.width, this.height);
               g.setColor(this.colorKey);
               if (this.showArrow) {
                  // Shift binds looser than minus, so y is (height - fontHeight) / 2. For example,
                  // height 30 and font height 16 give 7. Anchor 24 is RIGHT|TOP, so the arrow ends
                  // padding pixels before the right edge.
                  g.drawString(">", this.width - this.padding, this.height - AppConfig.getFont(this.fontId).getHeight() >> 1, 24);
               }
            } else {
               x = 0;

               // Tiles are repeated left to right from x = 0 until the item's width is covered,
               // each anchored TOP|LEFT (20). The last tile may overrun the width.
               for(tile = bgTile; x < this.width; x += tile.getWidth()) {
                  g.drawImage(tile, x, 0, 20);
               }

               // 16777215 is 0xFFFFFF, white text over the tiles.
               g.setColor(16777215);
               if (this.showArrow) {
                  g.drawString(">", this.width - this.padding, this.height - AppConfig.getFont(this.fontId).getHeight() >> 1, 24);
               }
            }
         } else {
            if (this.colorCfgKey != -1) {
               g.setColor(this.colorCfgKey);
               g.fillRect(0, 0, this.width, this.height);
               g.setColor(this.fontCfgId);
            } else {
               x = 0;

               for(tile = bgTileFocused; x < this.width; x += tile.getWidth()) {
                  g.drawImage(tile, x, 0, 20);
               }

               // isHighlighted only changes the text colour when the image background is used;
               // with a solid colour the text colour comes from fontCfgId.
               if (this.isHighlighted) {
                  g.setColor(this.defaultColor);
               } else {
                  g.setColor(0);
               }
            }
         }
      } else {
         // Disabled items get a white fill, with white text when focused and grey (0x808080) text
         // otherwise.
         g.setColor(16777215);
         g.fillRect(0, 0, this.width, this.height);
         if (this.isFocused()) {
            g.setColor(16777215);
         } else {
            g.setColor(8421504);
         }
      }
//垂直居中
      g.drawString(this.label, this.padding, this.height - AppConfig.getFont(this.fontId).getHeight() >> 1, 20);
   }

   public final boolean handleKey(int keyCode) {
      // Returns true only when the key is consumed: the select key on an enabled item whose
      // container is a Component.
      if (keyCode == AppConfig.theme.selectKey && super.enabled && this.container instanceof Component) {
         ((Component)this.container).onItemSelected(this.id);
         return true;
      } else {
         return false;
      }
   }

   public final boolean isShown() {
      // An item counts as shown only when it is active, visible and enabled all at once.
      return super.active && this.visible && super.enabled;
   }
}
