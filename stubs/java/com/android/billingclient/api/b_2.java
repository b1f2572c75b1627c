// Stand-in for Play Billing, which no registry here serves: the results the app names.
package com.android.billingclient.api;

public final class b_2 {
    public static final BillingResult b = new BillingResult(-2, "Acknowledging purchases is not supported.");
    public static final BillingResult g = new BillingResult(5, "Invalid purchase token.");
    public static final BillingResult j = new BillingResult(-1, "Service disconnected.");
    public static final BillingResult o = new BillingResult(-2, "Querying product details is not supported.");
}
