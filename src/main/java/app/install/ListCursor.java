/*
 * Pairs a list of items with an optional Long cursor that may be null.
 */
package app.install;

import java.util.ArrayList;

public final class ListCursor {
	public final ArrayList items;
	public final Long cursor;

	public ListCursor(ArrayList items, Long cursor) {
		this.items = items;
		this.cursor = cursor;
	}
}
