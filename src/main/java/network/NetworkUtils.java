package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    // True when the active network is connected, asking up to `tries` times half a second apart.
    public static boolean isNetworkAvailable(Context context, int tries) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (int i = 0; i < tries; i++) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) return true;
            if (i + 1 == tries) break;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }

        return false;
    }
}
