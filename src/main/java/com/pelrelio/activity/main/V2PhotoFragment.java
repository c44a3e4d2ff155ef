/*
 * Builds the album list from a MediaMonitor that holds each day's files keyed by the formatted
 * day. If no monitor is registered, a worker thread scans the account's capture and record
 * directories with collectMedia, and the handler registers the result as the shared monitor. Once
 * the monitor exists, the fragment observes it, and refreshList turns its map into alternating
 * GroupItem and PhotoItem rows. Every change the monitor reports rebuilds the list on the handler.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.photo.V2PhotoActivity;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.widget.adapter.ListItem;
import com.nordaren.core.model.XmAccount;
import com.nordaren.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Album tab. Collects the account's captures and recordings by day into the media monitor (registered here under
 * "TAG_Media_MONITOR" on first use) and lists one header and one summary row per day, newest day first. A row
 * opens V2PhotoActivity for its day.
 */
public class V2PhotoFragment extends BaseFragment {
    /**
     * Holds one GroupItem and one PhotoItem per day, in that order. Click positions index this
     * list directly.
     */
    private final List<ListItem> listItems = new ArrayList<>();
    private PhotoListAdapter adapter;
    private TextView emptyView;
    private MediaMonitor mediaMonitor;

    /**
     * Observable may notify from any thread, so the rebuild runs on the handler.
     */
    private final Observer mediaObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_v2_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            activity.finish();
            return;
        }
        ((TextView) view.findViewById(R.id.v2_tv_title)).setText(R.string.ablum);
        emptyView = (TextView) view.findViewById(R.id.tv_no_photo);
        ListView listView = (ListView) view.findViewById(R.id.lv_photo);
        adapter = new PhotoListAdapter(listItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListItem item = listItems.get(position);
                // Header rows ignore clicks. Only a day's summary row opens the photo screen,
                // passing the day string.
                if (item instanceof PhotoItem) {
                    Intent intent = new Intent(getActivity(), V2PhotoActivity.class);
                    intent.putExtra("media_day", ((PhotoItem) item).day);
                    startActivity(intent);
                    activity.applyEnterAnim();
                }
            }
        });
        mediaMonitor = (MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
        // An already registered monitor is reused without scanning the disk.
        if (mediaMonitor != null) {
            mediaMonitor.addObserver(mediaObserver);
            refreshList();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both directories fill one map, so captures and recordings of the same day
                    // share a list.
                    final HashMap<String, ArrayList<MediaItem>> mediaByDay = new HashMap<>();
                    collectMedia(CacheDirUtil.getCaptureDir(account.getmUsername()), mediaByDay);
                    collectMedia(CacheDirUtil.getRecordDir(account.getmUsername()), mediaByDay);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A monitor may have been registered while the scan ran; then that one
                            // is kept and this scan is dropped. Registration happens even if this
                            // fragment has died, so the scan is not lost.
                            if (MonitorFactory.getMonitor("TAG_Media_MONITOR") == null) {
                                MonitorFactory.registerMonitor("TAG_Media_MONITOR",
                                        new MediaMonitor(mediaByDay, application));
                            }
                            if (!isAlive()) {
                                return;
                            }
                            // Read back from the factory so the observer attaches to whichever
                            // monitor ended up registered.
                            mediaMonitor = (MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
                            mediaMonitor.addObserver(mediaObserver);
                            refreshList();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onDestroyView() {
        if (mediaMonitor != null) {
            mediaMonitor.deleteObserver(mediaObserver);
        }
        super.onDestroyView();
    }

    /**
     * Adds every image or video file directly inside dirPath to its day's list, then sorts every
     * list in the map newest first, including lists filled by earlier calls. A null path or an
     * unreadable directory adds nothing and returns before sorting.
     */
    private static void collectMedia(String dirPath, HashMap<String, ArrayList<MediaItem>> mediaByDay) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!file.isFile() || !(StringUtil.hasSuffix(path, AppConstants.IMAGE_TYPE)
                    || StringUtil.hasSuffix(path, AppConstants.VIDEO_TYPE))) {
                continue;
            }
            MediaItem item = new MediaItem();
            item.setPath(path);
            item.setName(file.getName());
            item.setTime(file.lastModified());
            // The day key is the formatted date of the file's last-modified time, not of when the
            // file was captured.
            item.setDay(TimeUtils.formatDate(file.lastModified()));
            ArrayList<MediaItem> dayItems = mediaByDay.get(item.getDay());
            if (dayItems == null) {
                dayItems = new ArrayList<>();
                mediaByDay.put(item.getDay(), dayItems);
            }
            dayItems.add(item);
        }
        // Example: a capture at 10:00 and a recording at 12:00 on the same day end up with the
        // recording first, because the second call re-sorts the merged list.
        Comparator<MediaItem> newestFirst = new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        };
        for (ArrayList<MediaItem> dayItems : mediaByDay.values()) {
            Collections.sort(dayItems, newestFirst);
        }
    }

    private void refreshList() {
        // Nothing is drawn until a monitor is attached; the worker path calls this again once it
        // is.
        if (!isAlive() || adapter == null || mediaMonitor == null) {
            return;
        }
        listItems.clear();
        HashMap<String, ArrayList<MediaItem>> all = mediaMonitor.getAllMedia();
        if (all != null) {
            List<String> days = new ArrayList<>(all.keySet());
            // Reverse string order puts the newest day first only if formatDate's text sorts in
            // date order.
            Collections.sort(days, Collections.<String>reverseOrder());
            for (String day : days) {
                ArrayList<MediaItem> dayItems = all.get(day);
                // Empty days are skipped, so no header appears without its row.
                if (dayItems == null || dayItems.isEmpty()) {
                    continue;
                }
                // Index 0 is the newest file as long as each list stays newest first, as
                // collectMedia leaves it. Trace: a day with five files adds one header with the
                // newest file's time and one row with count 5 and that file's path.
                MediaItem newest = dayItems.get(0);
                GroupItem group = new GroupItem();
                group.groupDate = day;
                group.lastDate = TimeUtils.formatTime(newest.getTime());
                listItems.add(group);
                PhotoItem photo = new PhotoItem();
                photo.day = day;
                photo.count = dayItems.size();
                photo.path = newest.getPath();
                photo.isVideo = StringUtil.hasSuffix(newest.getPath(), AppConstants.VIDEO_TYPE);
                photo.isLocked = newest.isSelected();
                listItems.add(photo);
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
