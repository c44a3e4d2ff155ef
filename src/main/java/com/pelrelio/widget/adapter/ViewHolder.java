/*
 * get returns the holder stored in a recycled row's tag, or inflates a new row that the
 * constructor tags. Each row view therefore keeps one holder for its lifetime.
 */
package com.pelrelio.widget.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Row views of an adapter: the inflated row keeps its holder as tag, and looked-up children are cached. */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View itemView;
    private int position;

    private ViewHolder(View itemView) {
        this.itemView = itemView;
        // get looks for this tag, so callers must not overwrite the row's tag.
        itemView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        // The row is inflated against the parent to get its layout params but is not attached; the
        // adapter returns it itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            views.put(id, v);
        }
        return (T) v;
    }

    public View getItemView() {
        return itemView;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
