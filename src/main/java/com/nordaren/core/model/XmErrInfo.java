/*
 * Error record with public id, code and description fields that callers read and write directly.
 */
package com.nordaren.core.model;

public class XmErrInfo {
    public int errId;
    public int errCode;
    public String discribe;

    public XmErrInfo() {
    }

    /**
     * Takes longs but stores ints; each cast keeps the low 32 bits, so 4294967297L becomes 1.
     */
    public XmErrInfo(long errId, long errCode, String discribe) {
        this.errId = (int) errId;
        this.errCode = (int) errCode;
        this.discribe = discribe;
    }

    @Override
    public String toString() {
        return "errId:" + errId + " errCode:" + errCode + " discribe:" + discribe;
    }
}
