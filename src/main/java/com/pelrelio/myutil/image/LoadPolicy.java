/*
 * Its only value, NO_CACHE, makes ImageLoader neither read nor store its cache.
 */
package com.pelrelio.myutil.image;

public enum LoadPolicy {
    NO_CACHE
}
