/*
 * Carries eighteen values describing an app across a Parcel in the safe-parcel layout:
 * writeToParcel emits each field under a fixed id from 2 to 19, and CREATOR, an
 * AppMetadataCreator, rebuilds the object by those ids. Reading matches by id, not by position, so
 * the ids here and in the reader must stay equal; if one drifts, that value lands in its default
 * on the other side.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Describes the app that sends measurement data; written in the safe-parcel format that
 * AppMetadataCreator reads, with the same field ids.
 */
public final class AppMetadata implements Parcelable {

  /**
   * Unparceling goes through this reader, which must know ids 2 to 19 with the same value types as
   * written below.
   */
  @SuppressWarnings("unchecked")
  public static final Parcelable.Creator<AppMetadata> CREATOR = new AppMetadataCreator();

  public final String packageName;
  public final String s2;
  public final String s3;
  public final String s4;
  public final long l1;
  public final long l2;
  public final String s5;
  public final boolean b2;
  public final boolean b3;
  public final long index;
  public final String s6;
  public final long l5;
  public final long l6;
  public final int i2;
  public final boolean b4;
  public final boolean b5;
  public final boolean b6;
  public final String eventName;

  public AppMetadata(String packageName, String s2, String s3, String s4, long l1, long l2, String s5,
      boolean b2, boolean b3, long index, String s6, long l5, long l6, int i2, boolean b4, boolean b5,
      boolean b6, String eventName) {
    this.packageName = packageName;
    this.s2 = s2;
    this.s3 = s3;
    this.s4 = s4;
    this.l1 = l1;
    this.l2 = l2;
    this.s5 = s5;
    this.b2 = b2;
    this.b3 = b3;
    this.index = index;
    this.s6 = s6;
    this.l5 = l5;
    this.l6 = l6;
    this.i2 = i2;
    this.b4 = b4;
    this.b5 = b5;
    this.b6 = b6;
    this.eventName = eventName;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Reserves a header whose length finishObjectHeader fills in later, so a reader can jump past
    // this object even when it meets ids it does not know.
    int start = SafeParcelWriter.beginObjectHeader(dest);
    // With the last argument false, a null string writes no field at all, and the reader keeps
    // that field's default.
    SafeParcelWriter.writeString(dest, 2, packageName, false);
    SafeParcelWriter.writeString(dest, 3, s2, false);
    SafeParcelWriter.writeString(dest, 4, s3, false);
    SafeParcelWriter.writeString(dest, 5, s4, false);
    SafeParcelWriter.writeLong(dest, 6, l1);
    SafeParcelWriter.writeLong(dest, 7, l2);
    SafeParcelWriter.writeString(dest, 8, s5, false);
    SafeParcelWriter.writeBoolean(dest, 9, b2);
    SafeParcelWriter.writeBoolean(dest, 10, b3);
    SafeParcelWriter.writeLong(dest, 11, index);
    SafeParcelWriter.writeString(dest, 12, s6, false);
    SafeParcelWriter.writeLong(dest, 13, l5);
    SafeParcelWriter.writeLong(dest, 14, l6);
    SafeParcelWriter.writeInt(dest, 15, i2);
    SafeParcelWriter.writeBoolean(dest, 16, b4);
    SafeParcelWriter.writeBoolean(dest, 17, b5);
    SafeParcelWriter.writeBoolean(dest, 18, b6);
    SafeParcelWriter.writeString(dest, 19, eventName, false);
    SafeParcelWriter.finishObjectHeader(dest, start);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
