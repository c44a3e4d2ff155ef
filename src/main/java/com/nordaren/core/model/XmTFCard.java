/*
 * Mutable TF card status: partition count, remaining and total space, and a status code, all ints
 * that default to zero.
 */
package com.nordaren.core.model;

public class XmTFCard {
    private int partNum;
    /**
     * With totalSpace, the used amount is total minus remain; for example, 32 total and 8
     * remaining gives 24 used.
     */
    private int remainSpace;
    private int totalSpace;
    private int status;

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public int getRemainSpace() {
        return remainSpace;
    }

    public void setRemainSpace(int remainSpace) {
        this.remainSpace = remainSpace;
    }

    public int getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(int totalSpace) {
        this.totalSpace = totalSpace;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
