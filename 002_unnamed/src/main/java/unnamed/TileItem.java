package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable item painted in the color of its type.
 *
 */
public class TileItem extends DrawableItem {

	/**
	 * 
	 * @param type The item type.
	 */
	public TileItem(byte type) {

		this.type = type;
	}

	/**
	 * Returns a copy of this item with its rows copied.
	 */
	public final Object copy() {

		// The copy gets freshly built rows from copyRows and shares only the type value.
		TileItem item = new TileItem(type);
		item.rows = super.copyRows()[0];
		return item;
	}

	/**
	 * Paints the item if its type is one of the painted types, then restores
	 * the previous color.
	 */
	public final void paint(Object o) {

		Graphics g = (Graphics) o;
		int initialColor = g.getColor();
		// Only these five types are painted; for any other type the context is left unchanged.
		if(type == 15 || type == 14 || type == 13 || type == 10 || type == 18) {
			int color = StyleTable.getColorForType(type);
			g.setColor(color);

			try  {
				// Type 10 is drawn twice: first in black with the first flag set, then in its own
				// color.
				if(type == 10) {
					g.setColor(0x000000);
					Renderer.getInstance().drawPolygon(this,g,color, true, false);
					g.setColor(color);
				}
				Renderer.getInstance().drawPolygon(this, g, color, false, false);
			}
			catch(Exception ex) {

			}
			
		}
		g.setColor(initialColor);
	}

}
