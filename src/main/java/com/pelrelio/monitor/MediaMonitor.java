/*
 * Keeps a day-keyed map of media items in step with in-app broadcasts and direct calls, and
 * notifies observers when a broadcast changes it. One receiver is registered at construction for
 * two actions. A new-capture broadcast files the captured file as an item under its last-modified
 * day. A delete broadcast replaces or drops a whole day's list. removeMedia finds a path across
 * the days and removes its first match, and onDestroy unregisters the receiver.
 */
package com.pelrelio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.pelrelio.base.AppConstants;
import com.pelrelio.model.MediaItem;
import com.pelrelio.myutil.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaMonitor extends MonitorBase {
    /**
     * Holds the caller's own map instance, so changes made here are visible to whoever passed it
     * in; addCapture and updateDayMedia use it without a null check.
     */
    private HashMap<String,ArrayList<MediaItem>> mediaByDay;
    private Context context;
    private MediaReceiver receiver=new MediaReceiver();

    public MediaMonitor(HashMap<String,ArrayList<MediaItem>> mediaByDay,Context context){
        // Both registration and onDestroy use this application context, so unregistering targets
        // the same context the receiver was registered on.
        this.context=context.getApplicationContext();
        this.mediaByDay=mediaByDay;
        registerReceivers();
    }

    private void registerReceivers(){
        if(context!=null){
            IntentFilter capture_filter = new IntentFilter("com.SIGHTLIGHT.new_capture");
            IntentFilter media_filter = new IntentFilter("delete_media");
            // On Android 13 and later the receiver is not exported; on earlier versions, senders
            // must hold the app's broadcast permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(receiver, capture_filter, Context.RECEIVER_NOT_EXPORTED);
                this.context.registerReceiver(receiver, media_filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.context.registerReceiver(receiver, capture_filter, AppConstants.INTERNAL_BROADCAST_PERMISSION, null);
                this.context.registerReceiver(receiver, media_filter, AppConstants.INTERNAL_BROADCAST_PERMISSION, null);
            }
        }
    }

    private void notifyListeners(){
        setChanged();
        notifyObservers();
    }

    public ArrayList<MediaItem> getMediaByDay(String day){
        if(mediaByDay==null)
            return null;
        ArrayList<MediaItem> ms=mediaByDay.get(day);
        if(ms==null)
            return null;
        else
            return ms;
    }

    public HashMap<String,ArrayList<MediaItem>> getAllMedia(){
        if(mediaByDay==null)
            return null;
        else
            return mediaByDay;
    }

    private class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.SIGHTLIGHT.new_capture")){
                addCapture(intent.getStringExtra("camera_capture_path"));
            }
            if(intent.getAction().equals("delete_media")){
                ArrayList<MediaItem> items=(ArrayList<MediaItem>)intent.getSerializableExtra("delete_media_array");
                String day=intent.getStringExtra("delete_media_day");
                updateDayMedia(items,day);
            }
            // Runs for every received broadcast, even one whose capture path was empty and changed
            // nothing.
            notifyListeners();
        }
    }

    public void updateDayMedia(ArrayList<MediaItem> a,String day){
        // An empty list removes the day key, so days with no items do not linger in the map.
        if(a.size()>0){
            mediaByDay.put(day,a);
        }else{
            mediaByDay.remove(day);
        }
    }

    public void removeMedia(String path){
        if(mediaByDay==null){
            return;
        }
        Iterator<Map.Entry<String, ArrayList<MediaItem>>> iterator=mediaByDay.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, ArrayList<MediaItem>> entry=iterator.next();
            for(int i=0;i<entry.getValue().size();i++){
                if(path.equals(entry.getValue().get(i).getPath())){
                    // After removing by index, the method returns at once, so neither the list
                    // loop nor the entry iterator advances after the list shrinks or the key is
                    // dropped.
                    entry.getValue().remove(i);
                    updateDayMedia(entry.getValue(),entry.getKey());
                    notifyListeners();
                    return;
                }
            }
        }
    }

    /**
     * A direct call does not notify observers; only the receiver path calls notifyListeners.
     */
    public void addCapture(String path){
        if(!TextUtils.isEmpty(path)){
            File file=new File(path);
            MediaItem mediaItem=new MediaItem();
            mediaItem.setPath(path);
            mediaItem.setName(file.getName());
            mediaItem.setTime(file.lastModified());
            mediaItem.setDay(TimeUtils.formatDate(file.lastModified()));

            // A new day gets a one-item list; an existing day gets the item at index 0, so adding
            // X then Y on the same day gives [Y, X].
            ArrayList<MediaItem> mediaItems=mediaByDay.get(mediaItem.getDay());
            if(mediaItems==null){
                mediaItems=new ArrayList<>();
                mediaItems.add(mediaItem);
                mediaByDay.put(mediaItem.getDay(),mediaItems);
            }else{
                mediaItems.add(0,mediaItem);
            }
        }
    }

    @Override
    void onDestroy() {
        // Unregisters the single receiver instance, which covers both filters registered on it.
        if(context!=null && receiver!=null){
            context.unregisterReceiver(receiver);
        }
    }

}
