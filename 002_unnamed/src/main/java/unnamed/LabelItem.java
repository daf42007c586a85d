/*
 * A map label holding its text, a measured size and pooled point arrays. Text longer than five
 * characters is split into two halves that the painter draws on two lines. The line height is read
 * once, from the first painter seen, and shared by every label. copy builds a deep copy of both
 * point lists with arrays taken from IntArrayPool.
 */
package unnamed;

import java.util.Vector;

public final class LabelItem extends CachedLabel implements Copyable {
	public int rowIndex;
	public String text;
	public String[] halves;
	public int textWidth;
	public int height;
	private OverlayPainter ui;
	private static int lineHeight=-1;

	public final Object copy() {
		CachedLabel lb = new LabelItem(rowIndex, text, ui);
		// The constructor has already added one anchor point. Removing it lets the copy match the
		// source's point list entry for entry, null entries included.
		lb.points.removeAllElements();
		if (this.bounds != null) {
			lb.bounds = IntArrayPool.acquire();
			for (int i = 0; i < this.bounds.length; i++) {
				lb.bounds[i] = this.bounds[i];
			}
		}
		int i = 0;
		while (super.points != null && i < super.points.size()) {
			int[] r = (int[]) super.points
					.elementAt(i);
			if (r != null) {
				int[] nr = IntArrayPool
						.acquire();
				for (int j = 0; j < r.length; j++) {
					nr[j] = r[j];
				}
				lb.points
						.addElement(nr);
			} else {
				lb.points
						.addElement(null);
			}
			i++;
		}
		// translatedPoints gets a new Vector, so the copy never shares the source's list.
		lb.translatedPoints = new Vector();
		i = 0;
		while (super.translatedPoints != null && i < super.translatedPoints.size()) {
			int[] r = (int[]) super.translatedPoints
					.elementAt(i);
			if (r != null) {
				int[] nr = IntArrayPool
						.acquire();
				for (int j = 0; j < r.length; j++) {
					nr[j] = r[j];
				}
				lb.translatedPoints
						.addElement(nr);
			} else {
				lb.translatedPoints
						.addElement(null);
			}
			i++;
		}
		lb.minLevel = this.minLevel;
		return lb;
	}

	public final boolean isHidden(Outline dach) {
		return false;
	}

	public LabelItem(int rowInd, String text, OverlayPainter paint_ui) {
		this.text = "";
		this.textWidth = 0;
		this.height = 0;
		this.ui = paint_ui;
		this.rowIndex = rowInd;
		this.text = text;
		super.points.addElement(new int[3]);
		if(lineHeight==-1)
			lineHeight = paint_ui.getLineHeight();
		if (text != null) {
			this.height = lineHeight;
			int len = text.length();
			// longer labels are split over two lines
			if (len > 5) {
				this.halves = new String[2];
				// Example: "Avenue" (6 characters) splits at 3 into "Ave" and "nue". The width is
				// that of the wider half, and the height becomes two line heights plus 2 pixels.
				int half = len >> 1;
				this.halves[0] = text.substring(0, half);
				this.halves[1] = text.substring(half);
				this.textWidth = paint_ui.textWidth(halves[0]);
				int w2 = paint_ui.textWidth(halves[1]);
				if (w2 > textWidth) {
					textWidth = w2;
				}
				this.height += lineHeight + 2;
			} else {
				textWidth = paint_ui.textWidth(text);
			}
		}
	}

	public final void paint(Object p) {
		if (ui != null) {
			ui.drawLabel(p, this);
		}
	}

	/**
	 * Keeps the given array itself, not a copy. Its first two entries are written into slots 0 and
	 * 1 of every point, and slot 2 is left untouched.
	 */
	public final void setBounds(int[] b) {
		bounds = b;
		for (int i = 0; i < super.points.size(); i++) {
			int[] row = (int[]) super.points
					.elementAt(i);
			row[1] = b[1];
			row[0] = b[0];
		}
	}
}
