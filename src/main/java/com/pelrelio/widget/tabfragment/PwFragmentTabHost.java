/*
 * Extends the support FragmentTabHost by keeping the FragmentManager passed to setup, which
 * findFragmentByTag and refreshTabs then use.
 */
package com.pelrelio.widget.tabfragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/** FragmentTabHost that also finds a tab's fragment and re-attaches the current tab's fragment on demand. */
public class PwFragmentTabHost extends FragmentTabHost {
    private FragmentManager fragmentManager;

    public PwFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        this.fragmentManager = manager;
        super.setup(context, manager, containerId);
    }

    /** Runs the transactions the tab change committed first, so the tab's fragment is found right after the change. */
    public Fragment findFragmentByTag(String tag) {
        // Before setup there is no manager, so lookups return null and refreshTabs does nothing.
        if (fragmentManager == null) {
            return null;
        }
        fragmentManager.executePendingTransactions();
        return fragmentManager.findFragmentByTag(tag);
    }

    /** Attaches the current tab's fragment again if it was detached while the screen was away. */
    public void refreshTabs() {
        Fragment current = findFragmentByTag(getCurrentTabTag());
        if (current != null && current.isDetached()) {
            // commitAllowingStateLoss lets the re-attach go through even after the activity's
            // state has been saved, where a plain commit would throw.
            fragmentManager.beginTransaction().attach(current).commitAllowingStateLoss();
        }
    }
}
