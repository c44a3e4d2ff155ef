/*
 * Builds each cell in code as a FrameLayout whose child 0 is the picture and child 1 a spinner;
 * getView finds them by that index, so the order of the addView calls matters. Every call resets
 * size, picture, opacity, frame and spinner from the PhotoItem, because recycled cells keep the
 * previous item's look. startLoadingAnim and stopLoadingAnim flip one flag and redraw all cells.
 */
package com.pelrelio.activity.photo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelrelio.R;

import java.util.ArrayList;

/**
 * Grid of the union slots. The newest picture is framed; while the loading animation runs, the slot the camera
 * is moving to shows a spinner over its placeholder. Cells are square, itemWidth wide.
 */
public class PhotoGridAdapter2 extends BaseAdapter {
    private static final int FRAME_PX = 4;
    private final Context context;
    private final ArrayList<PhotoItem> items;
    /**
     * Cells wrap their content until setItemWidth gives the side of the square.
     */
    private int itemWidth = AbsListView.LayoutParams.WRAP_CONTENT;
    /**
     * Starts true, so spinners can show before startLoadingAnim is ever called.
     */
    private boolean loadingAnim = true;

    public PhotoGridAdapter2(Context context, ArrayList<PhotoItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void startLoadingAnim() {
        loadingAnim = true;
        notifyDataSetChanged();
    }

    public void stopLoadingAnim() {
        loadingAnim = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            cell = new FrameLayout(context);
            ImageView picture = new ImageView(context);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar spinner = new ProgressBar(context);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinnerParams.gravity = android.view.Gravity.CENTER;
            cell.addView(spinner, spinnerParams);
        }
        // Set on every call so that a new itemWidth also reaches recycled cells.
        cell.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        PhotoItem item = items.get(position);
        ImageView picture = (ImageView) cell.getChildAt(0);
        ProgressBar spinner = (ProgressBar) cell.getChildAt(1);
        picture.setImageDrawable(item.getDrawable());
        // Slots without a picture are drawn at half opacity.
        picture.setAlpha(item.isHasPicture() ? 1f : 0.5f);
        if (item.isNewest()) {
            cell.setBackgroundColor(context.getResources().getColor(R.color.color_primary));
            // The 4 px padding lets the colored background show as a frame around the picture.
            cell.setPadding(FRAME_PX, FRAME_PX, FRAME_PX, FRAME_PX);
        } else {
            // Color 0 is transparent; background and padding are both cleared because a recycled
            // cell may still carry the frame.
            cell.setBackgroundColor(0);
            cell.setPadding(0, 0, 0, 0);
        }
        // The spinner shows only when all three hold: the animation is on, the camera is moving to
        // this slot, and the slot has no picture yet.
        spinner.setVisibility(loadingAnim && item.isMoving() && !item.isHasPicture() ? View.VISIBLE : View.GONE);
        return cell;
    }
}
