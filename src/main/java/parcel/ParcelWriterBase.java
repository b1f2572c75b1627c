/*
 * Abstract base for Parcel streams that are addressed by field. A writer opens each field with
 * beginField and then writes typed values. A reader jumps to a field with seekField and reads the
 * values back in the order they were written. The three reflection maps come from the
 * constructor's caller and are held by reference.
 */
package parcel;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

// Fields written to and read from a Parcel by id; the method caches are shared with nested streams.
public abstract class ParcelWriterBase {
    public final ArrayMap<String, Method> readMethods;
    public final ArrayMap<String, Method> writeMethods;
    public final ArrayMap<String, Class> parcelableClasses;

    public ParcelWriterBase(ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods,
            ArrayMap<String, Class> parcelableClasses) {
        // Stored as given, not copied, so entries added through one stream are visible to every
        // stream built with the same maps.
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.parcelableClasses = parcelableClasses;
    }

    public abstract ParcelWriterBase createNested();

    /**
     * LibraryPartsTest shows the contract: after fields 1 to 3 are written, seeking 2 and then 3
     * succeeds, and seeking 7 returns false.
     */
    public abstract boolean seekField(int fid);

    public abstract void beginField(int fid);

    public abstract boolean readBoolean();

    public abstract byte[] readByteArray();

    public abstract CharSequence readCharSequence();

    public abstract int readInt();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract String readString();

    public abstract void writeBoolean(boolean val);

    public abstract void writeByteArray(byte[] val);

    public abstract void writeCharSequence(CharSequence val);

    public abstract void writeInt(int val);

    public abstract void writeParcelable(Parcelable val);

    public abstract void writeString(String val);
}
