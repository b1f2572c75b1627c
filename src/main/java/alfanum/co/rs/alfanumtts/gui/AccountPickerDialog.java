/*
 * Builds an alert dialog that lists the device's accounts of type com.google by name and reports
 * either the chosen name or a close request to the hosting activity. onAttach stores the activity
 * as the AccountSelectionListener, and both click handlers call that stored listener, so attach
 * must happen before any button or row is tapped. When no such account exists, the dialog shows
 * only its title and close button.
 */
package alfanum.co.rs.alfanumtts.gui;

import alfanum.co.rs.alfanumtts.mne.R;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AccountPickerDialog extends DialogFragment  {

    public interface AccountSelectionListener {
        public void onAccountSelected(String accountName);
        public void onCloseRequested();
    }

    public AccountSelectionListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.activation_dialog_title)
                .setNegativeButton(
                    R.string.close_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                DialogInterface dialog,
                                int which
                        ) {
                            listener.onCloseRequested();
                        }
                    }
                );

        AccountManager accountManager = AccountManager.get(getActivity());
        // Only accounts of this type are listed, and each account's index in this array is the row
        // position the list handler later receives.
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        final int size = accounts.length;
        CharSequence[] names = new CharSequence[size];

        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }

        // With zero accounts setItems is skipped, so the close button is the only way out of the
        // dialog.
        if (size > 0) {
            builder.setItems(names,  new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                        DialogInterface dialog,
                        int which
                ) {
                    // which is the tapped row's index into names; for example, tapping the second
                    // row passes names[1].
                    listener.onAccountSelected(names[which].toString());
                }
            });
        }

        return builder.create();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host activity that does not implement the interface fails here, at attach time,
            // rather than later when a button is clicked.
            listener = (AccountSelectionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }
}
