/*
 * This screen speaks typed text through the app's own speech engine and manages activation of a
 * license, either by in-app purchase or by a server exchange tied to a chosen account. onCreate
 * wires the views and listeners, starts TtsInitTask once permissions are held, and registers two
 * broadcast receivers that switch the activation buttons once billing is ready. TtsInitTask copies
 * the bundled assets unless they were already copied, then creates the shared static tts. That
 * engine's onInit callback fills the voice spinner and picks the default voice. ActivationTask and
 * DeactivationTask run their server exchanges off the UI thread and report each outcome in an
 * AlertDialog.
 */
package alfanum.co.rs.alfanumtts.gui;

import alfanum.co.rs.alfanumtts.AlfanumTTS;
import alfanum.co.rs.alfanumtts.mne.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.v_2;

import accounts.AccountChooser;

import billing.AppConfig;
import billing.BillingEventFactory;
import billing.BillingRunnable;
import billing.ConsumeParams;
import billing.ProductDetailsTask;
import billing.ProductItem;

import context.ServerApi;

import app.AppSingleton;

import network.NetworkUtils;

import license.AssetUtils;
import license.DeactivationUtils;
import license.LicenseChecker;
import license.PermissionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the init listener for the speech engine it creates, and as the receiver of account
 * choices made in AccountPickerDialog on older Android versions.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, AccountPickerDialog.AccountSelectionListener {
    /**
     * Static so SpeakRunnable can reach it without holding the activity. It stays null until
     * TtsInitTask has copied the assets and built it, and onDestroy shuts it down.
     */
    public static TextToSpeech tts;
    public final String TAG = MainActivity.class.getSimpleName();
    /**
     * The same array is checked in onCreate before requesting, and again in initTts, which closes
     * the activity if any of these is still missing.
     */
    public final String[] permissions = { "android.permission.GET_ACCOUNTS",
            "android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE" };
    /**
     * Request codes tell apart the callbacks arriving in onRequestPermissionsResult and
     * onActivityResult. Code 1 is used when requesting the whole permissions array before the
     * engine starts.
     */
    public final int storagePermissionRequestCode = 1;
    public final int activationPermissionRequestCode = 2;
    public final int accountPickerRequestCode = 3;
    /**
     * Filled by onInit in the same order as the spinner's adapter, so a spinner position indexes
     * straight into this list.
     */
    public final ArrayList<Voice> voices = new ArrayList<>();
    public EditText inputText;
    public Button proceedButton;
    public Button activateButton;
    public Button deactivateButton;
    public Button settingsButton;
    public ProgressBar progressBar;
    public ProgressBar activateProgressBar;
    public Spinner speakerSpinner;
    public AppConfig billingClient;
    public PurchaseHandler purchaseHandler;
    /**
     * Set only when every activation permission is granted. It defers the account chooser to
     * onResume, which clears the flag after each resume.
     */
    public boolean showDialogOnResume = false;

    /**
     * Fired by an "enable_activation" broadcast: it offers activation again and hides the
     * deactivate button.
     */
    public final BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(MainActivity.this.TAG, "Show activation Button");
            activateButton.setVisibility(View.VISIBLE);
            deactivateButton.setVisibility(View.GONE);
        }
    };

    /**
     * Fired by a "billing_ready" broadcast: it replaces the progress spinner shown in onCreate
     * with the buttons that match the current license state.
     */
    public final BroadcastReceiver billingReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Show activation Button");
            activateProgressBar.setVisibility(View.GONE);
            updateActivationButtons();
        }
    };

    public ArrayList<ProductItem> products = new ArrayList<>();

    /**
     * Pre-Oreo path: AccountPickerDialog hands back the chosen account name, which starts the
     * server activation.
     */
    @Override
    public void onAccountSelected(final String accountName) {
        new MainActivity.ActivationTask(MainActivity.this)
                .execute(accountName);
    }

    @Override
    public void onCloseRequested() {

    }

    /**
     * Oreo and later: the account chooser started in showAccountChooser returns here. Cancelling
     * only shows a prompt, while OK reads the account name from the "authAccount" extra and starts
     * activation.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == accountPickerRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this.getApplicationContext(), R.string.choose_account, Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_OK) {
                String account = intent.getStringExtra("authAccount");
                new ActivationTask(MainActivity.this).execute(account);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        this.inputText = this.findViewById(R.id.inputText);
        this.proceedButton = this.findViewById(R.id.proceedButton);
        this.progressBar = this.findViewById(R.id.progressBar);
        this.activateProgressBar = this.findViewById(R.id.progressBarActivate);
        this.activateButton = this.findViewById(R.id.activateButton);
        this.deactivateButton = this.findViewById(R.id.deactivateButton);
        this.settingsButton = this.findViewById(R.id.settingsButton);
        this.speakerSpinner = this.findViewById(R.id.defaultSpekaer);
        Log.d(MainActivity.this.TAG, "onCreate");

        // After Q the engine starts without a runtime request, so initTts's own check decides
        // whether to go on. From M to Q the permissions are requested first, and the engine starts
        // from onRequestPermissionsResult. Below M the permissions are granted at install.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            this.initTts();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!PermissionUtils.missingPermissions(this, permissions)) {
                this.initTts();
            } else {
                this.requestPermissions(permissions, storagePermissionRequestCode);
            }
        } else {
            this.initTts();
        }

        // The billing client comes from the application-wide singleton. If it is not ready yet,
        // the activate button stays hidden behind a progress bar until billingReadyReceiver runs
        // updateActivationButtons.
        AppSingleton appSingleton = ((AlfanumTTS) getApplication()).appSingleton;
        billingClient = AppSingleton.billingClient;
        appSingleton.activity = this;
        if(!billingClient.isReady()) {
            activateButton.setVisibility(View.GONE);
            activateProgressBar.setVisibility(View.VISIBLE);
        } else {
            activateProgressBar.setVisibility(View.GONE);
            updateActivationButtons();
        }

        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at click time and spoken on a fresh thread, so a tap never
                // blocks the UI thread.
                new Thread(new SpeakRunnable(inputText.getText().toString())).start();
            }
        });
        this.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // replace any previous payment dialog and show a new one
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Any payment dialog already showing under "payment_tag" is removed in the same
                // transaction, so only one stays on screen.
                Fragment myDialog = getSupportFragmentManager().findFragmentByTag("payment_tag");
                if(myDialog != null) {
                    fragmentTransaction.remove(myDialog);
                }

                fragmentTransaction.addToBackStack(null);
                Bundle bundle = new Bundle();
                PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
                paymentDialogFragment.setArguments(bundle);
                // The callback wraps this activity so the dialog can report back to it.
                paymentDialogFragment.callback = new MainActivityCallback(MainActivity.this);
                if(!paymentDialogFragment.isAdded()) {
                    paymentDialogFragment.show(fragmentTransaction, "payment_tag");
                }
            }
        });
        this.deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.deactivate_title);
                builder.setMessage(R.string.deactivate_message);
                // Both buttons share the same switch on "which". Only the positive button reaches
                // BUTTON_POSITIVE, where the dialog is dismissed and a DeactivationTask starts
                // with the application context.
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                (new MainActivity.DeactivationTask(MainActivity.this.getApplicationContext())).execute();
                        }

                    }
                });
                // The negative button arrives with BUTTON_NEGATIVE and only dismisses the dialog.
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                (new MainActivity.DeactivationTask(MainActivity.this.getApplicationContext())).execute();
                        }

                    }
                });
                builder.show();
            }
        });
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        this.speakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes voices, which onInit built in the same order as the
                // adapter. The chosen voice is applied to the engine and its name is saved under
                // "default_speaker".
                MainActivity.tts.setVoice(MainActivity.this.voices.get(position));
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).edit();
                e.putString("default_speaker", MainActivity.this.voices.get(position).getName());
                e.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The action strings must match the ones used by whatever code broadcasts them.
        IntentFilter intentFilter = new IntentFilter("enable_activation");
        IntentFilter intentFilter2 = new IntentFilter("billing_ready");
        // From API 33 registering a receiver needs an explicit export flag. Older versions use the
        // two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.activationReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            registerReceiver(this.billingReadyReceiver, intentFilter2, Context.RECEIVER_EXPORTED);

        } else {
            registerReceiver(this.activationReceiver, intentFilter);
            registerReceiver(this.billingReadyReceiver, intentFilter2);
        }

        // Passed as the listener when handlePurchase starts a purchase query.
        this.purchaseHandler = new PurchaseHandler();
    }

    @Override
    public void onDestroy() {
        // Stops and releases the engine. Both receivers are unregistered here to pair with their
        // registration in onCreate.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        this.unregisterReceiver(this.activationReceiver);
        this.unregisterReceiver(this.billingReadyReceiver);
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        Log.d(MainActivity.this.TAG, "onInit");
        if(status == TextToSpeech.SUCCESS) {
            boolean engineInstalled = false;

            // Only when this package's own engine is among the installed engines is the spinner
            // filled. Otherwise a toast reports that the engine did not start.
            for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
                if (engine.name.equals(this.getPackageName())) {
                    engineInstalled = true;
                }
            }

            if (engineInstalled) {
                Set<Voice> voicesSet = tts.getVoices();
                // The language is set to the "sr"/"ME" locale before asking for the default voice.
                tts.setLanguage(new Locale("sr", "ME"));
                Voice selectedVoice = tts.getDefaultVoice();
                SharedPreferences cur_pref;
                SharedPreferences.Editor e;
                // With no default voice, the first voice the set yields is taken and saved as
                // "default_speaker", so the selection loop below has a name to match.
                if(selectedVoice == null) {
                    selectedVoice = voicesSet.iterator().next();
                    cur_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    e = cur_pref.edit();
                    e.putString("default_speaker", selectedVoice.getName());
                    e.apply();
                }

                // Names and Voice objects are added in one pass, so index i in the adapter and
                // index i in voices refer to the same voice.
                ArrayList spinnerArray = new ArrayList();
                Iterator voiceIterator = voicesSet.iterator();

                while(voiceIterator.hasNext()) {
                    Voice nextVoice = (Voice)voiceIterator.next();
                    this.voices.add(nextVoice);
                    spinnerArray.add(nextVoice.getName());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.speakerSpinner.setAdapter(adapter);
                // set default
                for (int i = 0; i < voices.size(); i ++) {
                    Voice voice = this.voices.get(i);
                    if (voice.getName().equals(selectedVoice.getName())) {
                        this.speakerSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                Toast.makeText(this.getApplicationContext(), R.string.tts_not_started, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.an_tts_not_started, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Each result is checked in order. The first one not granted shows a toast and stops. If every
     * result is granted, the loop runs off the end and acts. For example, {GRANTED, DENIED, ...}
     * stops at index 1 without starting the engine. An empty grantResults array counts as all
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int i;
        if(requestCode == this.storagePermissionRequestCode) {
            i = 0;

            while(true) {
                if(i >= grantResults.length) {
                    this.initTts();
                    break;
                }

                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.getApplicationContext(), R.string.permission_storage, Toast.LENGTH_SHORT).show();
                    break;
                }

                ++i;
            }
        } else if(requestCode ==  this.activationPermissionRequestCode){
            i = 0;

            while(true) {
                if(i >= grantResults.length) {
                    this.showDialogOnResume = true;
                    break;
                }

                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.getApplicationContext(), R.string.permission_activation, Toast.LENGTH_SHORT).show();
                    break;
                }

                ++i;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.showDialogOnResume) {
            Log.d(this.TAG, "Showing dialog");
            this.showAccountChooser();
        }

        // Cleared on every resume, so the chooser opens at most once per grant.
        this.showDialogOnResume = false;
    }

    @Override
    public void onStop() {
        // Stops any speech in progress but keeps the engine alive for when the screen comes back.
        if(tts != null) {
            tts.stop();
        }
        super.onStop();
    }

    /**
     * On Oreo and later, the chooser intent lists a single account type and returns through
     * onActivityResult with accountPickerRequestCode. Older versions show AccountPickerDialog,
     * whose choice comes back through onAccountSelected.
     */
    public void showAccountChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String accountTypes[] = new String[1];
            accountTypes[0] = "com.google";

            Intent i = AccountChooser.createIntent(accountTypes,
                    getString(R.string.choose_account));
            startActivityForResult(i, accountPickerRequestCode);
        } else {
            AccountPickerDialog accountPickerDialog = new AccountPickerDialog();
            accountPickerDialog.show(getSupportFragmentManager(), "ActivationDialog");
        }
    }

    /**
     * Only ever makes buttons visible. With no purchase found, it shows a toast and the activate
     * button. With one found, the deactivate button shows unless the "inap" flag is set.
     */
    public void updateActivationButtons() {
        if (!LicenseChecker.checkGooglePurchases(this, billingClient)) {
            Toast.makeText(getApplicationContext(), R.string.activation_message,
                    Toast.LENGTH_LONG).show();
            activateButton.setVisibility(View.VISIBLE);
        } else {
            SharedPreferences sp = getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE);
            if (!sp.getBoolean("inap", false)) {
                deactivateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * "purchaseState" is read with a default of 1. A value of 4 maps to 2, and anything else maps
     * to 1. Only 1 counts, so acknowledge is false only for state 4. For example, state 4 gives 2
     * and false, while a missing state gives 1 and true.
     */
    public void handlePurchase(final Purchase purchase) {
        final boolean acknowledge = (purchase.c.optInt("purchaseState", 1) == 4 ? 2 : 1) == 1;
        if(acknowledge) {
            // "acknowledged" defaults to true, so the token query runs only when the field is
            // present and false. A null token throws before any request is built.
            boolean ack = purchase.c.optBoolean("acknowledged", true);
            if (!ack) {
                String paramToken = purchase.getPurchaseToken();
                if (paramToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                ConsumeParams consumeParams = new ConsumeParams();
                consumeParams.purchaseToken = paramToken;

                AppConfig config = billingClient;
                PurchaseHandler _listener = purchaseHandler;
                // Each precondition that fails reports its own event through config.report and
                // skips the query: billing not ready, an empty token, or no service connection.
                // Otherwise the query is queued with a 30000 ms timeout, and a null result from
                // queuing is also reported.
                if(!config.isReady()) {
                    config.report(BillingEventFactory.create(2, 3, com.android.billingclient.api.b_2.j));
                } else if(TextUtils.isEmpty(consumeParams.purchaseToken)) {
                    String debugMessage = "Please provide a valid purchase token.";
                    v_2.e("BillingClient", debugMessage);
                    config.report(BillingEventFactory.create(26, 3, com.android.billingclient.api.b_2.g));
                } else if(!config.serviceConnected) {
                    config.report(BillingEventFactory.create(27, 3, com.android.billingclient.api.b_2.b));
                } else if(config.query(new ProductDetailsTask(config, consumeParams, _listener, 3), 30000L, new BillingRunnable(config, 3, _listener), config.getHandler()) == null) {
                    config.report(BillingEventFactory.create(25, 3, config.getStatusMessage()));
                }
            }

            // One line is appended per string from purchase.b(), in the form "<string>:<token>";
            // for example "x" with token "t" writes "x:t". The file is opened in append mode, so
            // repeated calls add lines, and an IOException is ignored.
            try {
                String licensePath = this.getFilesDir().getAbsolutePath() + "/license_google";
                BufferedWriter bufWriter = new BufferedWriter(new FileWriter(licensePath, true));
                PrintWriter pWriter = new PrintWriter(bufWriter);
                ArrayList<String> listSKUs = purchase.b();
                for (String sku: listSKUs){
                    pWriter.println(sku + ":" + purchase.getPurchaseToken());
                }
                pWriter.flush();

            } catch (IOException e){
                // ignore error
            }
            // Both buttons are hidden whether or not the file write succeeded.
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
        }
   }

    /**
     * With any permission missing, the activity closes instead of starting the engine. Otherwise
     * the engine is built in the background.
     */
    public void initTts() {
        if (PermissionUtils.missingPermissions(this, permissions)) {
            Log.d(TAG, "Missing permissions found");
            finish();
        } else {
            new TtsInitTask(this, this).execute();
        }
    }

    /**
     * ActivationTask.doInBackground produces one of these, and its onPostExecute maps each to a
     * dialog message.
     */
    public enum ActivationResult {
        SUCCESSFUL,
        GENERAL_ERROR,
        CONNECTION_PROBLEM,
        ACCOUNT_NOT_IN_DB,
        GMAIL_ACCOUNT_LIMIT,
        ADMIN_LIMIT,
        DEVICE_BLOCKED,
        UNKNOWN_ERROR,
        CANT_WRITE_TO_SD
    }

    /**
     * Hides the speak button and shows a progress bar while the assets are copied and the engine
     * is created.
     */
    public final class TtsInitTask extends AsyncTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final TextToSpeech.OnInitListener initListener;

        public TtsInitTask(Context context, TextToSpeech.OnInitListener initListener) {
            // Held weakly, so the background work does not keep the context alive.
            this.contextRef = new WeakReference(context);
            this.initListener = initListener;
        }

        @Override
        public void onPreExecute() {
            MainActivity.this.proceedButton.setVisibility(View.GONE);
            MainActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.shared_pref), MODE_PRIVATE);
            // The "data_copied" flag is set only after a copy succeeds. A failed copy is therefore
            // tried again on the next run.
            boolean dataCopied = sharedPref.getBoolean("data_copied", false);
            if(!dataCopied) {
                String folderName = "SampleTTSMNE";
                boolean copyResult = AssetUtils.copyAssetsDir(this.contextRef.get(), folderName);
                if(copyResult) {
                    SharedPreferences.Editor e = sharedPref.edit();
                    e.putBoolean("data_copied", true);
                    e.apply();
                }
            }

            // The engine is created only once the data is in place, bound to this package's
            // engine. Otherwise tts stays as it was and onInit never fires, but the speak button
            // is still shown again in onPostExecute.
            if(sharedPref.getBoolean("data_copied", false)) {
                tts = new TextToSpeech(this.contextRef.get(), this.initListener, MainActivity.this.getPackageName());
            }

            return null;
        }

        @Override
        public void onPostExecute(Void msg) {
            MainActivity.this.proceedButton.setVisibility(View.VISIBLE);
            MainActivity.this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a single account name as its argument and shows a progress dialog that cannot be
     * cancelled while the server request runs.
     */
    public final class ActivationTask extends AsyncTask<String, Void, MainActivity.ActivationResult> {
        public final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        public final WeakReference<Context> contextRef;
        public final MainActivity mainActivity = MainActivity.this;

        public ActivationTask(Context context) {
            this.contextRef = new WeakReference(context);
        }

        @Override
        public void onPreExecute() {
            this.progressDialog.setMessage(MainActivity.this.getString(R.string.activating_message));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public MainActivity.ActivationResult doInBackground(String... variables) {
            JSONObject params = null;
            MainActivity.ActivationResult return_value = ActivationResult.GENERAL_ERROR;
            Log.d(MainActivity.this.TAG, "Activation");
            // variables[0] is the account name from onAccountSelected or onActivityResult. It is
            // saved synchronously with commit under gmail_activated before any network call,
            // because DeactivationTask reads it back later.
            String androidId = variables[0];
            SharedPreferences sharedPref =
                    this.contextRef.get().getSharedPreferences(
                            this.contextRef.get().getString(R.string.shared_pref), MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putString(MainActivity.this.getString(R.string.gmail_activated), androidId);
            prefEditor.commit();
            boolean return_value1 = true;
            // With no network, the task ends with CONNECTION_PROBLEM and no request is sent.
            if(!NetworkUtils.isNetworkAvailable(this.contextRef.get(), 3)) {
                return_value1 = false;
            }

            if(!return_value1) {
                return_value = ActivationResult.CONNECTION_PROBLEM;
            } else {
                // JSON and unknown-host errors end as GENERAL_ERROR, a ConnectException as
                // CONNECTION_PROBLEM, and other IOExceptions as GENERAL_ERROR. Each error also
                // posts a toast through runOnUiThread, since this runs off the UI thread. The
                // ConnectException catch has to sit before the IOException one, as it is a
                // subclass.
                try {
                    params = ServerApi.activate(androidId, contextRef);
                } catch (JSONException | UnknownHostException e) {
                    MainActivity.this.runOnUiThread(new JsonErrorToastRunnable(this, e));
                    Log.e(MainActivity.this.TAG, e.getMessage());
                    return return_value;
                } catch (ConnectException e) {
                    MainActivity.this.runOnUiThread(new ToastMessageRunnable(this, e.getMessage()));
                    Log.e(MainActivity.this.TAG, e.getMessage());
                    return ActivationResult.CONNECTION_PROBLEM;
                } catch (IOException e) {
                    MainActivity.this.runOnUiThread(new ToastTextRunnable(this, e.getMessage()));
                    Log.e(MainActivity.this.TAG, e.getMessage());
                    return return_value;
                }

                // Once the server has answered, any reply that matches no known result ends as
                // UNKNOWN_ERROR instead of GENERAL_ERROR.
                return_value = ActivationResult.UNKNOWN_ERROR;
                if(params.has("result")) {
                    String str_result = new String();
                    String[] results = new String[0];

                    try {
                        str_result = params.getString("result");
                        // The result is split on ':', so "device_activated:KEY" gives results[0] =
                        // "device_activated" and results[1] = "KEY", trimmed below.
                        results = str_result.split(":");
                    } catch (JSONException e) {
                        ;
                    }
                    if(results[0].compareToIgnoreCase("device_activated") == 0) {
                        String activationKey = results[1].trim();
                        String speakers = "";
                        // The speakers list is optional and falls back to an empty string if it is
                        // absent or unreadable.
                        if(params.has("speakers")) {
                            try {
                                speakers = params.getString("speakers");
                                speakers = speakers.trim();
                            } catch (JSONException e) {
                                speakers = "";
                            }
                        }

                        // Both files are overwritten: the activation key goes to the license path
                        // and the speakers list to the speakers path. Any write failure ends as
                        // CANT_WRITE_TO_SD.
                        try {
                            File e4 = new File(AssetUtils.getLicensePath(this.contextRef.get()));
                            BufferedWriter writer1 = new BufferedWriter(new FileWriter(e4));
                            writer1.write(activationKey);
                            writer1.close();
                            e4 = new File(AssetUtils.getSpeakersPath(this.contextRef.get()));
                            BufferedWriter writer2 = new BufferedWriter(new FileWriter(e4));
                            writer2.write(speakers);
                            writer2.close();
                        } catch (IOException e) {
                            MainActivity.this.runOnUiThread(new ToastStringRunnable(this, e.getMessage()));
                            Log.e(MainActivity.this.TAG, e.getMessage());
                            return ActivationResult.CANT_WRITE_TO_SD;
                        }

                        return ActivationResult.SUCCESSFUL;
                    }

                    // Only the codes "-1", "-2", "-4" and "-5" have their own result. Any other
                    // code, such as "-3", falls through to UNKNOWN_ERROR.
                    if(results[0].compareToIgnoreCase("device_activation_failed") == 0) {
                        String errCode = results[1].trim();
                        if(errCode.equals("-1")) {
                            return ActivationResult.ACCOUNT_NOT_IN_DB;
                        }

                        if(errCode.equals("-2")) {
                            return ActivationResult.GMAIL_ACCOUNT_LIMIT;
                        }

                        if(errCode.equals("-4")) {
                            return ActivationResult.ADMIN_LIMIT;
                        }

                        if(errCode.equals("-5")) {
                            return ActivationResult.DEVICE_BLOCKED;
                        }
                    }
                } else {
                    // A reply without "result" is logged and ends as UNKNOWN_ERROR.
                    Log.e(MainActivity.this.TAG, "Device cannot be activated.");
                }
            }

            return return_value;
        }

        @Override
        public void onPostExecute(MainActivity.ActivationResult result) {
            // Only SUCCESSFUL changes the buttons. GENERAL_ERROR, CANT_WRITE_TO_SD and any
            // unlisted value share one error message, and the other results each get their own
            // message.
            this.progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            switch(result) {
                case SUCCESSFUL:
                    MainActivity.this.activateButton.setVisibility(View.GONE);
                    MainActivity.this.deactivateButton.setVisibility(View.VISIBLE);
                    builder.setTitle(R.string.activation_ok_title);
                    builder.setMessage(R.string.activation_ok_message_1);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case GENERAL_ERROR:
                case CANT_WRITE_TO_SD:
                default:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_4);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case CONNECTION_PROBLEM:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_1);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case ACCOUNT_NOT_IN_DB:
                    builder.setTitle(R.string.activation_error_title2);
                    builder.setMessage(MainActivity.this.getText(R.string.payment));
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case GMAIL_ACCOUNT_LIMIT:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_6);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case ADMIN_LIMIT:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_7);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case DEVICE_BLOCKED:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_8);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case UNKNOWN_ERROR:
                    builder.setTitle(R.string.activation_error_title);
                    builder.setMessage(R.string.activation_error_message_2);
                    builder.setPositiveButton(R.string.ok_button, null);
            }

            builder.show();
        }
    }

    /**
     * Sends the account saved by ActivationTask, or an empty string if none was saved, together
     * with the padded Android ID to DeactivationUtils.deactivate, then shows the outcome.
     */
    public final class DeactivationTask extends AsyncTask<Void, Void, DeactivationUtils.DeactivationResult> {
        public final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        public final WeakReference<Context> contextRef;

        public DeactivationTask(Context context) {
            this.contextRef = new WeakReference(context);
        }

        @Override
        public void onPreExecute() {
            this.progressDialog.setMessage(MainActivity.this.getString(R.string.deactivate_title));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public DeactivationUtils.DeactivationResult doInBackground(Void... v) {
            SharedPreferences sharedPref = MainActivity.this.getSharedPreferences(MainActivity.this.getString(R.string.shared_pref), MODE_PRIVATE);
            String gmail = sharedPref.getString(MainActivity.this.getString(R.string.gmail_activated), "");
            return DeactivationUtils.deactivate(this.contextRef.get(), gmail, LicenseChecker.getPaddedAndroidId(this.contextRef.get()), true);
        }

        @Override
        public void onPostExecute(DeactivationUtils.DeactivationResult result) {
            this.progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            // SUCCESSFUL, DEVICE_DELETED and DEVICE_BLOCKED all bring back the activate button and
            // hide the deactivate button, since each means the device no longer holds a license.
            // GENERAL_ERROR, UNKNOWN_ERROR and default share one message and leave the buttons as
            // they are.
            switch(result) {
                case SUCCESSFUL:
                    MainActivity.this.activateButton.setVisibility(View.VISIBLE);
                    MainActivity.this.deactivateButton.setVisibility(View.GONE);
                    builder.setTitle(R.string.deactivate_title);
                    builder.setMessage(R.string.deactivation_ok_message);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case GENERAL_ERROR:
                    builder.setTitle(R.string.deactivation_error_title);
                    builder.setMessage(R.string.deactivation_error_message_2);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case CONNECTION_PROBLEM:
                    builder.setTitle(R.string.deactivation_error_title);
                    builder.setMessage(R.string.deactivation_error_message_1);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case DEVICE_DELETED:
                    MainActivity.this.activateButton.setVisibility(View.VISIBLE);
                    MainActivity.this.deactivateButton.setVisibility(View.GONE);
                    builder.setTitle(R.string.deactivate_title);
                    builder.setMessage(R.string.deactivation_ok_message_2);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case DEVICE_BLOCKED:
                    MainActivity.this.activateButton.setVisibility(View.VISIBLE);
                    MainActivity.this.deactivateButton.setVisibility(View.GONE);
                    builder.setTitle(R.string.deactivate_title);
                    builder.setMessage(R.string.deactivation_ok_message_3);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                case UNKNOWN_ERROR:
                    builder.setTitle(R.string.deactivation_error_title);
                    builder.setMessage(R.string.deactivation_error_message_2);
                    builder.setPositiveButton(R.string.ok_button, null);
                    break;
                default:
                    builder.setTitle(R.string.deactivation_error_title);
                    builder.setMessage(R.string.deactivation_error_message_2);
                    builder.setPositiveButton(R.string.ok_button, null);
            }
            builder.show();
        }
    }
}
