/*
 * Activity that finishes inside its own onCreate, so launching it shows nothing.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.os.Bundle;

public class AlfanumTTSActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
