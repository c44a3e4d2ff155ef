/*
 * Single-method interface whose implementer supplies the XmPanoEx array on each call.
 */
package com.nordaren.core.sys;

import com.nordaren.core.model.XmPanoEx;

/**
 * Resources loaded from the network configuration and handed to the native layer.
 */
public interface CoreResources {
    XmPanoEx[] loadPanoExes();
}
