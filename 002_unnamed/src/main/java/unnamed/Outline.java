/*
 * Builds a four-cornered map outline and turns its edges into per-row tile spans held as
 * IndexRanges. The outline is either a rectangle around a point or a view trapezoid derived from a
 * MapTransform's zoom, tilt, heading and field of view. The corner ring in vertices then serves as
 * a clipping region: clipPolygon, clipPolyline and splitPath cut shapes against each edge with the
 * in-place segment clipper, and isOutside tests single points by edge side. clipPolyline and
 * splitPath both clear the shared segments field on entry, so calls on one instance must not
 * overlap. Points kept by clipPolyline, splitPath and addOffsetOutlines come from ObjectPool.
 */
package unnamed;

import java.util.Vector;

/**
 * vertices is the clipping ring, while drawVerts and ptrVerts are the rings behind leftPath and
 * rightPath. In each corner, element 1 is the axis that transformVertices offsets by originY and
 * element 0 the axis it offsets by originX.
 */
final public class Outline { public long originX, originY; public int vertices[][] = new int[4][2], drawVerts[][] = new int[4][2], ptrVerts[][] = new int[4][2]; public IndexRange leftPath, rightPath; public Vector currentRun = new Vector(), segments = new Vector();
  /**
   * Rectangle outline. Without RenderSettings.enabled, the corners sit ew and eh from (cx, cy): ew
   * takes pw through the 8192/scaleFactor scale, and both are scaled by
   * blockSizes[tilt]/defaultDelay and halved. Otherwise a rectangle padded by 5 on either side of
   * pw and by 10 beyond ph is mapped corner by corner through Projection.toCell. Only leftPath is
   * built here, so rightPath stays null.
   */
  public Outline(int cx, int cy, int pw, int ph, int tilt) { if (!RenderSettings.enabled) { int ew = (int) ((pw << 13) / Projection.state.scaleFactor) * RenderSettings.blockSizes[tilt] / RenderSettings.defaultDelay >> 1, eh = ph * RenderSettings.blockSizes[tilt] / RenderSettings.defaultDelay >> 1; drawVerts[0][1] = vertices[0][1] = cy - ew; drawVerts[0][0] = vertices[0][0] = cx - eh; drawVerts[1][1] = vertices[1][1] = cy + ew; drawVerts[1][0] = vertices[1][0] = cx - eh; drawVerts[2][1] = vertices[2][1] = cy + ew; drawVerts[2][0] = vertices[2][0] = cx + eh; drawVerts[3][1] = vertices[3][1] = cy - ew; drawVerts[3][0] = vertices[3][0] = cx + eh; } else { vertices = new int[][] { { -5, 0 }, { pw + 5, 0 }, { pw + 5, ph + 10 }, { -5, ph + 10 } }; for (int vi = 0; vi < 4; vi++) Projection.toCell(vertices[vi], tilt, pw, ph, vertices[vi]); drawVerts[0][1] = vertices[0][1]; drawVerts[0][0] = vertices[0][0]; drawVerts[1][1] = vertices[1][1]; drawVerts[1][0] = vertices[1][0]; drawVerts[2][1] = vertices[2][1]; drawVerts[2][0] = vertices[2][0]; drawVerts[3][1] = vertices[3][1]; drawVerts[3][0] = vertices[3][0]; } leftPath = buildSpans(drawVerts, tilt, RenderSettings.blockSizes[tilt], RenderSettings.enabled); if (RenderSettings.enabled) leftPath.geodetic = true; }
  public Outline(MapTransform transform, int fov, int tilt, int blockPx, int tilt2) {
    // updateTrig runs before any of the transform's tilt or heading sine and cosine fields are
    // read below.
    transform.updateTrig();
    long cosUpper = MapTransform.cosine(transform.tilt - fov); long sinUpper = MapTransform.sine(transform.tilt - fov);
    // The lower ray angle is capped at 89: tilt 60 with fov 40 would give 100, which becomes 89.
    int upperAngle = transform.tilt + fov; if (upperAngle > 89) upperAngle = 89;
    long cosLower = MapTransform.cosine(upperAngle); long sinLower = MapTransform.sine(upperAngle);
    long cosHalfFov = MapTransform.cosine(fov); long sinHalfFov = MapTransform.sine(fov);
    // Ground distances are zoom times cosine over sine of the center ray and of the lower ray; the
    // long cast makes the first product long-valued.
    long upperNear = (long) transform.zoom * transform.cosTilt / transform.sinTilt; long lowerNear = transform.zoom * cosLower / sinLower;
    // sliceHeight is taken before upperFar is halved, so the halving for a positive upper angle
    // only changes nearHeight.
    long upperFar = transform.zoom * cosUpper / sinUpper; long sliceHeight = ByteUtil.hypot((int) upperFar, transform.zoom); if (transform.tilt - fov > 0) upperFar /= 2;
    int nearHeight = (int) (upperNear - upperFar) + 1; int nearHalfW = (int) (sliceHeight * cosHalfFov / sinHalfFov) + 1;
    int farHeight = (int) (lowerNear - upperNear) + 1; long shTmp2 = (long) transform.zoom * transform.cosTilt * transform.cosHeading / transform.sinTilt;
    // originX and originY are the map position moved back along the heading: the X shift goes
    // through fromFixed and the Y shift through scaleFactor, the same per-axis scaling
    // transformVertices applies.
    long shiftX = MapTransform.fromFixed(shTmp2); long shiftY = (long) transform.zoom * transform.cosTilt * transform.sinHeading / transform.sinTilt / transform.scaleFactor;
    originX = transform.mapX - shiftX; originY = transform.mapY - shiftY;
    // hf0, the far half-width of vertices, uses the lower ray distance lowerNear in place of
    // upperFar.
    long sliceHeightShort = ByteUtil.hypot((int) lowerNear, transform.zoom); int hf0; hf0 = (int) (sliceHeightShort * cosHalfFov / sinHalfFov) + 1;
    // With Projection.enabled the trapezoid becomes a rectangle. Both half-widths come from
    // Offset.defaultWidth and both heights from Offset.defaultHeight, each scaled by
    // scaleLevels[tilt2]/scaleWeights[tilt2] and halved. The height is then multiplied by 8192 and
    // divided by sinTilt.
    if (Projection.enabled) { nearHalfW = hf0 = (Offset.defaultWidth * Projection.scaleLevels[tilt2] / Projection.scaleWeights[tilt2] / 2); int ln = (Offset.defaultHeight * Projection.scaleLevels[tilt2] / Projection.scaleWeights[tilt2] / 2); nearHeight = farHeight = (ln << 13) / transform.sinTilt; }
    // The ring crosses the far edge at -farHeight with half-width hf0, then the near edge at
    // +nearHeight with half-width nearHalfW. It is taken before the cap below, so the clipping
    // ring can reach further than the drawn ring.
    vertices[0][0] = hf0; vertices[0][1] = -farHeight; vertices[1][0] = -hf0; vertices[1][1] = -farHeight; vertices[2][0] = -nearHalfW; vertices[2][1] = nearHeight; vertices[3][0] = nearHalfW; vertices[3][1] = nearHeight; transformVertices(vertices, transform);
    // the drawn area reaches at most twice the near height beyond the center
    if (farHeight > 2 * nearHeight) { farHeight = 2 * nearHeight; lowerNear = upperNear + farHeight; }
    // The drawn far half-width is recomputed from the possibly capped lowerNear.
    int lf0; long bwLen; lf0 = (int) ((bwLen = ByteUtil.hypot((int) lowerNear, transform.zoom)) * cosHalfFov / sinHalfFov) + 1;
    // The Projection.enabled override is repeated because the line above replaced lf0.
    if (Projection.enabled) { nearHalfW = lf0 = (Offset.defaultWidth * Projection.scaleLevels[tilt2] / Projection.scaleWeights[tilt2] / 2); int ln = (Offset.defaultHeight * Projection.scaleLevels[tilt2] / Projection.scaleWeights[tilt2] / 2); nearHeight = farHeight = (ln << 13) / transform.sinTilt; }
    // drawVerts has the same layout as vertices but with the capped far edge, and leftPath is
    // built from it.
    drawVerts[0][0] = lf0; drawVerts[0][1] = -farHeight; drawVerts[1][0] = -lf0; drawVerts[1][1] = -farHeight; drawVerts[2][0] = -nearHalfW; drawVerts[2][1] = nearHeight; drawVerts[3][0] = nearHalfW; drawVerts[3][1] = nearHeight; transformVertices(drawVerts, transform);
    // hbwLen is nearHalfW + (lf0 - nearHalfW) * totalH / totalH, which comes back to lf0:
    // nearHalfW 100, lf0 160 and totalH 300 give 100 + 60 = 160. In projection mode hbwLen is
    // nearHalfW, so ptrVerts is a rectangle. rightPath is built from ptrVerts with the same tilt
    // and block size.
    leftPath = buildSpans(drawVerts, tilt, blockPx, false); int totalH = farHeight + nearHeight; int hbwLen = nearHalfW + (lf0 - nearHalfW) * (totalH + 0) / totalH; if (Projection.enabled) hbwLen = nearHalfW; ptrVerts[0][0] = hbwLen; ptrVerts[0][1] = -(farHeight + 0); ptrVerts[1][0] = -hbwLen; ptrVerts[1][1] = -(farHeight + 0); ptrVerts[2][0] = -nearHalfW; ptrVerts[2][1] = nearHeight; ptrVerts[3][0] = nearHalfW; ptrVerts[3][1] = nearHeight; transformVertices(ptrVerts, transform); rightPath = buildSpans(ptrVerts, tilt, blockPx, false);
  }
  // Rotates each vertex by the heading and moves it to the map origin.
  private void transformVertices(int ring[][], MapTransform t) {
    // Each vertex is overwritten in place, with element 1 read as x and element 0 as y.
    for (int vi = 0; vi < ring.length; vi++) {
      int x = ring[vi][1];
      int y = ring[vi][0];
      int rotY = x * t.sinHeading - y * t.cosHeading;
      int rotX = x * t.cosHeading + y * t.sinHeading;
      // The heading products are brought back to map units, rotX through fromFixed and rotY
      // through scaleFactor, matching how originX and originY were shifted.
      rotX = (int) MapTransform.fromFixed((long) rotX); rotY = (int) (rotY / t.scaleFactor);
      ring[vi][1] = (int) (originY + rotY);
      ring[vi][0] = (int) (originX + rotX);
    }
  }
  /**
   * Walks the closed ring edge by edge, the last edge wrapping back to vertex 0, and collects
   * every tile touched into one span list sorted by row.
   */
  public static IndexRange buildSpans(int[][] vertices, int tilt, int blockSize, boolean outline) { Vector path = new Vector(); for (int i = 0; i < vertices.length; i++) { int A[] = vertices[i], B[] = vertices[(i == vertices.length - 1) ? 0 : (i + 1)]; subdivide(A, B, tilt, path, 0, blockSize, outline); } return new IndexRange(path, tilt, blockSize); }
  // Walks the edge from A to B, halving it until both ends lie in the same or neighbouring tiles.
  private static void subdivide(int A[], int B[], int tilt, Vector path, int depth, int blockSize, boolean outline) {
    int a[] = new int[2], b[] = new int[2];
    // With outline, each coordinate goes through pixelToTile at tilt; otherwise tileIndexOf works
    // from blockSize.
    if (outline) { a[1] = MercatorMath.pixelToTile(A[1], tilt); a[0] = MercatorMath.pixelToTile(A[0], tilt); b[1] = MercatorMath.pixelToTile(B[1], tilt); b[0] = MercatorMath.pixelToTile(B[0], tilt); } else { a = GridTile.tileIndexOf(A[0], A[1], blockSize); b = GridTile.tileIndexOf(B[0], B[1], blockSize); }
    // Ends in the same tile are recorded once. For neighbouring tiles, diagonals included, both
    // are recorded. A diagonal step also takes the shared corner pixel (in outline mode
    // tileToPixel less half of blockSize shifted by tilt) so split can add the side tile the edge
    // crosses, with the end of smaller element 1 passed first. Farther apart, the edge is cut at
    // its floored midpoint and both halves recurse, so long edges end in tile-to-tile steps.
    if (a[1] == b[1] && a[0] == b[0]) segi(a, path); else if (Math.abs(b[1] - a[1]) <= 1 && Math.abs(b[0] - a[0]) <= 1) { segi(a, path); segi(b, path); if (a[1] != b[1] && a[0] != b[0]) { int[] corner = new int[2]; if (!outline) corner = GridTile.tileOrigin(Math.max(a[0], b[0]), Math.max(a[1], b[1]), blockSize); else { corner[0] = MercatorMath.tileToPixel(Math.max(a[0], b[0]), tilt); corner[1] = MercatorMath.tileToPixel(Math.max(a[1], b[1]), tilt); corner[0] -= blockSize << tilt >> 1; corner[1] -= blockSize << tilt >> 1; } if (a[1] < b[1]) split(A, B, corner, a, b, path); else split(B, A, corner, b, a, path); } }
    else { int[] C = new int[2]; C[1] = A[1] + B[1] >> 1; C[0] = A[0] + B[0] >> 1; subdivide(A, C, tilt, path, depth + 1, blockSize, outline); subdivide(C, B, tilt, path, depth + 1, blockSize, outline); }
  }
  // For a diagonal step, adds the tile the edge passes through beside the shared corner.
  private static void split(int[] a, int[] b, int[] vertex, int[] start, int[] end, Vector path) {
    // The sign tells on which side of the edge from a to b the shared corner lies.
    long cross = adiff(a, b, vertex);
    // The sign is flipped when the step goes toward smaller element 0, so one sign rule covers
    // both diagonal directions.
    if (start[0] > end[0]) cross = -cross;
    // Positive adds the tile at column start and row end, negative the tile at column end and row
    // start. Zero means the edge runs through the corner itself, and no extra tile is added.
    if (cross > 0) { int[] p; (p = new int[2])[1] = end[1]; p[0] = start[0]; segi(p, path); }
    else if (cross < 0) { int[] p; (p = new int[2])[1] = start[1]; p[0] = end[0]; segi(p, path); }
  }
  /**
   * Cross product of o→a and o→b, with element 1 as the first component and long math so that int
   * coordinates cannot overflow. For o at (0,0), a with element 1 = 1 and b with element 0 = 1,
   * the result is 1*1 - 0*0 = 1. Zero or positive is the inner side for isOutside and intersect.
   */
  private static long adiff(int[] o, int[] a, int[] b) {
    long dx1 = (long) a[1] - o[1]; long dy1 = a[0] - o[0]; long dx2 = (long) b[1] - o[1]; long dy2 = b[0] - o[0];
    return dx1 * dy2 - dx2 * dy1;
  }
  // Spans are kept sorted by row as {row, minColumn, maxColumn}.
  private static void segi(int[] point, Vector path) { int i; for (i = 0; i < path.size(); i++) { int[] s; if ((s = (int[]) path.elementAt(i))[0] == point[1]) { if (point[0] < s[1]) s[1] = point[0]; if (point[0] > s[2]) s[2] = point[0]; break; } if (s[0] > point[1]) { path.insertElementAt(new int[] { point[1], point[0], point[0] }, i); break; } } if (i == path.size()) path.addElement(new int[] { point[1], point[0], point[0] }); }
  public final Vector clipToBounds(MenuEntry path, int vpX, int vpY, byte inner) {
    // path.children is clipped only when it holds at least three points. With fewer, it is
    // replaced by an empty Vector, and clipping the empty polygon returns an empty Vector.
    Vector currentPoly; if (path.children != null && path.children.size() >= 3) currentPoly = path.children; else { path.children = new Vector(); currentPoly = new Vector(); }
    return clipPolygon(currentPoly);
  }
  // Clips a copy of the polygon against each edge of the outline in turn.
  private Vector clipPolygon(Vector poly) {
    Vector result = new Vector(), current;
    // Points are copied so clipping never alters the caller's polygon.
    for (int i = 0, C = poly.size(); i < C; i++) { int[] pt = new int[2], p = (int[]) poly.elementAt(i); pt[1] = p[1]; pt[0] = p[0]; result.addElement(pt); }
    // last holds the most recently added end; a kept segment skips its start when it equals last,
    // so joined segments share one point.
    int[] last = null; current = result;
    for (int k = 0; k < vertices.length; k++) {
      int[] e1 = vertices[k], e2 = vertices[(k == vertices.length - 1) ? 0 : (k + 1)];
      // Each outline edge clips the output of the previous edge.
      Vector input = current; current = new Vector();
      for (int i = 0; i < input.size(); i++) {
        int[] ip = (int[]) input.elementAt(i), next = (int[]) input.elementAt((i == input.size() - 1) ? 0 : (i + 1));
        // Fresh copies are passed because intersect moves a crossing end onto the edge; segments
        // fully outside are dropped.
        int[] p2 = { ip[0], ip[1] }, p1 = { next[0], next[1] }; if (!intersect(p2, p1, e1, e2)) { if ((last == null) || ((last[0] != p2[0] || last[1] != p2[1]))) current.addElement(p2); current.addElement(p1); last = p1; }
      }
    }
    return current;
  }
  /**
   * Copies the point into a pooled array, converting it with MercatorMath when RenderSettings is
   * enabled but Projection is not ready. Reports outside as soon as any ring edge gives a negative
   * cross product, so a point on an edge counts as inside.
   */
  public final boolean isOutside(int[] point) { int[] internal; (internal = ObjectPool.obtainPoint())[0] = point[0]; internal[1] = point[1]; if (!Projection.ready && RenderSettings.enabled) MercatorMath.convertPoint(point, internal); for (int i = 0; i < vertices.length; i++) { if (adiff(vertices[i], vertices[(i == vertices.length - 1) ? 0 : (i + 1)], internal) < 0) return true; } return false; }
  // Adds, for every point of the center line, its offset points on both sides.
  public static void addOffsetOutlines(Vector center, int offset, Vector points) {
    // Needs at least two points, since each offset direction comes from a neighbour.
    if (center.size() < 2) return;
    // End points use their single neighbour and inner points both. When the +offset point is
    // found, it is added followed by the -offset point; otherwise releasePoint is called and
    // nothing is added for that center point.
    for (int i = 0; i < center.size(); i++) { int[] p1 = (i == 0) ? null : (int[]) center.elementAt(i - 1); int[] p3 = (i == center.size() - 1) ? null : (int[]) center.elementAt(i + 1); int[] p2 = (int[]) center.elementAt(i); int[] O = ObjectPool.obtainPoint(); if (findOffsetPoint(p1, p2, p3, offset, true, O)) { points.addElement(O); O = ObjectPool.obtainPoint(); findOffsetPoint(p1, p2, p3, -offset, true, O); points.addElement(O); } else ObjectPool.releasePoint(); }
  }
  public final Vector clipPolyline(Polyline polyline) {
    // A null polyline yields null. coords is flat, with point i at 2i and 2i+1.
    if (polyline == null) return null; segments.removeAllElements(); int count = polyline.pointCount(); int[] coords = polyline.coords;
    int[] cpa = ObjectPool.obtainPoint(), cpb = ObjectPool.obtainPoint(), pa = ObjectPool.obtainPoint(), pb = ObjectPool.obtainPoint();
    // A segment wholly outside any edge is skipped. intersect clips pa and pb in place, and those
    // clipped values are stored only when no conversion ran, since pa and pb then alias cpa and
    // cpb. After conversion the stored points are the unconverted cpa and cpb. No kept segment
    // gives null.
    for (int i = 0; i < count - 1; i++) { cpa[0] = coords[i * 2]; cpa[1] = coords[i * 2 + 1]; cpb[0] = coords[(i + 1) * 2]; cpb[1] = coords[(i + 1) * 2 + 1]; if (!Projection.ready && RenderSettings.enabled) { MercatorMath.convertPoint(cpa, pa); MercatorMath.convertPoint(cpb, pb); } else { pa = cpa; pb = cpb; } if (intersect(pa, pb, vertices)) continue; int[] currpt = ObjectPool.obtainPoint(), nextpt = ObjectPool.obtainPoint(); currpt[0] = cpa[0]; currpt[1] = cpa[1]; nextpt[0] = cpb[0]; nextpt[1] = cpb[1]; segments.addElement(currpt); segments.addElement(nextpt); } if (segments.size() < 2) return null; return smartpointer(segments);
  }
  public final void splitPath(MenuEntry loop, Vector points) {
    // Nothing happens for a null loop or for fewer than two children.
    if (loop == null) return; if (loop.children == null) return; if (loop.children.size() < 2) return; segments.removeAllElements(); int count = loop.children.size();
    // Pooled copies of each segment not wholly outside are kept, clipped in place, and both copies
    // of a dropped segment are released. A new run starts whenever a kept segment does not begin
    // where the previous one ended: A-B, B-C, D-E give runs A,B,C and D,E.
    for (int i = 0; i < count - 1; i++) { int[] cpa = ObjectPool.obtainPoint(), cpb = ObjectPool.obtainPoint(); int[] A = (int[]) loop.children.elementAt(i), B = (int[]) loop.children.elementAt(i + 1); cpa[1] = A[1]; cpa[0] = A[0]; cpb[1] = B[1]; cpb[0] = B[0]; if (!(intersect(cpa, cpb, vertices))) { segments.addElement(cpa); segments.addElement(cpb); } else { ObjectPool.releasePoint(); ObjectPool.releasePoint(); } } if (segments.size() < 2) return; currentRun.removeAllElements(); currentRun.addElement(segments.elementAt(0)); int i = 2; int[] current, prev = (int[]) segments.elementAt(1); currentRun.addElement(prev);
    // Each finished run is copied into a node from obtainNode, sized to the run, and appended to
    // points before the shared currentRun is cleared.
    while (i + 1 < segments.size()) { if ((current = (int[]) segments.elementAt(i))[0] != prev[0] || current[1] != prev[1]) { MenuEntry part = ObjectPool.obtainNode(loop, currentRun.size()); for (int j = 0; j < currentRun.size(); j++) part.children.addElement(currentRun.elementAt(j)); points.addElement(part); currentRun.removeAllElements(); currentRun.addElement(current); } prev = (int[]) segments.elementAt(i + 1); currentRun.addElement(prev); i += 2; } if (currentRun.size() > 0) { MenuEntry part = ObjectPool.obtainNode(loop, currentRun.size()); for (i = 0; i < currentRun.size(); i++) part.children.addElement(currentRun.elementAt(i)); points.addElement(part); }
  }
  // Joins consecutive segments that share an end point into runs.
  private static Vector smartpointer(Vector line) {
    // Needs at least two entries; clipPolyline returns null before calling with fewer.
    Vector result = new Vector(); Vector current = new Vector(); result.addElement(current); current.addElement(line.elementAt(0)); int[] prev = (int[]) line.elementAt(1); current.addElement(prev);
    // Same run grouping as splitPath, but it returns a Vector of point Vectors.
    for (int i = 2; i + 1 < line.size(); i += 2) { int[] next; if ((next = (int[]) line.elementAt(i))[0] != prev[0] || next[1] != prev[1]) { current = new Vector(); result.addElement(current); current.addElement(next); } prev = (int[]) line.elementAt(i + 1); current.addElement(prev); } return result;
  }
  /**
   * Edges are tried in order, and the first one with the segment wholly outside returns true;
   * earlier edges may already have cut pa and pb.
   */
  private boolean intersect(int[] pa, int[] pb, int[][] vertices) { for (int i = 0; i < vertices.length; i++) { int[] cpc = vertices[i], cpd = vertices[(i == vertices.length - 1) ? 0 : (i + 1)]; if (intersect(pa, pb, cpc, cpd)) return true; } return false; }
  // Returns true when the segment lies outside the edge; a crossing segment is cut back to the edge in place.
  private static boolean intersect(int[] pa, int[] pb, int[] pc, int[] pd) {
    // cp1 and cp2 give the sides of pa and pb relative to the edge from pc to pd, and a negative
    // value is outside.
    long cp1 = adiff(pc, pd, pa); long cp2 = adiff(pc, pd, pb);
    if (cp1 < 0 && cp2 < 0) return true; if (cp1 >= 0 && cp2 >= 0) return false;
    // A mixed pair where one end lies exactly on the edge is dropped as well.
    if (cp1 == 0 || cp2 == 0) return true;
    long denom; if ((denom = cp1 - cp2) == 0) return true;
    // The crossing is pa plus cp1/denom of the way to pb: cp1 -2, cp2 6, pa 0 and pb 40 on one
    // axis give 0 + (-2*40)/(-8) = 10. It replaces whichever end was outside.
    int varL1X = (int) (pa[1] + cp1 * (pb[1] - pa[1]) / denom); int varL1Y = (int) (pa[0] + cp1 * (pb[0] - pa[0]) / denom);
    if (cp1 < 0) { pa[1] = varL1X; pa[0] = varL1Y; } else { pb[1] = varL1X; pb[0] = varL1Y; } return false;
  }
  /**
   * Divides by 100 and rounds, undoing the 100x scaling in findOffsetPoint. Positive values round
   * up only above a remainder of 50 (250 to 2, 251 to 3). Zero and negatives move away from zero
   * from a remainder of 50 (-249 to -2, -250 to -3).
   */
  private static int rnd(long a) { if (a > 0) if (Math.abs(a) % 100 <= 50) return (int) (a / 100); else return (int) (a / 100) + 1; else if (Math.abs(a) % 100 < 50) return (int) (a / 100); else return (int) (a / 100) - 1; }
  // Computes the point at the given offset beside currentPoint, perpendicular to the line through its neighbours.
  private static boolean findOffsetPoint(int[] prevPoint, int[] currentPoint, int[] nextPoint, long offset, boolean x, int[] point) {
    if (prevPoint == null) {
      // Start point: the direction toward the next point, with element 1 scaled by
      // 8192/scaleFactor and element 0 left unscaled, then both taken times 100 for precision
      // before rnd.
      int fdy1 = (nextPoint[1] - currentPoint[1]) * 8192 / (int) Projection.state.scaleFactor; int fdx1 = nextPoint[0] - currentPoint[0];
      int ndy1 = fdy1 * 100, ndx1 = fdx1 * 100;
      // A zero-length first segment gives no point.
      int flength1 = ByteUtil.hypot(ndy1, ndx1); if (flength1 == 0) return false;
      // With x set, the point also moves back along the line by |offset|, so the outline reaches
      // past the start as far as it lies beside it.
      int totalOffset = 0; if (x) totalOffset = (int) Math.abs(offset);
      int u1 = rnd((totalOffset * ndy1 + offset * ndx1) * 100L / flength1), u2 = rnd((totalOffset * ndx1 - offset * ndy1) * 100L / flength1);
      point[1] = currentPoint[1] - u1; point[0] = currentPoint[0] - u2;
    } else if (nextPoint == null) {
      // End point: the same construction using the direction from the previous point, reaching
      // forward past the end by |offset|.
      int fdy1 = (currentPoint[1] - prevPoint[1]) * 8192 / (int) Projection.state.scaleFactor; int fdx1 = currentPoint[0] - prevPoint[0];
      int ndy1 = fdy1 * 100, ndx1 = fdx1 * 100;
      int flength1 = ByteUtil.hypot(ndy1, ndx1); if (flength1 == 0) return false;
      int totalOffset = 0; if (x) totalOffset = (int) Math.abs(offset);
      int u1 = rnd((totalOffset * ndy1 - offset * ndx1) * 100L / flength1), u2 = rnd((totalOffset * ndx1 + offset * ndy1) * 100L / flength1);
      point[1] = currentPoint[1] + u1; point[0] = currentPoint[0] + u2;
    } else {
      int fdy1 = (currentPoint[1] - prevPoint[1]) * 8192 / (int) Projection.state.scaleFactor; int fdx1 = currentPoint[0] - prevPoint[0];
      int fdy2 = (nextPoint[1] - currentPoint[1]) * 8192 / (int) Projection.state.scaleFactor; int fdx2 = nextPoint[0] - currentPoint[0];
      int ndy1 = fdy1 * 100, ndx1 = fdx1 * 100, ndy2 = fdy2 * 100, ndx2 = fdx2 * 100;
      // denom is the cross product of the two directions, and zero means they are parallel.
      int denom = ndy2 * ndx1 - ndy1 * ndx2;
      int flength1 = ByteUtil.hypot(ndy1, ndx1);
      if (denom == 0) {
        if (flength1 == 0) return false;
        // Parallel neighbours get a straight sideways offset from the first direction, as at the
        // ends but without the extension.
        int u1 = rnd(offset * ndx1 * 100L / flength1), u2 = rnd(offset * ndy1 * 100L / flength1);
        point[1] = currentPoint[1] - u1; point[0] = currentPoint[0] + u2;
      } else {
        int flength2 = ByteUtil.hypot(ndy2, ndx2);
        // The offset from the corner satisfies both offset lines at once, the miter point; the
        // 100L scaling and rnd leave it in map units.
        int u1 = rnd(offset * (ndy1 * flength2 - ndy2 * flength1) * 100L / denom), u2 = rnd(offset * (ndx1 * flength2 - ndx2 * flength1) * 100L / denom);
        // Corners whose miter exceeds 20 times the offset are rejected: offset 10 allows at most
        // 200.
        if (ByteUtil.hypot(u1, u2) > Math.abs(20L * offset)) return false;
        point[1] = currentPoint[1] + u1; point[0] = currentPoint[0] + u2;
      }
    } return true;
  }
}
