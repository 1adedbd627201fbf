/*
 * Lists media store rows once the storage permissions are granted: all images newest first, then,
 * where asked, all videos newest first; refusing the permissions closes the screen. A pick goes
 * one of three ways: in multiple mode it toggles the item in selected, for an image with a crop
 * asked it opens the system crop screen writing into a fresh media store row, and otherwise it
 * returns the item at once. The camera and crop screens write into the row held in output, which
 * survives recreation through the saved state. Every result is a list of MediaItem under
 * EXTRA_SELECTED, read back by getSelectedMedia.
 */
package cn.mivolia.mediapicker.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.cyvetia.ph.R;
import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.permission.PermissionDenied;
import cn.mivolia.permission.PermissionGranted;
import cn.mivolia.permission.PermissionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's images (and videos where the options ask) from the media store. With one
 * item allowed a tap picks it (cropped first where asked); with several the taps mark them and
 * the done button returns them in the order they were marked.
 */
public class MediaPickerActivity extends Activity {

    /** The options extra; AppUtils.openMediaPicker uses the same name. */
    private static final String EXTRA_OPTIONS = "extra_media_options";

    /**
     * Key of the result list, written by finishWith and read by getSelectedMedia.
     */
    private static final String EXTRA_SELECTED = "extra_media_selected";

    /**
     * Saves output so that a result arriving after the activity was recreated still finds its
     * pending row.
     */
    private static final String STATE_OUTPUT = "state_media_output";

    /**
     * The permission request code is matched by the PermissionGranted and PermissionDenied
     * annotations below.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private static final int REQUEST_CAMERA = 2;

    private static final int REQUEST_CROP = 3;

    private MediaOptions options = null;

    /**
     * Rows in the order the grid shows them; a new camera photo is put first.
     */
    private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    /**
     * Marked items in the order they were marked; MediaItem does not override equals, so
     * membership is by the same object taken from items.
     */
    private final ArrayList<MediaItem> selected = new ArrayList<MediaItem>();

    private BaseAdapter adapter = null;

    /** The media store row the camera or the crop screen writes into. */
    private Uri output = null;

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_OPTIONS, options);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked items of a result intent. */
    public static List<MediaItem> getSelectedMedia(Intent data) {
        // Null when there is no data intent; otherwise the list stored under EXTRA_SELECTED.
        return data == null ? null : data.<MediaItem>getParcelableArrayListExtra(EXTRA_SELECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first, so a pending camera or crop row is known before any result is delivered.
        if (savedInstanceState != null) {
            output = savedInstanceState.getParcelable(STATE_OUTPUT);
        }
        options = getIntent().getParcelableExtra(EXTRA_OPTIONS);
        if (options == null) {
            // Defaults: images only, single pick, no camera, no crop.
            options = new MediaOptions.Builder().build();
        }
        setContentView(R.layout.mediapicker_activity);

        adapter = new ThumbnailAdapter();
        GridView grid = (GridView) findViewById(R.id.mediapicker_activity_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, since the adapter's count is items.size().
                pick(items.get(position));
            }
        });

        View camera = findViewById(R.id.mediapicker_activity_camera);
        camera.setVisibility(options.showCamera ? View.VISIBLE : View.GONE);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is created before the camera starts; startForOutput deletes it again
                // when no camera app answers.
                output = newImageRow();
                startForOutput(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        View done = findViewById(R.id.mediapicker_activity_done);
        done.setVisibility(options.multiple ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever is marked, with RESULT_OK even when nothing is.
                finishWith(selected);
            }
        });

        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // The answer comes back through onRequestPermissionsResult, which sends it to loadMedia or
        // refused.
        PermissionHelper.with(this).addRequestCode(REQUEST_PERMISSIONS).permissions(permissions).send();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_OUTPUT, output);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionDenied(REQUEST_PERMISSIONS)
    private void refused() {
        finish();
    }

    @PermissionGranted(REQUEST_PERMISSIONS)
    private void loadMedia() {
        // Images are queried before videos, so videos follow all images instead of mixing with
        // them by date.
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        if (options.showVideo) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        // One refresh after both queries.
        adapter.notifyDataSetChanged();
    }

    private void query(Uri base, boolean video) {
        // Only _ID is fetched; each item URI is the base plus the id, for example id 42 gives the
        // base URI followed by /42.
        Cursor cursor = getContentResolver().query(base, new String[]{BaseColumns._ID}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            items.add(new MediaItem(ContentUris.withAppendedId(base, cursor.getLong(0)), video));
        }
        cursor.close();
    }

    private void pick(MediaItem item) {
        if (options.multiple) {
            // remove returns false when the item was not marked, so one tap marks it and the next
            // unmarks it.
            if (!selected.remove(item)) {
                selected.add(item);
            }
            adapter.notifyDataSetChanged();
        } else if (options.cropped && !item.video) {
            // Each crop gets a fresh empty row to write into.
            output = newImageRow();
            Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(item.uri, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("crop", "true");
            // Without a fixed ratio, or with either value 0 or less, no aspect goes to the crop
            // screen and the user crops freely.
            if (options.fixAspectRatio && options.aspectX > 0 && options.aspectY > 0) {
                crop.putExtra("aspectX", options.aspectX).putExtra("aspectY", options.aspectY);
            }
            // With no crop screen the caller still gets a row of its own, as a copy.
            if (!startForOutput(crop, REQUEST_CROP)) {
                finishWithCopy(item);
            }
        } else {
            // A single pick without a crop returns the item's own URI.
            finishWith(single(item));
        }
    }

    private Uri newImageRow() {
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    }

    /** Starts a screen that writes into output; false, with the row dropped, when none is there. */
    private boolean startForOutput(Intent intent, int requestCode) {
        // The row is passed both as EXTRA_OUTPUT and as clip data, so the write grant flag covers
        // it and the other app may write into it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            // The empty row is removed so no blank entry is left in the media store.
            getContentResolver().delete(output, null, null);
            output = null;
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Since && binds tighter than ||, this skips any other request code, and any result with
        // no pending row.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_CROP || output == null) {
            return;
        }
        Uri written = output;
        // Cleared before branching, so the row is handled once.
        output = null;
        if (resultCode != RESULT_OK) {
            // A cancelled camera or crop leaves an empty row, which is deleted.
            getContentResolver().delete(written, null, null);
        } else if (requestCode == REQUEST_CROP) {
            finishWith(single(new MediaItem(written, false)));
        } else {
            MediaItem photo = new MediaItem(written, false);
            // The new photo is treated like a tap: marked in multiple mode, sent to the crop
            // screen when asked, otherwise returned.
            items.add(0, photo);
            pick(photo);
        }
    }

    /**
     * With no crop screen, hands back a copy of the image in a new row, as a crop would: the caller takes the output
     * as its own file (and deletes it after its upload), which the user's photo is not.
     */
    private void finishWithCopy(MediaItem item) {
        Uri copy = newImageRow();
        try (InputStream in = getContentResolver().openInputStream(item.uri);
             OutputStream out = getContentResolver().openOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream; each chunk is up to 8192 bytes.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The partial copy is deleted and the screen closes with no result set, which the
            // caller receives as RESULT_CANCELED.
            getContentResolver().delete(copy, null, null);
            finish();
            return;
        }
        finishWith(single(new MediaItem(copy, false)));
    }

    /**
     * finishWith takes an ArrayList because putParcelableArrayListExtra requires one.
     */
    private static ArrayList<MediaItem> single(MediaItem item) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        list.add(item);
        return list;
    }

    private void finishWith(ArrayList<MediaItem> picked) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SELECTED, picked));
        finish();
    }

    private class ThumbnailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(MediaPickerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        getResources().getDisplayMetrics().widthPixels / 3));
                // Four density-independent pixels in device pixels; at density 2 this gives 8.
                int border = (int) (4 * getResources().getDisplayMetrics().density);
                image.setPadding(border, border, border, border);
            }
            MediaItem item = items.get(position);
            // The id is the URI's last segment, and the thumbnail for it is fetched on every
            // getView call.
            long id = ContentUris.parseId(item.uri);
            Bitmap thumbnail = item.video
                    ? MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    : MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            image.setImageBitmap(thumbnail);
            // A marked item gets a blue frame; the others a light grey one.
            image.setBackgroundColor(selected.contains(item) ? 0xFF1E88E5 : 0xFFDDDDDD);
            return image;
        }
    }
}
