/*
 * Checks a list of runtime permissions against what the given context currently holds.
 */
package license;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {

    // True when any of the permissions is not granted.
    public static boolean missingPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted; an empty array returns false,
            // since nothing is missing.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return true;
        }

        return false;
    }
}
