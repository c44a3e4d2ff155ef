// Stand-in for the native methods of XmFilePlayController (local file, cloud file and picture play in the native
// SDK), served by a Session reading the stand-in's own file formats.
package com.nordaren.stub;

import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.play.XmFilePlayController;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that answers the native methods of XmFilePlayController by handing each call
 * to its own Session, built around this shadow. Pause and resume for local and cloud files both
 * become session.pause(true) or pause(false). Every stop variant, native_jumptoNextCfile included,
 * becomes session.stop(), and cloud capture shares plain capture. native_finishdecryptionfile
 * returns true without consulting the Session.
 */
@Implements(value = XmFilePlayController.class, isInAndroidSdk = false)
public class ShadowXmFilePlayController {
    private final Session session = new Session(this);

    @Implementation
    protected boolean native_setRecordListener(OnXmRecordEventListener listener) {
        return session.setRecordListener(listener);
    }

    @Implementation
    protected boolean native_setSecurity(String psw, boolean isSaveAsDefault) {
        return session.setSecurity(psw, isSaveAsDefault);
    }

    @Implementation
    protected boolean native_startRecord(String filename) {
        return session.startRecord(filename);
    }

    @Implementation
    protected boolean native_capture(String filename) {
        return session.capture(filename);
    }

    @Implementation
    protected boolean native_cloud_capture(String filename) {
        return session.capture(filename);
    }

    @Implementation
    protected long native_stopRecord() {
        return session.stopRecord();
    }

    @Implementation
    protected boolean native_setFileReadLisener(OnXmFileReadListener listener) {
        return session.setFileReadListener(listener);
    }

    @Implementation
    protected boolean native_decryptionfile(String filename, String toFilename) {
        return session.decryptFile(filename, toFilename);
    }

    @Implementation
    protected boolean native_decryptionJpg(String filename, String toFilePath) {
        return session.decryptJpg(filename, toFilePath);
    }

    @Implementation
    protected boolean native_playfile(String filename) {
        return session.playFile(filename);
    }

    @Implementation
    protected boolean native_playCloudFile(String filename, long from, long to) {
        return session.playCloudFile(filename, from, to);
    }

    @Implementation
    protected boolean native_pausePlay() {
        return session.pause(true);
    }

    @Implementation
    protected boolean native_resumePlay() {
        return session.pause(false);
    }

    @Implementation
    protected boolean native_pauseCloudFile() {
        return session.pause(true);
    }

    @Implementation
    protected boolean native_resumeCloudFile() {
        return session.pause(false);
    }

    @Implementation
    protected boolean native_stop_playfile() {
        return session.stop();
    }

    @Implementation
    protected boolean native_stopCloudFile() {
        return session.stop();
    }

    @Implementation
    protected boolean native_playJpg(String filepath) {
        return session.playJpg(filepath);
    }

    @Implementation
    protected boolean native_stopJpg() {
        return session.stop();
    }

    @Implementation
    protected boolean native_finishdecryptionfile() {
        return true;
    }

    @Implementation
    protected int native_getSecurityType(String filename, int type) {
        return session.securityType(filename, type);
    }

    @Implementation
    protected boolean native_clearSecurity() {
        return session.clearSecurity();
    }

    @Implementation
    protected XmJpgCheckAck native_checkJpg(String filename) {
        return session.checkJpg(filename);
    }

    @Implementation
    protected boolean native_checkFile(String filename) {
        return session.checkFile(filename);
    }

    @Implementation
    protected boolean native_jumptoNextCfile() {
        return session.stop();
    }
}
