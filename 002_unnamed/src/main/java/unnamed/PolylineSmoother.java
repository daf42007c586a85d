/*
 * Builds a closed outline of int[2] points around the place where a polyline meets the next
 * polyline of another group. smoothPath flattens the segments of every satellite run into one
 * ordered list. smoothSegment finds the given polyline there, moves forward past followers in the
 * same group, and assembles a centre line from a point before the junction, the junction and
 * points along the next polyline. That line is trimmed, offset to both sides through
 * StyledPolyline.computeOffsets and freed of fold-overs. It is then stitched into one ring: left
 * side, outer tip around a terminal point, then the right side reversed.
 */
package unnamed;

import java.util.Vector;

public final class PolylineSmoother {
  public static Vector smoothPath(Polyline polyline, PathSet pathSet, OverlayPainter painter, int scale, int offset, long limit) {
    // Returns null unless both inputs exist, the polyline has at least two points and its groupId
    // is set; null runs and null segment arrays are skipped.
    if (polyline != null && pathSet != null && polyline.pointCount() > 1 && polyline.groupId != null) {
      Vector nodes = new Vector();
      for (int i = 0; i < pathSet.getSatelliteCount(); i++) {
        PathRun pr = pathSet.getSatellite(i);
        if (pr != null && pr.segments != null) {
          for (int j = 0; j < pr.segments.length; j++) {
            nodes.addElement(pr.segments[j]);
          }
        }
      }
      return smoothSegment(polyline, nodes, painter, scale, offset, limit, 0);
    }
    return null;
  }

  // Builds the outline around the junction between the given polyline and the next one of another group.
  private static Vector smoothSegment(Polyline polyline, Vector nodes, OverlayPainter painter, int scale, int offset, long limit, int startNode) {
    Vector vector = new Vector();
    for (int i = startNode; i < nodes.size(); i++) {
      Object current = nodes.elementAt(i);
      // Matching is by object identity, and the last list position is skipped because it has no
      // successor.
      if (current != polyline || i >= nodes.size() - 1) { continue; }
      Polyline next = (Polyline)nodes.elementAt(i + 1);
      if (next.pointCount() <= 1) { continue; }
      // Group ids match when they are the same reference or equal values. The search then restarts
      // from the follower, so the outline is built at the end of a run of same-group polylines.
      if (polyline.groupId == next.groupId || (next.groupId != null && polyline.groupId.intValue() == next.groupId.intValue())) {
        return smoothSegment(next, nodes, painter, scale, offset, limit, i + 1);
      }
      int[] black = null;
      int[] white = null;
      // The lead-in point is the third-last point of a polyline with three or more points. With
      // two points, it is the midpoint of the previous same-named polyline's last segment, for
      // example (10,20) and (30,40) give (20,30). Otherwise it is the polyline's first point.
      if (polyline.pointCount() > 2) {
        black = new int[2];
        black[0] = polyline.getX(polyline.pointCount() - 3);
        black[1] = polyline.getY(polyline.pointCount() - 3);
      } else if (i != 0) {
        Polyline prev = (Polyline)nodes.elementAt(i - 1);
        if (prev.pointCount() > 1 && polyline.name.equals(prev.name)) {
          black = new int[2];
          black[0] = prev.getX(prev.pointCount() - 2) + prev.getX(prev.pointCount() - 1) >> 1;
          black[1] = prev.getY(prev.pointCount() - 2) + prev.getY(prev.pointCount() - 1) >> 1;
        } else {
          black = new int[2];
          black[0] = polyline.getX(0);
          black[1] = polyline.getY(0);
        }
      } else {
        black = new int[2];
        black[0] = polyline.getX(0);
        black[1] = polyline.getY(0);
      }
      white = new int[]{next.getX(0), next.getY(0)};
      int maxDist = 80;
      // Halves the gap until the lead-in point is within 80 of the junction; a gap of 200 becomes
      // 100, then 50.
      pullTowardEnd(black, white, maxDist);
      vector.addElement(black);
      vector.addElement(white);
      // The junction goes in twice; consecutive duplicates are only removed after the inner
      // offsets are computed.
      vector.addElement(white);
      int[] last = { next.getX(next.pointCount() - 1), next.getY(next.pointCount() - 1) };
      int lastDist = ByteUtil.distance(last[0] - white[0], last[1] - white[1]);
      // If the next polyline ends within 80 of the junction, all its points follow, with its last
      // point repeated, plus the second point of the polyline after it when that has two or more
      // points. Otherwise only the next polyline's second point is added, pulled within 60 of the
      // junction.
      if (lastDist <= maxDist) {
        for (int j = 1; j < next.pointCount(); j++) {
          vector.addElement(new int[]{ next.getX(j), next.getY(j) });
        }
        vector.addElement(last);
        if (i + 2 < nodes.size()) {
          Polyline nextNext = (Polyline)nodes.elementAt(i + 2);
          if (nextNext.pointCount() > 1) {
            int[] peek = { nextNext.getX(1), nextNext.getY(1) };
            vector.addElement(peek);
          }
        }
      } else {
        int[] peek2 = { next.getX(1), next.getY(1) };
        int dist2 = 60;
        pullTowardEnd(peek2, white, dist2);
        vector.addElement(peek2);
      }
      int[] lastPt = (int[])vector.lastElement();
      boolean trimming = true;
      // While at least five points remain, entries equal to the final point just before it are
      // dropped, so [A, L, L] ends as [A, L].
      while (trimming) {
        trimming = false;
        int sz = vector.size();
        if (sz - 2 < 0) { break; }
        if (vector.size() < 5) { break; }
        int[] prev2 = (int[])vector.elementAt(sz - 2);
        if (lastPt[0] != prev2[0] || lastPt[1] != prev2[1]) { break; }
        vector.removeElementAt(vector.size() - 2);
        trimming = true;
      }
      int[] terminal = null;
      int lastX = ((int[])vector.lastElement())[0];
      int lastY = ((int[])vector.lastElement())[1];
      int idx = vector.size() - 2;
      int refX = ((int[])vector.elementAt(idx))[0];
      int refY = ((int[])vector.elementAt(idx))[1];
      int rIdx = idx - 1;
      // walk back past points equal to the last one to find the final direction
      while (lastX == refX && lastY == refY && rIdx >= 0) {
        refX = ((int[])vector.elementAt(rIdx))[0];
        refY = ((int[])vector.elementAt(rIdx))[1];
        rIdx--;
      }
      int dx = lastX - refX;
      int dy = lastY - refY;
      int absDist = ByteUtil.distance(dx, dy);
      // Distances over 150 become 60, so the extension grows to half the real gap; for a gap of
      // 200 it is 100.
      if (absDist > 150) { absDist = 60; }
      // Zero happens when every earlier point equals the last one, and then the terminal stays on
      // it.
      if (absDist == 0) {
        terminal = new int[2];
        terminal[0] = lastX;
        terminal[1] = lastY;
      } else {
        int offRight = 30;
        terminal = new int[2];
        // Extends the last point by 30 along the final direction: dx=40, dy=30 gives absDist 50
        // and an offset of (24, 18).
        terminal[0] = (offRight * dx + lastX * absDist) / absDist;
        terminal[1] = (offRight * dy + lastY * absDist) / absDist;
      }
      if (vector.size() > 4) {
        trimEnds(vector, terminal);
      }
      Vector leftSide = new Vector();
      Vector rightSide = new Vector();
      int faceOffset = 20;
      // The inner sides lie 20 from the centre line, and each side is straightened with opposite
      // bias.
      StyledPolyline.computeOffsets(vector, faceOffset, leftSide, rightSide);
      fixZigzag(leftSide, true);
      fixZigzag(rightSide, false);
      // Drops consecutive duplicates before the outer offsets at 38 are computed.
      for (int ii = 1; ii < vector.size(); ii++) {
        int[] pt1 = (int[])vector.elementAt(ii - 1);
        int[] pt2 = (int[])vector.elementAt(ii);
        if (pt1[0] == pt2[0] && pt1[1] == pt2[1]) {
          vector.removeElementAt(ii);
          ii--;
        }
      }
      Vector leftOuter = new Vector();
      Vector rightOuter = new Vector();
      StyledPolyline.computeOffsets(vector, faceOffset + 18, leftOuter, rightOuter);
      // The tip runs from the last outer-left point through the terminal to the last outer-right
      // point, and the right side is then added in reverse to close the ring.
      leftSide.addElement(leftOuter.elementAt(leftOuter.size() - 1));
      leftSide.addElement(terminal);
      leftSide.addElement(rightOuter.elementAt(rightOuter.size() - 1));
      for (int ii = 0; ii < rightSide.size(); ii++) {
        int ri = rightSide.size() - 1 - ii;
        int[] pt = (int[])rightSide.elementAt(ri);
        leftSide.addElement(pt);
      }
      return leftSide;
    }
    // Null when the polyline is not in the list or no junction with another group follows it.
    return null;
  }

  private static boolean lineIntersection(int[] a1, int[] a2, int[] b1, int[] b2, int[] out) {
    return intersectPoint(a1[0], a1[1], a2[0], a2[1], b1[0], b1[1], b2[0], b2[1], out);
  }

  // Intersection of the infinite lines through (a1, a2) and (b1, b2); false when parallel.
  private static boolean intersectPoint(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2, int[] out) {
    // Example: a from (0,0) to (10,0) and b from (5,-5) to (5,5) give denom 100 and numerator 50,
    // so out is (5,0); integer division truncates toward zero.
    int denom = (ax2 - ax1) * (by2 - by1) - (ay2 - ay1) * (bx2 - bx1);
    if (denom == 0) { return false; }
    int numerator = (ay1 - by1) * (bx2 - bx1) - (ax1 - bx1) * (by2 - by1);
    long x = (long)ax1 + ((long)numerator * (ax2 - ax1)) / denom;
    long y = (long)ay1 + ((long)numerator * (ay2 - ay1)) / denom;
    out[0] = (int)x;
    out[1] = (int)y;
    return true;
  }

  private static int crossProduct(int[] a, int[] b, int[] p) {
    return crossSign(a[0], a[1], b[0], b[1], p[0], p[1]);
  }

  private static int crossSign(int ax, int ay, int bx, int by, int cx, int cy) {
    // Signed cross product of (c - b) with (b - a), sign reversed; a=(0,0), b=(10,0), c=(10,5)
    // gives -50, and points on the line give 0.
    return (cx - bx) * (by - ay) - (cy - by) * (bx - ax);
  }

  private static void pullTowardEnd(int[] start, int[] ref, int maxDistance) {
    // Null or too-short arrays are left as they are; each step moves start to the midpoint with
    // ref.
    if (start == null || ref == null || start.length < 2 || ref.length < 2) { return; }
    int diffX = start[0] - ref[0];
    int diffY = start[1] - ref[1];
    if (ByteUtil.distance(diffX, diffY) > maxDistance) {
      start[0] = (start[0] + ref[0]) >> 1;
      start[1] = (start[1] + ref[1]) >> 1;
      pullTowardEnd(start, ref, maxDistance);
    }
  }

  // Replaces two inner points by the intersection of the neighbouring segments where the offset line folds over.
  private static void fixZigzag(Vector points, boolean leftBias) {
    if (points.size() > 3) {
      int[] p1 = null;
      int[] p2 = null;
      int[] p3 = null;
      int[] p4 = null;
      // Each window of four points checks whether segments 1-2 and 3-4 meet on the biased side of
      // 2-3. If they do, points 2 and 3 collapse into the intersection and the list shrinks by
      // one. The loop bound is re-read on every pass, and after the first window the next window
      // starts at index 2.
      for (int idx = 0; idx < points.size() - 3; idx++) {
        p1 = (int[])points.elementAt(idx);
        p2 = (int[])points.elementAt(idx + 1);
        p3 = (int[])points.elementAt(idx + 2);
        p4 = (int[])points.elementAt(idx + 3);
        int[] ix = new int[2];
        if (lineIntersection(p1, p2, p3, p4, ix)) {
          int sign = crossProduct(p2, p3, ix);
          boolean crossed;
          if (leftBias) {
            crossed = (sign < 0);
          } else {
            crossed = (sign > 0);
          }
          if (crossed) {
            points.removeElementAt(idx + 2);
            points.removeElementAt(idx + 1);
            points.insertElementAt(ix, idx + 1);
          }
        }
        if (idx == 0) {
          idx++;
        }
      }
    }
  }

  private static void trimEnds(Vector v, int[] termPt) {
    if (v == null || v.size() < 3) { return; }
    if (termPt == null) { return; }
    int[] p1 = (int[])v.elementAt(0);
    int[] p2 = (int[])v.elementAt(1);
    v.lastElement();
    int[] p4 = (int[])v.elementAt(v.size() - 2);
    int[] result = new int[2];
    // Repeatedly removes the first point while the first segment crosses the segment from the
    // second-to-last point to the terminal, stopping below three points.
    if (lineIntersection(p1, p2, p4, termPt, result)
        && isOnSegments(p1, p2, p4, termPt, result)) {
      v.removeElementAt(0);
      trimEnds(v, termPt);
    }
  }

  /**
   * ix already lies on both infinite lines, so falling inside both inclusive bounding boxes places
   * it on both segments.
   */
  private static boolean isOnSegments(int[] a, int[] b, int[] c, int[] d, int[] ix) {
    int x = ix[0];
    int y = ix[1];
    int minX = Math.min(a[0], b[0]);
    int maxX = Math.max(a[0], b[0]);
    if (x < minX || x > maxX) { return false; }
    minX = Math.min(c[0], d[0]);
    maxX = Math.max(c[0], d[0]);
    if (x < minX || x > maxX) { return false; }
    int minY = Math.min(a[1], b[1]);
    int maxY = Math.max(a[1], b[1]);
    if (y < minY || y > maxY) { return false; }
    minY = Math.min(c[1], d[1]);
    maxY = Math.max(c[1], d[1]);
    if (y >= minY && y <= maxY) { return true; }
    return false;
  }
}
