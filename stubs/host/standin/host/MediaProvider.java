package standin.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Part of the host stand-in: the device's media store, the provider of the authority "media" that the system's
 * media app holds on a device. Its rows are image files, newest (highest id) first:
 * <ul>
 * <li>photos that a test or a run puts in as input ({@link #add}; a run names its files in the system property
 * {@code stub.media}, split by the path separator);</li>
 * <li>rows the app inserts, as the output of a crop screen or of the picker's camera, each with a new file in the
 * app's cache;</li>
 * <li>files the framework scans (the call "scan_file" with the file's path), as when it turns an app's file:// output
 * for the camera into a media-store link: the file becomes an image row, whose link is the answer, under
 * Intent.EXTRA_STREAM.</li>
 * </ul>
 * A list holds the rows whose file is there; a row's file opens for reading and writing, and a deleted row takes its
 * file with it, as on a device. AppHost installs it when it launches the app; each new Application (a new test's
 * device) starts with an empty store.
 */
public class MediaProvider extends ContentProvider {
    private static final TreeMap<Long, String> rows = new TreeMap<>();
    private static Application device;

    /** Puts the store on the device the app runs on, with the run's photos, unless it is there. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (device == app) {
            return;
        }
        device = app;
        rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        for (String path : System.getProperty("stub.media", "").split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                row(path);
            }
        }
    }

    /** Adds the file as the image with the id. */
    public static void add(long id, String path) {
        install();
        rows.put(id, path);
    }

    /** The file of the image row the link names. */
    public static String path(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
    }

    private static long next() {
        return rows.isEmpty() ? 1 : rows.lastKey() + 1;
    }

    /** A new image row for the file; returns its link. */
    private static Uri row(String path) {
        long id = next();
        rows.put(id, path);
        return link(id);
    }

    /** The link of the image row with the id. */
    private static Uri link(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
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
            if (one ? ContentUris.parseId(uri) == id : new File(rows.get(id)).exists()) {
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
        return row(new File(getContext().getCacheDir(), "media" + next() + ".png").getPath());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Long id = null;
        for (Map.Entry<Long, String> row : rows.entrySet()) {
            if (arg.equals(row.getValue())) {
                id = row.getKey();
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, id != null ? link(id) : row(arg));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String path = rows.remove(ContentUris.parseId(uri));
        if (path == null) {
            return 0;
        }
        new File(path).delete();
        return 1;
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
