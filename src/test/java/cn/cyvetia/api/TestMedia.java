package cn.cyvetia.api;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

import standin.host.MediaProvider;

/** Test data: the device's photo library (the host's media store, standin.host.MediaProvider) as the media picker reads it. */
public class TestMedia {

    /** Puts an empty library on the device and lets the app read it. */
    public static void install() {
        MediaProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Writes a PNG of one colour into the file; returns its path. */
    public static String png(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
