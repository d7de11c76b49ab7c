/*
 * Parcelable bundle of a playground's server-side texts, rating and position. The protected Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR calls
 * that constructor.
 */
package app.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the server knows of a playground; travels between screens as the "playgroundInfo" extra.
 */
public class PlaygroundInfo implements Parcelable {
    public String playgroundId;
    public String name;
    public String nameSuffix;
    public String displayName;
    public String description;
    public String features;
    public float rating;
    public double latitude;
    public double longitude;

    public PlaygroundInfo() {
    }

    /**
     * A Parcel holds no field names, so this order must mirror writeToParcel line by line; adding
     * a field in only one of the two places shifts every later value into the wrong field.
     */
    protected PlaygroundInfo(Parcel in) {
        playgroundId = in.readString();
        name = in.readString();
        nameSuffix = in.readString();
        displayName = in.readString();
        description = in.readString();
        features = in.readString();
        // Read as a float because it is written as one; reading another width here would also
        // corrupt latitude and longitude.
        rating = in.readFloat();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playgroundId);
        dest.writeString(name);
        dest.writeString(nameSuffix);
        dest.writeString(displayName);
        dest.writeString(description);
        dest.writeString(features);
        dest.writeFloat(rating);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaygroundInfo> CREATOR = new Creator<PlaygroundInfo>() {
        @Override
        public PlaygroundInfo createFromParcel(Parcel in) {
            return new PlaygroundInfo(in);
        }

        @Override
        public PlaygroundInfo[] newArray(int size) {
            return new PlaygroundInfo[size];
        }
    };
}
