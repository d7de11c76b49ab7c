/*
 * Holds no fields: nothing is written and nothing is read back, and createFromParcel just builds a
 * fresh record, which keeps the surrounding parcel positions in step.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored event record of the measurement service.
 */
public final class EventRecord implements Parcelable {

  public static final Parcelable.Creator<EventRecord> CREATOR = new Parcelable.Creator<EventRecord>() {
    @Override
    public EventRecord createFromParcel(Parcel in) {
      return new EventRecord();
    }

    @Override
    public EventRecord[] newArray(int size) {
      return new EventRecord[size];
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
