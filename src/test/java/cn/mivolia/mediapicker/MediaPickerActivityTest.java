package cn.mivolia.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import cn.cyvetia.ph.R;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Picking an avatar (one image) and images for a task (several) from the device's images. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPickerActivityTest {

    /** The media store with three images, newest first. */
    public static class Images extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (long id = 13; id > 10; id--) {
                cursor.addRow(new Object[]{id});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Images.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
    }

    private Activity start(MediaOptions options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra("extra_media_options", options);
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }

    private static String ids(List<MediaItem> items) {
        StringBuilder s = new StringBuilder();
        for (MediaItem item : items) {
            s.append(item.uri.getLastPathSegment()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void oneTapReturnsTheOneImageWhenOnlyOneIsAllowed() {
        Activity activity = start(new MediaOptions.Builder().selectPhoto().setMultiple(false).build());
        GridView grid = (GridView) activity.findViewById(R.id.mediapicker_activity_grid);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<MediaItem> picked = MediaPickerActivity.getSelectedMedia(shadow.getResultIntent());
        assertEquals("12", ids(picked));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/12", picked.get(0).uri.toString());
    }

    @Test
    public void severalTapsMarkAndUnmarkUntilDone() {
        Activity activity = start(new MediaOptions.Builder().setMultiple(true).setShowCamera(false).build());
        GridView grid = (GridView) activity.findViewById(R.id.mediapicker_activity_grid);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.mediapicker_activity_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("11 12", ids(MediaPickerActivity.getSelectedMedia(shadowOf(activity).getResultIntent())));
    }
}
