/*
 * Chooses and places text labels along road polylines around a center point. handleRequest resets
 * all per-request state, sets the origin and two square test boxes, and picks a mode: unanchored,
 * or anchored to a route position, where it records the current street name, a preferred next
 * street and the route segments that act as obstacles. handleObject then feeds MenuEntry
 * candidates into a priority-sorted list and gathers Polyline objects. queryItems groups
 * candidates by label, joins their point lists into chains and offers each chain to the
 * RoadLabeler as a RoadLabel. The fields are shared mutable state, so handleRequest has to run
 * before each batch of handleObject and queryItems calls.
 */
package unnamed;

import java.util.Vector;

public final class PolylineLabelPlacer implements Callback {
  private OverlayPainter view;
  /**
   * Labels kept after placeLabel set their modified flag; queryItems returns this list.
   */
  private Vector placements = new Vector();
  /**
   * candidates and priorities are parallel lists: priorities[i] is the sort key of candidates[i],
   * in descending order, and insertCandidate inserts into both at the same index.
   */
  private Vector candidates = new Vector();
  private Vector priorities = new Vector();
  /**
   * Anchored-mode result of collectClusters, where all entries of one label sit next to each
   * other.
   */
  private Vector clusters = new Vector();
  /**
   * Polylines the anchored route occupies; in anchored mode only candidates crossing one of them
   * are placed.
   */
  private Vector obstacles = new Vector();
  /**
   * Every Polyline passed to handleObject since the last request; rebuildObstacles narrows it by
   * id.
   */
  private Vector collected = new Vector();
  /**
   * Makes rebuildObstacles run at most once per request, on the first anchored candidate.
   */
  private boolean obstaclesReady = false;
  private boolean anchored = false;
  /**
   * Street name of the current route run; anchored mode refuses candidates with this label.
   */
  private String lastKey;
  /**
   * Label that collectClusters moves to the front; null after an unanchored request.
   */
  private String preferredKey;
  private int originX;
  private int originY;
  /**
   * Results of classifyCandidate, which decide the priority boost in insertCandidate.
   */
  public static int classNear = 1;
  public static int classMid = 2;
  public static int classFar = 3;
  /**
   * Slot indexes for the four-int boxes below, laid out as minY, minX, maxY, maxX.
   */
  public static int idxMinY = 0;
  public static int idxMinX = 1;
  public static int idxMaxY = 2;
  public static int idxMaxX = 3;
  public static int halfSize = 8;
  public static int boundSize = 25;
  /**
   * limitBox is the inner and fallbackBox the outer square around the origin; segmentBox and
   * clipBox are scratch arrays overwritten for each tested segment.
   */
  public int[] limitBox = new int[4];
  public int[] fallbackBox = new int[4];
  public int[] segmentBox = new int[4];
  public int[] clipBox = new int[4];
  /**
   * Reset on each request with the default size and the painter; every built RoadLabel is offered
   * to it.
   */
  public RoadLabeler labelIndex = new RoadLabeler();
  
  public final void handleRequest(Reply reply, OverlayPainter painter) {
    this.labelIndex.reset(Offset.defaultWidth, Offset.defaultHeight, painter);
    this.placements.removeAllElements();
    this.candidates.removeAllElements();
    this.priorities.removeAllElements();
    this.obstacles.removeAllElements();
    this.clusters.removeAllElements();
    this.collected.removeAllElements();
    // Lets the first anchored candidate of this request rebuild the obstacle list.
    this.obstaclesReady = false;
    this.view = painter;
    painter.ensureCanvas();
    this.placements = new Vector();
    this.originX = reply.centerX;
    this.originY = reply.centerY;
    // The boxes are centered on the reply center and scale with Projection.counter. With counter 3
    // the inner box spans -64..64 and the outer box -200..200.
    this.limitBox[idxMinY] = this.limitBox[idxMinX] = -halfSize << Projection.counter;
    this.limitBox[idxMaxY] = this.limitBox[idxMaxX] = halfSize << Projection.counter;
    this.fallbackBox[idxMinY] = this.fallbackBox[idxMinX] = -boundSize << Projection.counter;
    this.fallbackBox[idxMaxY] = this.fallbackBox[idxMaxX] = boundSize << Projection.counter;
    PolylineLabelPlacer self;
    int segIdx;
    // Unanchored when there is no provider, labels are off or the reply is loaded; every other
    // case anchors to the route at reply.segmentIndex.
    if (reply.provider == null || !reply.labelsEnabled || reply.isLoaded) {
      this.anchored = false;
      this.lastKey = null;
      self = this;
    } else {
      this.anchored = true;
      this.lastKey = reply.routeName;
      this.preferredKey = reply.url;
      // These early returns keep anchored set but leave lastKey as routeName, preferredKey as url
      // and no obstacles.
      if (reply == null || !reply.labelsEnabled || reply.provider == null || reply.road == null) {
        return;
      }
      if (reply.segmentIndex < 0 || reply.segmentIndex >= reply.provider.getSatelliteCount()) {
        return;
      }
      this.lastKey = reply.provider.getSatellite(reply.segmentIndex).streetName;
      PathRun entry;
      PathRun segment;
      if (reply.segmentIndex >= 0 && reply.segmentIndex + 1 < reply.provider.getSatelliteCount()) {
        int step = 1;
        PathSet seq = reply.provider;
        int index = reply.segmentIndex;
        Polyline seg;
        // Look ahead for the next run holding a segment whose kind is neither 3 nor 1
        for (int offset = 1; (entry = seq.getSatellite(index + offset)) != null; index = reply.segmentIndex, offset = step) {
          for (segIdx = 0; entry.segments != null && segIdx < entry.segments.length && ((seg = entry.segments[segIdx]).kind == 3 || seg.kind == 1); ++segIdx);
          // offset and step grow together, so each pass tests the run at segmentIndex+step.
          // Example: with segmentIndex 4 and run 5 holding only kind 3 segments, step becomes 2
          // and run 6 is tested; the search stops before the last index.
          if (entry.segments == null || segIdx == entry.segments.length) {
            ++step;
            if (reply.segmentIndex + step >= reply.provider.getSatelliteCount()) {
              break;
            }
            seq = reply.provider;
          } else {
            this.preferredKey = entry.streetName;
            break;
          }
        }
      }
      if (reply.segmentIndex < 0 || reply.segmentIndex >= reply.provider.getSatelliteCount()) {
        return;
      }
      if ((entry = reply.provider.getSatellite(reply.segmentIndex)) != null && entry.segments != null) {
        // Skips segments before reply.road; that segment and every one after it become obstacles,
        // and none are added if reply.road is not in the run.
        for (segIdx = 0; segIdx < entry.segments.length && entry.segments[segIdx] != reply.road; ++segIdx) {
        }
        while (segIdx < entry.segments.length) {
          this.obstacles.addElement(entry.segments[segIdx]);
          ++segIdx;
        }
      }
      // Only when turnType is 0 are the next run's segments added as obstacles too.
      if (entry.turnType != 0) {
        return;
      }
      if (reply.segmentIndex + 1 < reply.provider.getSatelliteCount() && (segment = reply.provider.getSatellite(reply.segmentIndex + 1)) != null && segment.segments != null) {
        for (segIdx = 0; segIdx < segment.segments.length; ++segIdx) {
          this.obstacles.addElement(segment.segments[segIdx]);
        }
      }
      self = this;
      return;
    }
    // Reached only in unanchored mode; the anchored branch returns earlier and keeps its
    // preferredKey.
    self.preferredKey = null;
  }

  /**
   * Polylines are only stored for rebuildObstacles; a MenuEntry becomes a candidate only with at
   * least two points and a non-null label that is not the anchored street.
   */
  public final void handleObject(Object entry) {
    MenuEntry candidate;
    if (!(entry instanceof MenuEntry)) {
      if (entry instanceof Polyline) {
        this.collected.addElement(entry);
      }
    } else if ((candidate = (MenuEntry)entry) != null && candidate.children != null && candidate.children.size() > 1) {
      String key = candidate.label;
      // entries of type 1 or 3 are not labeled
      if (candidate.type != 1 && candidate.type != 3 && this.isDifferentKey(key)) {
        this.insertCandidate(candidate);
      }
    }
  }

  /**
   * Turns queued candidates into placed labels and returns the kept RoadLabels, or null if none.
   * Candidates, obstacles and clusters are cleared afterwards, so a second call without new
   * handleObject calls adds nothing; location and canvas are not read.
   */
  public final Vector queryItems(Object location, OverlayPainter canvas) {
    int i;
    MenuEntry first;
    RoadLabel placed;
    Vector paths;
    if (!this.anchored) {
      i = 0;
      Vector group = new Vector();
      // Unanchored: at most 8 label groups, each taken from the front of the priority list. A
      // group holds every candidate with the first one's type and label, ignoring case, and the
      // first itself, since j starts at 0.
      while (i < 8 && this.candidates.size() > 0) {
        first = (MenuEntry)this.candidates.elementAt(0);
        MenuEntry other;
        int j = 0;
        while (j < this.candidates.size()) {
          other = (MenuEntry)this.candidates.elementAt(j);
          if (other.type == first.type && other.label.equalsIgnoreCase(first.label)) {
            group.addElement(other);
            this.candidates.removeElementAt(j);
            // Steps back after removal so the element shifted into slot j is not skipped.
            --j;
          }
          ++j;
        }
        paths = this.chainSegments(group);
        j = 0;
        while (j < paths.size()) {
          placed = new RoadLabel(first.label, first.type, (Vector)paths.elementAt(j), this.view);
          placed.prepare();
          this.labelIndex.placeLabel(placed);
          if (placed.modified) {
            this.placements.addElement(placed);
          }
          ++j;
        }
        ++i;
        group.removeAllElements();
      }
    } else {
      // clusters keeps each label contiguous, so a change of label closes a group; each group uses
      // the type of its first entry.
      this.collectClusters();
      if (this.clusters.size() > 0) {
        Vector group;
        (group = new Vector()).addElement(this.clusters.elementAt(0));
        String label = ((MenuEntry)this.clusters.elementAt(0)).label;
        byte type = ((MenuEntry)this.clusters.elementAt(0)).type;
        MenuEntry next;
        for (i = 1; i < this.clusters.size(); ++i) {
          if (!(next = (MenuEntry)this.clusters.elementAt(i)).label.equalsIgnoreCase(label)) {
            paths = this.chainSegments(group);
            for (int j = 0; j < paths.size(); ++j) {
              (placed = new RoadLabel(label, type, (Vector)paths.elementAt(j), this.view)).prepare();
              this.labelIndex.placeLabel(placed);
              if (placed.modified) {
                this.placements.addElement(placed);
              }
            }
            label = next.label;
            type = next.type;
            group.removeAllElements();
          }
          group.addElement(next);
        }
        // Places the last group, which the loop leaves open.
        paths = this.chainSegments(group);
        for (i = 0; i < paths.size(); ++i) {
          placed = new RoadLabel(label, type, (Vector)paths.elementAt(i), this.view);
          placed.prepare();
          this.labelIndex.placeLabel(placed);
          if (placed.modified) {
            this.placements.addElement(placed);
          }
        }
      }
    }
    this.candidates.removeAllElements();
    this.obstacles.removeAllElements();
    this.clusters.removeAllElements();
    if (this.placements == null || this.placements.size() == 0) {
      return null;
    }
    return this.placements;
  }
  
  /**
   * Null keys are refused; unanchored, any other key passes, while anchored mode refuses the
   * current street name, ignoring case.
   */
  private boolean isDifferentKey(String key) {
    return key != null && (!this.anchored || !key.equalsIgnoreCase(this.lastKey));
  }

  /**
   * Matches by id value, not by reference, and walks backwards so removeElementAt does not shift
   * unvisited items. Example: obstacles with ids 7 and 9 and collected ids 5 and 7 leave collected
   * with 7 only, and the obstacles become that collected Polyline.
   */
  private void rebuildObstacles() {
    for (int i = this.collected.size() - 1; i >= 0; --i) {
      Polyline poly = (Polyline)this.collected.elementAt(i);
      int j = 0;
      Polyline other;
      while (j < this.obstacles.size() && (other = (Polyline)this.obstacles.elementAt(j)).id.intValue() != poly.id.intValue()) {
        ++j;
      }
      if (j == this.obstacles.size()) {
        this.collected.removeElementAt(i);
      }
    }
    this.obstacles.removeAllElements();
    for (int i = 0; i < this.collected.size(); ++i) {
      this.obstacles.addElement(this.collected.elementAt(i));
    }
  }

  private void insertCandidate(MenuEntry entry) {
    // Example: a type-2 entry is keyed 30000 when near, 300 when mid and 2 when far, so near
    // entries outrank mid ones for types up to 98; anchored mode keys by type alone.
    int priority = entry.type;
    int cls;
    if (!this.anchored) {
      if ((cls = this.classifyCandidate(entry)) == classNear) {
        priority = ((priority + 1) * 10000);
      } else {
        if (cls == classMid) {
          priority = ((priority + 1) * 100);
        }
      }
    } else if (!this.obstaclesReady) {
      this.rebuildObstacles();
      this.obstaclesReady = true;
    }
    // binary search for the insert position; priorities are kept in descending order
    int lo = 0;
    int hi = this.candidates.size();
    while (lo < hi) {
      int mid = lo + hi >> 1;
      int value;
      // On a tie the new entry goes before the equal key found, so the order among equal keys
      // depends on where the search lands.
      if ((value = ((Integer)this.priorities.elementAt(mid)).intValue()) == priority) {
        lo = mid;
        break;
      } else if (priority < value) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    this.priorities.insertElementAt(new Integer(priority), lo);
    this.candidates.insertElementAt(entry, lo);
  }
  
  /**
   * Works in origin-relative coordinates and decides on the first segment whose box overlaps the
   * outer box and whose line reaches that overlap; later segments are not examined. That segment
   * is near if it also reaches the inner overlap, mid otherwise, and with no such segment the
   * entry is far.
   */
  private int classifyCandidate(MenuEntry entry) {
    for (int i = 0; i < entry.children.size() - 1; ++i) {
      int[] p = (int[])entry.children.elementAt(i);
      int[] q = (int[])entry.children.elementAt(i + 1);
      int x1 = p[0] - this.originX;
      int y1 = p[1] - this.originY;
      int x2 = q[0] - this.originX;
      int y2 = q[1] - this.originY;
      this.segmentBox[idxMinY] = Math.min(y1, y2);
      this.segmentBox[idxMaxY] = Math.max(y1, y2);
      this.segmentBox[idxMinX] = Math.min(x1, x2);
      this.segmentBox[idxMaxX] = Math.max(x1, x2);
      // Strict comparisons, so boxes that only share an edge do not overlap.
      if (this.fallbackBox[idxMinY] < this.segmentBox[idxMaxY] && this.fallbackBox[idxMaxY] > this.segmentBox[idxMinY] && this.fallbackBox[idxMinX] < this.segmentBox[idxMaxX] && this.fallbackBox[idxMaxX] > this.segmentBox[idxMinX]) {
        this.clipBox[idxMinY] = Math.max(this.segmentBox[idxMinY], this.fallbackBox[idxMinY]);
        this.clipBox[idxMaxY] = Math.min(this.segmentBox[idxMaxY], this.fallbackBox[idxMaxY]);
        this.clipBox[idxMinX] = Math.max(this.segmentBox[idxMinX], this.fallbackBox[idxMinX]);
        this.clipBox[idxMaxX] = Math.min(this.segmentBox[idxMaxX], this.fallbackBox[idxMaxX]);
        // Each product pairs opposite corners of the clipped box; a product of zero or less on
        // either diagonal is taken as the segment's line passing through the box.
        if (ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMinY], this.clipBox[idxMaxX]) * ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMaxY], this.clipBox[idxMinX]) <= 0 || ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMinY], this.clipBox[idxMinX]) * ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMaxY], this.clipBox[idxMaxX]) <= 0) {
          if (this.limitBox[idxMinY] < this.segmentBox[idxMaxY] && this.limitBox[idxMaxY] > this.segmentBox[idxMinY] && this.limitBox[idxMinX] < this.segmentBox[idxMaxX] && this.limitBox[idxMaxX] > this.segmentBox[idxMinX]) {
            this.clipBox[idxMinY] = Math.max(this.segmentBox[idxMinY], this.limitBox[idxMinY]);
            this.clipBox[idxMaxY] = Math.min(this.segmentBox[idxMaxY], this.limitBox[idxMaxY]);
            this.clipBox[idxMinX] = Math.max(this.segmentBox[idxMinX], this.limitBox[idxMinX]);
            this.clipBox[idxMaxX] = Math.min(this.segmentBox[idxMaxX], this.limitBox[idxMaxX]);
            // Inverted test: both products positive means the line misses the inner overlap.
            if (ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMinY], this.clipBox[idxMaxX]) * ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMaxY], this.clipBox[idxMinX]) > 0 && ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMinY], this.clipBox[idxMinX]) * ByteUtil.cross(y1, x1, y2, x2, this.clipBox[idxMaxY], this.clipBox[idxMaxX]) > 0) {
              return classMid;
            } else {
              return classNear;
            }
          } else {
            // The segment reaches the outer box but its bounds never overlap the inner box.
            return classMid;
          }
        }
      }
    }
    return classFar;
  }

  /**
   * A candidate matches if its label equals no obstacle's name (case-sensitive) and it crosses an
   * obstacle; per label, ignoring case, only the first match in priority order is kept, and one
   * labelled preferredKey goes to the front. Each match is then followed in clusters by every
   * other candidate with its label, crossing or not.
   */
  private void collectClusters() {
    int i;
    Vector matched = new Vector();
    i = 0;
    while (i < this.candidates.size()) {
      MenuEntry cand = (MenuEntry)this.candidates.elementAt(i);
      int j = 0;
      Polyline poly;
      while (j < this.obstacles.size() && !cand.label.equals((poly = (Polyline)this.obstacles.elementAt(j)).name)) {
        ++j;
      }
      if (j == this.obstacles.size() && this.crossesObstacle(cand)) {
        int k = 0;
        MenuEntry m;
        while (k < matched.size() && !cand.label.equalsIgnoreCase((m = (MenuEntry)matched.elementAt(k)).label)) {
          ++k;
        }
        if (k == matched.size()) {
          if (cand.label.equalsIgnoreCase(this.preferredKey)) {
            matched.insertElementAt(cand, 0);
          } else {
            matched.addElement(cand);
          }
        }
      }
      ++i;
    }
    i = 0;
    while (i < matched.size()) {
      MenuEntry m = (MenuEntry)matched.elementAt(i);
      this.clusters.addElement(m);
      int j = 0;
      while (j < this.candidates.size()) {
        MenuEntry other = (MenuEntry)this.candidates.elementAt(j);
        if (m.label.equalsIgnoreCase(other.label) && other != m) {
          this.clusters.addElement(other);
        }
        ++j;
      }
      ++i;
    }
  }
  
  /**
   * Uses absolute coordinates, unlike classifyCandidate, and tests every candidate segment against
   * every obstacle segment until ByteUtil.segmentsIntersect reports a hit, so cost grows with the
   * product of segment counts.
   */
  private boolean crossesObstacle(MenuEntry entry) {
    for (int i = 0; i < this.obstacles.size(); ++i) {
      Polyline poly = (Polyline)this.obstacles.elementAt(i);
      for (int j = 0; j < entry.children.size() - 1; ++j) {
        int[] p = (int[])entry.children.elementAt(j);
        int[] q = (int[])entry.children.elementAt(j + 1);
        int y1 = p[1];
        int x1 = p[0];
        int y2 = q[1];
        int x2 = q[0];
        for (int k = 0; k < poly.pointCount() - 1; ++k) {
          int px = poly.getX(k);
          int py = poly.getY(k);
          int qx = poly.getX(k + 1);
          if (ByteUtil.segmentsIntersect(y1, x1, y2, x2, py, px, poly.getY(k + 1), qx)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // Joins entries whose end points touch into continuous point chains.
  private Vector chainSegments(Vector group) {
    // Empties the group passed in; the returned chains reuse the entries' int[] points.
    Vector chains = new Vector();
    while (group.size() > 0) {
      Vector chain = new Vector();
      chains.addElement(chain);
      MenuEntry first = (MenuEntry)group.elementAt(0);
      int i = 0;
      // Seeds the chain with the first remaining entry; entries passed through handleObject have
      // at least two points, so the end reads below succeed.
      while (i < first.children.size()) {
        chain.addElement(first.children.elementAt(i));
        ++i;
      }
      group.removeElementAt(0);
      int startX = ((int[])chain.elementAt(0))[0];
      int startY = ((int[])chain.elementAt(0))[1];
      int endX = ((int[])chain.elementAt(chain.size() - 1))[0];
      int endY = ((int[])chain.elementAt(chain.size() - 1))[1];
      int changed = 1;
      // Repeats whole passes until one attaches nothing, since attaching moves an end and can make
      // a skipped entry fit. Both touching points are kept, so each join appears as two equal or
      // near points.
      while (changed != 0) {
        changed = 0;
        int j = 0;
        while (j < group.size()) {
          MenuEntry other;
          Vector otherChildren;
          int otherStartX = ((int[])(otherChildren = (other = (MenuEntry)group.elementAt(j)).children).elementAt(0))[0];
          int otherStartY = ((int[])otherChildren.elementAt(0))[1];
          int otherEndX = ((int[])otherChildren.elementAt(otherChildren.size() - 1))[0];
          int otherEndY = ((int[])otherChildren.elementAt(otherChildren.size() - 1))[1];
          // Start to start: inserting each point at 0 reverses the entry, and its far end becomes
          // the new start.
          if (isClose(startX, otherStartX) && isClose(startY, otherStartY)) {
            int k = 0;
            while (true) {
              if (k < otherChildren.size()) {
                chain.insertElementAt(otherChildren.elementAt(k), 0);
                ++k;
                continue;
              }
              startX = otherEndX;
              startY = otherEndY;
              break;
            }
          } else if (isClose(startX, otherEndX) && isClose(startY, otherEndY)) {
            // Start to end: inserting from last to first keeps the entry's own order in front.
            for (int k = otherChildren.size() - 1; k >= 0; --k) {
              chain.insertElementAt(otherChildren.elementAt(k), 0);
            }
            startX = otherStartX;
            startY = otherStartY;
          } else if (isClose(endX, otherEndX) && isClose(endY, otherEndY)) {
            // End to end: appended in reverse, so the entry's start becomes the new end.
            for (int k = otherChildren.size() - 1; k >= 0; --k) {
              chain.addElement(otherChildren.elementAt(k));
            }
            endX = otherStartX;
            endY = otherStartY;
          } else {
            // End to start, appended as is. Example: a chain ending at (10,0) and an entry
            // (12,0)-(20,0) differ by 2 and 0, so the entry is appended and the end moves to
            // (20,0).
            if (!isClose(endX, otherStartX) || !isClose(endY, otherStartY)) {
              ++j;
              continue;
            }
            for (int k = 0; k < otherChildren.size(); ++k) {
              chain.addElement(otherChildren.elementAt(k));
            }
            endX = otherEndX;
            endY = otherEndY;
          }
          // The --j and ++j leave j unchanged, so the element shifted into slot j is checked next.
          group.removeElementAt(j);
          --j;
          changed = 1;
          ++j;
        }
      }
    }
    return chains;
  }

  private static boolean isClose(int a, int b) {
    // Each axis is compared on its own with a tolerance of 4, so points 4 apart in both x and y
    // still count as touching.
    return Math.abs(a - b) < 5;
  }
}
