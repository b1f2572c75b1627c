// Stand-in for Play Billing, which no registry here serves: what runs when a query times out.
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;

/**
 * Reports event 24 with a -3 timeout result, then gives any BillingListener an empty list.
 */
public final class BillingRunnable implements Runnable {
    public final AppConfig client;
    public final int operation;
    public final Object listener;

    public BillingRunnable(AppConfig client, int operation, Object listener) {
        this.client = client;
        this.operation = operation;
        this.listener = listener;
    }

    @Override
    public void run() {
        BillingResult timeout = new BillingResult(-3, "Timeout communicating with service.");
        client.report(BillingEventFactory.create(24, operation, timeout));
        if (listener instanceof BillingListener) {
            ((BillingListener<?>) listener).a(timeout, new ArrayList<>());
        }
    }
}
