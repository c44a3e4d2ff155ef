/*
 * Enumerates link types, with MixLink as its only constant.
 */
package com.nordaren.core.model;

public enum XmLinkType {
    MixLink
}
