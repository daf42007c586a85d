/*
 * Fills polygons scan line by scan line through one shared instance. drawPolygon and drawLayer
 * copy the vertices into points as 24.8 fixed point and repeat the first vertex at the end to
 * close the outline. fillSpans walks each edge and records where it crosses each row in per-row
 * lists held in columns, sorted by x. scanFill then draws horizontal runs between successive pairs
 * of crossings. List nodes come from nodePool and are handed out again from index 0 on every fill.
 * setSize must be called before any drawing, because the rows and the columns array come from it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
    private static Renderer instance = new Renderer();
    public int width;
    public int height;
    public int[] pixelBuffer;
    /**
     * The positions of x and y inside each vertex int[].
     */
    public static int xIndex = 0;
    public static int yIndex = 1;
    /**
     * In each Counter, count holds x and offset holds y, both shifted left by 8.
     */
    public Counter[] points = null;
    public int pointCapacity = 400;
    public int segmentCapacity = 400;
    public static int growStep = 200;
    /**
     * Reusable list nodes: nodeCount marks how many are in use during the current fill.
     */
    public Navigation[] nodePool = null;
    public int nodeCount = 0;
    /**
     * For each row, the head of a list of crossings linked through parent and sorted by ascending
     * screenId.
     */
    public Navigation[] columns = null;
    public Counter scratchA = new Counter();
    public Counter scratchB = new Counter();

    private Renderer() { allocate(); }

    private void allocate() {
        points = new Counter[pointCapacity];
        for (int i = 0; i < pointCapacity; i++) {
            points[i] = new Counter();
        }
        nodePool = new Navigation[segmentCapacity];
        for (int i = 0; i < segmentCapacity; i++) nodePool[i] = new Navigation();
    }

    public static synchronized Renderer getInstance() {
        // Rebuilds both pools if either has been set to null.
        if (instance.points == null || instance.nodePool == null) instance.allocate();
        return instance;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
        // A new array sized to the height on every call, with one list head per row.
        columns = new Navigation[h];
    }

    private void drawHorizontalRun(Graphics g, int x1, int x2, int y, boolean useBuffer) {
        if (!useBuffer) g.drawLine(x1, y, x2, y);
        else {
            // The ends are swapped so the run width x2 - x1 is never negative.
            if (x2 < x1) {
                int t = x2; x2 = x1; x1 = t;
            }
            // Writes x2 - x1 pixels from the buffer, so x2 itself is left unpainted; for example,
            // x1 = 5 and x2 = 9 fill pixels 5 to 8. This needs pixelBuffer to be at least that
            // long, and scanFill sizes it to the width.
            g.drawRGB(pixelBuffer, 0, x2 - x1, x1, y, x2 - x1, 1, true);
        }
    }

    public final void drawPolygon(DrawableItem item, Graphics g, int color, boolean drawOutline, boolean useBuffer) {
        if(item == null || g == null || item.rows == null|| item.rows.size() == 0) return;
        // One extra slot holds the closing copy of the first vertex, so 4 rows give 5 points and 4
        // edges.
        int totalPoints = item.rows.size() + 1;
        ensurePoints(totalPoints);
        int idx = 0;
        for (int i = 0; i < item.rows.size(); i++) {
            int[] p = (int[]) item.rows.elementAt(i);
            points[idx].count = p[xIndex] << 8;
            points[idx].offset = p[yIndex] << 8;
            idx++;
        }
        // close the polygon with the first point
        int[] first = (int[]) item.rows.elementAt(0);
        points[idx].count = first[xIndex] << 8;
        points[idx].offset = first[yIndex] << 8;
        fillSpans(totalPoints, g, color, drawOutline, useBuffer);
        // Without the buffer, lines joining consecutive rows are also drawn on top of the fill.
        if (!useBuffer) {
            for (int i = 0; i < item.rows.size() - 1; i++) {
                int[] pa = (int[]) item.rows.elementAt(i);
                int[] pb = (int[]) item.rows.elementAt(i + 1);
                g.drawLine(pa[xIndex], pa[yIndex], pb[xIndex], pb[yIndex]);
            }
        }
    }

    public final void drawLayer(PointLayer layer, Graphics g, boolean useBuffer) {
        if (layer == null || g == null || layer.secondaryPoints == null || layer.tertiaryPoints == null ||
            layer.secondaryPoints.size() == 0 ||
            layer.tertiaryPoints.size() == 0) return;
        // The first edge, the reversed second edge and one closing point; 3 and 3 points give 7
        // points and 6 edges.
        int totalPoints = layer.secondaryPoints.size() + layer.tertiaryPoints.size() + 1;
        ensurePoints(totalPoints);
        int idx = 0;
        for (int i = 0; i < layer.secondaryPoints.size(); i++) {
            int[] p =
            (int[]) layer.secondaryPoints.elementAt(i);
            points[idx].count = p[xIndex] << 8;
            points[idx].offset = p[yIndex] << 8;
            idx++;
        }
        // the second edge is walked backwards so both edges form one outline
        for (int i = layer.tertiaryPoints.size() - 1; i >= 0; i--) {
            int[] p =
            (int[]) layer.tertiaryPoints.elementAt(i);
            points[idx].count = p[xIndex] << 8;
            points[idx].offset = p[yIndex] << 8;
            idx++;
        }
        int[] first = (int[]) layer.secondaryPoints.elementAt(0);
        points[idx].count = first[xIndex] << 8;
        points[idx].offset = first[yIndex] << 8;
        // The fill uses the Graphics' current color. The layer's useBuffer flag lands in the
        // drawOutline parameter and the buffer is always off, so the layer is drawn with drawLine
        // and gets outline runs when useBuffer is true.
        fillSpans(totalPoints, g, g.getColor(), useBuffer, false);
    }

    // inserts x into the sorted list of edge crossings for row y
    private void addSpanPoint(int x, int y) {
        // Crossings on rows outside 0 to height - 1 are dropped.
        if (y < 0 || y >= height) return;
        Navigation node;
        if  (columns[y] == null) {
            node = newNode();
            node.screenId = x;
            columns[y] = node;
            return;
        }
        node = columns[y];
        // A value smaller than the head becomes the new head.
        if (x < node.screenId) {
            Navigation newNode = newNode();
            newNode.screenId = x;
            newNode.parent = node;
            columns[y] = newNode;
            return;
        }
        while (node.parent != null && x > node.parent.screenId) node = node.parent;

        Navigation newNode;
        if (node.parent == null) {
            newNode = newNode();
            newNode.screenId = x;
        } else {
            newNode = newNode();
            newNode.screenId = x;
            newNode.parent = node.parent;
        }
        // In both cases, the new node is linked right after node.
        node.parent = newNode;
    }

    // points are stored in 24.8 fixed point
    private void fillSpans(int totalPoints, Graphics g,
        int color, boolean drawOutline, boolean useBuffer) {
        // Resets every row head and starts handing out pool nodes from the front again.
        clearNodes(columns, 0, height);
        nodeCount = 0;
        for (int i = 0; i < totalPoints - 1; i++) {
            // Orients each edge so scratchA is its upper end, the one with the smaller y.
            if (points[i].offset < points[i + 1].offset) {
                scratchA.count = points[i].count >> 8;
                scratchA.offset = points[i].offset >> 8;
                scratchB.count = points[i + 1].count >> 8;
                scratchB.offset = points[i + 1].offset >> 8;
            } else {
                scratchA.count = points[i + 1].count >> 8;
                scratchA.offset = points[i + 1].offset >> 8;
                scratchB.count = points[i].count >> 8;
                scratchB.offset = points[i].offset >> 8;
            }
            if (drawOutline & !useBuffer) {
                g.drawLine(scratchA.count, scratchA.offset, scratchB.count, scratchB.offset);
            }
            // Horizontal edges add no crossings; the edges on either side supply the span ends.
            if (scratchA.offset == scratchB.offset) continue;
            // Adds the upper end, then one crossing per row down to the lower end but not
            // including it, so a vertex where one edge ends and the next continues downward is
            // counted once.
            addSpanPoint(scratchA.count, scratchA.offset);
            int xFixed = scratchA.count << 8;
            // A fixed-point step in x per row; from (10,0) to (20,10) it is (10 << 8) / 10 = 256,
            // which gives x = 11 to 19 on rows 1 to 9.
            int slopeFixed =
            (scratchB.count - scratchA.count << 8) / (scratchB.offset - scratchA.offset);
            int y = scratchA.offset + 1;
            // Stops at the bottom of the screen; rows above the screen are still walked, and
            // addSpanPoint drops them.
            while (y < height && y < scratchB.offset) {
                xFixed += slopeFixed;
                addSpanPoint(xFixed >> 8, y++);
            }
        }
        scanFill(g, color, drawOutline, useBuffer);
    }

    // fills between pairs of crossings on each row
    private void scanFill(Graphics g,
        int  color, boolean drawOutline, boolean useBuffer) {
        // Fills one row-wide buffer with the color, and drawRGB reuses it for every run.
        if (useBuffer) {
            if (pixelBuffer == null) pixelBuffer = new int[width];
            for (int j = 0; j < pixelBuffer.length; j++) pixelBuffer[j] = color;
        }
        for (int y = 0; y < height; y++) {
            if (columns[y] == null) continue;
            Navigation node = columns[y];
            // A row with a single crossing has no span and draws nothing.
            if (node.parent == null) continue;
            for (;;) {
                // Each node and the node after it form one span; the walk stops once a span starts
                // at or beyond the right edge.
                if (node.parent == null || node.screenId >= width) break;
                else if (node.parent.screenId <= 0) { if ((node = node.parent.parent) == null || node.parent == null) break; }
                else {
                    // Clips the span to the screen; crossings at -5 and 30 with a width of 20 give
                    // the run 0 to 19.
                    int xStart = node.screenId < 0 ? 0 : node.screenId;
                    int xEnd = node.parent.screenId >= width ? width - 1 : node.parent.screenId;
                    if (drawOutline) {
                        // Outline mode paints the row above, a row widened by one pixel on each
                        // side, and the row below.
                        drawHorizontalRun(g, xStart, xEnd, y - 1, useBuffer);
                        drawHorizontalRun(g, xStart - 1, xEnd + 1, y, useBuffer);
                        drawHorizontalRun(g, xStart, xEnd, y + 1, useBuffer);
                    } else drawHorizontalRun(g, xStart, xEnd, y, useBuffer);
                    // Jumps two nodes to the next pair; a last crossing with no partner is
                    // ignored.
                    if ((node = node.parent.parent) == null || node.parent == null) break;
                }
            }
        }
    }

    private void ensurePoints(int size) {
        if (size > pointCapacity) {
            int oldSize = pointCapacity;
            while (size > pointCapacity) pointCapacity += 200;
            Counter[] newPoints = new Counter[pointCapacity];
            System.arraycopy(points, 0, newPoints, 0, oldSize);
            points = newPoints;
            for (int i = oldSize; i < pointCapacity; i++) points[i] = new Counter();
        }
    }

    // clears the range by copying the null entry in doubling blocks
    private static void clearNodes(Navigation[] list, int startIdx, int targetLen) {
        // Nulls targetLen entries from startIdx by copying the null already set in blocks that
        // double each time: 1, 2, 4, then the rest. With a height of 5, the blocks are 1, 2, 4 and
        // 5. This needs a height of at least 1.
        list[startIdx] = null;
        for (int copied = 1; copied < targetLen;) {
            int toCopy = Math.min(copied + copied, targetLen);
            System.arraycopy(list, startIdx, list, startIdx + copied, toCopy - copied);
            copied = toCopy;
        }
    }

    private Navigation newNode() {
        // Grows the pool by growStep, keeps the nodes already handed out and creates new ones for
        // the added slots.
        if (nodeCount >= segmentCapacity) {
            Navigation[] nodePoolNew = new Navigation[segmentCapacity + growStep];
            System.arraycopy(nodePool, 0, nodePoolNew, 0, segmentCapacity);
            for (int i = segmentCapacity; i < segmentCapacity + growStep; i++) nodePoolNew[i] = new Navigation();
            segmentCapacity += growStep;
            nodePool = nodePoolNew;
        }
        // Each node handed out is reset, because it may still hold links from an earlier fill.
        nodePool[nodeCount].screenId = 0;
        nodePool[nodeCount].parent = null;
        return nodePool[nodeCount++];
    }
}
