// Stand-in for Play Billing, which no registry here serves: the listener an acknowledgement is
// made for; the stand-in answers it nothing.
package billing;

public interface PurchaseListener {
}
