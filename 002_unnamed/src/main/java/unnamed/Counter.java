/*
 * Plain holder of two public, mutable int fields, count and offset, both starting at zero.
 */
package unnamed;

final public class Counter { public int count = 0, offset = 0; }
