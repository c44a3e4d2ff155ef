/*
 * Immutable pair of a model string and an int series, fixed at construction and read through two
 * getters. No validation is done, so values are kept as given.
 */
package com.nordaren.core.sys;

/**
 * One entry of the device type table from the network configuration: a device model and the
 * series (device type) it maps to.
 */
public class CameraType {

    private final String model;
    private final int series;

    public CameraType(String model, int series) {
        this.model = model;
        this.series = series;
    }

    public String getModel() {
        return model;
    }

    public int getSeries() {
        return series;
    }
}
