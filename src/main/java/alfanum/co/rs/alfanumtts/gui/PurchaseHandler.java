/*
 * A PurchaseListener with no members of its own, passed as the listener by
 * MainActivity.handlePurchase.
 */
package alfanum.co.rs.alfanumtts.gui;

import billing.PurchaseListener;

public final class PurchaseHandler implements PurchaseListener {
}
