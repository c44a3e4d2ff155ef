/*
 * Class whose constructor accepts a Context and stores nothing.
 */
package com.nordaren.utils;

import android.content.Context;

public class ContextHelper {
    public ContextHelper(Context context) {
    }
}
