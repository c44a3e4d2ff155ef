/*
 * Groups plain data holders with public fields for login, init, a played stream buffer and device
 * start, plus a playback position callback.
 */
package com.nordaren.core.model;

import android.content.Context;

import java.nio.ByteBuffer;

public class XmSysDataDef {

    /**
     * Fields are public and unchecked, so callers fill them directly, and unset strings stay null.
     */
    public static class XmLoginInfo {
        public String username;
        public String psw;
        public String localeLang;
        public int platformType;
        public int usertype;
        public int mTokenType;
        public String token;
    }

    public static class XmInitInfo {
        public String[] DevModels;
        public String MgrIp;
        /**
         * Keeps a Context reference for as long as this object is reachable.
         */
        public Context mAppContext;
        public int ppi;
        public boolean isPieces;
        public boolean useIpv6;
    }

    public static class XmPlayStreamInfo {
        public byte[] buff;
        public int buffersize;
        public ByteBuffer byteBuffer;
        public int streamType;
        public int width;
        public int height;
        public int encryptType;
    }

    public static class XmDeviceStartedInfo {
        public int playCameraId;
        public int playNetType;
    }

    /**
     * A single-method interface, so a lambda can implement it.
     */
    public interface XmPlaybackPosCallback {
        void onPlaybackPos(int pos);
    }
}
