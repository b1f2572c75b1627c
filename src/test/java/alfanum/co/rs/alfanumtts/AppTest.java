package alfanum.co.rs.alfanumtts;

import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.gui.SettingsActivity;

import android.app.Application;
import android.os.Looper;

import app.AppSingleton;

import license.LicenseChecker;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What every test shares: the app as Robolectric starts it from the manifest, and the host's part.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String[] PERMISSIONS = { "android.permission.GET_ACCOUNTS", "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE" };

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // the user's part: the manifest's permissions granted
    public void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    // runs the main looper until the condition holds (background work and its answers included)
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // the app's statics outlive one test's Application in Robolectric's class loader
    @After
    public void resetStatics() {
        AppSingleton.instance = null;
        AppSingleton.googleActivationSupported = false;
        LicenseChecker.purchases = null;
        LicenseChecker.purchasesLoaded = false;
        MainActivity.tts = null;
        SettingsActivity.textToSpeech = null;
    }
}
