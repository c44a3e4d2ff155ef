/*
 * Returns the bus field, or the default bus when that field is null.
 */
package com.pelrelio.eventBus.util;

import com.pelrelio.eventBus.AppEventBus;

/**
 * 未指定时使用默认的 bus。
 */
public class BusHolder {
    AppEventBus bus;

    AppEventBus getBus() {
        return bus != null ? bus : AppEventBus.getDefault();
    }
}
