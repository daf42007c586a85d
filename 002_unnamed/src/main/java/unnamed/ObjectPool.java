/*
 * Hands out reusable objects from fixed preallocated pools: 200 point arrays, 200 triangle arrays,
 * and small and large menu nodes and point layers (50 and 5 of each). Each pool is a counter over
 * its array, so init must run first. Obtain calls take the next slot, release calls give back only
 * the last one taken, and reset makes every slot available again at once. When a pool is exhausted
 * a fresh object is allocated instead.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool {
    private static int[][] pointPool;
    private static int[][] triPool;
    private static MenuEntry[] smallNodes;
    private static MenuEntry[] largeNodes;
    private static PointLayer[] smallEntries;
    private static PointLayer[] largeEntries;

    private static int pointsUsed = 0;
    private static int trisUsed = 0;
    private static int smallNodesUsed = 0;
    private static int largeNodesUsed = 0;
    private static int smallEntriesUsed = 0;
    private static int largeEntriesUsed = 0;

    /**
     * Supplies the PointLayer instances for both the pools and the fallback allocations.
     */
    private static EntryFactory factory;

    public static void init(EntryFactory entryFactory) {
        factory = entryFactory;

        pointPool = new int[200][2];
        for (int i = 0; i < 200; i++) pointPool[i] = new int[2];

        triPool = new int[200][3];
        for (int i = 0; i < 200; i++) triPool[i] = new int[3];

        smallNodes = new MenuEntry[50];
        for (int i = 0; i < 50; i++) {
            smallNodes[i] = new MenuEntry();
            smallNodes[i].children = new Vector(10);
        }

        largeNodes = new MenuEntry[5];
        for (int i = 0; i < 5; i++) {
            largeNodes[i] = new MenuEntry();
            largeNodes[i].children = new Vector(100);
        }

        smallEntries = new PointLayer[50];
        for (int i = 0; i < 50; i++) {
            smallEntries[i] = factory.createEntry();
            smallEntries[i].primaryPoints = new Vector(10);
            smallEntries[i].secondaryPoints = new Vector(10);
            smallEntries[i].tertiaryPoints = new Vector(10);
        }

        largeEntries = new PointLayer[5];
        for (int i = 0; i < 5; i++) {
            largeEntries[i] = factory.createEntry();
            largeEntries[i].primaryPoints = new Vector(80);
            largeEntries[i].secondaryPoints = new Vector(80);
            largeEntries[i].tertiaryPoints = new Vector(80);
        }
    }

    /**
     * Objects handed out earlier are returned again by later obtain calls, so callers must stop
     * using them after reset.
     */
    public static void reset() {
        pointsUsed = 0;
        trisUsed = 0;
        smallEntriesUsed = 0;
        largeEntriesUsed = 0;
        smallNodesUsed = 0;
        largeNodesUsed = 0;
    }

    public static void releasePoint() {
        if (pointsUsed > 0) pointsUsed--;
    }

    public static void releaseTriangle() {
        if (trisUsed > 0) trisUsed--;
    }

    public static PointLayer obtainEntry(int hintSize) {
        PointLayer entry;
        // A hint above 10 uses the large pool, whose vectors are created with capacity 80; when
        // that pool is full the entry is newly allocated rather than taken from the small pool.
        if (hintSize > 10) {
            if (largeEntriesUsed < 5) {
                entry = largeEntries[largeEntriesUsed++];
                // Pooled vectors are emptied so no points from the previous use remain.
                entry.primaryPoints.removeAllElements();
                entry.secondaryPoints.removeAllElements();
                entry.tertiaryPoints.removeAllElements();
                return entry;
            }
        } else if (smallEntriesUsed < 50) {
            entry = smallEntries[smallEntriesUsed++];
            entry.primaryPoints.removeAllElements();
            entry.secondaryPoints.removeAllElements();
            entry.tertiaryPoints.removeAllElements();
            return entry;
        }
        entry = factory.createEntry();
        entry.primaryPoints = new Vector();
        entry.secondaryPoints = new Vector();
        entry.tertiaryPoints = new Vector();
        return entry;
    }

    /**
     * Copies only type and label from template; children are always emptied, never copied.
     */
    public static MenuEntry obtainNode(MenuEntry template, int hintSize) {
        MenuEntry node;
        if (hintSize > 10) {
            if (largeNodesUsed < 5) {
                node = largeNodes[largeNodesUsed++];
                node.type = template.type;
                node.label = template.label;
                node.children.removeAllElements();
                return node;
            }
        } else if (smallNodesUsed < 50) {
            node = smallNodes[smallNodesUsed++];
            node.type = template.type;
            node.label = template.label;
            node.children.removeAllElements();
            return node;
        }
        node = new MenuEntry();
        node.type = template.type;
        node.label = template.label;
        node.children = new Vector();
        return node;
    }

    public static int[] obtainPoint() {
        // The counter keeps growing past 200, so after 203 obtains four releases bring it back to
        // 199 before the next obtain again returns a pooled slot.
        pointsUsed++;
        return pointsUsed <= 200 ? pointPool[pointsUsed - 1] : new int[2];
    }

    public static int[] obtainTriangle() {
        trisUsed++;
        return trisUsed <= 200 ? triPool[trisUsed - 1] : new int[3];
    }
}
