/*
 * Runnable that displays its stored string as a long toast, reaching a context through the owning
 * activation task's mainActivity.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.widget.Toast;

public final class ToastStringRunnable implements Runnable {
    /**
     * The owner is read only for its mainActivity field when run() executes.
     */
    public final MainActivity.ActivationTask owner;
    public final String message;

    public ToastStringRunnable(MainActivity.ActivationTask owner, String str) {
        this.owner = owner;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The application context is used, not the activity.
        Toast.makeText(owner.mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
