/*
 * Passes an error to a list of ErrorCallback handlers in the order they were added, and reports
 * whether any of them claimed it.
 */
package com.pelrelio.base.error;

import java.util.ArrayList;
import java.util.List;

public class CompositeErrorHandler implements ErrorCallback {
    public CompositeErrorHandler(ErrorCallback next) {
        this.next = next;
    }

    private List<ErrorCallback> handlers = new ArrayList<>();
    private ErrorCallback next;

    public void addHandler(ErrorCallback handler) {
        handlers.add(handler);
    }

    public void removeHandler(ErrorCallback handler) {
        handlers.remove(handler);
    }

    @Override
    public boolean handleError(int cameraId, int error) {
        boolean bHandled = false;
        for (ErrorCallback handler : handlers) {
            // Because || short-circuits, handlers after the first one that returns true are never
            // called, so only one handler reacts to a given error.
            bHandled = bHandled || handler.handleError(cameraId,error);
        }
        return bHandled;
    }
}
