/*
 * Pairs a list row's kind with untyped data, which readers cast according to the kind.
 */
package net.parentlink.common.util;

public class RecyclerViewRow<T> {
	public final T type;
	public final Object data;

	public RecyclerViewRow(T type, Object data) {
		this.type = type;
		this.data = data;
	}
}
