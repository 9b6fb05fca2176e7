/*
 * Stand-in for Chaquopy's AndroidPlatform (see Python in this folder): it only carries the app's
 * context, whose class loader the Python side sees Java through.
 */
package com.chaquo.python.android;

import android.content.Context;

public final class AndroidPlatform {
    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    public Context getApplication() {
        return context;
    }
}
