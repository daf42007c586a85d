/*
 * Matches a GPS fix to the best road segment among sets of runs of polylines. search resets the
 * scores, and scanEdges walks each PathSet's runs and edges, skipping those whose start is too far
 * away. examinePathRun projects the fix onto every segment of an edge through matchEdge and
 * projectOnSegment, keeping the closest hit. addCandidate then scores that hit against the running
 * best, adding a bonus for staying on the previous route. All intermediate and final state lives
 * in instance fields that each search overwrites, so one instance serves one search at a time.
 */
package unnamed;

public final class RouteSearcher 
{
   public Result bestCandidate;
   public int bestScore = Integer.MIN_VALUE;
   public int matchX;
   public int matchY;
   public int matchDist;
   public int matchSegment;
   public boolean hitInRange;
   public int hitX;
   public int hitY;
   public int hitDist;
   public int hitScore;
   public boolean hitBearingWithinTolerance;
   public int bearingDiff;
   public boolean bestHitInRange;
   public int bestHitX;
   public int bestHitY;
   public int bestHitDist;
   public int bestHitScore;
   public boolean bestScoreWithinBearingTolerance;
   public int bestSegmentIndex;
   public int bestBearingScore;
   public PathSet firstLine;
   public PathRun firstRun;
   public int segX;
   public int segY;
   public PathSet bestLine;
   public PathRun bestRun;
   public int bestSegX;
   public int bestSegY;
   public Polyline bestEdge;
   public boolean found;
   public int minSpeed;
   public int maxBearingDelta;
   public int maxDist;
   public int bearingShift;
   public int scoreShift;
   public int scoreDist;
   public int scoreBearing;
   public int sameLineBonus;
   public int scoreTurn;
   public int scoreRestrictions;
   public boolean highlightLane;
   public boolean highlightOnly;
   public Result result;
   private int[] searchAngleV = new int[3];
   private int[] searchLookupV = new int[2];
   private int[] searchRunLength = new int[4];

   /**
    * maxBearingDelta and maxDist are powers of two taken from the shifts, so later scores can
    * divide by them with a right shift. For example, bearingShift 5 gives a tolerance of 32 and a
    * shift of 5.
    */
   private RouteSearcher(int minSpeed, int bearingShift, int scoreShift, int scoreDist, int scoreBearing,
		   int sameLineBonus, int scoreTurn, int scoreRestrictions, int spareWeight) 
   {
      this.minSpeed = minSpeed;
      this.bearingShift = bearingShift;
      this.scoreShift = scoreShift;
      this.maxBearingDelta = 1 << this.bearingShift;
      this.maxDist = 1 << this.scoreShift;
      this.scoreDist = scoreDist;
      this.scoreBearing = scoreBearing;
      this.sameLineBonus = sameLineBonus;
      this.scoreTurn = scoreTurn;
      this.scoreRestrictions = scoreRestrictions;
   }

   public RouteSearcher(int[] params) 
   {
      // The array needs at least nine entries; note the reordering, where params[8] becomes
      // sameLineBonus and params[5..7] follow it.
      this(params[0], params[1], params[2], params[3], params[4], params[8], params[5], params[6], params[7]);
   }

   /**
    * hitScore and bearingDiff start at Integer.MAX_VALUE so any real hit compares smaller.
    */
   private void resetScore() 
   {
      this.hitInRange = false;
      this.hitX = -2147483648;
      this.hitY = -2147483648;
      this.hitDist = -2147483648;
      this.hitScore = Integer.MAX_VALUE;
      this.hitBearingWithinTolerance = false;
      this.bearingDiff = Integer.MAX_VALUE;
   }

   /**
    * bestHitScore starts at Integer.MAX_VALUE so the first in-range segment of an edge always
    * becomes the best hit in matchEdge.
    */
   private void resetBestHitScores() 
   {
      this.bestHitInRange = false;
      this.bestHitX = -2147483648;
      this.bestHitY = -2147483648;
      this.bestHitDist = -2147483648;
      this.bestHitScore = Integer.MAX_VALUE;
      this.bestScoreWithinBearingTolerance = false;
      this.bestSegmentIndex = -2147483648;
      this.bestBearingScore = Integer.MAX_VALUE;
   }

   private void resetBestSegment() 
   {
      this.bestEdge = null;
   }

   private void resetBestLine() 
   {
      // segX and segY end up holding the run index and the edge index passed from scanEdges, not
      // coordinates.
      this.firstLine = null;
      this.firstRun = null;
      this.segX = 2147483647;
      this.segY = 2147483647;
   }

   private void resetResult() 
   {
      this.result = null;
   }

   //在路段集合中查找与定位点匹配的路段，匹配成功返回0
   public final int search(GpsFix fix,
		   PathSet[] pathSets,
		   Result keyInfo,
		   boolean checkSpeed,
		   boolean highlightLane,
		   boolean highlightOnly) {
      // When keyInfo is null, pathSets must be non-empty. This default route is what a
      // lane-highlight result reports when no candidate beats it.
      this.bestLine = keyInfo!=null?keyInfo.route:pathSets[0];

      this.highlightLane = highlightLane;
      this.highlightOnly = highlightOnly;
      // A null fix returns 0, the same code as a match, and leaves result unchanged.
      if(fix == null) 
      {
         return 0;
      } 
      else {

         this.found = false;
         // Starting at Integer.MIN_VALUE lets the first candidate always win in addCandidate.
         this.bestScore = -2147483648;
         this.bestCandidate = keyInfo;

          scanEdges(fix, 
        		   pathSets, 
        		   checkSpeed);
         // In lane-highlight mode a Result is built even without a match, but the method still
         // returns 1. Only on a match does the position receive the fix's speed and heading before
         // splitTile.
         if(this.found || highlightLane) {
             resetResult();
             this.result = new Result();
             this.result.route = this.bestLine;
             this.result.setResult(this.bestSegX, 
             this.bestSegY, 
             this.matchSegment, 
             this.matchDist, this.matchX, 
             this.matchY, fix.fixTime);
             if(this.found) {
                GpsFix entry = this.result.position;
                entry.speed = fix.speed;
                entry.heading = fix.heading;
                entry.splitTile();
                return 0;
             }
          }

          return 1;
      }
   }

   private void addCandidate(GpsFix fix) 
   {
      // Lane-highlight mode scores by fixed maximum distance and speed; otherwise the allowed
      // error comes from the run's tolerance and the fix's hdop.
      int candidateScore = this.highlightLane?looseScore(this.bestHitScore, this.bestBearingScore, fix.speed):distanceScore(this.bestHitScore, this.bestBearingScore, maxError(this.firstRun, fix.hdop));
      // The bonus applies when the candidate's line has the same id as the previous result's
      // route, which keeps the match from jumping to a parallel road.
      if(this.bestCandidate != null && this.bestCandidate.route != null && this.firstLine.id() == this.bestCandidate.route.id()) {
          candidateScore += this.sameLineBonus;
      }

      // Strictly greater, so on a tie the earlier candidate is kept.
      if(this.bestScore < candidateScore) {
          this.bestScore = candidateScore;
          this.bestLine = this.firstLine;
          this.bestRun = this.firstRun;
          this.bestSegX = this.segX;
          this.bestSegY = this.segY;
          this.matchX = this.bestHitX;
          this.matchY = this.bestHitY;
          this.matchDist = this.bestHitDist;
          this.matchSegment = this.bestSegmentIndex;
      }
   }

   //距离越接近允许误差、方向差越小，得分越高
   private int distanceScore(int dist, int bearing, int maxErr) 
   {
	   // dist and bearing are the best hit's distance and bearing difference. For example,
	   // scoreDist 100, maxErr 50 and dist 10 give 100*40/50 = 80. With scoreBearing 64,
	   // bearingShift 5 and bearing 8, the second term is 64*24 >> 5 = 48, for a total of 128.
	   return scoreDist * Math.abs(maxErr - dist) / maxErr + (scoreBearing * Math.abs(maxBearingDelta - bearing) >> bearingShift);
   }

   //超出最大距离时不得分，方向分只在速度达到阈值时计入
   private int looseScore(int dist, int bearing, int speed) 
   {
      if(dist > this.maxDist) {
         return 0;
      }
      // The distance term is scoreTurn*(maxDist-dist) >> scoreShift. With integer division, 1 -
      // |180-bearing|/180 is 0 for a bearing of 0 and 1 for bearings 1 to 180. The last factor
      // adds the restriction weight only at or above minSpeed.
      return (this.scoreTurn * Math.abs(this.maxDist - dist) >> this.scoreShift) + this.scoreRestrictions * (1 - Math.abs(180 - bearing) / 180) * (speed >= this.minSpeed?1:0);
   }

   private void examinePathRun(GpsFix fix, 
		   PathSet pathSet, 
		   PathRun pathRun, 
		   Polyline edge, 
		   int x, 
		   int y, 
		   boolean checkSpeed) {
      // The best-hit fields are reset per edge, so a candidate never mixes hits from two edges.
      resetBestSegment();
      resetBestHitScores();

      try {
         // A fix below minSpeed with checkSpeed set is not projected, so the edge fails the match
         // test. An exception from matching, for example a length array shorter than the edge's
         // segment count, drops the edge.
         if(checkSpeed && fix.speed < this.minSpeed) {
            this.bestHitInRange = false;
         } else {
            matchEdge(edge, pathRun.getSegmentLengths(y), fix, pathRun.longitudeScale());
         }
      } catch (Exception exception) {
         return;
      }

      // In lane-highlight mode the allowed error is half of the run's tolerance, and candidates
      // are kept even when they fail the match test.
      int maxErr = this.highlightLane?(pathRun.tolerance >> 1):maxError(pathRun, fix.hdop);
      // A match needs an in-range hit no farther than maxDist, a bearing within tolerance, and a
      // distance within the allowed error.
      if(this.bestHitInRange && this.bestHitScore <= this.maxDist && this.bestScoreWithinBearingTolerance && this.bestHitScore <= maxErr) {
         this.found = true;
      } else if(!this.highlightLane) {
         return;
      }

      resetBestLine();
      this.firstLine = pathSet;
      this.firstRun = pathRun;
      this.segX = x;
      this.segY = y;
      this.bestEdge = edge;
      this.addCandidate(fix);
   }

   //距离连续增大时提前结束当前路段的扫描
   private void scanEdges(
		   GpsFix fix,
		   PathSet[] paths,
		   boolean checkSpeed) {
      // For each path set, closestDist is the start distance of the first run with segments
      // (replaced only while it is 0). closeCount counts consecutive examined runs starting
      // farther than that; more than nine ends this path set. Edges inside a run are cut the same
      // way after more than five in a row.
      for(int path = 0; path < paths.length; ++path) {
         PathSet tracker = paths[path];
         int closestDist = 0;
         int closeCount = 0;
         int runCount = tracker.getSatelliteCount();

         for(int run = 0; run < runCount; ++run) {
            PathRun pathRun = tracker.getSatellite(run);
            if(pathRun.segments != null && pathRun.segments.length != 0) {
               int scale = pathRun.longitudeScale();
               int baseDist = ByteUtil.distance(fix.latitude, fix.longitude, pathRun.segments[0].getX(0), pathRun.segments[0].getY(0), scale);

               if(closestDist == 0) {
                  closestDist = baseDist;
               }

               // Only runs whose first point lies within twice their tolerance are examined. For
               // example, with tolerance 300 a start 500 away is checked and one 700 away is
               // skipped.
               if(baseDist <= pathRun.tolerance << 1) {
                  if(baseDist > closestDist) {
                     ++closeCount;
                  } else {
                     closeCount = 0;
                  }

                  if(closeCount > 9) {
                     break;
                  }

                  int edgeFirstDist = 0;
                  int edgeFarCount = 0;

                  for(int edgeIndex = 0; edgeIndex < pathRun.segments.length; ++edgeIndex) {
                     Polyline edge = pathRun.segments[edgeIndex];
                     int edgeDist = ByteUtil.distance(fix.latitude, fix.longitude, edge.getX(0), edge.getY(0), scale);
                     if(edgeFirstDist == 0) {
                        edgeFirstDist = edgeDist;
                     }

                     if(edgeDist > edgeFirstDist) {
                        ++edgeFarCount;
                     } else {
                        edgeFarCount = 0;
                     }

                     if(edgeFarCount > 5) {
                        break;
                     }

                     // Only edges whose bounding box, widened by 1000 units on each side, contains
                     // the fix are projected.
                     if(ByteUtil.inRect(fix.latitude,
                   		  fix.longitude, 
                   		  edge.minX - 1000, 
                   		  edge.minY - 1000, 
                   		  edge.maxX + 1000,
                   		  edge.maxY + 1000)) {
                        this.examinePathRun(fix, 
                      		  tracker, 
                      		  pathRun,
                      		  edge, 
                      		  run, 
                      		  edgeIndex,
                      		  checkSpeed);
                     }
                  }
               }
            }
         }
      }
   }

   //逐段投影，保留距离最小的命中点
   public final void matchEdge(Polyline line, 
		   int[] traffic, 
		   GpsFix fix, 
		   int scale) {
      // Segment i runs from point i to point i+1. Only in-range hits count, and a strictly smaller
      // distance wins, so the earliest segment wins ties.
      int last = line.pointCount() - 1;
      for(int point = 0; point < last; ++point) {
         resetScore();
         // traffic[point] is passed as the segment length, so it must have at least
         // pointCount()-1 entries. Segments of kind 1, or all segments in highlightOnly mode,
         // accept travel in both directions.
         projectOnSegment(line.getX(point), line.getY(point), traffic[point], line.getX(point + 1), line.getY(point + 1), fix, scale, line.kind == 1 || this.highlightOnly);
         if(this.hitInRange && this.hitScore < this.bestHitScore) {
            this.bestHitInRange = this.hitInRange;
            this.bestHitX = this.hitX;
            this.bestHitY = this.hitY;
            this.bestHitDist = this.hitDist;
            this.bestHitScore = this.hitScore;
            this.bestScoreWithinBearingTolerance = this.hitBearingWithinTolerance;
            this.bestSegmentIndex = point;
            this.bestBearingScore = this.bearingDiff;
         }
      }
   }

   //将定位点投影到线段上，并检查行驶方向
   private synchronized void projectOnSegment(int startX, int startY, int length, int endX, int endY, GpsFix fix, int scale, boolean bothWays) 
   {
       // searchAngleV holds the segment vector and its length, and searchLookupV holds the fix
       // relative to the segment start. The fix's latitude pairs with X and its longitude with Y.
       this.searchAngleV[0] = endX - startX;
       this.searchAngleV[1] = endY - startY;
       this.searchAngleV[2] = length;
       this.searchLookupV[0] = fix.latitude - startX;
       this.searchLookupV[1] = fix.longitude - startY;
       this.searchRunLength[3] = Math.abs(ByteUtil.crossArea(this.searchAngleV[0], this.searchAngleV[1], this.searchAngleV[2], this.searchLookupV[0], this.searchLookupV[1], scale));
       this.hitInRange = true;
      // A perpendicular distance above maxDist rejects the segment. Lane-highlight mode keeps
      // going so a nearest point is still computed.
      if(this.searchRunLength[3] > this.maxDist) {
          this.hitInRange = false;
          if(!this.highlightLane) {
             return;
          }
      }

      try {
         this.searchRunLength[2] = ByteUtil.projectDot(this.searchAngleV[0], this.searchAngleV[1], this.searchAngleV[2], this.searchLookupV[0], this.searchLookupV[1], scale);
      } catch (Exception exception) {
         this.hitInRange = false;
         return;
      }

      // A zero length would divide by zero, so the offset along the segment is taken as 0.
      if(0 == this.searchAngleV[2]) {
         this.searchRunLength[0] = 0;
         this.searchRunLength[1] = 0;
      } else {
         // The offset is the segment vector scaled by projection/length. For example, vector
         // (100,50), length 112 and projection 56 give (50,25).
         this.searchRunLength[0] = this.searchAngleV[0] * this.searchRunLength[2] / this.searchAngleV[2];
         this.searchRunLength[1] = this.searchAngleV[1] * this.searchRunLength[2] / this.searchAngleV[2];
      }

      // A projection before the start, or a zero vector, snaps to the start point. One past the
      // length snaps to the end point, measured directly to it. Otherwise the hit is the foot of
      // the perpendicular, scored by the perpendicular distance.
      if(this.searchRunLength[2] >= 0 && (this.searchAngleV[0] != 0 || this.searchAngleV[1] != 0)) {
         if(this.searchRunLength[2] > this.searchAngleV[2]) {
            this.hitY = endY;
            this.hitX = endX;
            this.hitDist = this.searchAngleV[2];
            this.hitScore = ByteUtil.distance(fix.latitude, fix.longitude, endX, endY, scale);
         } else {
            this.hitX = startX + this.searchRunLength[0];
            this.hitY = startY + this.searchRunLength[1];
            this.hitDist = this.searchRunLength[2];
            this.hitScore = this.searchRunLength[3];
         }
      } else {
         this.hitX = startX;
         this.hitY = startY;
         this.hitDist = 0;
         this.hitScore = ByteUtil.vectorLength(this.searchLookupV[0], this.searchLookupV[1], scale);
      }

      //0：同向，1：反向，2：方向不符
      int direction = 0;
      this.bearingDiff = 0;
      // Below minSpeed the heading is ignored: bearingDiff stays 0 and the hit counts as within
      // tolerance.
      if(fix.speed >= this.minSpeed) {
         int diff = Math.abs(ByteUtil.bearing(startX, startY, endX, endY) - fix.heading);
         // The difference is folded into 0..180. For example, bearing 350 and heading 10 give 340,
         // then 20.
         if(diff > 180) {
            diff = 360 - diff;
         }

         this.bearingDiff = diff;
         this.hitBearingWithinTolerance = true;
         if(this.highlightLane) {
            // Lane-highlight mode records the difference but skips the direction test, leaving the
            // hit within tolerance.
            return;
         }

         if(diff < this.maxBearingDelta) {
            direction = 0;
         } else if(180 - diff < this.maxBearingDelta) {
            direction = 1;
         } else if(bothWays) {
            direction = 0;
         } else {
            this.hitInRange = false;
            direction = 2;
         }
      }

      this.hitBearingWithinTolerance = 0 == direction;
   }

   //精度因子超过阈值时按服务器参数计算允许误差
   private static int maxError(PathRun run, int hdop) 
   {
      // Above hdop threshold 27 the allowed error widens to computeLimit*10 scaled by
      // thresholds[30]/1024. For example, a limit of 40 with 512 gives 40*10*512 >> 10 = 200.
      // Otherwise the run's own tolerance applies.
      int[] thresholds = AppConfig2.getInstance().ids;
      return hdop > thresholds[27] ? PathFollower.computeLimit(run, hdop) * 10 * thresholds[30] >> 10 : run.tolerance;
   }
}
