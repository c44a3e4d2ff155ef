/*
 * Reports, per account, the seconds left in a verify-code time limit.
 */
package com.nordaren.core.sysInterface;

public interface OnXmVerifyCodeTimeLimitListener {
    void onTimeChange(String account, int secondsLeft);
}
