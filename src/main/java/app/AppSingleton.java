/*
 * Builds the billing client and wires its two callbacks. The purchases listener passes each
 * reported purchase to whichever main screen is attached, and the connect runnable raises the
 * static support flag and announces it. Both fields it assigns are static, so each construction
 * replaces the client that every other class reads.
 */
package app;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import billing.AppConfig;
import billing.BillingListener;

import java.util.List;

/**
 * The one billing client of the app. Purchases it reports go to the main screen; once it is
 * connected, "billing_ready" is broadcast.
 */
public class AppSingleton {
    public static AppSingleton instance;
    public static AppConfig billingClient;
    public static boolean googleActivationSupported = false;
    public MainActivity activity;

    public AppSingleton(final Application application) {
        billingClient = new AppConfig(new BillingListener<Purchase>() {
            @Override
            public void a(BillingResult result, List<Purchase> purchases) {
                // A null purchase list, or purchases that arrive while no activity is attached,
                // are dropped rather than kept for later.
                if (purchases != null && activity != null) {
                    for (Purchase purchase : purchases) {
                        activity.handlePurchase(purchase);
                    }
                }
            }
        });
        billingClient.connect(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the broadcast, so receivers of billing_ready already read
                // it as true.
                googleActivationSupported = true;
                application.sendBroadcast(new Intent("billing_ready"));
            }
        });
    }
}
