/*
 * Hosts the settings screen and runs three background jobs: building the shared TextToSpeech
 * engine used by the sample button, fetching the list of activated devices from the server, and
 * deactivating a chosen device. The fetch fills activatedDevices, which the success branch passes
 * by reference to ActivatedDevicesDialog. Tapping a row's button there calls onDeactivate here,
 * which closes that dialog, asks for confirmation and then starts DeactivateDeviceTask. Both
 * server tasks show a non-cancellable progress dialog in onPreExecute and swap it for a result
 * dialog in onPostExecute. The engine sits in a static field, so every instance shares it, and
 * onDestroy stops and shuts it down.
 */
package alfanum.co.rs.alfanumtts.gui;

import alfanum.co.rs.alfanumtts.mne.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import context.ServerApi;
import device.ActivatedDevice;
import license.DeactivationUtils;
import license.LicenseChecker;
import network.NetworkUtils;
import settings.SettingsFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, ActivatedDevicesDialog.ActivatedDeviceListener {

    public androidx.appcompat.app.AlertDialog activeDialog;
    /**
     * Static, so a single engine is shared by every instance of this activity; it stays null until
     * a TtsInitTask has run.
     */
    public static TextToSpeech textToSpeech;
    public final String logTag = "SettingsActivity";
    public final String dialogTag = "ActivatedDeviceDialog";
    /**
     * This same final list object is cleared and refilled on every fetch and is handed by
     * reference to the devices dialog.
     */
    public final ArrayList<ActivatedDevice> activatedDevices = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replace the content view with the settings fragment
        fragmentManager.beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        // Tasks started with execute run one after another, so the second task starts only after
        // the first has already set textToSpeech.
        new TtsInitTask(this, this).execute();
        new TtsInitTask(this, this).execute();
    }

    public void playExample(
            View view
    ) {
        // QUEUE_FLUSH drops any speech still queued, so each tap starts the sample over. Until a
        // TtsInitTask has built the engine, a tap does nothing.
        if (SettingsActivity.textToSpeech != null)
            SettingsActivity.textToSpeech.speak(getString(R.string.test_sentence), TextToSpeech.QUEUE_FLUSH, null);
    }

    public void showPrivacy(
            View view
    ) {
        androidx.appcompat.app.AlertDialog.Builder builder = new  androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.privacy_alert_title));

        // The privacy text resource is parsed as HTML so its markup renders as formatting. The
        // dialog is kept in activeDialog so the OK handler can reach and dismiss it.
        builder.setMessage(Html.fromHtml(getString(R.string.privacy_text)));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(
                    DialogInterface dialog,
                    int which
            ) {
                SettingsActivity.this.activeDialog.dismiss();
            }
        });

        activeDialog = builder.create();

        SettingsActivity.this.activeDialog.show();
    }

    @Override
    public final void onDestroy() {
        // Stops any speech in progress and releases the shared engine before the activity is torn
        // down; the static reference itself stays set.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

    /**
     * The init status is ignored; playExample only checks that the engine field is non-null.
     */
    @Override
    public final void onInit(
            int status
    ) {
    }

    /**
     * Outcome of a device fetch. onPostExecute shows a dialog for SUCCESSFUL, GENERAL_ERROR and
     * CONNECTION_PROBLEM, and shows nothing for ERROR_NO_DEVICES beyond closing the progress
     * dialog.
     */
    public enum FetchResult {
        SUCCESSFUL, ERROR_NO_DEVICES, GENERAL_ERROR, CONNECTION_PROBLEM
    }

    /**
     * Builds the engine in doInBackground; the pre- and post-execute hooks are empty.
     */
    public final class TtsInitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly, so get() returns either the context or null once it has been collected.
         */
        public final WeakReference<Context> contextRef;
        public final TextToSpeech.OnInitListener initListener;

        public TtsInitTask(Context context, TextToSpeech.OnInitListener listener) {
            contextRef = new WeakReference<>(context);
            initListener = listener;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Void doInBackground(Void... params) {
            // An engine built by an earlier task is shut down before it is replaced.
            if (textToSpeech != null)
                textToSpeech.shutdown();
            // The third argument names this app's own package as the engine, so the sample is
            // spoken by this engine rather than by the system default.
            textToSpeech = new TextToSpeech(contextRef.get(), initListener, getPackageName());

            return null;
        }

        @Override
        public final void onPostExecute(Void result) {
        }
    }

    /**
     * Runs the activated-devices request off the main thread and maps the server's reply to a
     * FetchResult.
     */
    public final class FetchActivatedDevicesTask extends AsyncTask<String, Void, FetchResult> {

        /**
         * Created along with the task and shown in onPreExecute; because it is non-cancellable,
         * the screen stays blocked until onPostExecute dismisses it.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
        public final WeakReference<Context> contextRef;

        public FetchActivatedDevicesTask(Context context) {

            contextRef = new WeakReference<>(context);
        }

        @Override
        public final void onPreExecute() {

            progressDialog.setMessage(getResources().getString(R.string.get_activated_devices_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final FetchResult doInBackground(String... params) {

            // Starts as GENERAL_ERROR, so any path that never sets result, such as
            // UnknownHostException, IOException or a JSON failure, ends as GENERAL_ERROR.
            FetchResult result = FetchResult.GENERAL_ERROR;

            Log.d(logTag, "Getting activated devices");

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
            // Sends the stored activation email with the request, or an empty string if none was
            // saved.
            String email = sharedPref.getString(getString(R.string.gmail_activated), "");

            // With no network the request is skipped entirely and the result is
            // CONNECTION_PROBLEM.
            if (NetworkUtils.isNetworkAvailable(contextRef.get(), 3)) {

                try {
                    JSONObject jsonObject = ServerApi.getActivatedDevices(email, contextRef);

                    if (jsonObject.has("result")) {
                        // Defaults to 0, so a result field that fails to parse as an int is
                        // treated like code 0 and the device list is read.
                        int resultCode = 0;

                        try {
                            resultCode = jsonObject.getInt("result");
                        } catch (JSONException je) {
                        }

                        // Code 0 parses the list, 1 gives ERROR_NO_DEVICES and 2 gives
                        // GENERAL_ERROR. Any other code, for example 5, gives SUCCESSFUL and
                        // leaves the list as it was.
                        if (resultCode == 0) {
                            try {
                                // Cleared before parsing so that a repeated fetch does not append
                                // to the old list. If parsing fails midway, the partial list
                                // remains and result stays GENERAL_ERROR.
                                activatedDevices.clear();

                                JSONArray devices = jsonObject.getJSONArray("activated_devices");
                                for (int i = 0; i < devices.length(); i++) {
                                    activatedDevices.add(ActivatedDevice.fromJson(devices.getJSONObject(i)));
                                }

                               result = FetchResult.SUCCESSFUL;
                            } catch (JSONException je) {
                            }
                        } else if (resultCode == 1) {
                            result = FetchResult.ERROR_NO_DEVICES;
                        } else if (resultCode == 2) {
                            result = FetchResult.GENERAL_ERROR;
                        } else {
                            result = FetchResult.SUCCESSFUL;
                        }
                    } else {
                        // A reply with no result field also counts as SUCCESSFUL and shows
                        // whatever the list already held.
                        result = FetchResult.SUCCESSFUL;
                    }
                } catch (UnknownHostException unhe) {
                    Log.e(logTag, unhe.getMessage());
                } catch (ConnectException ce) {
                    Log.e(logTag, ce.getMessage());

                    // Only a ConnectException maps to CONNECTION_PROBLEM; an unknown host is
                    // logged and stays GENERAL_ERROR.
                    result = FetchResult.CONNECTION_PROBLEM;
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage());
                } catch (JSONException je) {
                    Log.e(logTag, je.getMessage());
                }
            } else {
                result = FetchResult.CONNECTION_PROBLEM;
            }

            return result;
        }

        @Override
        public final void onPostExecute(
                FetchResult result
        ) {
            progressDialog.dismiss();

            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this);

            switch (result) {
                case SUCCESSFUL:
                    // A new dialog gets the shared list by reference and its title resource
                    // through the arguments, which its onCreateView reads. dialogTag lets
                    // onDeactivate find the dialog later.
                    ActivatedDevicesDialog activatedDevicesDialog = new ActivatedDevicesDialog();

                    activatedDevicesDialog.devices = activatedDevices;

                    Bundle b = new Bundle();
                    b.putInt("title", R.string.activated_devices_dialog);
                    activatedDevicesDialog.setArguments(b);
                    activatedDevicesDialog.show(SettingsActivity.this.getSupportFragmentManager(), dialogTag);
                    break;
                case GENERAL_ERROR:
                    dialogBuilder.setTitle(R.string.activated_devices_error_title);
                    dialogBuilder.setMessage(R.string.activated_devices_error_message_2);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);

                    dialogBuilder.create().show();
                    break;
                case CONNECTION_PROBLEM:
                    dialogBuilder.setTitle(R.string.activated_devices_error_title);
                    dialogBuilder.setMessage(R.string.activated_devices_error_message_1);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);

                    dialogBuilder.create().show();
                    break;
            }
        }
    }

    /**
     * Sends one deactivation request in the background and shows a message dialog chosen by the
     * DeactivationResult.
     */
    public final class DeactivateDeviceTask extends AsyncTask<ActivatedDevice, Void, DeactivationUtils.DeactivationResult> {

        public final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
        public final WeakReference<Context> activityRef;

        public DeactivateDeviceTask(SettingsActivity activity) {
            activityRef = new WeakReference<Context>(activity);
        }

        @Override
        public final void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.deactivate_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final DeactivationUtils.DeactivationResult doInBackground(ActivatedDevice... params) {

            // Only the first argument is used; onDeactivate always starts this task with exactly
            // one device.
            ActivatedDevice device = params[0];

            SettingsActivity activity = SettingsActivity.this;
            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE);
            String ownEmailAddress = sharedPref.getString(activity.getString(R.string.gmail_activated), "");

            Context activityContext = activityRef.get();
            // Compares this device's padded Android ID with the row's deviceId, so
            // DeactivationUtils is told whether the device being removed is the one running the
            // app.
            boolean isThisDevice = LicenseChecker.getPaddedAndroidId(activityContext).equals(device.deviceId);

            return DeactivationUtils.deactivate(activityContext, ownEmailAddress, device.deviceId, isThisDevice);
        }

        @Override
        public final void onPostExecute(
                DeactivationUtils.DeactivationResult result
        ) {

            progressDialog.dismiss();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

            // SUCCESSFUL, DEVICE_DELETED and DEVICE_BLOCKED are success messages, CONNECTION_PROBLEM
            // is error message 1, and the rest are error message 2.
            switch (result) {
                case SUCCESSFUL:
                    dialogBuilder.setTitle(R.string.deactivate_title);
                    dialogBuilder.setMessage(R.string.deactivation_ok_message);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                case GENERAL_ERROR:
                    dialogBuilder.setTitle(R.string.deactivation_error_title);
                    dialogBuilder.setMessage(R.string.deactivation_error_message_2);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                case CONNECTION_PROBLEM:
                    dialogBuilder.setTitle(R.string.deactivation_error_title);
                    dialogBuilder.setMessage(R.string.deactivation_error_message_1);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                case DEVICE_DELETED:
                    dialogBuilder.setTitle(R.string.deactivate_title);
                    dialogBuilder.setMessage(R.string.deactivation_ok_message_2);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                case DEVICE_BLOCKED:
                    dialogBuilder.setTitle(R.string.deactivate_title);
                    dialogBuilder.setMessage(R.string.deactivation_ok_message_3);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                case UNKNOWN_ERROR:
                    dialogBuilder.setTitle(R.string.deactivation_error_title);
                    dialogBuilder.setMessage(R.string.deactivation_error_message_2);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;
                // Any value not listed above also gets error message 2.
                default:
                    dialogBuilder.setTitle(R.string.deactivation_error_title);
                    dialogBuilder.setMessage(R.string.deactivation_error_message_2);
                    dialogBuilder.setPositiveButton(R.string.ok_button, null);
            }

            dialogBuilder.show();
        }
    }

    /**
     * If the inap flag in shared preferences is set, the user only sees a toast. Otherwise a valid
     * license is required before the fetch starts, and without one a different toast is shown.
     */
    public void checkActivatedDevices(
            View view
    ) {
        SharedPreferences paymentPref = SettingsActivity.this.getSharedPreferences(SettingsActivity.this.getString(R.string.shared_pref), MODE_PRIVATE);

        if (paymentPref.getBoolean("inap", false)) {
            Toast.makeText(getApplicationContext(), R.string.option_not_supported_google, Toast.LENGTH_LONG).show();
        } else {
            boolean isLicenseValid = LicenseChecker.isLicenseValid(this);

            if (isLicenseValid) {
                new FetchActivatedDevicesTask(this).execute();
            } else {
                Toast.makeText(getApplicationContext(), R.string.get_activated_devices_not_allowed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onDeactivate(
            ActivatedDevice device
    ) {
        // The devices dialog is found by the tag it was shown with and closed first, so the
        // confirmation stands alone; it may already be gone, hence the null check.
        ActivatedDevicesDialog activatedDevicesDialog = (ActivatedDevicesDialog) SettingsActivity.this.getSupportFragmentManager().findFragmentByTag(dialogTag);

        if (activatedDevicesDialog != null) {
            activatedDevicesDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.deactivate_title);
        builder.setMessage(getString(R.string.deactivate_message_2) + " " + device.manufacturer + " " + device.model);
        // One listener serves both buttons and branches on which; only the positive button starts
        // DeactivateDeviceTask for the captured device.
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(
                    DialogInterface dialog,
                    int which
            ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        new DeactivateDeviceTask(SettingsActivity.this).execute(device);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        builder.setPositiveButton(R.string.ok_button, dialogOnClickListener);
        builder.setNegativeButton(R.string.cancel_button, dialogOnClickListener);

        builder.show();
    }
}
