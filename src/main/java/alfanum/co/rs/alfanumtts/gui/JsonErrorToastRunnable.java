/*
 * Runnable that shows a long toast with a fixed label followed by the stored exception's message,
 * using the owning activation task's mainActivity to get a context.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.widget.Toast;

public final class JsonErrorToastRunnable implements Runnable {
    public final MainActivity.ActivationTask owner;
    /**
     * Only the message is read, so this must be non-null or run() throws NullPointerException.
     */
    public final Exception exception;

    public JsonErrorToastRunnable(MainActivity.ActivationTask owner, Exception exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A null exception message is appended as the text "null".
        Toast.makeText(owner.mainActivity.getApplicationContext(), "JSON Exception 1" + this.exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
