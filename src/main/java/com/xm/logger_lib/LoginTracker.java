/*
 * Tracks one live action per ActionType in a static map: beginAction creates and begins it,
 * updateAction feeds it params, and finishAction passes final params to it. When the action
 * accepts the finish, finishAction reports it to every listener and forgets it. startTimeout also
 * puts the action under a one-second timer; if the action is still active after 15 ticks, it is
 * marked out of time and reported but not removed. actionLock guards the map and timeoutLock
 * guards the countdown list, and a log listener is registered when the class loads.
 */
package com.xm.logger_lib;

import com.xm.logger_lib.action.Action;
import com.xm.logger_lib.action.AddDevAction;
import com.xm.logger_lib.action.InitAction;
import com.xm.logger_lib.action.LoginAction;
import com.xm.logger_lib.action.PlaybackAction;
import com.xm.logger_lib.action.RealplayAction;
import com.xm.logger_lib.listener.ActionListener;
import com.xm.logger_lib.listener.LogListener;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginTracker {
    private static ArrayList<ActionListener> listeners = new ArrayList<>();


    /**
     * Holds at most one action per type; beginAction replaces any earlier entry of the same type.
     */
    private static HashMap<ActionType, Action> actions = new HashMap<>();
    private static final Object actionLock = new Object();

    // ticks once per second; an entry still active after 15 ticks is reported as timed out
    private static DelayedTask timer = new DelayedTask(true) {

        @Override
        public void onTick() {
            try {
                synchronized (timeoutLock){
                    for (int i = 0; i < timeoutEntries.size(); i++) {
                        TimeoutEntry e = timeoutEntries.get(i);
                        // The count rises for every entry on each tick before it is checked, so a
                        // countdown is reported on the 15th tick after it was added.
                        e.ticks++;
                        if (e.action.isActive()) {
                            if (e.ticks >= 15) {
                                Logger2.log("LoginDetect","-----logOutOfTimeAction----- " + e.hashCode() + " " + timeoutEntries.size());
                                handleTimeout (e.type, e.action);
                                // Stepping i back after a removal keeps the loop from skipping the
                                // element that slides into index i.
                                timeoutEntries.remove(i);
                                i--;
                            }
                        }
                        else {
                            // An action that is no longer active is dropped without any listener
                            // call.
                            timeoutEntries.remove(i);
                            i--;
                        }



                    }

                    // Stopping the timer once the list is empty lets the next startTimeout start
                    // it again, because it only starts a timer that is not running.
                    if (timeoutEntries.size() == 0) {
                        cancel();
                        Logger2.log("DetectTimer","-----stopIfStarted-----");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private static ArrayList<TimeoutEntry> timeoutEntries = new ArrayList<>();
    private static final Object timeoutLock = new Object();

    public static class TimeoutEntry {
        ActionType type;
        Action action;
        int ticks;

        TimeoutEntry (ActionType type, Action action) {
            this.type = type;
            this.action = action;
            ticks = 0;
        }
    }

    static {
        addListener(new LogListener());
    }

    public static void addListener(ActionListener l) {
        listeners.add(l);
    }

    /**
     * Only when the action's finish returns true are listeners told, the action removed from the
     * map and its countdown dropped. A finish that returns false leaves both in place, so the
     * timer can still report the action as timed out. A type with no action is ignored, and
     * exceptions are printed, not thrown.
     */
    public static void finishAction (ActionType type, boolean finishOutofTimeAction, LogParam... params) {

        Logger2.log("LoginDetect","-----logOutOfTimeAction--logFinish--- " + type );
        try {
            Action action;
            synchronized (actionLock) {
                action = actions.get(type);
            }
            if (action != null) {
                if (action.finish(finishOutofTimeAction, params)) {
                    notifyListeners(type, action);
                    synchronized (actionLock) {
                        actions.remove(type);
                    }
                    synchronized (timeoutLock) {
                        // Breaking right after the removal is needed, since advancing the for-each
                        // iterator over the changed list would throw
                        // ConcurrentModificationException.
                        for (TimeoutEntry e : timeoutEntries ) {
                            if (e.action == action) {
                                timeoutEntries.remove(e);
                                break;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any countdown already kept for the same type is removed first, so each type has at most one,
     * and it watches the newly created action rather than the one beginAction replaced.
     */
    public static void startTimeout (ActionType type, LogParam... params) {

        try {
            beginAction(type, params);
            Action action;
            synchronized (actionLock) {
                action = actions.get(type);
            }
            if (action != null) {
                synchronized (timeoutLock) {
                    for (int i = 0; i < timeoutEntries.size(); i++) {
                        if (timeoutEntries.get(i).type == type) {
                            timeoutEntries.remove(i);
                            i--;
                        }
                    }
                    TimeoutEntry e = new TimeoutEntry(type, action);
                    Logger2.log("LoginDetect","-----logOutOfTimeAction--begin--- " + e.hashCode() );
                    timeoutEntries.add(e);
                    if (!timer.isRunning()) {
                        timer.start(1000, true);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The action stays in the map, so a later finishAction or updateAction for the type still
     * reaches the same action.
     */
    private static void handleTimeout (ActionType type, Action action) {

        if (action != null) {
            try {
                action.markOutOfTime();
                notifyListeners(type, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * For the listed types, a new action replaces any earlier one, then begin receives the params.
     * A type with no case here leaves the map unchanged, so an action already stored for it is
     * begun again; if none is stored, nothing happens.
     */
    public static void beginAction (ActionType type, LogParam... params) {

        try {
            synchronized (actionLock) {
                switch (type) {
                    case Login:
                        actions.put( type, new LoginAction());
                        break;

                    case Realplay:
                        actions.put( type, new RealplayAction());
                        break;

                    case Playback:
                        actions.put( type, new PlaybackAction());
                        break;
                    case AddDev:
                        actions.put( type, new AddDevAction());
                        break;
                    case Init:
                        actions.put( type, new InitAction());
                        break;
                }

            }
            Action action;
            synchronized (actionLock) {
                action= actions.get(type);
            }

            if (action != null) {

                action.begin(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An exception from one listener ends the loop, so the listeners after it are not called for
     * this action.
     */
    private static void notifyListeners (ActionType type, Action action) {
        try {
            synchronized (listeners) {
                for (ActionListener l : listeners) {
                    l.onActionFinished(type, action);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing if no action of the type was begun or it has already been finished.
     */
    public static void updateAction (ActionType type, LogParam... params) {
        try {

            Action action;
            synchronized (actionLock) {
                action = actions.get(type);
            }
            if (action != null) {
                action.update(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
