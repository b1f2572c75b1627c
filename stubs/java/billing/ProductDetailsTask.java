// Stand-in for Play Billing, which no registry here serves: the operation a query runs, 0 product
// details (answered on the client's handler) or 3 acknowledge.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import d1.j_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Product details carry only each product's id; acknowledging just sets acknowledged on every
 * stored purchase whose token matches; any other operation does nothing, and all return null.
 */
public final class ProductDetailsTask implements Callable<Void> {
    public final AppConfig client;
    public final Object params;
    public final Object listener;
    public final int operation;

    public ProductDetailsTask(AppConfig client, Object params, Object listener, int operation) {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.operation = operation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Void call() throws JSONException {
        if (operation == 0) {
            final List<ProductItem> products = new ArrayList<>();
            for (j_2.b_2 product : ((j_2) params).products) {
                products.add(new ProductItem(product.a));
            }
            client.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((BillingListener<ProductItem>) listener).a(new BillingResult(0, ""), products);
                }
            });
        } else if (operation == 3) {
            for (Purchase purchase : client.purchases) {
                if (purchase.getPurchaseToken().equals(((ConsumeParams) params).purchaseToken)) {
                    purchase.c.put("acknowledged", true);
                }
            }
        }
        return null;
    }
}
