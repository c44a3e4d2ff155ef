// Stand-in for Tencent XG push: the callback that takes over the display of arriving notifications.
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction notifaction);
}
