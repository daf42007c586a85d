/*
 * Draws the inherited items vector as a connected line, each element an int[] whose first two
 * values are x and y. drawLine routes each segment. Points and diagonals are walked
 * Bresenham-style and stamped through drawSegmentRow, which records short horizontal spans from
 * the CodeTable steps in the interval index. Horizontal and vertical lines record spans only when
 * the table's mode is above 1 and otherwise draw directly. After all segments, drawPolyline draws
 * the spans held in IntervalIndex.slots, one horizontal line per pair; paint first rebuilds the
 * index and clip limits from the Renderer size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LineCanvas extends ItemList2 {

    /**
     * configure() runs in the constructor, before any drawing reads mode, state, signedMin or
     * steps.
     */
    public CodeTable table = new CodeTable();
    public IntervalIndex intervals;
    public int minY = 0;
    public int maxX = 320;
    public int minX = 0;
    public int maxY = 240;

    public LineCanvas(int levels) {
        super(levels);

        if(levels >= StyleTable.levelCount) {
        }
        this.table.configure();
    }

    /**
     * Width is stored in maxY and height in maxX; the x clamps below use minX..maxY and the y
     * clamps use minY..maxX, which matches that.
     */
    private void setClip(int width, int height) {
        this.maxY = width;		
        this.maxX = height;		
        
        this.intervals = new IntervalIndex(height);
	}

	public final void paint(Object obj) {
		this.setClip(Renderer.getInstance().width, Renderer.getInstance().height);
		
    	if(obj instanceof Graphics) {
    	   Graphics g = (Graphics)obj;

        g.setColor(StyleTable.colorBackground);
        drawPolyline(super.items, g);
        
       }
    }

    

	/**
	 * Stamps the pen at (x, y): each of the table's mode steps with positive bits adds the span
	 * x+delta to x+delta+bits−1 on its own row. Rows start at y + state and increase by one per
	 * step. Example: mode 3 with state −1 stamps rows y−1, y and y+1.
	 */
	private void drawSegmentRow(int x, int y) {
	
		int k = y + this.table.state;
		int z;
		for (z = 0; z < this.table.mode; z++) {
			if (this.table.steps[z].bits > 0) this.intervals.insert(this.table.steps[z].delta + x, this.table.steps[z].bits + this.table.steps[z].delta + x - 1, k);
				k++;
			}
		}

	private void drawHorizontalLine(int x1, int x2, int y, Graphics g) {
		// Rows more than mode beyond minY..maxX are dropped; the ends are then ordered and clamped
		// to minX..maxY.
		if (y < this.minY - this.table.mode || y > this.maxX + this.table.mode) return;
		int z;
		if (x1 > x2) {		
			z = x1;
			x1 = x2;
			x2 = z;
		}
		if (x1 < this.minX) x1 = minX;
		if (x2 > this.maxY) x2 = this.maxY;
		int k;
		// A thick pen records each step's span stretched across x1..x2 instead of drawing.
		if (this.table.mode > 1) {
			k = y + this.table.state;
			for (z = 0; z < this.table.mode; z++) {				
				if (this.table.steps[z].bits > 0) this.intervals.insert(this.table.steps[z].delta + x1, this.table.steps[z].bits + this.table.steps[z].delta + x2 - 1, k);
				k++;
			}
		}
		else g.drawLine(x1, y, x2, y);
	}

	private void drawVerticalLine(int x, int y1, int y2, Graphics g) {
		if (x < this.minX - this.table.mode || x > this.maxY + this.table.mode) return;
		int z;
		if (y1 > y2) {		
			z = y1;
			y1 = y2;
			y2 = z;
		}
		if (y1 < this.minY) y1 = minY;
		if (y2 > this.maxX) y2 = this.maxX;
		int k;
		if (this.table.mode > 1) {			
			// The body is a mode-wide span starting at x + signedMin on every row from y1 to y2,
			// with pen stamps at both ends.
			k = x + this.table.signedMin;
			drawSegmentRow(x, y1);
			for (z = y1; z <= y2 ; z++)
				this.intervals.insert(k, k + this.table.mode - 1, z);
			drawSegmentRow(x, y2);
		} else for (z = y1; z <= y2; z++)
			g.drawLine(x, z, x, z);
	}
	

	private void drawPolyline(Vector w, Graphics g) {
		int z = 0;
		for (z = 0; z < w.size() -1; z++) {
			int[] x0 = (int[]) w.elementAt(z);
			int[] x3 = (int[]) w.elementAt(z + 1);
			drawLine(x0[0],x0[1],x3[0],x3[1], g);
		}
		
		
		IntervalSlot[] xx = IntervalIndex.slots;
		for (z = 0; z < xx.length; z++) {
			int[] xx1 = xx[z].queue;
			// queue holds (start, end) pairs for row z; a pair of two zeros is skipped and a
			// trailing odd entry is ignored.
			for (int qq = 0; xx1 != null && qq < (xx1.length -1); qq+=2) {
				if (xx1[qq] != 0 || xx1[qq + 1] != 0 )
					g.drawLine(xx1[qq], z, xx1[qq + 1], z);
			}
		}
		
		
	}	

	/**
	 * Orders the ends so y1 ≤ y2, then walks the major axis: stepx becomes the longer delta, and
	 * each step stamps the pen. It moves diagonally when dd ≥ 0, else along the major axis only
	 * (incXx/incYy). Example: (0,0) to (4,2): k = −4, dd starts at 0, and the stamps fall at
	 * (0,0), (1,1), (2,1), (3,2), (4,2).
	 */
	private void drawLine(int x1, int y1, int x2, int y2, Graphics g) {
		if (y1 == y2) {
			if (x1 == x2) drawSegmentRow(x1,y1);
			else drawHorizontalLine(x1, x2, y1,g);
		} else if (x1 == x2) drawVerticalLine(x1,y1,y2,g);
		else {
		int z, k;
		if (y1 > y2) {		
			z = y1;
			y1 = y2;
			y2 = z;
			z = x1;
			x1 = x2;
			x2 = z;
		}
		int stepx = x2 - x1;
		int stepy = y2 - y1;
		byte incX = 1;
		byte incY = 1;
		byte incXx = 0;
		byte incYy = 0;
		if (stepx < 0) incX = -1;
		if (stepy < 0) incY = -1;
		
		if (stepx < 0) stepx = -stepx;
		if (stepy < 0) stepy = -stepy;

		if (stepy > stepx) {
			z = stepx;
			stepx = stepy;
			stepy = z;
			incYy = incY;
		} else {
			incXx = incX;
		}

		
		k = (stepy << 1) - (stepx << 1);
		z = 0;
		int dd = (stepy << 1) - stepx;
		while (z <= stepx) {
			drawSegmentRow(x1,y1);
			if (dd >= 0) {
				dd+= k;
				x1 += incX;
				y1 += incY;
			} else {
				dd+= (stepy << 1);
				x1 += incXx;
				y1 += incYy;
			}
			z++;
		}
		
		}
	}

	
}
