/*
 * Returns the activity's package name; the string argument is ignored.
 */
package com.welrovo;

import android.app.NativeActivity;

public class AppInfoGetter {

    public static String getPackageName(NativeActivity native_activity, String str) {
        return native_activity.getPackageName();
    }
}
