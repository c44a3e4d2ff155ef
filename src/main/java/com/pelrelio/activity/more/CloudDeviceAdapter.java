/*
 * Backs a list of camera items, where each row shows a thumbnail and the device name. getView
 * inflates a row only when no recycled view is offered, and keeps its frame and name views in a
 * ViewHolder on the row's tag, so recycled rows skip the lookups. On every bind the thumbnail
 * frame is emptied and refilled. Online and offline items each get a default drawable when their
 * thumbnail path is empty, and an image loaded from that path through ImageLoader otherwise. The
 * constructor stores the caller's list reference, so later changes to that list show on the next
 * refresh.
 */
package com.pelrelio.activity.more;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.widget.img.RoundImgView;

import java.io.File;
import java.util.List;

public class CloudDeviceAdapter extends BaseAdapter {

    private List<CameraItem> items;
    private Context context;

    public CloudDeviceAdapter(Context context, List<CameraItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only stays tied to an item while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent, the row root's XML layout params are not resolved against the
            // list.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buy_cloud, null);
            holder.thumbnailFrame = (FrameLayout) convertView.findViewById(R.id.dev_thumbnail_fram);
            holder.nameView = (TextView) convertView.findViewById(R.id.dev_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Four cases follow, chosen by online status and by whether the thumbnail path is empty
        // (null or ""). Each one removes the frame's old child first, because a recycled row would
        // otherwise keep the previous item's image beside the new one.
        if (items.get(position).isOnline()) {//是否是在线设备
            if (TextUtils.isEmpty(items.get(position).getThumbnailPath())) {
                //设置默认图片
                holder.thumbnailFrame.removeAllViews();
                ImageView imgView = new ImageView(context);
                imgView.setImageResource(R.drawable.camera_online_default);
                // SRC_IN keeps the drawable's shape but paints all of it in the primary color.
                imgView.setColorFilter(context.getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
                holder.thumbnailFrame.addView(imgView);
            } else {
                //读取本地开机图片
                File filepath = new File(items.get(position).getThumbnailPath());
                holder.thumbnailFrame.removeAllViews();
                RoundImgView OnlineThumbnailOffImgView = new RoundImgView(context);
                ImageLoader.with(context).load(filepath).into(OnlineThumbnailOffImgView);
                holder.thumbnailFrame.addView(OnlineThumbnailOffImgView);
            }

        } else {
            // 设置离线图片  先找本地有没有图片
            if (TextUtils.isEmpty(items.get(position).getThumbnailPath())) {
                holder.thumbnailFrame.removeAllViews();
                ImageView imgView = new ImageView(context);
                imgView.setImageResource(R.drawable.camera_offline_default);
                holder.thumbnailFrame.addView(imgView);
            } else {
                //读取本地关机图片
                File filepath = new File(items.get(position).getThumbnailPath());
                //加载图片
                holder.thumbnailFrame.removeAllViews();
                RoundImgView OfflineThumbnailOffImgView = new RoundImgView(context);
                // Offline rows with a path show the offline default as a placeholder while the
                // file loads; the online branch sets no placeholder.
                ImageLoader.with(context).load(filepath).placeholder(context.getResources().getDrawable(R.drawable.camera_offline_default)).into(OfflineThumbnailOffImgView);
                holder.thumbnailFrame.addView(OfflineThumbnailOffImgView);
            }
        }

        // Every item must return a device here, or binding the name fails.
        holder.nameView.setText(items.get(position).getDevice().getmName());
        return convertView;
    }

    class ViewHolder {
        private FrameLayout thumbnailFrame;

        private TextView nameView;

    }

}
