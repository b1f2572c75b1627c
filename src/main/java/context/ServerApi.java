/*
 * Talks to the licence server and takes in the purchases query's answer. activate,
 * requestDeactivation and getActivatedDevices each build a JSON body and hand it to post. post
 * appends the endpoint name to server_url, sends the body by POST and parses the reply as one JSON
 * object. Each request blocks the calling thread until the server answers or a 10-second timeout
 * ends it. The listener writes the purchases into LicenseChecker's static fields.
 */
package context;

import alfanum.co.rs.alfanumtts.mne.R;

import android.content.Context;
import android.os.Build;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import billing.BillingListener;

import license.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence server's requests (its address is the server_url setting), the text normalisation,
 * and the listener that takes the purchases query's answer to LicenseChecker.
 */
public final class ServerApi implements BillingListener<Purchase> {

    @Override
    public void a(BillingResult result, List<Purchase> purchases) {
        // The list is stored before the loaded flag is raised; a null list is kept as null, not
        // replaced by an empty one.
        LicenseChecker.purchases = purchases;
        LicenseChecker.purchasesLoaded = true;
    }

    public static String normalize(String text) {
        // NFC joins base letters with combining marks, so a c followed by a combining caron
        // becomes the single precomposed letter.
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    public static JSONObject activate(String account, WeakReference<Context> contextRef) throws IOException, JSONException {
        // The context is read from the weak reference once; if the referent has been collected
        // this is null, and post cannot read server_url from it.
        Context context = contextRef.get();
        JSONObject request = new JSONObject();
        request.put("account", account);
        request.put("device_id", LicenseChecker.getPaddedAndroidId(context));
        request.put("manufacturer", Build.MANUFACTURER);
        request.put("model", Build.MODEL);
        return post(context, "activate", request);
    }

    public static JSONObject requestDeactivation(String account, String deviceId, WeakReference<Context> contextRef)
            throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("account", account);
        // Unlike the other two requests, the device id is the caller's argument and not this
        // device's, so one device can deactivate another listed device.
        request.put("device_id", deviceId);
        return post(contextRef.get(), "deactivate", request);
    }

    public static JSONObject getActivatedDevices(String account, WeakReference<Context> contextRef)
            throws IOException, JSONException {
        Context context = contextRef.get();
        JSONObject request = new JSONObject();
        request.put("account", account);
        request.put("device_id", LicenseChecker.getPaddedAndroidId(context));
        return post(context, "activated_devices", request);
    }

    // Sends the request as JSON and reads the JSON reply; ConnectException when nothing answers.
    private static JSONObject post(Context context, String path, JSONObject request) throws IOException, JSONException {
        // The path is appended with no separator, so the setting must itself end with the path
        // separator; a value ending in api/ gives api/activate.
        URL url = new URL(context.getString(R.string.server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            // Ten seconds for connecting and ten for waiting on data; either timeout ends in a
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // The body stream is closed before getResponseCode, which sends the request and waits
            // for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Any status other than 200, including other 2xx codes, becomes an IOException that
            // carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Licence server answered " + connection.getResponseCode());
            }

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                // Copies 4 KB at a time until the end of the stream, so a reply of any length is
                // read in full.
                while ((length = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, length);
                }
            }

            // The reply must be a single JSON object; an array or an empty body throws
            // JSONException.
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // Runs on every exit, including the status and parse errors, so the connection is
            // released each time.
            connection.disconnect();
        }
    }
}
