/*
 * Has no fields: writeToParcel adds no bytes and createFromParcel reads none, returning a new
 * empty event, so parcels carrying it beside other values stay aligned.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event sent to the measurement service.
 */
public final class EventParcel implements Parcelable {

  public static final Parcelable.Creator<EventParcel> CREATOR = new Parcelable.Creator<EventParcel>() {
    @Override
    public EventParcel createFromParcel(Parcel in) {
      return new EventParcel();
    }

    @Override
    public EventParcel[] newArray(int size) {
      return new EventParcel[size];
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
