/*
 * Holds the option texts of a check group and the list of checked positions, in a single- or
 * multi-choice mode fixed at construction. Positions are boxed Integers, so removals go through
 * Integer.valueOf to remove by value. No method checks a position against the number of options.
 */
package com.pelrelio.widget.checkBox.option;

import java.util.ArrayList;
import java.util.List;

/** The options of a CheckGroup: their texts and which are checked; single choice or several. */
public class CheckOptionWrapper {
    private final boolean singleChoice;
    private final List<CharSequence> options = new ArrayList<>();
    private final List<Integer> checked = new ArrayList<>();

    public CheckOptionWrapper() {
        this(false);
    }

    public CheckOptionWrapper(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setOptions(List<CharSequence> texts) {
        options.clear();
        options.addAll(texts);
    }

    /**
     * In single choice the earlier checks are cleared first, but every given position is still
     * added, so passing several leaves several checked. Repeated positions are added only once.
     */
    public void setCheckedPositions(Integer[] positions) {
        if (singleChoice) {
            checked.clear();
        }
        for (Integer p : positions) {
            if (!checked.contains(p)) {
                checked.add(p);
            }
        }
    }

    public void setUncheckedPosition(int position) {
        // Integer.valueOf selects remove(Object) rather than remove by index. A position that is
        // not checked is left alone.
        checked.remove(Integer.valueOf(position));
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    public List<CharSequence> getOptions() {
        return options;
    }

    public boolean isChecked(int position) {
        return checked.contains(position);
    }

    /** Checks a position after a tap: in single choice it replaces the checked one, else it flips. */
    public void click(int position) {
        if (singleChoice) {
            checked.clear();
            checked.add(position);
        } else if (!checked.remove(Integer.valueOf(position))) {
            checked.add(position);
        }
    }
}
