// Stand-in for the native methods of XmPlaybackController (memory-card playback in the native SDK), served by a Session.
package com.nordaren.stub;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.play.XmPlaybackController;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that routes the native methods of XmPlaybackController to its own Session.
 * Starting and continuing playback share session.startPlayback, and both stop calls share
 * session.stop().
 */
@Implements(value = XmPlaybackController.class, isInAndroidSdk = false)
public class ShadowXmPlaybackController {
    private final Session session = new Session(this);

    @Implementation
    protected boolean native_xmLockCamera(int cameraId) {
        return session.lock(cameraId);
    }

    @Implementation
    protected boolean native_xmStartPlayback(XmRemoteFile file, int rpos) {
        return session.startPlayback(file, rpos);
    }

    @Implementation
    protected boolean native_xmStopPlayback() {
        return session.stop();
    }

    @Implementation
    protected boolean native_xmUnlockCamera() {
        return session.unlock();
    }

    @Implementation
    protected boolean native_continuePlayback(XmRemoteFile file, int rpos) {
        return session.startPlayback(file, rpos);
    }

    @Implementation
    protected boolean native_setRecordListener(OnXmRecordEventListener listener) {
        return session.setRecordListener(listener);
    }

    @Implementation
    protected boolean native_startRecord(String pathname) {
        return session.startRecord(pathname);
    }

    @Implementation
    protected long native_stopRecord() {
        return session.stopRecord();
    }

    @Implementation
    protected boolean native_capture(String pathname) {
        return session.capture(pathname);
    }

    @Implementation
    protected boolean native_justStopPlayback() {
        return session.stop();
    }

    @Implementation
    protected boolean native_xmSetSecurity(String psw, boolean isdefault) {
        return session.setSecurity(psw, isdefault);
    }

    @Implementation
    protected void native_setSecurityListener(OnSecurityListener onSecurityListener) {
        session.setSecurityListener(onSecurityListener);
    }

    @Implementation
    protected void native_xmSetPlaybackPosCallback(XmSysDataDef.XmPlaybackPosCallback cb) {
        session.setPosCallback(cb);
    }
}
