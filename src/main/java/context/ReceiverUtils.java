/*
 * Thin static helpers that pass their arguments straight to Context.registerReceiver or set a
 * Configuration field.
 */
package context;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import d1.w_2;

public final class ReceiverUtils {

    public static void registerReceiverCompat(Context context, w_2 receiver, IntentFilter intentFilter, int flags) {
        context.registerReceiver(receiver, intentFilter, flags);
    }

    /**
     * Registers with a broadcast permission, so only senders holding the Play Billing library
     * broadcast permission can deliver to this receiver; the null scheduler means callbacks run on
     * the main thread.
     */
    public static void registerPurchaseReceiver(Context context, w_2 receiver, IntentFilter intentFilter, int flags) {
        context.registerReceiver(receiver, intentFilter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST",
                null, flags);
    }

    /**
     * Writes the value directly into the given Configuration, changing that object in place.
     */
    public static void setColorMode(Configuration conf, int colorMode) {

        conf.colorMode = colorMode;

    }
}
