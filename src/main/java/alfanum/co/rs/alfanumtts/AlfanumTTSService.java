/*
 * Provides an Android text-to-speech service for the sr-ME locale. On creation it reads the voice
 * list from a voices file, registers itself as the engine's synthesis listener, loads preferences,
 * and opens the native engine on a background thread. onSynthesizeText normalizes the text, keeps
 * the license state current, maps rate and pitch into engine values, and hands the text to the
 * engine. It then waits on lock while endChunkSynthesis and endSynthesis fill the shared
 * audioBuffer and set flags, and it drains that audio to the framework callback. Two broadcast
 * receivers update the preference fields and activation state while the service is running.
 */
package alfanum.co.rs.alfanumtts;

import common.SynthesisListener;

import alfanum.co.rs.alfanumtts.mne.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.util.Log;

import context.ServerApi;

import billing.AppConfig;

import app.AppSingleton;

import license.AssetUtils;
import license.LicenseChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Class implementing an android TextToSpeechService
public class AlfanumTTSService extends TextToSpeechService implements
        SynthesisListener, TextToSpeech.OnInitListener  {

    /**
     * Only the ISO3 language code of this locale is compared in the language checks. Country and
     * variant are never checked.
     */
    public final Locale locale = new Locale("sr", "ME");
    public final AlfanumTTSEngine engine = new AlfanumTTSEngine();

    // list of voices
    public ArrayList voices;

    // Preference
    public boolean specialPronunciation;
    public boolean charSubstitution;
    /**
     * This is either 16000 or 22050, chosen by use22k_voice. It is cast to int for each request.
     */
    public float sampleRate;
    public boolean  forceLanguage;
    public boolean overwriteSystem;
    /**
     * The defaults are 1 for volume and 100 for rate and pitch. Rate and pitch use the same scale
     * as the request values and are mapped to engine factors in onSynthesizeText.
     */
    public float volumeCoeff;
    public float rate;
    public float pitch;

    /**
     * This monitor guards audioBuffer, audioLength, audioReady and synthesisDone. Those are shared
     * between the waiting onSynthesizeText and the listener callbacks.
     */
    public final Object lock = new Object();
    private final static int SYNTH_BUFFER_SIZE = 1024 * 1024;
    public final byte []audioBuffer = new byte[SYNTH_BUFFER_SIZE];
    public int audioLength = 0;
    public boolean audioReady = false;
    public boolean synthesisDone = false;

    // Licensed app context
    public boolean activated = false;
    /**
     * Holds the time of the last license check in epoch milliseconds. It is also saved as the
     * last_check preference.
     */
    public long lastCheck = 0;
    /**
     * Set while a background license check runs, so that later requests don't start another one.
     */
    public boolean checkingLicense = false;

    public boolean loggingEnabled = false;
    public final String logFileName = "alfanum_tts_log.txt";
    private Date currentDate = new Date();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("AlfanumTTSService", "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        Log.d("AlfanumTTSService", "onCreate");
        Log.i("AlfanumTTSService", "Serial Number License");

        final String lang = locale.getISO3Language();

        String line = "";
        ArrayList tmpVoices = new ArrayList();

        HashSet<String> features = new HashSet<String>();
        // The voices file sits inside the voices directory that is also passed to engine.open.
        String voicesFile = AssetUtils.getVoicesDirPath(this) + "/voices";
        BufferedReader reader = null;
        String[] values;

        try {
            reader = new BufferedReader(new FileReader(voicesFile));
            // read the voice names, one voice per line
            while ((line = reader.readLine()) != null) {
                // Each line names one voice by its first comma-separated field, with no network
                // required. An unreadable file leaves the list empty.
                values = line.split(",");
                // An empty line still yields one field, so it adds a voice with an empty name.
                tmpVoices.add(new Voice(values[0], locale, Voice.QUALITY_NORMAL, Voice.LATENCY_LOW, false, features));
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the file can't be read, this is an empty list. onGetVoices then returns nothing, and
        // the default voice falls back to a fixed name.
        voices = tmpVoices;

        // put this object into list of objects receiving a callback
        engine.listeners.add(this);

        // get preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The defaults shown apply when a key has never been saved.
        specialPronunciation = pref.getBoolean("spec_pronoun", true);
        charSubstitution = pref.getBoolean("char_substitution", false);
        forceLanguage = pref.getBoolean("force_language", false);
        // Read before the open thread starts too, since it passes it to engine.setLogging.
        loggingEnabled = pref.getBoolean("logging", false);

        // Open TTS engine in another thread
        Thread t = new Thread(new Runnable() {
            public void run() {

                boolean loaded;
                // libraryLoaded is read under the engine's monitor so that it matches what
                // loadNativeLibrary wrote.
                synchronized (engine) {
                    loaded = engine.libraryLoaded;
                }

                // Another request may already have started an open, so each step runs only if that
                // step isn't done or in progress.
                if (!loaded && !engine.isLoading() ) {
                    engine.loadNativeLibrary();
                }

                if (!engine.isOpened() && !engine.isOpening() ) {
                    // The front-end path is appended directly to getTtsDirPath, with no separator
                    // added.
                    engine.open(AssetUtils.getTtsDirPath(getApplicationContext()) + "tts_front_end/front_end_sh",
                            AssetUtils.getVoicesDirPath(getApplicationContext()),
                            specialPronunciation, charSubstitution, getApplicationContext());

                    // The logging setting reaches the engine only when this thread is the one that
                    // opened it.
                    engine.setLogging(loggingEnabled);
                }
            }
        });
        t.start();

        boolean voice22k = pref.getBoolean("use22k_voice", false);
        if ( voice22k)
            sampleRate = 22050;
        else
            sampleRate = 16000;

        overwriteSystem = pref.getBoolean("overwrite_system", false);
        volumeCoeff = pref.getFloat("volume_coeff", 1);
        rate = pref.getFloat("rate", 100);
        pitch = pref.getFloat("pitch", 100);


        // On first start, the current time is stored. The first periodic license check then comes
        // about 24 hours later.
        lastCheck = pref.getLong("last_check",-1);
        if (lastCheck == -1) {
            lastCheck = (new Date()).getTime();
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("last_check", lastCheck);
            editor.commit();
        }

        // On API 33 and above the receivers are registered as not exported, so other apps can't
        // deliver these actions to them.
        IntentFilter filterPrefChange = new IntentFilter("pref_change");
        IntentFilter filterDisableActivation = new IntentFilter("disable_activation");

        // Register the broadcast receivers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(prefChangeReceiver, filterPrefChange, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(disableActivationReceiver, filterDisableActivation, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(prefChangeReceiver, filterPrefChange);
            registerReceiver(disableActivationReceiver, filterDisableActivation);
        }


        // appConfig is set before super.onCreate runs. The purchase check in onSynthesizeText uses
        // it.
        appConfig = AppSingleton.billingClient;
        super.onCreate();
    }

    @Override
    public void onInit(int i) {
        Log.d("AlfanumTTSService", "onInit");
    }

    @Override
    public void onDestroy() {
        Log.d("AlfanumTTSService", "onDestroy");
        // Both receivers are always registered in onCreate, so each one is unregistered here.
        engine.release();
        unregisterReceiver(prefChangeReceiver);
        unregisterReceiver(disableActivationReceiver);
        super.onDestroy();
    }

    @Override
    public String[] onGetLanguage() {
        // String lang, String country, String variant
        return new String[] {"sr", "ME", "" };
    }

    /**
     * When forceLanguage is on, every language is accepted. Otherwise only the language code
     * decides: a matching code with any country still returns LANG_COUNTRY_VAR_AVAILABLE.
     */
    @Override
    public int onIsLanguageAvailable(String lang, String country, String variant) {
        // If forced, everything is okay
        if (forceLanguage)
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

        if (lang.equals(locale.getISO3Language())) {
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        }

        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    // This method should synchronously load the necessary language resources for
    // a given language, country and variant.
    @Override
    public int onLoadLanguage(String lang, String country, String variant) {
        // If forced, everything is okay
        if (forceLanguage)
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

        // This gives the same result as onIsLanguageAvailable. Nothing is loaded here, because the
        // engine is opened on its own thread.
        if (lang.equals(locale.getISO3Language())) {
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    public int onIsValidVoiceName(String voiceName) {
        // Every name is accepted, so an unknown voice name reaches the engine unchanged.
        return TextToSpeech.SUCCESS;
    }

    @Override
    public List<Voice> onGetVoices() {
        // Returns the list built in onCreate itself, which is empty if the voices file couldn't be
        // read.
        return voices;
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default_speaker falls back to the first listed voice. If there are no voices,
        // it falls back to a fixed name.
        String speaker = pref.getString("default_speaker", "");
        if (speaker.equals(""))
        {
            if (voices.size() == 0)
                speaker = "Alfanum Danica";
            else {
                speaker = ((Voice)voices.get(0)).getName();
            }
        }

        return speaker;
    }

    /**
     * Because the method is synchronized on the service, only one request is synthesized at a
     * time.
     */
    @Override
    public synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {

        // The flags are cleared so that a finish signal left over from the last request doesn't
        // end this request's wait at once.
        audioReady = false;
        synthesisDone = false;

        // Sample rate and volume are copied once. A preference broadcast arriving during the
        // request then can't make the rate given to start differ from the rate given to the
        // engine.
        int sr = (int)sampleRate;
        float volC = volumeCoeff;

        String text = request.getText();

        // Blank text is completed with no audio rather than treated as an error.
        if (text.trim().length() == 0) {
            Log.d("AlfanumTTSService", "onSynthesizeText  ====================  ");

            appendLog("Send to TTS - ");

            callback.start(sr, AudioFormat.ENCODING_PCM_16BIT, 1);
            callback.done();
            return;
        }

        String text1 = "";

        {
            // After normalizing, every U+00D7 character is removed. If normalization returns an
            // empty string, text1 stays empty and the blank branch below ends the request.
            String normalized = ServerApi.normalize(text);

            if (normalized.length() != 0)
            {
                text1 = normalized.replace("\u00d7", "");
            }
        }

        // remove new line characters at the beginning of the string
        if (text1.length() != 0)
        {
            int i,j;

            j = text1.length();

            // The loop counts leading newlines. For example, "\n\nabc" gives i = 2 and the text
            // becomes "abc", while "\n\n" gives i == j and sets text1 to null.
            for (i = 0; (i < j) && (text1.charAt(i) == '\n'); i++);

            if (i == j)
                text1 = null;
            else
            if (i != 0)
            {
                text1 = text1.substring(i, j);
            }
        }

        // Text made only of newlines fails with ERROR_INVALID_REQUEST, unlike blank text.
        if (text1 == null)
        {
            Log.d("AlfanumTTSService","onSynthesizeText  ====================  ");

            appendLog("Send to TTS - ");

            callback.error( TextToSpeech.ERROR_INVALID_REQUEST);
            callback.done();

            return;
        }

        // For example, "\n  " becomes "  " after stripping, which trims to empty, so no audio is
        // produced.
        if (text1.trim().length() == 0) {
            Log.d("AlfanumTTSService", "onSynthesizeText  ====================  ");

            appendLog("Send to TTS - ");

            callback.start(sr, AudioFormat.ENCODING_PCM_16BIT, 1);
            callback.done();
            return;
        }

        // The purchase check runs only while activated is false. A true result is then reused by
        // later requests.
        if (!activated)
            activated = LicenseChecker.checkGooglePurchases(getApplicationContext(), appConfig);

        // The background check starts only when the service is activated, more than 86400000 ms
        // have passed since lastCheck, and no check is already running.
        if (activated && (((new Date()).getTime() - lastCheck) > 86400000) && !checkingLicense) { // 24 hours

            Thread t = new Thread(new Runnable() {
                public void run() {

                    String activationData = "";

                    checkingLicense = true;

                    SharedPreferences shPref = getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
                    boolean inap = shPref.getBoolean("inap", false);

                    // For an in-app purchase, only the check time is renewed and the server is not
                    // called.
                    if (inap) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AlfanumTTSService.this);
                        lastCheck = (new Date()).getTime();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("last_check", lastCheck);
                        editor.commit();
                    }
                    else
                    {
                        activationData = shPref.getString(getString(R.string.gmail_activated), "");
                        try {
                            JSONObject jr = ServerApi.activate(activationData, new WeakReference<Context>(AlfanumTTSService.this));
                            String jsonkStrKey = "speakers";
                            if (jr.has("result")) {
                                // The result has the form "status:value". lRes[0] is the status
                                // and lRes[1] is the value, which is treated as the license serial
                                // number.
                                String[] lRes = jr.getString("result").split(":");

                                if (lRes[0].compareToIgnoreCase("device_activated") == 0) {
                                    String licSerNo = lRes[1].trim();

                                    String speakers = "";

                                    if (jr.has(jsonkStrKey)) {
                                        try {
                                            speakers = jr.getString(jsonkStrKey).trim();
                                        }
                                        catch (JSONException jex) {
                                            speakers = "";
                                        }
                                    }

                                    // The license file must already exist. It is rewritten only
                                    // when the server's serial number differs from the saved one.
                                    // If the license then fails validation, enable_activation is
                                    // broadcast.
                                    File licFile = new File(AssetUtils.getLicensePath(AlfanumTTSService.this));

                                    if (licFile.exists()) {
                                        String savedLicserNo = "";
                                        // Read from file
                                        BufferedReader reader = new BufferedReader(new FileReader(licFile));

                                        try {
                                            savedLicserNo = reader.readLine();
                                        } catch (IOException e) {
                                            Log.e("AlfanumTTSService", e.getMessage());
                                            throw new Exception("Can't read from licensefile");
                                        } finally {
                                            reader.close();
                                        }

                                        if (licSerNo.compareTo(savedLicserNo.trim()) != 0) {
                                            // Write to file
                                            FileWriter writer = new FileWriter(licFile, false);
                                            writer.write(licSerNo);
                                            writer.close();

                                            // Send message to main activity, to check license
                                            if (!LicenseChecker.isLicenseValid(AlfanumTTSService.this)) {
                                                Intent intent = new Intent();
                                                intent.setAction("enable_activation");
                                                sendBroadcast(intent);
                                            }
                                        }
                                    } else {
                                        throw new Exception("License file does not exist");
                                    }

                                    // The speakers file follows the same rule: it must exist, and
                                    // it is overwritten only when the speakers value has changed.
                                    File speakFile = new File(AssetUtils.getSpeakersPath(AlfanumTTSService.this));

                                    if (speakFile.exists()) {

                                        // Read from file
                                        String savedSpeakers = "";
                                        BufferedReader reader = new BufferedReader(new FileReader(speakFile));

                                        try {
                                            savedSpeakers = reader.readLine();
                                        } catch (IOException e) {
                                            Log.e("AlfanumTTSService", e.getMessage());
                                            throw new Exception("Can't read from speakers file");
                                        } finally {
                                            reader.close();
                                        }

                                        if (speakers.compareTo(savedSpeakers.trim()) != 0) {
                                            // Write to file
                                            FileWriter writer = new FileWriter(speakFile, false);
                                            writer.write(speakers);
                                            writer.close();
                                        }
                                    } else {
                                        throw new Exception("Speakers file does not exist");
                                    }

                                }
                                else if (lRes[0].compareToIgnoreCase("device_activation_failed") == 0)
                                {
                                    String licSerNo = lRes[1].trim();

                                    // Only these four values delete both files and ask for
                                    // activation again. Any other failure value only renews the
                                    // check time below.
                                    if (licSerNo.equals("-1") || licSerNo.equals("-2") || licSerNo.equals("-4") || licSerNo.equals("-5")) {
                                        // Delete license file
                                        File licFile = new File(AssetUtils.getLicensePath(AlfanumTTSService.this));
                                        licFile.delete();

                                        // Delete speakers file
                                        File licFile1 = new File(AssetUtils.getSpeakersPath(AlfanumTTSService.this));
                                        licFile1.delete();

                                        // Broadcast that activation has to be enabled again
                                        Intent intent = new Intent();
                                        intent.setAction("enable_activation");
                                        sendBroadcast(intent);
                                    }
                                }
                                else
                                    throw new Exception();

                                // Both recognised statuses renew lastCheck, so the next check
                                // comes at least 24 hours later.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AlfanumTTSService.this);
                                lastCheck = (new Date()).getTime();
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putLong("last_check", lastCheck);
                                editor.commit();

                                // Clearing activated makes the next request run the purchase check
                                // again.
                                activated = false;
                            } else
                                throw new Exception();
                        } catch (Exception e) {
                            // retry in an hour
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AlfanumTTSService.this);
                            // lastCheck moves forward by 3600000 ms, so the 24-hour condition is
                            // met again about an hour later. For example, a check that failed 24h
                            // 1m after lastCheck retries at about 25h 1m.
                            lastCheck = lastCheck + 3600000;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putLong("last_check", lastCheck);
                            editor.commit();
                        }
                        checkingLicense = false;
                    }
                }
            });
            t.start();
        }

        // Check if engine is opened
        if (!engine.isOpened())
        {
            // If the engine isn't open, an open is started in the background unless one is already
            // under way. This request fails at once with ERROR_SERVICE instead of waiting, and
            // later requests succeed once the open completes.
            if (!engine.isOpening()) {

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        engine.open(AssetUtils.getTtsDirPath(getApplicationContext()) + "tts_front_end/front_end_sh",
                                AssetUtils.getVoicesDirPath(getApplicationContext()),
                                specialPronunciation, charSubstitution, getApplicationContext());

                        engine.setLogging(loggingEnabled);
                    }

                    });
                t.start();
                }

                Log.w("AlfanumTTSService", "onSynthesizeText - Examplo TTS engine is not opened yet.");
                appendLog("onSynthesizeText - Examplo TTS engine is not opened yet.");

                callback.error( TextToSpeech.ERROR_SERVICE);
                callback.done();

                return;
                }

        String txt = text1;

        // While the service isn't activated, a demo prefix is spoken before the text.
        if (!activated)
            txt = "Examplo demo. " + txt;

        Log.d("AlfanumTTSService", "onSynthesizeText  ====================  " + txt);

        appendLog("Send to TTS - " + txt);

        String speaker = request.getVoiceName();

        // With no voice named in the request, the first listed voice is used, or the fixed name
        // that onGetDefaultVoiceNameFor gives when no voices were loaded.
        if (speaker == null)
            speaker = voices.size() == 0 ? "Alfanum Danica" : ((Voice)voices.get(0)).getName();

        float rt;
        float pt;

        if (overwriteSystem) {
            rt = rate;
            pt = pitch;
        }
        else {
            rt = request.getSpeechRate();
            pt = request.getPitch();
        }

        // The rate is mapped to a factor where 100 gives 1.0. For example, 350 gives 1 + 2*250/500
        // = 2.0, and 10 gives 1 - 90*0.70/90 = 0.3.
        if (rt > 100)
            rt = 1 + 2*(rt - 100)/500;
        else
            rt = 1 + (rt - 100) * 0.70F / 90.0F;

        // The pitch is mapped the same way, with 100 giving 1.0. For example, 250 gives 1 +
        // 2*150/300 = 2.0, and 25 gives 1 - 75*0.50/75 = 0.5.
        if (pt > 100)
            pt = 1 + 2*(pt - 100)/300;
        else
            pt = 1 + (pt - 100) * 0.50F / 75.0F;

        // Audio comes back through endChunkSynthesis and endSynthesis, which fill audioBuffer and
        // set the flags under lock.
        engine.sendToTts(txt, speaker, sr, pt, rt, volC);

        callback.start(sr, AudioFormat.ENCODING_PCM_16BIT, 1);

        // Each pass waits for a chunk or the finish signal, forwards any buffered audio, and loops
        // until synthesis is done or a wait ends with nothing new.
        synchronized (lock) {

            while (true) {
                // Wait for audio data or synthesis done, or until too much time has passed
                try {
                    // The wait runs only when nothing is pending, so a signal that arrived before
                    // this point isn't missed. lock.wait releases the lock so the callbacks can
                    // enter, and the wait is capped at 8000 ms.
                    if (!synthesisDone && !audioReady)
                        lock.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // After an interrupt the loop starts over and waits again.
                    continue;
                }

                if (audioReady) {
                    // The buffer is sent in pieces no larger than the framework allows. For
                    // example, 10000 bytes with a 4096-byte maximum go out as 4096, 4096 and 1808.
                    int maxBufSize = callback.getMaxBufferSize();
                    int offset = 0;
                    int len;

                    while (offset < audioLength) {
                        len = Math.min(maxBufSize, audioLength - offset);
                        callback.audioAvailable(audioBuffer, offset, len);
                        offset += len;
                    }

                    Log.d("AlfanumTTSService", "onSynthesizeText - send audio data " + Integer.toString(audioLength));
                    // Resetting the length lets the next chunk be written from the start of the
                    // buffer.
                    audioLength = 0;
                    audioReady = false;

                    if (synthesisDone)
                        break;
                    continue;
                }

                // Waking with neither audio nor the finish signal counts as a timeout, and the
                // engine is told to stop.
                if (!synthesisDone) {
                    // Timeout occured
                    Log.w("AlfanumTTSService", "onSynthesizeText - timeout occured");
                    appendLog("onSynthesizeText - timeout occured");
                    // stop engine here
                    engine.stopSpeech();
                }
                break;
            }
        }


        // The request is always completed here, whether synthesis finished or timed out.
        callback.done();
    }

    @Override
    public void onStop() {
        Log.d("AlfanumTTSService", "onStop");

        if (loggingEnabled)
            appendLog("onStop()");

        // Only the native speech is stopped here. The request being served still waits until
        // synthesisDone is set or the 8000 ms wait runs out.
        engine.stopSpeech();
    }

    @Override
    public void endSynthesis() {
        synchronized ( lock ) {
            // Setting synthesisDone and notifying under lock wakes onSynthesizeText so that it
            // drains any remaining audio and finishes.
            synthesisDone = true;
            lock.notify();

            Log.d("AlfanumTTSService", "onEndSynthesis");
            if (loggingEnabled)
                appendLog("onEndSynthesis()");
        }
    }

    @Override
    public void endChunkSynthesis(byte[] buffer, int length) {
        synchronized ( lock ) {
            // Appends after any audio not yet drained by onSynthesizeText; each call copies at
            // most the room left in the SYNTH_BUFFER_SIZE (1048576) byte buffer and wakes the
            // waiting request.
            int len = Math.min(length, SYNTH_BUFFER_SIZE - audioLength);
            System.arraycopy(buffer, 0, audioBuffer, audioLength, len);
            audioLength += len;
            audioReady = true;
            lock.notify();

            Log.d("AlfanumTTSService", "onEndChunkSynthesis " + Integer.toString(audioLength));
        }
    }

    public void appendLog(String text)
    {
        // Writes one timestamped line to the log file in the TTS directory, opened in append mode
        // on each call. Nothing is written while logging is off, and write failures are ignored.
        if (!loggingEnabled)
            return;

        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(AssetUtils.getTtsDirPath(this) + logFileName, true));
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            buf.write(dateStr + " - " + text + "\n");
            buf.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Both receivers are inner classes, so they write directly to this service's fields and use
     * its engine.
     */
    public final DisableActivationReceiver disableActivationReceiver = new DisableActivationReceiver();
    public final PrefChangeReceiver prefChangeReceiver = new PrefChangeReceiver();

    public AppConfig appConfig;


    // Create a BroadcastReceiver that listens for changes in the desired settings.
    public class PrefChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // pref_action chooses which single setting to change. Sample rate, volume, rate, pitch
            // and the overwrite flag take effect from the next request. The logging, pronunciation
            // and substitution settings are also pushed to the engine at once. A missing extra
            // reads as false or 0.0.
            if ((action != null) && action.equals("pref_change")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String pref_action = bundle.getString("pref_action");

                    if (pref_action.equals("action_frequency")) {
                        boolean voice22k = bundle.getBoolean("use22k_voice");
                        if (voice22k)
                            sampleRate = 22050;
                        else
                            sampleRate = 16000;
                    } else if (pref_action.equals("action_volume")) {
                        volumeCoeff = bundle.getFloat("volume_coeff");
                    } else if (pref_action.equals("action_rate")) {
                        rate = bundle.getFloat("rate");
                    } else if (pref_action.equals("action_pitch")) {
                        pitch = bundle.getFloat("pitch");
                    } else if (pref_action.equals("action_overwrite")) {
                        overwriteSystem = bundle.getBoolean("overwrite_system");
                    }
                    else if (pref_action.equals("action_logging")) {
                        loggingEnabled = bundle.getBoolean("logging");
                        engine.setLogging(loggingEnabled);
                    }
                    else if (pref_action.equals("action_spec_pronoun")) {
                        specialPronunciation = bundle.getBoolean("spec_pronoun");
                        engine.setSpecialPronunciation(specialPronunciation);
                    }
                    else if (pref_action.equals("action_char_subst")) {
                        charSubstitution = bundle.getBoolean("char_substitution");
                        engine.setCharacterSubstitution(charSubstitution);
                    }
                    else if (pref_action.equals("action_force_language")) {
                        forceLanguage = bundle.getBoolean("force_language");
                    }
                }
            }
        }

    }

    public class DisableActivationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AlfanumTTSService", "Activation disabled");

            // Clearing activated makes the next request run the purchase check again. The
            // enable_activation broadcast then asks for activation to be offered again.
            activated = false;
            Intent intent1 = new Intent();

            intent1.setAction("enable_activation");
            sendBroadcast(intent1);
        }
    }

}
