// Stand-in for Play Billing, which no registry here serves: the purchase an acknowledgement is for.
package billing;

public final class ConsumeParams {
    public String purchaseToken;
}
