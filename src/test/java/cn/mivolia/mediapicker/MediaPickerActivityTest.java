/*
 * Runs MediaPickerActivity over three images added to MediaProvider with ids 11 to 13 and checks
 * what comes back in its result intent. With multiple selection off, one tap on a grid cell
 * finishes the activity at once with that image. With it on, taps toggle marks and the done button
 * finishes with the marked images. The helper ids reduces a result list to the uris' last path
 * segments, space separated, so a whole result compares as one string.
 */
package cn.mivolia.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.GridView;
import cn.cyvetia.api.TestMedia;
import cn.cyvetia.ph.R;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import standin.host.MediaProvider;

/** Picking an avatar (one image) and images for a task (several) from the device's images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MediaPickerActivityTest {

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        for (long id = 11; id <= 13; id++) {
            // Each id gets its own temporary 8 by 8 blue PNG file.
            MediaProvider.add(id, TestMedia.png(File.createTempFile("photo", ".png"), 8, 8, Color.BLUE));
        }
    }

    /**
     * The options travel under the "extra_media_options" key; setup() takes the activity through
     * create, start and resume, so its grid is filled before the test touches it.
     */
    private Activity start(MediaOptions options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra("extra_media_options", options);
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }

    /**
     * Trailing space is trimmed, and an empty list gives an empty string.
     */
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
        // Three cells, one per image and nothing else, so each position maps to an image.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 is the middle cell, which holds id 12 whichever way the three images are
        // ordered.
        grid.performItemClick(null, 1, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<MediaItem> picked = MediaPickerActivity.getSelectedMedia(shadow.getResultIntent());
        assertEquals("12", ids(picked));
        // The returned uri is the external images uri with the id appended.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/12", picked.get(0).uri.toString());
    }

    @Test
    public void severalTapsMarkAndUnmarkUntilDone() {
        // The camera is turned off so positions map only to the images.
        Activity activity = start(new MediaOptions.Builder().setMultiple(true).setShowCamera(false).build());
        GridView grid = (GridView) activity.findViewById(R.id.mediapicker_activity_grid);
        // The expected 11 and 12 fit a grid listing ids from 13 down: position 2 marks 11, 0 marks
        // 13, 1 marks 12, and the second tap on 0 unmarks 13.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        // In multiple mode taps only mark and unmark; the activity keeps running until done is
        // pressed.
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.mediapicker_activity_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("11 12", ids(MediaPickerActivity.getSelectedMedia(shadowOf(activity).getResultIntent())));
    }
}
