/*
 * Places map labels without overlap on a screen-sized occupancy grid. handleRequest sizes the grid
 * for the current screen and clears the candidates. handleObject turns each RecordEntry into a
 * LabelItem candidate, and queryItems then places the candidates in arrival order, so earlier
 * labels win space. A label needs a free 12x12 marker box above its first projected point, plus
 * one of four free text positions tried in a fixed order.
 */
package unnamed;

import java.util.Vector;

public final class LabelPlacer implements Callback {

	private Vector candidates = null;
	private OverlayPainter grid = null;
	private int gridWidth = -1;
	private int gridHeight = -1;
	/**
	 * Static, so it is shared by every instance.
	 */
	private static boolean[][] occupied;

	public final void handleRequest(Reply ctx, OverlayPainter overlay) {
		candidates = null;
		grid = overlay;
		gridWidth = overlay.getScreenWidth();
		gridHeight = overlay.getScreenHeight();
		// The grid is static and is reallocated whenever a later screen is larger than the
		// current grid.
		if (occupied == null || occupied.length <= 0 || occupied.length < gridWidth || occupied[0].length < gridHeight) occupied = new boolean[gridWidth][gridHeight];
	}

	public final void handleObject(Object obj) {
		if (obj instanceof RecordEntry) {
			RecordEntry data = (RecordEntry) obj;
			LabelItem candidate = new LabelItem(data.index, data.name, grid);
			candidate.setBounds(new int[] {
				data.size, data.flags
			});
			if (candidates == null) candidates = new Vector();
			candidates.addElement(candidate);
		}
	}

	public final Vector queryItems(Object context, OverlayPainter overlay) {
		Vector result = new Vector();
		if (candidates != null) {
			// Only the area of the current screen is cleared, because the grid may be larger from
			// an earlier screen.
			clearOccupied();
			for (int i = 0; i < candidates.size(); i++) {
				LabelItem label = (LabelItem) candidates.elementAt(i);
				label.prepare();
				// tryPlace returns true for a label it cannot place, so the result lists the
				// placed ones.
				if (!tryPlace(label)) result.addElement(label);
			}
		}
		return result;
	}

	private void clearOccupied() {
		if (occupied == null) return;
		int maxX = occupied.length>gridWidth?gridWidth:occupied.length;
		int maxY = occupied[0].length>gridHeight?gridHeight:occupied[0].length;
		for (int x = 0;x < maxX;x++) {
			for (int y = 0;y < maxY;y++) {
				occupied[x][y] = false;
			}
		}
	}

	// Returns true when the label could not be placed without overlapping
	private boolean tryPlace(LabelItem item) {
		// A label none of whose points project has no anchor and is not placed.
		if (((CachedLabel) item).translatedPoints.isEmpty()) return true;
		// The marker box is the 12x12 square ending just above the anchor. For an anchor at
		// (100,200) it covers x 94..105 and y 188..199.
		int[] anchor = (int[]) (((CachedLabel) item).translatedPoints.elementAt(0));

		// A marker that would leave the screen, or enter the top 20 rows, drops the label before
		// any text position is tried.
		if (!inBounds(anchor[0] - 6,anchor[1] - 12,12,12)) return true;
		for (int x=anchor[0] - 6;x < anchor[0] + 6;x++) {
			for (int y=anchor[1] - 12;y < anchor[1];y++) {
				if (occupied[x][y]) return true;
			}
		}

		int[] position = null;
		// The four positions are above the marker, below the anchor, right of it and left of it.
		// The first one that fits and is free wins.
		for (int attempt = 0;attempt < 4;attempt++) {
			boolean blocked = false;
			position = candidatePosition(item, attempt);
			if (!inBounds(position[0], position[1], item.textWidth, item.height)) continue;
			for (int x=position[0];x < position[0] + item.textWidth;x++) {
				for (int y=position[1];y < position[1] + item.height;y++) {
					if (occupied[x][y]) {
						blocked = true;
						break;
					}
				}
				if (blocked) break;
			}
			if (blocked) continue;
			// Both the text area and the marker box are claimed only after a position succeeds, so
			// a rejected label marks nothing.
			for (int x=position[0];x < position[0] + item.textWidth;x++) {
				for (int y=position[1];y < position[1] + item.height;y++) {
					occupied[x][y] = true;
				}
			}
			for (int x=anchor[0] - 6;x < anchor[0] + 6;x++) {
				for (int y=anchor[1] - 12;y < anchor[1];y++) {
					occupied[x][y] = true;
				}
			}
			((CachedLabel) item).translatedPoints.addElement(position);
			return false;
		}

		return true;
	}

	private boolean inBounds(int x,int y,int w,int h) {
		// Rows above 20 are always out of bounds, which keeps labels out of the top strip of the
		// screen.
		return x<0?false:(y<20?false:(x + w>gridWidth?false:(y + h>gridHeight?false:true)));
	}

	private static int[] candidatePosition(LabelItem item,int preference) {
		int[] pos = new int[2];
		int[] anchorPos = (int[]) (((CachedLabel) item).translatedPoints.elementAt(0));

		switch (preference) {
			case 0:
				pos[0] = anchorPos[0] - 6;
				// Places the text above the marker with a 2-pixel gap. For example, anchor y 200
				// with text height 14 gives top 200-14-12-2=172.
				pos[1] = anchorPos[1] - item.height - 12 - 2;
				break;
			case 1:
				pos[0] = anchorPos[0] - 6;
				pos[1] = anchorPos[1] - 2;
				break;
			case 2:
				pos[0] = anchorPos[0] + 6;
				// Side positions centre the text on the marker's vertical midpoint and then shift
				// it 3 pixels down.
				pos[1] = anchorPos[1] - 12 - (item.height>>1) + 3;
				break;
			case 3:
				pos[0] = anchorPos[0] - item.textWidth - 6;
				pos[1] = anchorPos[1] - 12 - (item.height>>1) + 3;
				break;
			default:
				return null;
			}

		return pos;
	}
}
