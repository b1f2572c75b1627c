// Stand-in for Play Billing, which no registry here serves: a purchase, kept as its JSON.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    // productId, purchaseToken, purchaseState (1 purchased, 4 pending) and acknowledged
    public final JSONObject c;

    public Purchase(String json) throws JSONException {
        this.c = new JSONObject(json);
    }

    public String getPurchaseToken() {
        return c.optString("purchaseToken", null);
    }

    // the products bought
    public ArrayList<String> b() {
        ArrayList<String> products = new ArrayList<>();
        products.add(c.optString("productId"));
        return products;
    }
}
