/*
 * Maps a fixed array of names to checked single-line rows, taking each row's check state from a
 * parallel list of flags at the same position. Both collections are kept by reference, so the
 * caller can change the flags and notify the list to move the mark.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/** Single-choice list of names; a row is checked when its flag in the given list is true. */
public class LanguageListAdapter extends BaseAdapter {
    private final String[] names;
    private final ArrayList<Boolean> checked;
    private final Context context;

    public LanguageListAdapter(String[] names, ArrayList<Boolean> checked, Context context) {
        this.names = names;
        this.checked = checked;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list rather than failing.
        return names == null ? 0 : names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(names[position]);
        // A flags list shorter than the names leaves the extra rows unchecked instead of throwing.
        // For example, 5 names with 3 flags leave rows 3 and 4 unchecked.
        text.setChecked(position < checked.size() && checked.get(position));
        return convertView;
    }
}
