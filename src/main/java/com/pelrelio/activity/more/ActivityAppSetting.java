/*
 * Binds each switch to a boolean preference: the switch starts from the stored value, and every
 * toggle writes the new state back at once, so the page has no save step. The play page reads the
 * screen band key when it opens and again after each rotation.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.switchbtn.PwSwitch;

/**
 * App settings: the alarm sound (pref "sound_play_switch") and the screen band while playing or viewing media
 * (pref "screen_band_switch"). Both default to on.
 */
public class ActivityAppSetting extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        setBarTitle(R.string.app_setting);
        bindSwitch((PwSwitch) findViewById(R.id.switch_sound_play), "sound_play_switch");
        bindSwitch((PwSwitch) findViewById(R.id.switch_screen_band), "screen_band_switch");
    }

    private void bindSwitch(PwSwitch pwSwitch, final String key) {
        // The stored value is read only once, when the page is created.
        pwSwitch.setState(getPrefBoolean(key, true));
        pwSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                // Each change is stored immediately, so leaving the page needs no extra step.
                putBoolean(key, isOpen);
            }
        });
    }

    @Override
    protected void onViewClick(int id) {
        // Other clicks are ignored here.
        if (id == R.id.btn_bar_back) {
            onBackPressed();
        }
    }
}
