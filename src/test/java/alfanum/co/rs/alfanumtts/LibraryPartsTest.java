/*
 * Exercises library pieces the app depends on. The ParcelStream test writes three fields by id,
 * rewinds, and reads two of them back. The context test checks that getContextHolder returns one
 * holder bound to the application context whichever context asks. It also checks that a receiver
 * registered through ReceiverUtils hears an app broadcast. The ViewModel test confirms that
 * clearing a store runs onCleared and closes the added closeables, and that the provider then
 * builds a fresh model.
 */
package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import context.AppContextHolder;
import context.AppContextProvider;
import context.ReceiverUtils;

import d1.w_2;

import parcel.ParcelStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryPartsTest extends AppTest {

    @Test
    public void parcelStreamReadsBackFieldsById() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        // Values written after beginField belong to that field until the next beginField or
        // closeField.
        out.beginField(1);
        out.writeInt(42);
        out.beginField(2);
        out.writeString("srp");
        out.writeBoolean(true);
        out.beginField(3);
        out.writeByteArray(new byte[] { 1, 2 });
        out.writeCharSequence("Dobar dan");
        // Only field 3 is closed explicitly; the reads below show that fields 1 and 2 were ended
        // by the following beginField.
        out.closeField();

        // Rewinding lets a second stream read the same parcel from the start.
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        // Field 1 is skipped without reading its int, and field 2's two values come back in the
        // order they were written.
        assertTrue(in.seekField(2));
        assertEquals("srp", in.readString());
        assertTrue(in.readBoolean());
        assertTrue(in.seekField(3));
        assertArrayEquals(new byte[] { 1, 2 }, in.readByteArray());
        assertEquals("Dobar dan", in.readCharSequence().toString());
        // An id that was never written gives false rather than an exception.
        assertFalse(in.seekField(7));
        parcel.recycle();
    }

    @Test
    public void contextProviderAndReceiverRegistration() {
        // Clearing the cached holder makes getContextHolder build a new one, so this test sees the
        // first call.
        AppContextProvider.instance.contextHolder = null;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AppContextHolder holder = AppContextProvider.getContextHolder(activity);
        // Asked with an activity, the holder keeps the application context, and a later call with
        // the application returns the same holder.
        assertSame(app(), holder.appContext);
        assertSame(holder, AppContextProvider.getContextHolder(app()));

        List<String> received = new ArrayList<>();
        ReceiverUtils.registerReceiverCompat(app(), new w_2() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("purchases_updated"), Context.RECEIVER_NOT_EXPORTED);
        app().sendBroadcast(new Intent("purchases_updated"));
        // Delivery is posted to the main looper, so the test idles it until the receiver has run.
        waitFor(() -> !received.isEmpty());
    }

    public static class Model extends ViewModel {
        boolean cleared;

        @Override
        protected void onCleared() {
            cleared = true;
        }
    }

    @Test
    public void viewModelStoreClearsItsModels() {
        ViewModelStore store = new ViewModelStore();
        Model model = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(Model.class);
        // The array lets the lambda set a flag that the test can read afterwards.
        boolean[] closed = { false };
        model.addCloseable(() -> closed[0] = true);
        store.clear();
        assertTrue(closed[0]);
        assertTrue(model.cleared);
        // After clear the store no longer holds the model, so the provider creates a new instance.
        assertNotSame(model, new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(Model.class));
    }
}
