/*
 * Shows a dialog with no title and a white background, holding two images that each start a
 * different activation path. Tapping either image dismisses the dialog and, when a callback is
 * set, reaches MainActivity through it. The Alfanum image stores "inap" as false and then either
 * requests missing runtime permissions or opens the account chooser. The Google Store image stores
 * "inap" as true when Google activation is supported. If the billing client is ready, it builds a
 * query for one in-app product and runs it through a ProductDetailsTask; if any billing step
 * fails, it passes a failure result to a ProductDetailsResponder.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingResult;

import alfanum.co.rs.alfanumtts.mne.R;
import billing.ProductDetailsResponder;
import app.AppSingleton;
import billing.AppConfig;
import billing.BillingEventFactory;
import billing.BillingRunnable;
import billing.ProductDetailsTask;
import d1.j_2;
import license.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Non-cancelable choice between two activation paths. The callback must be a
 * MainActivityCallback, or the casts in the click handler throw ClassCastException.
 */
public class PaymentDialogFragment extends DialogFragment {

    /**
     * Has no members, so an implementation only works here if it carries the activity field the
     * click handler reads.
     */
    public interface PaymentCallback {
    }

    /**
     * Both images share this listener, and it dismisses the dialog first in each case, so with a
     * null callback a tap only closes the dialog.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Ids 1000 and 1001 are assigned in onCreateView(), replacing the layout ids, so this switch
            // depends on them.
            switch (v.getId()) {
                case 1001: // Alfanum
                    dismiss();
                    if (PaymentDialogFragment.this.callback != null) {
                        MainActivity activity = ((MainActivityCallback) callback).activity;
                        // Permissions are requested only on API 23 or later when some are missing.
                        // In that case the account chooser is not opened here, and the outcome
                        // comes back under activationPermissionRequestCode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.missingPermissions(activity, activity.permissions)) {
                            activity.requestPermissions(activity.permissions, activity.activationPermissionRequestCode);
                        } else {
                            activity.showAccountChooser();
                        }
                        // This runs after either branch above, so the flag is saved as false even
                        // while a permission request is still pending.
                        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("inap", false);    // false when alfanum tts service is used
                        editor.apply();
                    }
                    break;

                case 1000: // google_store_image
                    dismiss();
                    if (PaymentDialogFragment.this.callback != null) {
                        MainActivity activity = ((MainActivityCallback) callback).activity;
                        // When Google activation is not supported, only a long toast is shown and
                        // "inap" keeps its previous value.
                        if (AppSingleton.googleActivationSupported) {
                            // The flag is saved as true before the readiness check, so it stays
                            // true even when the not-ready toast is shown.
                            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("inap", true);
                            editor.apply();
                            if (activity.billingClient.isReady()) {
                                // Build the product details query for the in-app product and run it
                                j_2.a_2 paramsBuilder = new j_2.a_2();
                                j_2.b_2.a_2 productBuilder = new j_2.b_2.a_2();
                                // One product is built from these two values, and the second one
                                // is what the type check below compares.
                                productBuilder.a = "an_mila_an_danilo";
                                productBuilder.b = "inapp";
                                ImmutableList<j_2.b_2> productList = ImmutableList.of(new j_2.b_2(productBuilder));
                                if (productList.isEmpty()) {
                                    throw new IllegalArgumentException("Product list cannot be empty.");
                                }
                                // Collects the distinct b values of the products, skipping
                                // "play_pass_subs". For the single product above, the set holds
                                // just "inapp", so its size is 1 and the next check passes.
                                HashSet productTypes = new HashSet<>();
                                UnmodifiableListIterator<j_2.b_2> iterator = productList.listIterator(0);
                                while (iterator.hasNext()) {
                                    j_2.b_2 product = iterator.next();
                                    if (!"play_pass_subs".equals(product.b)) {
                                        productTypes.add(product.b);
                                    }
                                }
                                if (productTypes.size() > 1) {
                                    throw new IllegalArgumentException("All products should be of the same product type.");
                                }
                                paramsBuilder.a = ImmutableList.copyOf(productList);
                                j_2 params = new j_2(paramsBuilder);
                                // Each failure branch below reports an event and hands the
                                // responder the result along with an empty list. The responder is
                                // therefore called on failure too, while on the query path it is
                                // instead passed to the task and to the runnable.
                                AppConfig billingClient = activity.billingClient;
                                ProductDetailsResponder responder = new ProductDetailsResponder(activity);
                                // Readiness is checked again on the billing object itself, and a
                                // fixed result from the library is used when it is not ready.
                                if (!billingClient.isReady()) {
                                    BillingResult result = com.android.billingclient.api.b_2.j;
                                    billingClient.report(BillingEventFactory.create(2, 7, result));
                                    responder.a(result, new ArrayList<>());
                                } else if (!billingClient.serviceConnected) {
                                    com.google.android.gms.internal.play_billing.v_2.e("BillingClient",
                                            "Querying product details is not supported.");
                                    BillingResult result = com.android.billingclient.api.b_2.o;
                                    billingClient.report(BillingEventFactory.create(20, 7, result));
                                    responder.a(result, new ArrayList<>());
                                } else if (billingClient.query(new ProductDetailsTask(billingClient, params, responder, 0), 30000L,
                                        new BillingRunnable(billingClient, 1, responder), billingClient.getHandler()) == null) {
                                    BillingResult result = billingClient.getStatusMessage();
                                    billingClient.report(BillingEventFactory.create(25, 7, result));
                                    responder.a(result, new ArrayList<>());
                                }
                            } else {
                                Toast.makeText(activity, "Billing client is not ready", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.google_activation_not_supported), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * While this is null, both clicks only dismiss the dialog.
     */
    public PaymentCallback callback;
    /**
     * After onCreateView, this view and the next one are reachable through these fields or ids
     * 1001 and 1000, not through their layout ids.
     */
    public ImageView alfanumImage;
    public ImageView googleStoreImage;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is changed here because requestFeature must be called before content is set,
        // and the fragment's view is added only later.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.payment_dialog, container);
        // The lookup by layout id must come before setId, because the view no longer answers to
        // R.id.imgAlfanum afterwards.
        alfanumImage = (ImageView) rootView.findViewById(R.id.imgAlfanum);
        alfanumImage.setId(1001);
        alfanumImage.setOnClickListener(this.clickListener);
        // The same order applies here: the view is found by its layout id first and only then
        // given id 1000.
        googleStoreImage = (ImageView) rootView.findViewById(R.id.imgGoogleStore);
        googleStoreImage.setId(1000);
        googleStoreImage.setOnClickListener(this.clickListener);

        return rootView;
    }


}
