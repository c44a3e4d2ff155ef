/*
 * Binds a pinned-section photo list with date-group header rows and photo or video rows whose
 * thumbnails load through ImageLoader. For each photo row, the item's path and its video and
 * locked flags choose the image source. An unlocked video without a cached thumbnail is handed to
 * the nested ThumbnailBitmapLoader, which builds the thumbnail and saves it so later binds find it
 * in the cache. The checkMode flag is shared by every row, so a change only shows once rows are
 * bound again.
 */
package com.pelrelio.activity.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.image.BitmapLoader;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.adapter.ListItem;
import com.pelrelio.widget.adapter.ViewHolder;
import com.pelrelio.widget.pinnedSectionListView.PinnedSectionAdapter;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.utils.BitmapUtil;
import com.nordaren.utils.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class PhotoListAdapter extends PinnedSectionAdapter<ListItem> {
    /**
     * One stateless loader shared by every row. ImageLoader only receives it through a
     * WeakReference, so this field is the strong reference that keeps it alive while the adapter
     * exists.
     */
    ThumbnailBitmapLoader thumbnailLoader;
    private boolean checkMode = false;

    PhotoListAdapter(List<ListItem> listItems) {
        super(listItems, R.layout.item_photo, R.layout.item_date_group);
        thumbnailLoader = new ThumbnailBitmapLoader();
    }

    @Override
    public void bindChildView(ViewHolder viewHolder, ListItem d) {
        if (d instanceof PhotoItem) {
            PhotoItem data = (PhotoItem) d;
            TextView photoCountTextView = viewHolder.getView(R.id.tv_photo_count_str);
            ImageView photoView = viewHolder.getView(R.id.lay_pic_vid);
            ImageView video_pic = viewHolder.getView(R.id.pic_video);
            ImageView pic_lock = viewHolder.getView(R.id.pic_lock);
            ImageView pic_check = viewHolder.getView(R.id.iv_check);
            if (photoCountTextView != null) {
                // The label is the total string, then the count, then the pieces string; with
                // count 12 it reads total text + "12" + pieces text.
                String totalStr = getContext().getString(R.string.total) + data.count + getContext().getString(R.string.pieces);
                photoCountTextView.setText(totalStr + "");
            }
            if (StringUtil.isNotEmpty(data.path)) {

                File file = new File(data.path);
                if (file != null) {
                    // An unlocked video shows the play badge and prefers a thumbnail already in
                    // the current account's cache, otherwise generating one; with no current
                    // account the row is left unchanged.
                    if (data.isVideo == true && data.isLocked == false) {
                        XmAccount account = DeviceManager.getInstance().xmGetCurAccount();
                        if (account != null) {
                            String cachePath = CacheDirUtil.getThumbnailPath(file.getName(), account.getmUserId());
                            if (!TextUtils.isEmpty(cachePath)) {
                                video_pic.setVisibility(View.VISIBLE);
                                pic_lock.setVisibility(View.GONE);
                                ImageLoader.with(getContext()).load(new File(cachePath)).centerCrop().into(photoView);
                            } else {
                                video_pic.setVisibility(View.VISIBLE);
                                pic_lock.setVisibility(View.GONE);
                                // There is no cached thumbnail yet, so decoding is delegated to
                                // ThumbnailBitmapLoader, whose decode casts its first argument to
                                // the file path.
                                ImageLoader.with(getContext()).load(new WeakReference<BitmapLoader>(thumbnailLoader), data.path, data.path).centerCrop().into(photoView);
                            }

                        }
                    } else if (data.isVideo == true && data.isLocked == true) {
                        video_pic.setVisibility(View.VISIBLE);
                        pic_lock.setVisibility(View.VISIBLE);
                        ImageLoader.with(getContext()).load(file).centerCrop().into(photoView);
                    } else {
                        video_pic.setVisibility(View.GONE);
                        pic_lock.setVisibility(View.GONE);
                        ImageLoader.with(getContext()).load(file).centerCrop().into(photoView);
                    }
                }
            } else {
                // An empty path shows the offline placeholder with both badges hidden.
                video_pic.setVisibility(View.GONE);
                pic_lock.setVisibility(View.GONE);
                ImageLoader.with(getContext()).load(R.drawable.camera_offline_default).into(photoView);
            }

            // Order matters: the base icon is set by mode first, then a checked item overrides it,
            // so a checked item shows the checked icon even when checkMode is false.
            if (checkMode) {
                pic_check.setImageResource(R.drawable.nocheck);
            } else {
                pic_check.setImageResource(R.drawable.alarm_next);
            }

            if (data.isChecked()) {
                pic_check.setImageResource(R.drawable.checked);
            }
        }
    }

    /* -----  是否处于编辑模式 --*/
    public void setCheckMode(boolean check) {
        checkMode = check;
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    @Override
    public void bindGroupView(ViewHolder viewHolder, ListItem d) {
        if (viewHolder == null) {
            AppLog.log("PhotoList adapter onlayoutGroup:viewHolder==null!!!!");
        } else {
            if (d == null) {
                AppLog.log("PhotoList adapter onlayoutGroup:data==null!!!!");
            } else {
                if (d instanceof GroupItem) {
                    GroupItem data = (GroupItem) d;
                    TextView groupDateTv = (TextView) viewHolder.getView(R.id.tv_group_date);
                    TextView lastViptimeTv = (TextView) viewHolder.getView(R.id.tv_last_date);
                    if (groupDateTv != null) {
                        groupDateTv.setText(data.groupDate);
                    }
                    if (lastViptimeTv != null) {
                        lastViptimeTv.setText(data.lastDate);
                    }
                }
            }
        }
    }

    /**
     * Runs when ImageLoader needs a video thumbnail that bind did not find cached; decode returns
     * null when the file no longer exists or no account is signed in.
     */
    private static class ThumbnailBitmapLoader implements BitmapLoader {
        @Override
        public Bitmap decode(Object... p) {
            String path = (String) p[0];
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            XmAccount account = DeviceManager.getInstance().xmGetCurAccount();
            if (account == null) {
                return null;
            }

            Bitmap bitmap = null;
            String cachePath = CacheDirUtil.getThumbnailPath(file.getName(), account.getmUserId());
            // The cache is checked again here because an entry may have been written since bind
            // looked.
            if (!TextUtils.isEmpty(cachePath)) {
                bitmap = BitmapFactory.decodeFile(cachePath);
            } else {
                bitmap = BitmapUtil.createThumbnail(path);
                // The saved name keeps only the text before the first dot, so clip.mp4 and
                // clip.v2.mp4 both become clip.jpg in the account's thumbnail directory.
                if (bitmap != null) {
                    // cache the generated thumbnail for the next load
                    BitmapUtil.saveBitmap(bitmap, CacheDirUtil.getThumbnailDir(account.getmUserId()) + File.separator + file.getName().split("\\.")[0] + ".jpg");
                }
            }
            return bitmap;
        }
    }

}
