// Stand-in for Play Billing, which no registry here serves: the type of its broadcast receivers.
package d1;

import android.content.BroadcastReceiver;

public abstract class w_2 extends BroadcastReceiver {
}
