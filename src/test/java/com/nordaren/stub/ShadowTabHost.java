// Host side: Robolectric's own TabHost and TabSpec shadows keep the tabs in a list and add the indicators to the
// TabHost itself. These replace both and replace no method, so TabHost runs its real code and the indicators sit in
// its TabWidget, as on a device.
package com.nordaren.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    /**
     * Being nested here is enough to register it, and with an empty body TabSpec builds its
     * indicator and content with its own code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
