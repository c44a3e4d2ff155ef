/*
 * Memberless class; instances have no state at all.
 */
package com.nordaren.core.model;

public class XmAllNetTfIndexFile {
}
