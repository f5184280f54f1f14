/*
 * Forces a ListView to lay out again and redraw every visible row.
 */
package com.dorvarex.defaults;

import android.widget.ListView;

@Deprecated
public class ListViewUtils {
	@Deprecated
	public static void invalidateList(ListView list) {
		list.invalidateViews();
	}

	public static void refreshListView(ListView list) {
		list.requestLayout();
		invalidateList(list);
	}

}
