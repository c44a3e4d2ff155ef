/*
 * Summary row that follows each GroupItem; V2PhotoFragment fills the public fields directly.
 */
package com.pelrelio.activity.main;

import com.pelrelio.widget.adapter.ListItem;

/** One day of the album: how many files, the newest file's path and kind. */
public class PhotoItem implements ListItem {
    public String day;
    public int count;
    public String path;
    public boolean isVideo;
    /**
     * Holds the newest file's selected flag from its MediaItem.
     */
    public boolean isLocked;
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isGroup() {
        return false;
    }
}
