/*
 * Picks the road name labels to draw over a map route. handleRequest must come first: it clears
 * the per-request state and, from the reply's path runs, records the current road, the next road
 * and the route polylines used as candidates. handleObject is then fed drawn items: polylines are
 * queued, and labelled vertex lists (MenuEntry) become labels when they lie on or cross a
 * candidate, unless they name a road already covered. queryItems ranks the labels into five slots,
 * drops off-screen and vertically overlapping ones, and returns the rest with the next road first.
 */
package unnamed;

import java.util.Vector;

final public class RouteLabeler implements Callback {
	
	// name of the road on the current run.
	private String currentRoad = null; 
	/**
	 * Next street name of the current run; items with this label, compared ignoring case, are not
	 * labelled.
	 */
	private String currentRoadKey = null;
	private String currentRoadBase = null; 
	
	// stores labels out per frame
	private Vector labels = new Vector();
    private OverlayPainter viewport;
    
    /**
     * The five best-ranked labels, kept in compareLabels order by addSlot and cleared on every
     * handleRequest.
     */
    private RouteLabel[] labelSlots = new RouteLabel[5]; 
	
    /* road following the current run; its label is put first */ 
	private String nextRoad = null;
	/**
	 * Next street name of the following run, accepted as an alternate match for nextRoad.
	 */
	private String nextRoadAlt = null;
	
	/**
	 * Street of the run after a kind 0 current run; items with this label are never labelled.
	 */
	private String afterRoad = null;
	/**
	 * True only after a request that carried route data; when false, route matching is skipped and
	 * labels sit at the middle vertex of each item.
	 */
	private boolean active = true;
    private Vector candidates = new Vector();
    private Vector pending = new Vector(); /* road items cached for candidate inclusion */
    /**
     * Menu entries named like the next road; the first one places the next road label if none
     * exists.
     */
    private Vector segments = new Vector();
    /**
     * Makes trimPending run once per request, at the first menu entry handled.
     */
    private boolean pendingFlushed = false;
    
    /** compass prefixes and suffixes removed from road names when comparing */
    	public static final String[] directionPrefixes = {"south bond ", "north bond ", "east bond ", "west bond ", "south", "north ", "east ", "west ", "s ", "n ", "e ", "w "};
    	public static final String[] directionSuffixes = {" s", " n", " w", " e"}; 
    	/**
    	 * Prefix and suffix tests use a lowercase copy but cut the original, and only the first
    	 * match in each list is removed, so "south bond " wins over "south". Example: "North Main
    	 * St N" loses "North " and then " N", giving "Main St".
    	 */
    	private static String stripDirection(final String label) {
    		
    		if (label == null) 
    			return null;
    		
    		int jj;
    		String stripped, l = label.toLowerCase();
    		stripped = label;
    			for (jj = 0; jj < directionPrefixes.length; jj++) {
    				if (l.startsWith(directionPrefixes[jj])) {
    					stripped = stripped.substring(directionPrefixes[jj].length());
    					break;
    				}
    			}
    			for (jj = 0; jj < directionSuffixes.length; jj++) {
    				if (l.endsWith(directionSuffixes[jj])) {
    					stripped = stripped.substring(0, stripped.length() - directionSuffixes[jj].length());
    					break;
    				}
    			}
    			return stripped;
		}
    
  	/**
  	 * Resets all per-request vectors and road names, then fills them only when the reply enables
  	 * labels and has a provider and a road; otherwise active stays false.
  	 */
  	public final void handleRequest(final Reply prompt, final OverlayPainter viewport) {
    	
  		candidates.removeAllElements();
  		pending.removeAllElements();
  		labels.removeAllElements();
  		segments.removeAllElements();
  		
  		this.viewport = viewport;
  		this.currentRoad = null;
  		this.currentRoadKey = null; 
  		this.currentRoadBase = null; 
  		this.nextRoad = null;
  		this.nextRoadAlt = null;
  		this.afterRoad = null;  		
  		
  		this.pendingFlushed = false;
  		this.active = false;
  		
  		if (prompt != null && prompt.labelsEnabled && prompt.provider != null && prompt.road != null) {
     		this.currentRoad = prompt.provider.getSatellite(prompt.segmentIndex).streetName; 
     		this.currentRoadBase = stripDirection(currentRoad);
     		this.currentRoadKey = prompt.provider.getSatellite(prompt.segmentIndex).nextStreetName; 
     		  
     		int jj, i = prompt.segmentIndex;
     		// Searches the runs after the current one for the first whose polylines are not all of
     		// kinds 3 and 1; runs with no polylines are skipped too, and the scan ends at a null
     		// run or when no later run exists.
     		if (i >= 0 && i + 1 < prompt.provider.getSatelliteCount()) {
     			int c = 1;
     			for (PathRun run; (run = prompt.provider.getSatellite(i + c)) != null; c++) {
        			// skip polylines of kinds 3 and 1
        			for (jj = 0; run.segments != null && jj < run.segments.length; jj++) {
         				final Polyline item = run.segments[jj];
         				if (item.kind == 3 ||
         					item.kind == 1) {
         					
         					continue;
         				}
           				break;
        			}
        			// jj reaching the length means every polyline of this run was kind 3 or 1.
        			if (run.segments == null || jj == run.segments.length) {
        				if (i + c + 1 >= prompt.provider.getSatelliteCount()) 
        					break;
        				else 
        					continue;
        			}
        			
           			this.nextRoad = run.streetName;
           			this.nextRoadAlt = run.nextStreetName;
           			break;
     			}
   			}
     		
     		// Candidates start at prompt.road within the current run's polylines; if prompt.road
     		// is not among them, jj ends at the length and nothing is added.
     		if (prompt.segmentIndex >= 0 && prompt.segmentIndex < prompt.provider.getSatelliteCount()) {
     			final PathRun run; 
     			if ((run = prompt.provider.getSatellite(prompt.segmentIndex)) != null && run.segments != null) {
         			for (jj = 0; jj < run.segments.length; jj++) {
         				if (run.segments[jj] == prompt.road) 
         					break;
         			}
         			for (; jj < run.segments.length; jj++) {
            			candidates.addElement(run.segments[jj]); 
            		}
         		}
     			// For a kind 0 run, the whole next run also becomes candidate, its street is
     			// excluded as afterRoad, and no next road is labelled.
     			if (run.kind == 0) {
         			if (prompt.segmentIndex + 1 < prompt.provider.getSatelliteCount()) {
         				final PathRun after = prompt.provider.getSatellite(prompt.segmentIndex + 1);
         				this.afterRoad = after != null ? after.streetName : null;
         				if (after != null && after.segments != null) {
     	    				for (jj = 0; jj < after.segments.length; jj++) {
     	            			candidates.addElement(after.segments[jj]);
     	    				}
     	        		}
         			}
       				nextRoad = null;
       				nextRoadAlt = null;
     			}
     		}
     		
     		active = true;
     	}
  		
  		/* if we don't provide labels, cached items might interfere.. */
  		for (int jj=0;jj<labelSlots.length; jj++)
    			labelSlots[jj] = null; 
    }
    
    /** adds the next road's label and returns the labels to draw; a leading next road label is shown alone */
    final public Vector queryItems(Object menu, final OverlayPainter viewport) {
       		// Returns the internal labels vector, which the next call clears and refills.
       		addNextRoadLabel();
       		this.collectLabels(labels, viewport, menu);
       		RouteLabel val;
        	// When the first label is the next road (by name or alternate name, ignoring case),
        	// every other label is dropped.
        	if (labels.size() > 0 && ((val = (RouteLabel) labels.elementAt(0)).name.equalsIgnoreCase(nextRoad) || val.name.equalsIgnoreCase(nextRoadAlt))) {
        		labels.removeAllElements();
        		labels.addElement(val);
        	}
	        return labels;
    }
   
    
    /* labels the next road at its first seen segment when no label for it exists yet */
    private void addNextRoadLabel() {
       	// Nothing is added until addSegment has seen a segment named like the next road.
       	if (this.segments.size() <= 0) 
    		return;
       	
       	int jj;  boolean found = false;
    	
    	// An existing label with the exact next road name suffices; one matching the alternate
    	// name is renamed to nextRoad, with its subtitle set to the stripped form.
    	for (jj=0; jj<labels.size(); jj++) {
    		RouteLabel label;
    		if ((label = (RouteLabel) labels.elementAt(jj)).name.equals(nextRoad)) {
    			found = true; break;
    		} else if (label.name.equalsIgnoreCase(nextRoadAlt)) {
				label.name = nextRoad;
				label.subtitle = RouteLabeler.stripDirection(nextRoad);
    			found = true; break;
    		}
    	}
    	
    	if (found == false) {
        	final MenuEntry sx = (MenuEntry) this.segments.elementAt(0);
    		final int zoomLevel = TileLoader.getInstance().zoomLevel;
        	int a; int[] x1, x2;
        	
			final String baseNextRoad = RouteLabeler.stripDirection(nextRoad);
         	final RouteLabel label = new RouteLabel(nextRoad, baseNextRoad, this.viewport, zoomLevel);
         	
         	x2=x1=null;
         	// The label goes on the middle edge of the first matching segment: with 5 vertices a
         	// is 2, so it sits halfway between vertices 1 and 2.
         	if ((a =sx.children.size() / 2) != 0)  {
         		x1 = (int[]) sx.children.elementAt(a);
         		x2 = (int[]) sx.children.elementAt(a-1);
         	} else {
         		x1 = (int[]) sx.children.elementAt(a);
         		x2 = (int[]) sx.children.elementAt(a+1);
         	}
         	label.setPosition(new int[] {(x1[0] + x2[0]) /2, (x1[1] + x2[1]) /2 });
         	labels.addElement(label);
    	}
    }
    
    /* true when the road is on the route or already labelled */ 
    private boolean matchesRoad(final String itemLabel, final String itemBase) {
   
    	// Returns true to suppress a label: the base matches the current road's base or the label
    	// matches currentRoadKey, the label equals a candidate's name or altLabel, or the base
    	// equals the subtitle of a label already made.
    	if ((active && (itemBase.equals(currentRoadBase) || itemLabel.equalsIgnoreCase(currentRoadKey))))
    		return true;
    	
    	Polyline candidate;
    	if (active) { 
    		for (int jj=0; jj<candidates.size(); jj++) {
        		candidate = (Polyline) candidates.elementAt(jj);
        		if (itemLabel.equals(candidate.name) || itemLabel.equals(candidate.altLabel)) {
        			return true;
        		}
        	}   		
    	}
    	
    	if (labels != null) {
    		for (int jj=0; jj < labels.size(); jj++) {
        		if ((itemBase.equals(((RouteLabel)labels.elementAt(jj)).subtitle))) {
        			return true;
        		}
        	}	
    	}
    	
    	return false;
    }
    
    final public void handleObject(final Object themeItem) {
      		// Menu entries are handled at once, while polylines are only queued; they count as
      		// candidates only if queued before the first menu entry, when trimPending runs.
      		if (themeItem instanceof MenuEntry) {
      			addSegment((MenuEntry) themeItem);
      			return;
      		}
      		if (themeItem instanceof Polyline) {
      			pending.addElement(themeItem);
      		}
    }
    
    /**
     * Keeps the queued polylines whose id equals some candidate's id, walking backwards so
     * removals skip no element, then makes them the new candidate list. A candidate with no queued
     * twin drops out.
     */
    private void trimPending() {
    	for (int ii = pending.size() -1; ii >= 0; ii--) {
    		Polyline pending = (Polyline) this.pending.elementAt(ii);
    		 int jj;
    		 Polyline candidate;
    		for (jj=0; jj < candidates.size(); jj++) {
    			candidate = ((Polyline) candidates.elementAt(jj));
    			if (candidate.id.intValue() == pending.id.intValue()) {
    				break;
    			}
    		}
    		if (jj == candidates.size()) {
    			this.pending.removeElementAt(ii);
    		}
    	}
    	
    	this.candidates.removeAllElements();
    	for (int ii = 0; ii < this.pending.size(); ii ++) {
    		this.candidates.addElement(this.pending.elementAt(ii));  		
    	}
    }

    
    private void addSegment(final MenuEntry item) {

    	// Runs once per request before any label is placed, so later matching uses the queued
    	// polylines that share ids with the route.
    	if (this.active && !this.pendingFlushed) {
    		this.trimPending();
    		this.pendingFlushed = true;
    	}
    	
       if (item == null || item.children == null || item.children.size() <= 1 || item.label == null) 
			return;
		    	   
    	if (RouteLabeler.isExcluded(item.label)) 
    		return;
    			
    	final String itemLabel = item.label;
    	final String itemBase = RouteLabeler.stripDirection(itemLabel);
    	
    	// Items on the current road, of types 1 or 3, or on the road after a kind 0 run are never
    	// labelled.
    	if (itemBase.equalsIgnoreCase(currentRoad) || item.type == 1 || (item.type == 3) || itemLabel.equalsIgnoreCase(this.afterRoad)) 
			return;
    	
    	// Next road segments are recorded before the duplicate check, so addNextRoadLabel can
    	// place that label even when this item is suppressed.
    	if (itemLabel.equals(nextRoad) || itemLabel.equals(this.nextRoadAlt)) { 
    			this.segments.addElement(item);
    	}
    	
    	if (matchesRoad(itemLabel, itemBase)) 
    		return;
    		
        int id;
        // id is the vertex index where the label is placed: the first vertex near a candidate, or
        // the middle vertex without route data.
        if (this.active) { 
        	id = RouteLabeler.findNearbyPoint(item, this.candidates);
        } else {
        	id = item.children.size() / 2;
        }
       
       final int zoomLevel = TileLoader.getInstance().zoomLevel;   
       // Failing that, at zoom above 0, types 2, 0 and 4 may use a crossing edge:
       // findIntersectingSegment returns edge start ii, and raising it to ii+1 makes the pair (id,
       // id-1) below that same edge; e.g. a crossing on edge 3-4 returns 3, becomes 4, and the
       // label sits between vertices 3 and 4.
       if (id == -1 && zoomLevel > 0 && 
				(item.type == 2 
					|| item.type == 0
						|| item.type == 4)) {
			
			id= RouteLabeler.findIntersectingSegment(item, this.candidates);
			if (id != -1 && id != 0)
				id++;
		}
		
		 if (id == -1) 
		 	return;

	    final RouteLabel label = new RouteLabel(itemLabel, itemBase, this.viewport, zoomLevel);
	   
        int[] x1, x2;
         // The label goes at the midpoint of the edge ending at id, or of the first edge when id
         // is 0.
         if (id != 0) {
		    x1 = (int[]) item.children.elementAt(id);
		    x2 = (int[]) item.children.elementAt(id - 1);
		} else {
			x1 = (int[]) item.children.elementAt(id);
		    x2 = (int[]) item.children.elementAt(id + 1);
		}
         
		 label.setPosition(new int[] {(x1[0] + x2[0]) /2, (x1[1] + x2[1]) /2 });
		 this.labels.addElement(label);        
    } 
     
    /* refreshes the labels, keeps the best ones in the slots and returns those
     * whose bands do not overlap an already taken band; the next road goes first */
    private void collectLabels(Vector labels, final OverlayPainter viewport, final Object menu) {
    	
     	// Each label is prepared and, if on screen, ranked into the slots; the labels vector is
     	// then rebuilt from the slots in rank order, stopping at the first empty one.
     	int jj, ii;
		     
		    for (jj = 0; jj < labels.size(); jj++) {
		    	
		    	RouteLabel label;
		    	(label = (RouteLabel) labels.elementAt(jj)).prepare();
		    	label = filterValid(label);
		    	
		    	if (label != null) {
		    		this.addSlot(label);
		    	}
		    }
		       
		    labels.removeAllElements();
		    
		    Vector obstacles = new Vector();
			int pad = Offset.defaultWidth;  
	         
	        for (jj  = 0; jj < this.labelSlots.length; jj++) {
	         	
	         	if (this.labelSlots[jj] == null) 
	         		break;

	         	int col, y1;
		       	col = 0;
		    	((CachedLabel)this.labelSlots[jj]).translatedPoints.elementAt(0);
		       	y1 = ((int[])((CachedLabel)this.labelSlots[jj]).translatedPoints.elementAt(0))[1];
		       	// Each label gets a band from 5 above its first point to 25 below it, spanning the
		       	// full screen width, so only vertical overlap matters.
		       	y1 -= 5;

		       	int y2, lrMax, tbMax;
		       	y2 = y1 + 30;
		        lrMax = pad;
		        tbMax = y2;
		       	
				// Bounds are inclusive: a kept label at y 100 (band 95..125) blocks one at y 130
				// (125..155) but not one at y 131.
				for (ii = 0; ii < obstacles.size(); ii++) {
					int[] bb;
				    bb = (int[]) obstacles.elementAt(ii);
					// intersect
				    if (col <= bb[1] && bb[0] <= lrMax 
				    	&& y1 <= bb[3] && bb[2] <= tbMax) {	  
				    	break;
				    }
				}
				
				if (ii == obstacles.size()) {
					int[] bb = new int[4];
					bb[0] = col;
					bb[1] = lrMax;
					bb[2] = y1;
					bb[3] = tbMax;
					obstacles.addElement(bb);
					
					// The next road label is moved to the front so queryItems can check it at
					// index 0.
					if (this.labelSlots[jj].name.equalsIgnoreCase(nextRoad)) {
						labels.insertElementAt(this.labelSlots[jj], 0);
					} else {
						labels.addElement(this.labelSlots[jj]);
					}
				}
			}
		 }
    
    /**
     * Moves the slots from index slot onward down by one, dropping the last; does nothing when
     * slot is empty, since the caller then just fills it.
     */
    private static void shiftSlots(final int slot, final RouteLabel[] slots, final int depth) {
    	RouteLabel label;
    	if ((label = slots[slot]) == null) 
    		return;
    	for (int jj=depth-1; jj > slot; jj--) {
    		slots[jj] = slots[jj-1];
    	}
    }
    
    /**
     * Inserts the label before the first slot that is empty or ranks below it (compareLabels
     * returns -1); ties move on, and a label that beats no slot is dropped.
     */
    private void addSlot(final RouteLabel label) {
    	int jj, comp;
    	
    	final RouteLabel[] slots = this.labelSlots;
    	
	    for (jj = 0; jj < 5; jj ++) {
	    	if ((comp = this.compareLabels(slots[jj], label)) == -1) {
	    		break;
	    	}
		}
		if (jj == 5) 
			return;
		
		RouteLabeler.shiftSlots(jj, slots, 5);
		slots[jj] = label;
    }
    
     /**
      * Accepts only labels with exactly 8 translated points whose first point lies within the
      * screen margins: y from 20 to height minus 15, x from 10 to width minus 10.
      */
     private static RouteLabel filterValid(final RouteLabel label) {
    	
    	if (label == null || ((CachedLabel)label).translatedPoints == null || ((CachedLabel)label).translatedPoints.size() != 8) 
    		return null;
    	
	 	final int y = ((int[]) ((CachedLabel)label).translatedPoints.elementAt(0))[1];
	 	final int x = ((int[]) ((CachedLabel)label).translatedPoints.elementAt(0))[0];
	       	
	 	if (y < 20 || y > (Offset.defaultHeight - 15) 
	 		|| x < 10 || x > (Offset.defaultWidth - 10)) 
	 		return null;

	   	return label;	
    }
    
    /**
     * Returns -1 when a should give way to b: a is null, b is the next road, b has the higher
     * level, or levels match and b has the higher minLevel. Returns 1 in the reverse cases, 0 on
     * full ties and -1 on any exception.
     */
    private int compareLabels(RouteLabel a, RouteLabel b) {
 
    	try {
			if (a == null) return -1;
			if (b == null) return 1;
			
		 	if (a.name.equalsIgnoreCase(nextRoad)) {
		 		return 1;
			}
		 	if (b.name.equalsIgnoreCase(nextRoad)) {
		 		return -1;
		 	}
		 	
			if (a.level < b.level) {
				return -1;
			}
			if (a.level > b.level) {
				return 1;	
			}
			if (a.minLevel > b.minLevel) {
				return 1;
			}
			if (a.minLevel < b.minLevel) {
				return -1;	
			}
			if (a.minLevel == b.minLevel) {
				return 0;
			} 			
    	} catch (Exception y){}
    	return -1;
    }
    
    private static boolean isExcluded(final String label) {
       	
    	// skip labels that equal one of the listed names
    	final String[] labels;
    	// A label equal, ignoring case, to any name in StyleTable.roadTypeNames is excluded; with
    	// no table, nothing is excluded.
    	if ((labels = StyleTable.roadTypeNames)  == null) 
    		return false;
    	
    	for (int jj = 0; jj < labels.length; jj++) {
    		if (label.equalsIgnoreCase(labels[jj])) {
    			return true;	
    		}
    	}
    	return false;
	}
    
    /**
     * Close means a difference of at most 2, e.g. 100 and 102 but not 100 and 103.
     */
    private static boolean isClose(int a, int b) {
    	if (Math.abs(a - b) < 3) return true;
    	return false;
    }
    
    /* return index of the first item vertex lying close to a candidate vertex */
	private static int findNearbyPoint(final MenuEntry item, final Vector candidates) {
		
		// Scans item vertices in order and returns the first within 2 units on both axes of any
		// candidate point, or -1 when there is none or too little input.
		int ii,jj;
		if (item.children == null || item.children.size() <= 1 
				|| candidates.size() == 0) {
			return -1;
		}
		
		for (ii = 0; ii < item.children.size(); ii++) {
			int[] a;
			a = (int[])item.children.elementAt(ii);
			final int x, y;
			x = a[0];
			y= a[1];
			
			for (jj = 0; jj <candidates.size(); jj ++) {
				Polyline candidate;
				candidate = (Polyline) candidates.elementAt(jj);
				for (int c = 0; c < candidate.pointCount(); c++) {
					if (isClose(x, candidate.getX(c)) && isClose(y, candidate.getY(c))) {
						return ii;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the start index ii of the first item edge (ii, ii+1) that ByteUtil.segmentsIntersect
	 * reports as crossing some candidate edge, or -1.
	 */
	private static int findIntersectingSegment(final MenuEntry item, final Vector candidates) {
			
		if (item.children == null || item.children.size() <= 1 
			|| candidates.size() == 0) {
			return -1;
		}
		
		for (int ii = 0; ii < item.children.size() -1; ii++) {
			
			int[] a;
			a = (int[])item.children.elementAt(ii);
			// Points go to the test with their second coordinate first, for item and candidate
			// edges alike.
			int x1 = a[0]; int x0 = a[1];
			
			a = (int[])item.children.elementAt(ii +1);
			final int x2 = a[0]; final int x3 = a[1]; 
			 
			int jj;
			for (jj = 0; jj < candidates.size(); jj ++) {
			
			Polyline candidate;
			candidate = (Polyline) candidates.elementAt(jj);
				
				for (int c = 0; c < candidate.pointCount() - 1; c++) {
					
				int x4 = candidate.getX(c); int y4 = candidate.getY(c);
				int x5 = candidate.getX(c+1); int y5 = candidate.getY(c+1);
				
				if (ByteUtil.segmentsIntersect(x0, x1, x3, x2, y4, x4, y5, x5)) {
					return ii;
				}
			}
		}
	}
	return -1;

	}

}
