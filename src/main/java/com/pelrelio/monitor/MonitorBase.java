/*
 * Observable base for monitors, with onInit and onDestroy hooks that do nothing unless a subclass
 * overrides them.
 */
package com.pelrelio.monitor;

import java.util.Observable;

public class MonitorBase extends Observable{

    MonitorBase() {
    }

    void onInit() {

    }

    void onDestroy() {
    }
}
