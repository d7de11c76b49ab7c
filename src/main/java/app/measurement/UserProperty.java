/*
 * Stores no fields, so writing adds no bytes and reading consumes none; each createFromParcel call
 * returns a new empty property, as typed lists of them expect.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user property kept by the measurement service.
 */
public final class UserProperty implements Parcelable {

  public static final Parcelable.Creator<UserProperty> CREATOR = new Parcelable.Creator<UserProperty>() {
    @Override
    public UserProperty createFromParcel(Parcel in) {
      return new UserProperty();
    }

    @Override
    public UserProperty[] newArray(int size) {
      return new UserProperty[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
