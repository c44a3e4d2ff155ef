/*
 * Header row of the album list; isGroup always returning true marks it as a header.
 */
package com.pelrelio.activity.main;

import com.pelrelio.widget.adapter.ListItem;

/** Day header of the album list: the date and the time of the day's newest file. */
public class GroupItem implements ListItem {
    public String groupDate;
    public String lastDate;

    @Override
    public boolean isGroup() {
        return true;
    }
}
