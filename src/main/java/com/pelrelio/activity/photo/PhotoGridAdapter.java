/*
 * Shows a day's media in a grid, and each cell picks its image source by kind. Secured items and
 * pictures load their own file. An unsecured video first tries its cached thumbnail; otherwise a
 * VideoThumbnailLoader is handed to ImageLoader, which builds the thumbnail and caches it. Check
 * marks come from a selection set that the caller fills with toggleSelection and empties with
 * clearSelection; setSelectMode only decides whether the marks show. The list is copied once in
 * the constructor, so later changes to the caller's list never reach the grid.
 */
package com.pelrelio.activity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.AppConstants;
import com.pelrelio.model.MediaItem;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.image.BitmapLoader;
import com.pelrelio.myutil.image.ImageLoader;
import com.nordaren.utils.BitmapUtil;
import com.nordaren.utils.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Grid of one day's media: picture or video thumbnail, video and lock badges (a selected MediaItem is a secured
 * file). Select mode 0 hides the check marks; 1 and 2 show each item's selection. It shows a copy of the list, since
 * deleting runs on a worker thread; a new adapter shows the changed list.
 */
public class PhotoGridAdapter extends BaseAdapter {
    private final Context context;
    private final int userId;
    /**
     * Null when constructed with null; getCount then reports 0, so the grid asks for no cells.
     */
    private final ArrayList<MediaItem> mediaItems;
    /**
     * Membership follows MediaItem's equals and hashCode, and it survives mode changes until
     * clearSelection.
     */
    private final Set<MediaItem> selection = new HashSet<>();
    private int selectMode;
    /**
     * One loader per adapter, shared by every video cell.
     */
    private final VideoThumbnailLoader thumbnailLoader;

    public PhotoGridAdapter(Context context, int userId, ArrayList<MediaItem> mediaItems) {
        this.context = context;
        this.userId = userId;
        this.mediaItems = mediaItems == null ? null : new ArrayList<>(mediaItems);
        this.thumbnailLoader = new VideoThumbnailLoader(userId);
    }

    @Override
    public int getCount() {
        return mediaItems == null ? 0 : mediaItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaItems.get(position);
    }

    public MediaItem getMediaItem(int position) {
        return mediaItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void toggleSelection(MediaItem item) {
        // remove returns false when the item was absent, so one call flips membership: an absent
        // item is added, a present one removed. Nothing is redrawn here; the marks change on the
        // next getView.
        if (!selection.remove(item)) {
            selection.add(item);
        }
    }

    public void clearSelection() {
        selection.clear();
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
        // Redraws every cell so all marks appear or vanish together.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            // Hidden only when the cell is inflated; recycled cells come from this adapter, so
            // they keep it hidden.
            convertView.findViewById(R.id.tv_photo_count_str).setVisibility(View.GONE);
        }
        MediaItem item = mediaItems.get(position);
        ImageView picture = (ImageView) convertView.findViewById(R.id.lay_pic_vid);
        ImageView videoBadge = (ImageView) convertView.findViewById(R.id.pic_video);
        ImageView lockBadge = (ImageView) convertView.findViewById(R.id.pic_lock);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_check);

        // A path ending in VIDEO_TYPE counts as a video.
        boolean isVideo = StringUtil.hasSuffix(item.getPath(), AppConstants.VIDEO_TYPE);
        videoBadge.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // Both badges are set on every call, because a recycled cell may still show the previous
        // item's state.
        lockBadge.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        // Secured videos skip thumbnail work and load from their own path, like pictures.
        if (isVideo && !item.isSelected()) {
            String cachePath = CacheDirUtil.getThumbnailPath(item.getName(), userId);
            // An empty cache path means no thumbnail exists yet, so decoding is left to the
            // loader.
            if (!TextUtils.isEmpty(cachePath)) {
                ImageLoader.with(context).load(new File(cachePath)).centerCrop().into(picture);
            } else {
                // The weak reference does not end the loader early, because the adapter's field
                // keeps it reachable while the adapter lives.
                ImageLoader.with(context).load(new WeakReference<BitmapLoader>(thumbnailLoader), item.getPath(),
                        item.getPath()).centerCrop().into(picture);
            }
        } else {
            ImageLoader.with(context).load(new File(item.getPath())).centerCrop().into(picture);
        }

        // Mode 0 hides the marks; modes 1 and 2 are drawn the same way here.
        if (selectMode == 0) {
            check.setVisibility(View.GONE);
        } else {
            check.setVisibility(View.VISIBLE);
            check.setImageResource(selection.contains(item) ? R.drawable.checked : R.drawable.nocheck);
        }
        return convertView;
    }

    /**
     * Static and holding only the user id, so it keeps no reference to the adapter or its context.
     */
    private static class VideoThumbnailLoader implements BitmapLoader {
        private final int userId;

        VideoThumbnailLoader(int userId) {
            this.userId = userId;
        }

        @Override
        public Bitmap decode(Object... params) {
            // params[0] is read as the video path.
            String path = (String) params[0];
            File file = new File(path);
            // A file that no longer exists yields null, and nothing is cached for it.
            if (!file.exists()) {
                return null;
            }
            String cachePath = CacheDirUtil.getThumbnailPath(file.getName(), userId);
            // The cache is checked again here, since a thumbnail may have been saved after getView
            // looked.
            if (!TextUtils.isEmpty(cachePath)) {
                return BitmapFactory.decodeFile(cachePath);
            }
            // On a miss, a thumbnail is built from the video and saved as the name before its
            // first dot plus .jpg, e.g. "a.b.mp4" is saved as "a.jpg". A null bitmap is returned
            // without being saved.
            Bitmap bitmap = BitmapUtil.createThumbnail(path);
            if (bitmap != null) {
                BitmapUtil.saveBitmap(bitmap, CacheDirUtil.getThumbnailDir(userId) + File.separator
                        + file.getName().split("\\.")[0] + ".jpg");
            }
            return bitmap;
        }
    }
}
