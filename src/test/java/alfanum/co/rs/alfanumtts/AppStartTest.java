/*
 * Checks startup: the application object exposes the same AppSingleton as the static instance,
 * crash reporting is initialised, and the billing connection eventually raises
 * googleActivationSupported.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppSingleton;

import org.acra.ACRA;
import org.junit.Test;

public class AppStartTest extends AppTest {

    @Test
    public void startBuildsTheSingletonAndCrashReporting() {
        AlfanumTTS application = (AlfanumTTS) app();
        assertSame(AppSingleton.instance, application.appSingleton);
        assertTrue(ACRA.INSTANCE.isInitialised());
        waitFor(() -> AppSingleton.googleActivationSupported);
    }
}
