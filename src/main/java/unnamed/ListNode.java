/*
 * Singly linked node holding an int key, an untyped payload and the next node.
 */
package unnamed;

public final class ListNode {

	public int key;
	public Object payload;
	public ListNode next;
}
