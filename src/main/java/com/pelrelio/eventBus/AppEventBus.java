/*
 * One process-wide instance, created when the class loads and returned by getDefault.
 */
package com.pelrelio.eventBus;

public class AppEventBus {
    private static final AppEventBus DEFAULT = new AppEventBus();

    public static AppEventBus getDefault() {
        return DEFAULT;
    }
}
