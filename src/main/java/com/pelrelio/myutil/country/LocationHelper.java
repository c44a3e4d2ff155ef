/*
 * The country code is delivered through the callback synchronously, before requestCountryCode
 * returns.
 */
package com.pelrelio.myutil.country;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** Finds the country the phone is in: the mobile network's country, else the SIM's, else the locale's. */
public class LocationHelper {
    public static final int ERR_NO_COUNTRY = -1;

    public interface LocationCallback {
        void onLocated(String countryCode);

        void onFailed(int errCode);
    }

    public static void requestCountryCode(Activity activity, LocationCallback callback) {
        String code = null;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Empty when the network country is unavailable, which moves the lookup on to the
            // SIM's country.
            code = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = tm.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            // The locale's country can itself be empty, for a locale given by language only, and
            // that case ends in onFailed.
            code = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(code)) {
            callback.onFailed(ERR_NO_COUNTRY);
        } else {
            // Upper-cased with Locale.US so a code such as us becomes US whatever the device
            // language.
            callback.onLocated(code.toUpperCase(Locale.US));
        }
    }
}
