/*
 * Plain holder for a menu node's type byte, label and child vector.
 */
package unnamed;

import java.util.Vector;

public final class MenuEntry {

	public byte type;
	public String label;
	public Vector children;
}
