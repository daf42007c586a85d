/*
 * Point layer drawn by the shared Renderer, in a colour picked from StyleTable. copy() gives a new
 * instance whose three point vectors come from copyPoints(), along with the same modified flag and
 * type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectableItem extends PointLayer {

	public final Object copy() {
		SelectableItem copy = new SelectableItem();
		Vector[] pointsCopies = super.copyPoints();
		copy.primaryPoints = pointsCopies[0];
		copy.secondaryPoints = pointsCopies[1];
		copy.tertiaryPoints = pointsCopies[2];
		copy.modified = modified;
		copy.type = type;
		return copy;
	}

	public final void paint(Object target) {
		Graphics g = (Graphics) target;
		int bgIndex = 0;
		// A modified item uses the background colour. Otherwise the colour follows its type, and
		// types above 5 share the colour of type 5.
		g.setColor(modified?StyleTable.colorBackground:StyleTable.getColorForKey(type > 5?(byte)5:type));
		try {
			// Drawing errors are swallowed here, while paintHighlight lets them through.
			Renderer.getInstance().drawLayer(this, g, false);
		} catch (Exception e) {}
	}

	public final void paintHighlight(Object target) {
		Graphics g = (Graphics) target;
		g.setColor(StyleTable.colorText);
		Renderer.getInstance().drawLayer(this, g, true);
	}
}
