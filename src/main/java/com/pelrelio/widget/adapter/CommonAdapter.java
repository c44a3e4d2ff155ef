/*
 * Base list adapter that keeps a list of items and one layout resource. Each row comes from
 * ViewHolder.get, gets a highlight background if it is at selectedPosition or a cleared one
 * otherwise, and is then passed to the subclass's bindView. The list is read on every count and
 * row call, so replacing it goes through setItems to refresh the list view.
 */
package com.pelrelio.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    protected List<T> items;
	protected final int layoutResId;
	protected Context context;
	/**
	 * -1 means no row is selected, because no row index ever equals it.
	 */
	protected int selectedPosition = -1;
	protected Drawable selectedBackground = null;
	/**
	 * -1 means no color was set; getView then fills in a default on first use.
	 */
	protected int selectedColor = -1;
	
	/**
	 * A null list is rejected here because getCount and getView call methods on it directly.
	 */
	public CommonAdapter(Context context, List<T> items, int layoutResId) throws NullPointerException {
        if (items == null) {
            throw new NullPointerException("CommonAdapter: give adapter a null list");
        }
        this.items = items;
        this.context = context;
        this.layoutResId = layoutResId;
    }
	
	public abstract void bindView(ViewHolder holder, T item, int position);
	
	/**
	 * Swaps the list reference and notifies observers so the list view asks again for count and
	 * rows.
	 */
	public void setItems(List<T> list) {
		items =list;
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutResId);
        View view = holder.getItemView();
        holder.setPosition(position);
        // Precedence is the drawable, then an explicit color, then a translucent gray
        // argb(155,200,200,200) that is stored in selectedColor so later calls reuse it.
        if(selectedPosition==position){
        	if(selectedBackground!=null){
        		view.setBackgroundDrawable(selectedBackground);
        	}else if(selectedColor!=-1){
        		view.setBackgroundColor(selectedColor);
        	}else{
        		selectedColor = Color.argb(155, 200, 200, 200);
        		view.setBackgroundColor(selectedColor);
        	}
        }else{
        	// Recycled views can still carry an earlier highlight, so rows that are not selected
        	// are reset to fully transparent.
        	view.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
        // Binding runs after the background is set, so a subclass can still override the
        // background.
        bindView(holder, this.items.get(position), position);
        return holder.getItemView();
    }
}
