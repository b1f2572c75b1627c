/*
 * Reads and writes values on an android.os.Parcel using a field layout in which each field starts
 * with a header of its byte length and numeric id, followed by its payload. On writing, beginField
 * patches the previous field's length through closeField, then writes a zero length placeholder
 * and the id and records where the header starts in fieldPositions. On reading, seekField jumps
 * from header to header using the stored lengths until the wanted id is current, and the read
 * methods then consume the payload at the parcel's position. createNested gives a child stream the
 * same parcel and method caches for values stored inside a field.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public final class ParcelStream extends ParcelWriterBase {
    public final String prefix;
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    /**
     * Maps a field id to the parcel position of its length slot, so closeField can go back and
     * patch it.
     */
    public final SparseIntArray fieldPositions = new SparseIntArray();
    // id of the field whose length is still to be patched; -1 before the first field is begun
    public int openFieldSlot = -1;
    /**
     * When reading, this is the position of the next header to visit; it starts at startPosition.
     */
    public int nextFieldPosition;
    public int currentFieldId = -1;

    public ParcelStream(Parcel parcel) {
        // Covers the parcel from its current position up to its data size, with empty method and
        // class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelStream(
        Parcel parcel, int startPosition, int endPosition, String prefix,
        ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> parcelableClasses
    ) {
        super(readMethods, writeMethods, parcelableClasses);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.nextFieldPosition = startPosition;
        this.prefix = prefix;
    }

    @Override
    public final ParcelStream createNested() {
        // The child starts at the parent's current position; if the parent has not read any header
        // yet it ends where the parent ends, otherwise it ends at the parent's next header, which
        // is the end of the current field.
        return new ParcelStream(
            parcel, parcel.dataPosition(), nextFieldPosition == startPosition ? endPosition : nextFieldPosition,
            prefix + "  ", readMethods, writeMethods, parcelableClasses
        );
    }

    @Override
    public final boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public final byte[] readByteArray() {
        // A length of -1 marks a null array, as writeByteArray writes it; otherwise the buffer is
        // sized to exactly that length.
        int length = parcel.readInt();
        if (length < 0) {
            return null;
        }
        byte[] val = new byte[length];
        parcel.readByteArray(val);
        return val;
    }

    @Override
    public final CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    // Fields are stored as [length, id, payload]; skip ahead until the wanted id is found
    @Override
    public final boolean seekField(int fid) {
        // If the wanted id is already current, nothing moves and the payload is read from the
        // parcel's present position; otherwise each step jumps to the next header, e.g. a header
        // at 100 with length 20 sends the next step to 120.
        while (nextFieldPosition < endPosition) {
            if (currentFieldId == fid) {
                return true;
            }

            if (String.valueOf(currentFieldId).compareTo(String.valueOf(fid)) > 0) {
                return false;
            }

            parcel.setDataPosition(nextFieldPosition);
            int length = parcel.readInt();
            currentFieldId = parcel.readInt();
            nextFieldPosition += length;
        }
        // The loop can end at endPosition right after reading the wanted header, so the id is
        // checked once more.
        return currentFieldId == fid;
    }

    @Override
    public final int readInt() {
        return parcel.readInt();
    }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        // Uses this class's class loader to create the Parcelable.
        return parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public final String readString() {
        return parcel.readString();
    }

    @Override
    public final void beginField(int fid) {
        // The previous field's length is patched first, so fields in one stream are written one
        // after another, not nested.
        closeField();

        openFieldSlot = fid;
        fieldPositions.put(fid, parcel.dataPosition());
        // Zero is a placeholder that closeField overwrites with the real length.
        writeInt(0);
        writeInt(fid);
    }

    @Override
    public final void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public final void writeByteArray(byte[] val) {
        if (val != null) {
            parcel.writeInt(val.length);
            parcel.writeByteArray(val);
        } else {
            // -1 marks a null array, which readByteArray turns back into null.
            parcel.writeInt(-1);
        }
    }

    @Override
    public final void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public final void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public final void writeParcelable(Parcelable val) {
        parcel.writeParcelable(val, 0);
    }

    @Override
    public final void writeString(String val) {
        parcel.writeString(val);
    }

    // Writes the length of the field begun last into its header slot
    public final void closeField() {
        // Before the first beginField there is no field to close.
        if (openFieldSlot < 0) {
            return;
        }

        int fieldLengthPosition = fieldPositions.get(openFieldSlot);
        int currentPosition = parcel.dataPosition();
        parcel.setDataPosition(fieldLengthPosition);
        // The length is counted from the length slot and so includes the 8-byte header, e.g. slot
        // 100 and position 140 give 40; the position is then restored so writing continues after
        // the field.
        parcel.writeInt(currentPosition - fieldLengthPosition);
        parcel.setDataPosition(currentPosition);
    }
}
