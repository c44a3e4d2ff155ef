/*
 * Shows each shared user's username in a plain one-line row. It reads straight from the list it
 * was given, so changes to that list appear once the adapter is notified.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordaren.core.model.XmSharedUserInfo;

import java.util.List;

/** The users a camera is shared with, one name a row, over the caller's own list. */
public class ShareUserAdapter extends BaseAdapter {
    private final List<XmSharedUserInfo> users;
    private final Context context;

    public ShareUserAdapter(List<XmSharedUserInfo> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any users are loaded.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused and only their text is reset; the root of the platform's
            // one-line layout is the TextView cast below.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(users.get(position).getUsername());
        return convertView;
    }
}
