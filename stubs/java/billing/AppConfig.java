// Stand-in for the Play Billing client, which no registry here serves: an in-memory store with no
// network. Connecting succeeds; a purchase flow answers unpaid (canceled) unless a test's own call
// to recordPurchase recorded a purchase of the product; the purchases query answers the recorded
// purchases, off the caller's thread.
package billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;

import d1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class AppConfig {
    public volatile boolean serviceConnected = false;
    public volatile boolean ready = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "billing");
        thread.setDaemon(true);
        return thread;
    });
    public final BillingListener<Purchase> purchasesUpdatedListener;
    public final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    public AppConfig(BillingListener<Purchase> purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void connect(final Runnable onConnected) {
        executor.execute(() -> {
            ready = true;
            serviceConnected = true;
            handler.post(onConnected);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void report(String event) {
        Log.d("BillingClient", event);
    }

    public Handler getHandler() {
        return handler;
    }

    public BillingResult getStatusMessage() {
        return ready ? new BillingResult(6, "The query could not be started.") : b_2.j;
    }

    // runs the task off the caller's thread; onTimeout runs on the handler if it has not ended by then
    public Future<?> query(Callable<?> task, long timeout, final Runnable onTimeout, Handler timeoutHandler) {
        final Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            return null;
        }
        timeoutHandler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeout);
        return future;
    }

    // the purchases query
    public void i(final k_2 params, final BillingListener<Purchase> listener) {
        executor.execute(() -> listener.a(new BillingResult(0, ""), new ArrayList<>(purchases)));
    }

    public void launchPurchaseFlow(ProductItem product) {
        Purchase bought = null;
        for (Purchase purchase : purchases) {
            if (purchase.b().contains(product.productId)) {
                bought = purchase;
            }
        }
        final BillingResult result = bought != null ? new BillingResult(0, "") : new BillingResult(1, "User canceled.");
        final List<Purchase> list = bought != null ? Collections.singletonList(bought) : null;
        handler.post(() -> purchasesUpdatedListener.a(result, list));
    }

    // a test's own call: a purchase the store then answers with
    public void recordPurchase(Purchase purchase) {
        purchases.add(purchase);
    }
}
