/*
 * One shared instance holds a single token callback. isPushAvailable always returns false, so
 * requestToken reports a timeout to that callback straight away, on the calling thread.
 */
package com.pelrelio.push;

import android.content.Context;

/** Token source of the phone's push service. No such service is present here: it reports unavailable. */
public class PushTokenManager {
    private static final PushTokenManager INSTANCE = new PushTokenManager();
    private TokenCallback tokenCallback;

    public interface TokenCallback {
        void onGetTokenTimeOut();

        void onGetTokenSuc(String token);
    }

    public static PushTokenManager getInstance() {
        return INSTANCE;
    }

    public void setTokenCallback(TokenCallback callback) {
        this.tokenCallback = callback;
    }

    public boolean isPushAvailable(Context context) {
        return false;
    }

    public void requestToken(Context context) {
        // A request made with no registered callback does nothing.
        if (tokenCallback != null && !isPushAvailable(context)) {
            tokenCallback.onGetTokenTimeOut();
        }
    }
}
