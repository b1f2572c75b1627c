package accounts;

import android.accounts.AccountManager;
import android.content.Intent;

public final class AccountChooser {

    // The system's account chooser; its result carries the chosen name as "authAccount".
    public static Intent createIntent(String[] accountTypes, String title) {
        return AccountManager.newChooseAccountIntent(null, null, accountTypes, title, null, null, null);
    }
}
