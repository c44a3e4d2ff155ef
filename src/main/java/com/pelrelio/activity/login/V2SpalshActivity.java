/*
 * Posts a delayed task on creation that opens the login screen and closes this one. onDestroy
 * removes the task, so leaving early never starts the login screen.
 */
package com.pelrelio.activity.login;

import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

/**
 * Launcher page. Shows the splash layout briefly, then hands over to LoginActivity, which itself goes on to the
 * main screen when an account is logged in.
 */
public class V2SpalshActivity extends BaseActivity {
    /**
     * Delay in milliseconds, so the splash stays up for about one second.
     */
    private static final long SPLASH_DELAY = 1000;

    private final Runnable openLogin = new Runnable() {
        @Override
        public void run() {
            // Extra guard in case the task runs after destruction has begun.
            if (isActivityDestroyed()) {
                return;
            }
            openActivityWithEnterAnim(LoginActivity.class);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(openLogin, SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openLogin);
        super.onDestroy();
    }
}
