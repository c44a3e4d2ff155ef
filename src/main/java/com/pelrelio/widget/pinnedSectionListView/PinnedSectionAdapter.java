/*
 * Each item reports through isGroup whether it is a group header. The adapter derives two view
 * types from that, gets a holder for the group or child layout from ViewHolder.get, and passes it
 * to the subclass's bindGroupView or bindChildView. The context is taken from the parent on each
 * getView, so getContext returns null until the first row is built.
 */
package com.pelrelio.widget.pinnedSectionListView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelrelio.widget.adapter.ListItem;
import com.pelrelio.widget.adapter.ViewHolder;

import java.util.List;

/** Adapter of a list of group headers (pinned while their section scrolls) and child rows. */
public abstract class PinnedSectionAdapter<T extends ListItem> extends BaseAdapter {
    public static final int TYPE_CHILD = 0;
    public static final int TYPE_GROUP = 1;

    private final List<T> items;
    private final int childLayoutId;
    private final int groupLayoutId;
    private Context context;

    public PinnedSectionAdapter(List<T> items, int childLayoutId, int groupLayoutId) {
        this.items = items;
        this.childLayoutId = childLayoutId;
        this.groupLayoutId = groupLayoutId;
    }

    public abstract void bindChildView(ViewHolder holder, T item);

    public abstract void bindGroupView(ViewHolder holder, T item);

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getItemViewType still expect a non-null list
        // and a position within range.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two types, the list reuses rows only of the same kind; TYPE_CHILD and TYPE_GROUP
        // must stay within 0..1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isGroup() ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context = parent.getContext();
        T item = getItem(position);
        boolean group = item.isGroup();
        // getItemViewType makes any convertView come from a row of the same kind, so it matches
        // the layout chosen here.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, group ? groupLayoutId : childLayoutId);
        // The position is set on every bind, so a reused holder carries this row's position.
        holder.setPosition(position);
        if (group) {
            bindGroupView(holder, item);
        } else {
            bindChildView(holder, item);
        }
        return holder.getItemView();
    }
}
