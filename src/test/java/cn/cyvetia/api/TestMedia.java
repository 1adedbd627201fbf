package cn.cyvetia.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test data: the device's photo library as the media picker reads it, a media store (authority "media") whose rows
 * are image files, newest (highest id) first; a row the app inserts, as the output of a crop screen, gets a new file
 * in the cache.
 */
public class TestMedia extends ContentProvider {
    private static final TreeMap<Long, String> rows = new TreeMap<>();

    /** Puts an empty library on the device and lets the app read it. */
    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(TestMedia.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Adds the file as the image with the id. */
    public static void add(long id, String path) {
        rows.put(id, path);
    }

    /** The file of the image row the uri names. */
    public static String path(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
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

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean one = uri.getLastPathSegment().matches("\\d+");
        for (long id : rows.descendingKeySet()) {
            if (!one || ContentUris.parseId(uri) == id) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? rows.get(id) : (Object) id;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
        rows.put(id, new File(getContext().getCacheDir(), "media" + id + ".png").getPath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }
}
