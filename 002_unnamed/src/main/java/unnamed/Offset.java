/*
 * Holds a mutable drawing offset and scroll position, with a dirty flag that setOffset raises
 * whenever the offset changes.
 */
package unnamed;

public final class Offset
{
    public static int defaultWidth = 64;
    public static int defaultHeight = 64;
    public static int defaultSize = 64;
    public int offsetX = 8;
    public int offsetY = 12;
    public int scrollX;
    public int scrollY;
    public boolean dirty = true;

    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
        this.dirty = true;
    }
}
