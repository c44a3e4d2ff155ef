/*
 * Wraps a ListView and maps an adapter position to the child view currently showing it.
 */
package com.pelrelio.myview.listselect;

import android.view.View;
import android.widget.ListView;

/** The list whose rows a ListSelectionManager removes. */
public class ListViewHost {
    private final ListView listView;

    public ListViewHost(ListView listView) {
        this.listView = listView;
    }

    ListView getListView() {
        return listView;
    }

    /** The row view shown for an adapter position, or null when it is scrolled away. */
    View getRowView(int position) {
        // With first visible position 10, one header and position 12, the child index is 3; an
        // index outside the visible children means no view.
        int index = position - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
        return index >= 0 && index < listView.getChildCount() ? listView.getChildAt(index) : null;
    }
}
