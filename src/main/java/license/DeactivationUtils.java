/*
 * Asks a server to deactivate an account on a device and maps its reply, or the failure, onto a
 * DeactivationResult. deactivate first checks connectivity, then calls
 * ServerApi.requestDeactivation and reads the "result" string of the returned JSON object. For
 * replies meaning the device no longer holds a license it can, when asked, run clearLicenseFiles,
 * which deletes the local license and speakers files and broadcasts the "disable_activation"
 * action.
 */
package license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import context.ServerApi;

import network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeactivationUtils {
    /**
     * Outcomes of deactivate; only SUCCESSFUL means the server confirmed the deactivation.
     */
    public enum DeactivationResult {
        SUCCESSFUL,
        GENERAL_ERROR,
        CONNECTION_PROBLEM,
        DEVICE_DELETED,
        DEVICE_BLOCKED,
        UNKNOWN_ERROR
    }

    public static void clearLicenseFiles(Context context) {
        // File.delete reports failure by returning false, and that result is ignored, so the
        // broadcast is sent whether or not the files existed.
        new File(AssetUtils.getLicensePath(context)).delete();
        new File(AssetUtils.getSpeakersPath(context)).delete();
        Intent intent = new Intent();
        intent.setAction("disable_activation");
        context.sendBroadcast(intent);
    }

    public static DeactivationResult deactivate(Context context, String accountName, String deviceId, boolean clearLicenseFiles) {
        JSONObject result;

        boolean connected = NetworkUtils.isNetworkAvailable(context, 3);

        // Without connectivity no request is made at all.
        if (!connected) return DeactivationResult.CONNECTION_PROBLEM;

        WeakReference<Context> weakReference = new WeakReference<>(context);

        try {
            result = ServerApi.requestDeactivation(accountName, deviceId, weakReference);
        } catch (JSONException je) {
            Log.e("DeactivationUtils", je.getMessage());
            return DeactivationResult.GENERAL_ERROR;
        } catch (UnknownHostException uhe) {
            Log.e("DeactivationUtils", uhe.getMessage());
            return DeactivationResult.GENERAL_ERROR;
        } catch (ConnectException ce) {
            Log.e("DeactivationUtils", ce.getMessage());
            return DeactivationResult.CONNECTION_PROBLEM;
        } catch (IOException ioe) {
            Log.e("DeactivationUtils", ioe.getMessage());
            return DeactivationResult.GENERAL_ERROR;
        }

        if (!result.has("result")) {
            Log.e("DeactivationUtils", "Device cannot be activated.");
            return DeactivationResult.UNKNOWN_ERROR;
        }

        // If "result" cannot be read as a string, the empty value matches neither marker below and
        // the outcome is UNKNOWN_ERROR.
        String resultMessage = "";

        try {
            resultMessage = result.getString("result");
        } catch (JSONException je) {

        }

        // contains matches the marker anywhere in the message, not only as the whole string.
        if (resultMessage.contains("device_deactivated")) {
            if (clearLicenseFiles) clearLicenseFiles(context);
            return DeactivationResult.SUCCESSFUL;
        } else if (resultMessage.contains("device_deactivation_failed")) {
            // A failure reply carries a code after the colon; e.g. "device_deactivation_failed:
            // -2" gives the token "-2" and so DEVICE_DELETED.
            String token = resultMessage.split(":")[1].trim();

            if (token.equals("-1")) {
                return DeactivationResult.GENERAL_ERROR;
            } else if (token.equals("-2")) {
                // Deleted (-2) and blocked (-3) devices clear local files just as a success does,
                // while -1 and any other code leave them in place.
                if (clearLicenseFiles) clearLicenseFiles(context);
                return DeactivationResult.DEVICE_DELETED;
            } else if (token.equals("-3")) {
                if (clearLicenseFiles) clearLicenseFiles(context);
                return DeactivationResult.DEVICE_BLOCKED;
            } else {
                return DeactivationResult.UNKNOWN_ERROR;
            }
        } else {
            return DeactivationResult.UNKNOWN_ERROR;
        }
    }
}
