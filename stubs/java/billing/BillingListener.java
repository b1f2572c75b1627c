// Stand-in for Play Billing, which no registry here serves: how the client answers a query or a
// purchase flow (the product details, the purchases query and the purchases updated).
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface BillingListener<T> {
    void a(BillingResult result, List<T> list);
}
