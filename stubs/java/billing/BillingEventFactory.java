// Stand-in for Play Billing, which no registry here serves: the events the client reports.
package billing;

import com.android.billingclient.api.BillingResult;

public final class BillingEventFactory {
    public static String create(int reason, int operation, BillingResult result) {
        return "event " + reason + ", operation " + operation + ": " + result;
    }
}
