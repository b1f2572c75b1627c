/*
 * Holds one Android Context in a final field so it can be shared.
 */
package context;

import android.content.Context;

public final class AppContextHolder {

    public final Context appContext;

    public AppContextHolder(Context context) {
        this.appContext = context;
    }

}
