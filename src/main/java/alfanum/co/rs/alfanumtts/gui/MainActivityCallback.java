/*
 * Holds a MainActivity reference as a PaymentDialogFragment.PaymentCallback and declares no
 * methods of its own.
 */
package alfanum.co.rs.alfanumtts.gui;

public final class MainActivityCallback implements PaymentDialogFragment.PaymentCallback {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
