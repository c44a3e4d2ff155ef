/*
 * Logs each finished action's type and its toString, which for BaseAction subclasses is their
 * JSON.
 */
package com.xm.logger_lib.listener;

import com.nordaren.utils.log.Logger2;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.action.Action;

public class LogListener implements ActionListener {
    @Override
    public void onActionFinished(ActionType type, Action action) {
        Logger2.log("LoginTracker", type + " finished: " + action);
    }
}
