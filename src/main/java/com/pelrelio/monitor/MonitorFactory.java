/*
 * Static registry that maps string tags to monitor instances. Registration keeps the first monitor
 * for a tag and rejects empty tags or tags already in use. Destroying a tag runs the monitor's
 * onDestroy, detaches all its observers and forgets the tag.
 */
package com.pelrelio.monitor;

import android.text.TextUtils;

import com.pelrelio.myutil.log.AppLog;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MonitorFactory {

    private static HashMap<String,MonitorBase> monitors=new HashMap<>();

    public static boolean destroyMonitor(String stubTag) {
        if(monitors.get(stubTag)!=null){
            AppLog.log("-------------XmMonitorFactory DestoryMonitorStub tag:"+stubTag);
            monitors.get(stubTag).onDestroy();
            monitors.get(stubTag).deleteObservers();
            monitors.remove(stubTag);
        }
        // Returns true even when no monitor was registered under the tag.
        return true;
    }

    public static boolean registerMonitor(String stubTag,MonitorBase base) {

        if(!TextUtils.isEmpty(stubTag) && monitors.get(stubTag)==null){
            AppLog.log("-----------XmMonitorFactory Build  monitor tag:"+stubTag);
            monitors.put(stubTag, base);
            return true;
        }
        return false;
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails only where the result is used.
     */
    public static<T extends MonitorBase> T getMonitor(String stubTag){
        MonitorBase base=monitors.get(stubTag);
        return base==null?null:(T)base;
    }


    private static Observer nullObserver =new Observer() {
        @Override
        public void update(Observable observable, Object o) {}
    };

}
