/*
 * Single setup step that hands the context to VersionPrefs.init.
 */
package com.nordaren.core.helper;

import android.content.Context;

import com.nordaren.core.settings.VersionPrefs;

public class ContextInitializer {

    public static void init(Context context) {
        VersionPrefs.init(context);
    }
}
