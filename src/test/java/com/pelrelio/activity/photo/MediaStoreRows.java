/*
 * A content provider registered under the media authority. It records the path of each delete made
 * with a _data=? selection and answers every other call with null or zero. install() must run
 * before the screen under test deletes anything, and the test keeps the returned instance to read
 * deletedPaths afterwards.
 */
package com.pelrelio.activity.photo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system media store as the photo screens use it: they only drop the row of a deleted file by its path. It
 * holds no rows, so a delete matches none, as on a device for files never indexed (Robolectric's own fake throws
 * on a delete by selection over a whole collection).
 */
final class MediaStoreRows extends ContentProvider {
    /**
     * Copy-on-write, so the test can read the list while deletes may be added from another thread.
     */
    final List<String> deletedPaths = new CopyOnWriteArrayList<>();

    static MediaStoreRows install() {
        MediaStoreRows store = new MediaStoreRows();
        ShadowContentResolver.registerProviderInternal("media", store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only path-based deletes are recorded, and args[0] is the path. Returning 0 reports that
        // no row was removed.
        if ("_data=?".equals(selection)) deletedPaths.add(args[0]);
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
