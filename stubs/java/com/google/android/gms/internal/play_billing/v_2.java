// Stand-in for Play Billing, which no registry here serves: its log.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class v_2 {
    public static void e(String tag, String message) {
        Log.w(tag, message);
    }
}
