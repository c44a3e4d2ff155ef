// Stand-in for the native methods of XmRealplayController (live view in the native SDK), served by a Session.
package com.nordaren.stub;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.play.XmRealplayController;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that routes the native methods of XmRealplayController to its own Session.
 * All three capture overloads pass only the path to session.capture and drop quality, wanted and
 * requestid. Moving by a point and moving to a point both call session.move.
 */
@Implements(value = XmRealplayController.class, isInAndroidSdk = false)
public class ShadowXmRealplayController {
    private final Session session = new Session(this);

    @Implementation
    protected void native_setSecurityListener(OnSecurityListener l) {
        session.setSecurityListener(l);
    }

    @Implementation
    protected boolean native_setRecordListener(OnXmRecordEventListener l) {
        return session.setRecordListener(l);
    }

    @Implementation
    protected boolean native_capture(String pathname) {
        return session.capture(pathname);
    }

    @Implementation
    protected boolean native_capture(String pathname, int quality) {
        return session.capture(pathname);
    }

    @Implementation
    protected boolean native_capture(String pathname, int wanted, int requestid, int quality) {
        return session.capture(pathname);
    }

    @Implementation
    public byte[] native_getJpgTail() {
        return session.jpgTail();
    }

    @Implementation
    protected boolean native_xmSwitchStream(int mode) {
        return session.switchStream(mode);
    }

    @Implementation
    protected boolean native_xmResetRealStreamCallBack(boolean b) {
        return session.setFeed(b);
    }

    @Implementation
    protected boolean native_xmSetSecurity(String newSecurity, boolean setDefaultPassword) {
        return session.setSecurity(newSecurity, setDefaultPassword);
    }

    @Implementation
    protected boolean native_startRecord(String pathName) {
        return session.startRecord(pathName);
    }

    @Implementation
    protected long native_stopRecord() {
        return session.stopRecord();
    }

    @Implementation
    protected XmSysDataDef.XmDeviceStartedInfo native_xmStart(String para, int streamType) {
        return session.startLive(para, streamType);
    }

    @Implementation
    protected boolean native_xmStop() {
        return session.stop();
    }

    @Implementation
    protected boolean native_xmLockCamera(int id) {
        return session.lock(id);
    }

    @Implementation
    protected boolean native_xmUnlockCamera() {
        return session.unlock();
    }

    @Implementation
    protected boolean native_ipc_moveByPoint(int id, Xm3DPoint point) {
        return session.move(id, point);
    }

    @Implementation
    protected boolean native_ipc_moveToPoint(int id, Xm3DPoint point) {
        return session.move(id, point);
    }
}
