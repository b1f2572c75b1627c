package alfanum.co.rs.alfanumtts;

import static license.DeactivationUtils.DeactivationResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.AccountPickerDialog;
import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.gui.SettingsActivity;
import alfanum.co.rs.alfanumtts.mne.R;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.AppSingleton;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import license.DeactivationUtils;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.LicenceServer;

public class LicenceJobsTest extends EngineTest {
    /**
     * A LicenceServer on port 8787 when a test starts one, otherwise null; tests that stop it
     * themselves set it back to null so the After hook does not stop it twice.
     */
    LicenceServer standIn;
    HttpServer http;
    /**
     * Volatile because the HttpServer's handler thread reads reply and writes asked while the test
     * thread does the opposite; asked stays null until a request arrives, which the Play re-check
     * test relies on.
     */
    volatile String reply, asked;

    @Before
    public void device() {
        // Gives every test the same Settings.Secure.ANDROID_ID.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
    }

    @After
    public void stopServers() {
        if (standIn != null) standIn.stop();
        // stop(0) closes the listener without waiting for open exchanges, freeing the port for the
        // next test.
        if (http != null) http.stop(0);
    }

    // the port may still be held by a server just stopped
    static <T> T bind(Callable<T> server) throws Exception {
        // Only BindException is retried; the counter runs 0 to 100, so 101 attempts with 100 ms
        // sleeps (about 10 s) before the last exception is rethrown, and any other exception
        // propagates at once.
        for (int i = 0; ; i++) {
            try {
                return server.call();
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    // the test's own server: answers `reply`, keeps the last request
    void serve(String answer) throws Exception {
        // Set before the server starts so the first request already sees it; the handler reads
        // reply on every request, so tests change it between requests without restarting.
        reply = answer;
        // Same port as LicenceServer, so the app reaches whichever server is running; backlog 0
        // means the system default.
        http = bind(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0));
        http.createContext("/", ex -> {
            // The URI, a space and the request body; tests check its prefix (/activate,
            // /deactivate) and that it contains the account name.
            asked = ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes());
            byte[] body = reply.getBytes();
            // For an empty reply the length 0 selects chunked encoding, and close below ends that
            // empty body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    static void idle() {
        // Runs the main looper's queued work (posted dialogs, fragment transactions) so the next
        // assertion sees it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity main() {
        // Permissions must be granted first: MainScreenTest shows MainActivity finishes without
        // them.
        grantPermissions();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    SharedPreferences prefs() {
        // The app's named preferences (mode 0 is MODE_PRIVATE), separate from the default
        // preferences that hold last_check.
        return app().getSharedPreferences(app().getString(R.string.shared_pref), 0);
    }

    File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    void write(String name, String text) throws Exception {
        Files.writeString(file(name).toPath(), text);
    }

    // the test's own purchase, with the license_google line handlePurchase writes
    void purchase() throws Exception {
        // Recorded purchases are what the billing client's purchases query and purchase flow
        // answer with.
        AppSingleton.billingClient.recordPurchase(new Purchase("{\"productId\":\"an_mila_an_danilo\",\"purchaseToken\":\"t1\"}"));
        write("license_google", "an_mila_an_danilo:t1\n");
        // Non-empty license and speakers files let the deactivation tests check they survive a
        // refusal.
        write("license", "x");
        write("speakers", "Mila");
    }

    // the dialog a task ends with
    void assertDialog(int title, int message) {
        // ProgressDialog extends AlertDialog, so the latest dialog may still be a task's progress
        // dialog; the wait ends once another dialog has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app().getString(title), dialog.getTitle().toString());
        assertEquals(app().getString(message), dialog.getMessage().toString());
    }

    @Test
    public void activationWithAnAccountIsRefused() throws Exception {
        // Wrapped in bind because the previous test's server may still hold port 8787.
        standIn = bind(() -> new LicenceServer(8787).start());
        MainActivity activity = main();
        waitFor(() -> activity.activateButton.getVisibility() == View.VISIBLE);
        activity.activateButton.performClick();
        idle();
        DialogFragment payment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("payment_tag");
        // The payment dialog's view with id 1001; the next lines show it starts the platform
        // account chooser with request code 3.
        payment.requireView().findViewById(1001).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        // authAccount carries the chosen account name back, as the chooser would return it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "a@gmail.com"));
        // LicenceServer refuses this account: the payment dialog shows, yet the account is stored
        // and no license file is written.
        assertDialog(R.string.activation_error_title2, R.string.payment);
        assertEquals("a@gmail.com", prefs().getString("gmail_activated", null));
        assertFalse(file("license").exists());

        standIn.stop();
        standIn = null;
        // With no server listening, the same task for the same account ends in
        // activation_error_message_1, the same dialog as with no network below.
        activity.new ActivationTask(activity).execute("a@gmail.com");
        assertDialog(R.string.activation_error_title, R.string.activation_error_message_1);
    }

    AlertDialog picker(MainActivity activity) {
        AccountPickerDialog picker = new AccountPickerDialog();
        picker.show(activity.getSupportFragmentManager(), "picker");
        // Idling lets the fragment transaction run so getDialog returns the built dialog.
        idle();
        return (AlertDialog) picker.getDialog();
    }

    @Test
    public void accountPickerActivatesTheChosenGoogleAccount() throws Exception {
        standIn = bind(() -> new LicenceServer(8787).start());
        for (String name : new String[] {"a@gmail.com", "b@gmail.com", "c@other"})
            shadowOf(AccountManager.get(app())).addAccount(new Account(name, name.endsWith(".com") ? "com.google" : "other"));
        MainActivity activity = main();
        AlertDialog dialog = picker(activity);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling makes no new dialog and stores no account.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs().contains("gmail_activated"));

        dialog = picker(activity);
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertDialog(R.string.activation_error_title2, R.string.payment);
        assertEquals("b@gmail.com", prefs().getString("gmail_activated", null));
    }

    @Test
    public void deactivationFromTheMainScreenIsRefused() throws Exception {
        standIn = bind(() -> new LicenceServer(8787).start());
        purchase();
        MainActivity activity = main();
        waitFor(() -> activity.deactivateButton.getVisibility() == View.VISIBLE);
        activity.deactivateButton.performClick();
        // Confirms the deactivation prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertDialog(R.string.deactivation_error_title, R.string.deactivation_error_message_2);
        // A refused deactivation keeps all three files non-empty.
        for (String name : new String[] {"license", "speakers", "license_google"}) assertTrue(file(name).length() > 0);
    }

    @Test
    public void activatedDevicesNeedAnAccountLicence() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With inap true (a Play purchase) the check is refused with the Google toast; with inap
        // false and a license file present, a different toast refuses it.
        prefs().edit().putBoolean("inap", true).commit();
        settings.checkActivatedDevices(null);
        assertEquals(app().getString(R.string.option_not_supported_google), ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("inap", false).commit();
        write("license", "x");
        settings.checkActivatedDevices(null);
        assertEquals(app().getString(R.string.get_activated_devices_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    // a synthesis request with the daily re-check due (the last one 25 h ago)
    long requestWithRecheckDue() {
        // 90 000 000 ms is 25 h.
        long old = System.currentTimeMillis() - 90000000L;
        service.lastCheck = old;
        // Both the service's in-memory time and the stored preference are moved so they agree.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("last_check", old).commit();
        synthesize("Dobar dan", 4096);
        return old;
    }

    long lastCheck() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_check", 0);
    }

    @Test
    public void recheckOfAPlayPurchaseOnlyMovesTheCheckTime() throws Exception {
        serve("{}");
        // inap true marks the licence as a Play purchase.
        prefs().edit().putBoolean("inap", true).commit();
        purchase();
        copyData();
        startService(true);
        long now = System.currentTimeMillis(), old = requestWithRecheckDue();
        waitFor(() -> lastCheck() != old);
        // The check time moves to now, not an hour on, and asked still null proves no server
        // request was made.
        assertTrue(lastCheck() >= now);
        assertNull(asked);
    }

    @Test
    public void recheckRetriesInAnHourAndARefusalDeletesTheLicence() throws Exception {
        // The stored account the re-check activates with.
        prefs().edit().putString("gmail_activated", "a@gmail.com").commit();
        purchase();
        MainActivity activity = main();
        // the main screen's first start copies the data
        waitFor(() -> activity.proceedButton.getVisibility() == View.VISIBLE
                && activity.deactivateButton.getVisibility() == View.VISIBLE);
        startService(true);
        long old = requestWithRecheckDue();
        // No server listens yet, so the check fails: last_check becomes exactly old + 3 600 000,
        // i.e. 25 h − 1 h = 24 h before now, and the licence is kept.
        waitFor(() -> lastCheck() == old + 3600000 && !service.checkingLicense);
        assertTrue(file("license").exists());

        // Now the server refuses the device.
        serve("{\"result\":\"device_activation_failed:-1\"}");
        requestWithRecheckDue();
        waitFor(() -> activity.activateButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.deactivateButton.getVisibility());
        // The re-check sent an activation request carrying the stored account.
        assertTrue(asked, asked.startsWith("/activate") && asked.contains("a@gmail.com"));
        // A refusal deletes both the license and speakers files, and the main screen swaps
        // deactivate for activate.
        assertFalse(file("license").exists() || file("speakers").exists());
    }

    @Test
    public void deactivationMapsTheServersAnswers() throws Exception {
        serve("");
        // null stands for a reply with no result field; -9 shows an unlisted code also maps to
        // UNKNOWN_ERROR.
        String[] results = {"device_deactivated", "device_deactivation_failed:-1", "device_deactivation_failed:-2",
                "device_deactivation_failed:-3", "device_deactivation_failed:-9", null};
        Object[] mapped = {SUCCESSFUL, GENERAL_ERROR, DEVICE_DELETED, DEVICE_BLOCKED, UNKNOWN_ERROR, UNKNOWN_ERROR};
        // Whether that answer clears the licence: the success, -2 and -3.
        boolean[] clears = {true, false, true, true, false, false};
        for (int i = 0; i < results.length; i++) {
            // Each answer is tried with clear true and false; the licence goes only when both
            // allow it, e.g. -2 with false still returns DEVICE_DELETED but keeps the files.
            for (boolean clear : new boolean[] {true, false}) {
                reply = results[i] == null ? "{}" : "{\"result\":\"" + results[i] + "\"}";
                write("license", "x");
                write("speakers", "Mila");
                // Files are rewritten and broadcasts cleared on every pass so the assertions see
                // only this call.
                shadowOf(app()).clearBroadcastIntents();
                // reply is the assertion message, naming the failing case.
                assertEquals(reply, mapped[i], DeactivationUtils.deactivate(app(), "a@gmail.com", "id", clear));
                boolean cleared = clear && clears[i];
                assertEquals(reply, cleared, !file("license").exists() && !file("speakers").exists());
                // Clearing also broadcasts disable_activation, which SettingsTest shows turns the
                // engine's activation off.
                assertEquals(reply, cleared, shadowOf(app()).getBroadcastIntents().stream()
                        .anyMatch(b -> "disable_activation".equals(b.getAction())));
            }
        }
        assertTrue(asked, asked.startsWith("/deactivate") && asked.contains("a@gmail.com"));
    }

    @Test
    public void activationMapsTheServersAnswers() throws Exception {
        serve("");
        MainActivity activity = main();
        String[] results = {"activation_failed:-1", "activation_failed:-2", "activation_failed:-4",
                "activation_failed:-5", "activated:S1"};
        int[][] dialogs = {{R.string.activation_error_title2, R.string.payment},
                {R.string.activation_error_title, R.string.activation_error_message_6},
                {R.string.activation_error_title, R.string.activation_error_message_7},
                {R.string.activation_error_title, R.string.activation_error_message_8},
                {R.string.activation_ok_title, R.string.activation_ok_message_1}};
        for (int i = 0; i < results.length; i++) {
            // The device_ prefix is added here; the speakers field only matters for the success
            // case.
            reply = "{\"result\":\"device_" + results[i] + "\",\"speakers\":\"Mila,Danilo\"}";
            activity.new ActivationTask(activity).execute("a@gmail.com");
            assertDialog(dialogs[i][0], dialogs[i][1]);
            // Only the last answer, the success, writes a license file; earlier failures leave
            // none.
            assertEquals(reply, i == 4, file("license").exists());
        }
        // The part after activated: becomes the license, and the speakers field is written as it
        // stands.
        assertEquals("S1", Files.readString(file("license").toPath()));
        assertEquals("Mila,Danilo", Files.readString(file("speakers").toPath()));
        assertEquals(View.VISIBLE, activity.deactivateButton.getVisibility());

        // With no active network the task ends in the same dialog as an unreachable server.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.new ActivationTask(activity).execute("a@gmail.com");
        assertDialog(R.string.activation_error_title, R.string.activation_error_message_1);
    }
}
