/*
 * Holds one process-wide Android Context, which init sets and getAppContext returns.
 */
package com.talvetra.doki;

import android.content.Context;

public class DokiContextHolder {
    private static Context sAppContext;

    public static void init(Context appContext) {
        sAppContext = appContext;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
