/*
 * Looks up a drawable id by name in the app's own package at runtime, mapping getIdentifier's 0 to
 * -1.
 */
package com.nordaren.utils;

import android.content.Context;

public class ResourceUtils {
    /**
     * The id of the drawable resource of that name, -1 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? -1 : id;
    }
}
