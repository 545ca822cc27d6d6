/*
 * Holds a user's name, member type and find count, and carries them between Android components as
 * a Parcelable. EnableAPI reads one from the "User" extra of a returned intent.
 */
package nl.bribelix.tfnxDroid.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthUser implements Parcelable {

    private final String name;
    private final int memberType;
    private final long findCount;

    /**
     * Fields are read in the same order writeToParcel writes them: name, memberType, findCount.
     */
    protected AuthUser(Parcel in) {
        name = in.readString();
        memberType = in.readInt();
        findCount =  in.readLong();
    }

    public AuthUser(String name, int memberType, long findCount) {
        this.name = name;
        this.memberType = memberType;
        this.findCount = findCount;
    }

    public String getName() {
        return name;
    }

    public int getMemberType() {
        return memberType;
    }

    public long getFindCount() {
        return findCount;
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Reordering only one
        // side would give fields the wrong values.
        dest.writeString(name);
        dest.writeInt(memberType);
        dest.writeLong(findCount);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel. It delegates to the protected
     * constructor, and newArray allocates an empty array for typed arrays.
     */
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
