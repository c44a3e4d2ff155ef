/*
 * The callback gets the list view and the selected items only after their rows have finished
 * fading.
 */
package com.pelrelio.myview.listselect;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

public interface ListSelectListener {
    void onDelete(@NonNull ViewGroup adapterView, @NonNull ListSelectionManager.SelectionItem[] selections);
}
