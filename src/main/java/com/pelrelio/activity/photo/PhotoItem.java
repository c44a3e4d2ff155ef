/*
 * Plain holder read by PhotoGridAdapter2: drawable is the image shown, hasPicture chooses full or
 * half opacity and hides the spinner, newest draws the frame, and moving marks the slot where the
 * spinner may show. Setters only store values; the grid shows changes on its next redraw.
 */
package com.pelrelio.activity.photo;

import android.graphics.drawable.Drawable;

/** One slot of the union grid: its picture (or placeholder) and the state of the PTZ run at this slot. */
public class PhotoItem {
    private Drawable drawable;
    private boolean hasPicture;
    private boolean newest;
    private boolean moving;
    private int position;

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public boolean isHasPicture() {
        return hasPicture;
    }

    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    public boolean isNewest() {
        return newest;
    }

    public void setNewest(boolean newest) {
        this.newest = newest;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
