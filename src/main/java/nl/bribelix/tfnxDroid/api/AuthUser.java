package nl.bribelix.tfnxDroid.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user passed between activities as the "User" extra.
 */
public class AuthUser implements Parcelable {

    private final String name;
    private final int id;
    private final long timestamp;

    /**
     * Fields are read in the same order writeToParcel writes them: name, id, timestamp.
     */
    protected AuthUser(Parcel in) {
        name = in.readString();
        id = in.readInt();
        timestamp =  in.readLong();
    }

    public AuthUser(String name, int id, long timestamp) {
        this.name = name;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator<AuthUser> CREATOR = new Parcelable.Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };
}
