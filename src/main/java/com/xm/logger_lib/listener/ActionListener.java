/*
 * Callback handed the type and the action once that action has finished.
 */
package com.xm.logger_lib.listener;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.action.Action;

public interface ActionListener {
    void onActionFinished(ActionType type, Action action);
}
