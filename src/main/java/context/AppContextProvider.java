/*
 * Lazily creates one process-wide AppContextHolder, preferring the application context, and
 * returns that same holder on every later call.
 */
package context;

import android.content.Context;

public final class AppContextProvider {

    public AppContextHolder contextHolder;
    public static final AppContextProvider instance = new AppContextProvider();

    public AppContextProvider() {
        contextHolder = null;
    }

    /**
     * Locking on the singleton makes the null check and the creation one atomic step, so
     * concurrent first calls build only one holder; the context passed on later calls is ignored.
     */
    public static AppContextHolder getContextHolder(Context context) {

        synchronized (instance) {

            if (instance.contextHolder == null) {

                Context appContext = context;

                // Falls back to the given context itself when it reports no application context.
                if (context.getApplicationContext() != null) {
                    appContext = context.getApplicationContext();
                }

                instance.contextHolder = new AppContextHolder(appContext);
            }

            return instance.contextHolder;

        }

    }

}
