/*
 * Holds one picked item as a content or file URI plus a video flag, and carries it between
 * activities as a Parcelable. getPath turns the URI into a file path: directly for a file URI,
 * otherwise through the media store's data column.
 */
package cn.mivolia.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * One image or video picked in MediaPickerActivity.
 */
public class MediaItem implements Parcelable {

    public final Uri uri;

    public final boolean video;

    public MediaItem(Uri uri, boolean video) {
        this.uri = uri;
        this.video = video;
    }

    /** The file behind the item, or null when the media store holds none for it. */
    public String getPath(Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Asks only for the data column and reads the first row; a query with no rows gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The URI goes first and the flag second, as an int 1 or 0; createFromParcel must read in
        // this order.
        out.writeParcelable(uri, flags);
        out.writeInt(video ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            // Reads the URI, then the flag, in the order writeToParcel wrote them; any non-zero
            // int counts as a video.
            return new MediaItem((Uri) in.readParcelable(Uri.class.getClassLoader()), in.readInt() != 0);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
