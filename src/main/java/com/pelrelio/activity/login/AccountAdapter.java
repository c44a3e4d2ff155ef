/*
 * Fills a drop-down with saved usernames, using a row layout that holds the name and a delete
 * icon. ArrayAdapter keeps the list and its filtering, while getView binds the text and a per-row
 * click handler. That handler turns the row's username back into its position in the original list
 * before calling back.
 */
package com.pelrelio.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrelio.R;

import java.util.List;

/**
 * Drop-down of the saved accounts for the login account field. Each row has a delete control that reports the
 * account's index in the full list given to the constructor.
 */
public class AccountAdapter extends ArrayAdapter<String> {
    private final List<String> usernames;
    private final OnDeleteListener deleteListener;

    public interface OnDeleteListener {
        void onDeleteAccount(View view, int position);
    }

    public AccountAdapter(Context context, List<String> usernames, OnDeleteListener deleteListener) {
        super(context, R.layout.item_account, R.id.tv_account, usernames);
        this.usernames = usernames;
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_account, parent, false);
        }
        // getItem works on ArrayAdapter's possibly filtered items, so this position need not be
        // the account's place in the full list.
        final String username = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_account)).setText(username);
        // The listener is set again on every bind, so a recycled row never reports the account it
        // showed before.
        convertView.findViewById(R.id.iv_delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name lookup gives the index in the full list. With duplicate names the first
                // match is reported, and a name no longer in the list (-1) is ignored.
                int index = usernames.indexOf(username);
                if (index >= 0 && deleteListener != null) {
                    deleteListener.onDeleteAccount(v, index);
                }
            }
        });
        return convertView;
    }
}
