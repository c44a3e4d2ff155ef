/*
 * Mutable volume settings: a values int, tip, intercom and mic volumes, and control and options
 * ints, plus three enums of single-bit flags.
 */
package com.nordaren.core.model;

public class XmVolume {
    private int values;
    private int tipvolume;
    private int intercomvolume;
    private int micvolume;
    private int control;
    private int options;

    public int getValues() {
        return values;
    }

    public void setValues(int values) {
        this.values = values;
    }

    public int getTipvolume() {
        return tipvolume;
    }

    public void setTipvolume(int tipvolume) {
        this.tipvolume = tipvolume;
    }

    public int getIntercomvolume() {
        return intercomvolume;
    }

    public void setIntercomvolume(int intercomvolume) {
        this.intercomvolume = intercomvolume;
    }

    public int getMicvolume() {
        return micvolume;
    }

    public void setMicvolume(int micvolume) {
        this.micvolume = micvolume;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /**
     * Bits 0 through 10, one per constant: StreamType is 1 and BreathLightState is 1024. Every
     * flag across the three enums is a distinct bit, so any set of them can be combined with |,
     * e.g. Welcome | TipVolume = 2 | 2048 = 2050, and tested with &.
     */
    public enum TipVolumeType {
        StreamType(1), Welcome(1 << 1), NetConnect(1 << 2), DingDong(1 << 3), SsidInput(1 << 4), PswErr(1 << 5),
        UpgradeStart(1 << 6), NetConnectErr(1 << 7), UpgradeSuc(1 << 8), DhcpErr(1 << 9), BreathLightState(1 << 10);

        public final int mType;

        TipVolumeType(int type) {
            this.mType = type;
        }
    }

    /**
     * Bits 11 to 13 follow TipVolumeType without overlap: TipVolume 2048, IntercomVolume 4096,
     * MicVolume 8192.
     */
    public enum VolumeValueType {
        TipVolume(1 << 11), IntercomVolume(1 << 12), MicVolume(1 << 13);

        public final int mType;

        VolumeValueType(int type) {
            this.mType = type;
        }
    }

    public enum ExtraType {
        /**
         * Bit 14, value 16384, the next free bit after VolumeValueType.
         */
        FollowAlarm(1 << 14);

        public final int mType;

        ExtraType(int type) {
            this.mType = type;
        }
    }
}
