/*
 * Sets up the application process. The first onCreate creates the shared AppSingleton and keeps a
 * reference to it, then starts crash reporting. The crash reporter writes JSON reports, sends each
 * one by mail as an attached file, and shows a toast using the crash_text string.
 */
package alfanum.co.rs.alfanumtts;

import alfanum.co.rs.alfanumtts.mne.R;

import common.AppBuildConfig;

import android.app.Application;
import android.util.Log;

import app.AppSingleton;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;

public class AlfanumTTS extends Application {

    public AppSingleton appSingleton;

    @Override
    public void onCreate() {
        super.onCreate();
        // lazily create the shared singleton instance
        if (AppSingleton.instance == null) {
            // The second null check runs while holding the class lock, so two threads that both
            // passed the first check still create only one instance.
            synchronized (AppSingleton.class) {
                if (AppSingleton.instance == null) {
                    AppSingleton.instance = new AppSingleton(this);
                }
            }
        }
        appSingleton = AppSingleton.instance;

        Log.d("AlfanumTTS", "ACRA initialized");
        // The builder is given AppBuildConfig so that build fields go into each report. The mail
        // plugin attaches the report as Crash.txt instead of putting it inline.
        ACRA.init(this, new CoreConfigurationBuilder()
                .withBuildConfigClass(AppBuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(
                        new MailSenderConfigurationBuilder()
                                .withMailTo("crash.reports@mail.example")
                                .withReportAsFile(true)
                                .withReportFileName("Crash.txt")
                                .build(),
                        new ToastConfigurationBuilder()
                                .withText(getString(R.string.crash_text))
                                .build())
        );
    }

}
