package unnamed;

import java.util.Vector;

public final class Ring extends TileItem {

	public int centerX;
	public int centerY;
	public int radius;

	public Ring(byte type, int x, int y, int radius) {
		super(type);
		centerX = x;
		centerY = y;
		this.radius = radius;
		buildOutline();
	}

	// Rotates the start point through one quadrant, then mirrors the arc horizontally and vertically
	private void buildOutline() {
		rows = new Vector();
		// Integer division, with the step kept at least 1; radius 0 uses the single angle 0.
		// With radius 10, step is 23040/500 = 46, so angles 0 and 46 are used.
		int step = radius == 0 ? 90 : Math.max(1, 23040/(radius * 50));
		int ox = 0;
		int oy = 0;
		ox = centerX + radius;
		oy = centerY;
		int[] start = new int[] {ox, oy};

		ox = start[0] - centerX;
		oy = start[1] - centerY;
		int si;
		int co;
		for (int ai=0;ai<90;ai+=step) {
			si = ByteUtil.sin(ai<<8);
			co = ByteUtil.cos(ai<<8);
			int x = centerX + ((- ox*co - oy*si)>>16);
			int y = centerY + (( ox*si - oy*co)>>16);
			rows.addElement(new int[] {x, y});
		}
		// Walks the arc backwards so the mirrored points continue the outline in order.
		int i = rows.size();
		while (i-- > 0) {
			int[] old = (int[]) rows.elementAt(i);
			int newX = centerX + centerX - old[0];
			int newY = old[1];
			int x = newX;
			int y = newY;
			rows.addElement(new int[] {x, y});
		}
		// Mirrors everything built so far, so the point count doubles again.
		i = rows.size();
		while (i-- > 0) {
			int[] old = (int[]) rows.elementAt(i);
			int newX = old[0];
			int newY = centerY + centerY - old[1];
			int x = newX;
			int y = newY;
			rows.addElement(new int[] {x, y});
		}
	}
}
