/*
 * Rebuilds an AppMetadata from a SafeParcel-encoded Parcel. createFromParcel reads the object
 * header to find where the object ends, then loops over field headers and uses each field id to
 * pick which local variable to fill. Every local starts at a default, so a field missing from the
 * parcel keeps that default. Ids the reader does not know are skipped instead of failing. Once the
 * end is checked, the values go to the AppMetadata constructor in a fixed positional order.
 * newArray gives the typed array the Parcelable machinery asks for.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AppMetadataCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The returned value is the parcel position where this object ends, and the loop below reads
    // fields until it reaches it.
    int parcelableStart = SafeParcelReader.validateObjectHeader(parcel);
    // Field 11 defaults to -2147483648 (the int minimum widened to long) when the parcel omits it.
    long index = -2147483648L;
    String packageName = null;
    String s2 = null;
    String s3 = null;
    String s4 = null;
    String s5 = null;
    String s6 = null;
    long l1 = 0L;
    long l2 = 0L;
    long l5 = 0L;
    long l6 = 0L;
    // Fields 9, 16 and 17 default to true when absent, unlike the other booleans, which default to
    // false.
    boolean b2 = true;
    boolean b3 = false;
    int i2 = 0;
    boolean b4 = true;
    boolean b5 = true;
    boolean b6 = false;

    String eventName = null;

    int field;
    while (parcel.dataPosition() < parcelableStart) {
      // The header packs the field id with its size, and the same header goes to each read call so
      // it consumes exactly that field.
      field = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(field)) {
        case 2:
          packageName = SafeParcelReader.createString(parcel, field);
          break;
        case 3:
          s2 = SafeParcelReader.createString(parcel, field);
          break;
        case 4:
          s3 = SafeParcelReader.createString(parcel, field);
          break;
        case 5:
          s4 = SafeParcelReader.createString(parcel, field);
          break;
        case 6:
          l1 = SafeParcelReader.readLong(parcel, field);
          break;
        case 7:
          l2 = SafeParcelReader.readLong(parcel, field);
          break;
        case 8:
          s5 = SafeParcelReader.createString(parcel, field);
          break;
        case 9:
          b2 = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 10:
          b3 = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 11:
          index = SafeParcelReader.readLong(parcel, field);
          break;
        case 12:
          s6 = SafeParcelReader.createString(parcel, field);
          break;
        case 13:
          l5 = SafeParcelReader.readLong(parcel, field);
          break;
        case 14:
          l6 = SafeParcelReader.readLong(parcel, field);
          break;
        case 15:
          i2 = SafeParcelReader.readInt(parcel, field);
          break;
        case 16:
          b4 = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 17:
          b5 = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 18:
          b6 = SafeParcelReader.readBoolean(parcel, field);
          break;
        case 19:
          eventName = SafeParcelReader.createString(parcel, field);
          break;
        default:
          // Uses the size in the header to step past the field's payload, so later fields stay
          // aligned.
          SafeParcelReader.skipUnknownField(parcel, field);
          break;
      }
    }
    // Throws if the reads did not land exactly on the object's end position.
    SafeParcelReader.ensureAtEnd(parcel, parcelableStart);
    // The order is positional and must match the AppMetadata constructor: l5 and l6 (fields 13 and
    // 14) come after s6, and eventName (field 19) comes last.
    return new AppMetadata(packageName, s2, s3, s4, l1, l2, s5, b2, b3, index, s6, l5, l6,
            i2, b4, b5, b6, eventName);
  }

  @Override
  public final Object[] newArray(int i) {
    return new AppMetadata[i];
  }
}
