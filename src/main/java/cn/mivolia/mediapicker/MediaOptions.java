/*
 * Holds the picker settings, filled through the Builder and handed to MediaPickerActivity as a
 * Parcelable intent extra. The fields are written and read as ints in one fixed order, booleans as
 * 1 or 0, so the parcel constructor and writeToParcel must list them identically. The Builder
 * fills a single instance and build returns that same instance without copying, so calls on the
 * builder after build still change it.
 */
package cn.mivolia.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What MediaPickerActivity offers: videos besides images, a camera button, one or several
 * items, and for one image a crop to aspectX:aspectY.
 */
public class MediaOptions implements Parcelable {

    public boolean showVideo = false;

    public boolean showCamera = false;

    /**
     * When set, the picker checks this before cropped: taps only mark items, and they come back
     * uncropped.
     */
    public boolean multiple = false;

    /**
     * Applies to images only; a picked video is returned as it is.
     */
    public boolean cropped = false;

    /**
     * aspectX and aspectY reach the crop screen only when both are above zero and fixAspectRatio
     * is set; the default 0 leaves the crop free.
     */
    public int aspectX = 0;

    public int aspectY = 0;

    /** Whether the crop keeps aspectX:aspectY; without it the user crops freely. */
    public boolean fixAspectRatio = true;

    /**
     * Package-private, so code outside the package gets instances through the Builder or a parcel.
     */
    MediaOptions() {
    }

    private MediaOptions(Parcel in) {
        showVideo = in.readInt() != 0;
        showCamera = in.readInt() != 0;
        multiple = in.readInt() != 0;
        cropped = in.readInt() != 0;
        aspectX = in.readInt();
        aspectY = in.readInt();
        // The last of seven ints, read in the order writeToParcel writes them.
        fixAspectRatio = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(showVideo ? 1 : 0);
        out.writeInt(showCamera ? 1 : 0);
        out.writeInt(multiple ? 1 : 0);
        out.writeInt(cropped ? 1 : 0);
        out.writeInt(aspectX);
        out.writeInt(aspectY);
        out.writeInt(fixAspectRatio ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            return new MediaOptions(in);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };

    public static class Builder {

        private final MediaOptions options = new MediaOptions();

        /** Images only. */
        public Builder selectPhoto() {
            // Same effect as showVideo(false).
            options.showVideo = false;
            return this;
        }

        public Builder showVideo(boolean show) {
            options.showVideo = show;
            return this;
        }

        public Builder setShowCamera(boolean show) {
            options.showCamera = show;
            return this;
        }

        public Builder setMultiple(boolean multiple) {
            options.multiple = multiple;
            return this;
        }

        public Builder setCropped(boolean cropped) {
            options.cropped = cropped;
            return this;
        }

        public Builder setAspectX(int x) {
            options.aspectX = x;
            return this;
        }

        public Builder setAspectY(int y) {
            options.aspectY = y;
            return this;
        }

        public Builder setFixAspectRatio(boolean fix) {
            options.fixAspectRatio = fix;
            return this;
        }

        public MediaOptions build() {
            // Returns the builder's own instance, not a copy.
            return options;
        }
    }
}
