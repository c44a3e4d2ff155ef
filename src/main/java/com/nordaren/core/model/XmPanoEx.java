/*
 * Holds a pano type, sensor and lens strings and raw bytes. Only the pano type has a getter.
 */
package com.nordaren.core.model;

public class XmPanoEx {
    private long mPanoTypeEx;
    private String sensor;
    private String lens;
    private byte[] bytes;

    public XmPanoEx(long panoTypeEx, String sensor, String lens, byte[] bytes) {
        this.mPanoTypeEx = panoTypeEx;
        this.sensor = sensor;
        this.lens = lens;
        this.bytes = bytes;
    }

    public long getmPanoTypeEx() {
        return mPanoTypeEx;
    }
}
