/*
 * Removes selected rows in two stages: rows now on screen fade out, then the listener gets the
 * list view and the selections so it can drop the data. All state is local to one deleteItems
 * call, so overlapping calls each run their own timer.
 */
package com.pelrelio.myview.listselect;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Deletes selected rows of a list: the visible ones fade out, then the listener removes the data. */
public class ListSelectionManager {
    private static final long FADE_MS = 300;

    public static class SelectionItem {
        public final int position;
        public final Object data;

        public SelectionItem(int position, Object data) {
            this.position = position;
            this.data = data;
        }
    }

    private final ListViewHost host;
    private final ListSelectListener listener;

    public ListSelectionManager(ListViewHost host, ListSelectListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public void deleteItems(List<SelectionItem> items) {
        final SelectionItem[] selections = items.toArray(new SelectionItem[0]);
        final List<View> fading = new ArrayList<>();
        // Positions scrolled off screen have no view and are not animated; with rows 0–9 visible,
        // selecting 3 and 40 fades only row 3.
        for (SelectionItem item : selections) {
            View row = host.getRowView(item.position);
            if (row != null) {
                row.animate().alpha(0f).setDuration(FADE_MS).start();
                fading.add(row);
            }
        }
        Runnable done = new Runnable() {
            @Override
            public void run() {
                for (View row : fading) {
                    // Opacity is restored before the data changes because the list reuses these
                    // views for other positions, which would otherwise stay invisible.
                    row.animate().cancel();
                    row.setAlpha(1f);
                }
                listener.onDelete(host.getListView(), selections);
            }
        };
        // When nothing is visible there is nothing to wait for, so the listener is called at once.
        if (fading.isEmpty()) {
            done.run();
        } else {
            host.getListView().postDelayed(done, FADE_MS);
        }
    }
}
