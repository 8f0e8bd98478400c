/*
 * Stand-in for Crashlytics (not served by any registry): crash reporting is not rebuilt; the one
 * member the program calls writes the exception to the log.
 */
package com.crashlytics.android;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Crashlytics {
    private static final Logger LOG = Logger.getLogger("Crashlytics");

    public static void logException(Throwable throwable) {
        LOG.log(Level.WARNING, "logException", throwable);
    }
}
