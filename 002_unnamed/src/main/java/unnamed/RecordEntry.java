/*
 * Plain mutable holder for a name and three integer values.
 */
package unnamed;

public final class RecordEntry
{
	public String name;

	public int index;

	public int size;

	public int flags;

	public RecordEntry()
	{
	}
}
