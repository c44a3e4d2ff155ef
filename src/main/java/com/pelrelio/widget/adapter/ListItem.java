/*
 * Lets an adapter tell group header rows from child rows through isGroup.
 */
package com.pelrelio.widget.adapter;

/** A row of a sectioned list: a group header or a child row. */
public interface ListItem {
    boolean isGroup();
}
