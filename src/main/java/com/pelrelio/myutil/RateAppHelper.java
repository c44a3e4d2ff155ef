/*
 * Picks a rating strategy from the fixed BRAND constant and forwards rating requests to it. Each
 * public call builds a fresh checker through createRateChecker. A null checker, meaning no brand
 * branch matched, makes both public calls return false. Checkers either open this app's store page
 * through an installed market app or open the about screen with an extra flag. isAvailable reports
 * whether a channel exists, and tryOpenRating reports whether opening one was attempted
 * successfully.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.content.Intent;

import com.pelrelio.activity.more.ActivityAbout;
import com.nordaren.utils.AppFlags;

public class RateAppHelper {
    /**
     * Compared with case-sensitive equals against the brand names below. With its current value no
     * branch matches, so both public methods return false.
     */
    private static final String BRAND = "SIGHTLIGHT";

    // Returns null when the brand has no rating channel
    private static RateChecker createRateChecker() {
        RateChecker goMarketChecker = null;
        // Two brands share the about-page checker, and each other listed brand gets its own class.
        if ("pelrelio".equals(BRAND) || "ipc360".equals(BRAND)) {
            goMarketChecker = new AboutPageRateChecker();
        } else if ("warpview".equals(BRAND)) {
            goMarketChecker = new WarpviewRateChecker();
        } else if ("_360eyes".equals(BRAND)) {
            goMarketChecker = new Eyes360RateChecker();
        } else if ("JMAV".equals(BRAND)) {
            goMarketChecker = new JmavRateChecker();
        } else if ("Vasy".equals(BRAND)) {
            goMarketChecker = new VasyRateChecker();
        } else if ("HDIPC360".equals(BRAND)) {
            goMarketChecker = new Hdipc360RateChecker();
        }
        return goMarketChecker;
    }

    /**
     * A new checker is built on every call, so no checker state survives between calls. Returns
     * false when the brand has no checker.
     */
    public static boolean tryOpenRating(Context context) {
        RateChecker checker = createRateChecker();
        if (checker != null) {
            return checker.tryOpenRating(context);
        }
        return false;
    }

    /**
     * Same lookup as tryOpenRating, returning the checker's availability or false.
     */
    public static boolean isAvailable(Context context) {
        RateChecker checker = createRateChecker();
        if (checker != null) {
            return checker.isAvailable(context);
        }
        return false;
    }

    /**
     * Per-brand strategy. isAvailable tells whether a rating channel exists, and tryOpenRating
     * tries to open it and returns whether it did.
     */
    private interface RateChecker {
        boolean tryOpenRating(Context context);

        boolean isAvailable(Context context);
    }

    /**
     * Tries market apps in a fixed order, com.tencent.android.qqdownloader before
     * com.android.vending.
     */
    private static class DefaultMarketChecker implements RateChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            // When both markets are installed the first one wins. The result is whatever
            // openMarketDetail returns for this app's own package name.
            if (AppFlags.isAppInstalled(context, "com.tencent.android.qqdownloader")) {
                return AppFlags.openMarketDetail(context, context.getPackageName(), "com.tencent.android.qqdownloader");
            } else if (AppFlags.isAppInstalled(context, "com.android.vending")) {
                return AppFlags.openMarketDetail(context, context.getPackageName(), "com.android.vending");
            } else {
                return false;
            }
        }

        @Override
        public boolean isAvailable(Context context) {
            // Availability also counts com.baidu.appsearch, which tryOpenRating never tries. A
            // true here therefore does not mean tryOpenRating will find a market.
            if (AppFlags.isAppInstalled(context, "com.tencent.android.qqdownloader")
                    || AppFlags.isAppInstalled(context, "com.android.vending")
                    || AppFlags.isAppInstalled(context, "com.baidu.appsearch")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Opens the about screen instead of a market. It reports success and availability whatever
     * apps are installed.
     */
    private static class AboutPageRateChecker implements RateChecker {

        @Override
        public boolean tryOpenRating(Context context) {
            Intent intent = new Intent(context, ActivityAbout.class);
            // The value 2 is passed under the Upgrade_FROM_MAIN key for the about screen to read.
            intent.putExtra("Upgrade_FROM_MAIN", 2);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean isAvailable(Context context) {
            return true;
        }
    }

    /**
     * Both overrides only call the parent, so the behaviour equals DefaultMarketChecker.
     */
    private static class Hdipc360RateChecker extends DefaultMarketChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            return super.tryOpenRating(context);
        }

        @Override
        public boolean isAvailable(Context context) {
            return super.isAvailable(context);
        }
    }

    /**
     * Only com.android.vending is checked, with no fallback market.
     */
    private static class JmavRateChecker implements RateChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            if (AppFlags.isAppInstalled(context, "com.android.vending")) {
                return AppFlags.openMarketDetail(context, context.getPackageName(), "com.android.vending");
            } else {
                return false;
            }
        }

        @Override
        public boolean isAvailable(Context context) {
            if (AppFlags.isAppInstalled(context, "com.android.vending")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Pure delegation to DefaultMarketChecker.
     */
    private static class VasyRateChecker extends DefaultMarketChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            return super.tryOpenRating(context);
        }

        @Override
        public boolean isAvailable(Context context) {
            return super.isAvailable(context);
        }
    }

    /**
     * Pure delegation to DefaultMarketChecker.
     */
    private static class Eyes360RateChecker extends DefaultMarketChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            return super.tryOpenRating(context);
        }

        @Override
        public boolean isAvailable(Context context) {
            return super.isAvailable(context);
        }
    }

    /**
     * Same single-market logic as JmavRateChecker, limited to com.android.vending.
     */
    private static class WarpviewRateChecker implements RateChecker {
        @Override
        public boolean tryOpenRating(Context context) {
            if (AppFlags.isAppInstalled(context, "com.android.vending")) {
                return AppFlags.openMarketDetail(context, context.getPackageName(), "com.android.vending");
            } else {
                return false;
            }
        }

        @Override
        public boolean isAvailable(Context context) {
            if (AppFlags.isAppInstalled(context, "com.android.vending")) {
                return true;
            } else {
                return false;
            }
        }
    }
}
