/*
 * Carries one path string through a Parcel: writeToParcel writes it and CREATOR reads it back in
 * the same order. Adding a field means changing both together.
 */
package eldano.sinde.baselibrary.base.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo passed between screens by its file path or URL.
 */
public class PhotoParcelable implements Parcelable {

    private String path;

    public PhotoParcelable(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null path survives the round trip, since writeString and readString both carry null.
        dest.writeString(path);
    }

    public static final Creator<PhotoParcelable> CREATOR = new Creator<PhotoParcelable>() {
        @Override
        public PhotoParcelable createFromParcel(Parcel source) {
            return new PhotoParcelable(source.readString());
        }

        @Override
        public PhotoParcelable[] newArray(int size) {
            return new PhotoParcelable[size];
        }
    };
}
