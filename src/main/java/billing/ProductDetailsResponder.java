/*
 * Replaces the main screen's product list with the query's answer and, when the answer is not
 * empty, starts buying through the activity's billing client.
 */
package billing;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import com.android.billingclient.api.BillingResult;

import java.util.List;

// Answers the product details query: keeps the products and starts the purchase flow.
public final class ProductDetailsResponder implements BillingListener<ProductItem> {
    public final MainActivity activity;

    public ProductDetailsResponder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(BillingResult result, List<ProductItem> products) {
        // Cleared first, so an empty answer leaves the list empty.
        activity.products.clear();
        activity.products.addAll(products);

        // Only the first product is launched; any later ones are stored but not bought here.
        if (!products.isEmpty()) {
            activity.billingClient.launchPurchaseFlow(products.get(0));
        }
    }
}
