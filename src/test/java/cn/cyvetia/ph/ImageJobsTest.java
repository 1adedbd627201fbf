/*
 * Drives one photo flow end to end: it seeds the server with an image set holding one uploaded
 * 7-by-5 red PNG, opens it as a trend item, and taps its first image into ImageSetShowActivity. It
 * waits there until the decoded bitmap is on screen, then chooses download from the menu. Once the
 * completed toast appears, it checks that the user's folder holds one .png file with exactly the
 * uploaded bytes. Each wait goes through AppHost.until with a timeout, so a stalled screen fails
 * an assert instead of hanging.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.config.StoragePaths;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageJobsTest {

    /** A trend's photo is viewed full screen and saved from the menu. */
    @Test
    public void photoIsViewedFullScreenAndSaved() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001831").getId();
        // The width of 7 is what the later check on the shown bitmap looks for, so it confirms
        // this image and no other drawable is displayed.
        Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so these bytes can be compared byte
        // for byte with the downloaded file at the end.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        String url = TestAccounts.upload(server, "red.png", png);
        JsonObject set = new JsonObject();
        set.addProperty("create_type", "2");
        set.addProperty("act_id", me);
        set.addProperty("power", "2");
        set.addProperty("name", "red things");
        set.addProperty("desc1", "red things");
        set.addProperty("counts", 1);
        // The content field is a JSON array held as a string; its one entry's desc1 is the caption
        // the show screen must display.
        set.addProperty("content", "[{\"url\":\"" + url + "\",\"desc1\":\"a red square\"}]");
        set.addProperty("time1", Store.now());
        // The id of the stored record is the key the trend item is opened by below.
        String id = Store.s(server.store.add("imagesets", set), "id");
        AppHost.launch();
        AppUtils.openTrendItem(AppHost.top(), id);
        // Waiting for the set's name means the detail has loaded, so the image view looked up next
        // exists.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("red things"), 10000));
        AppHost.tap(AppHost.top().findViewById(R.id.triend_list_item_one_image_view_1));
        // Both conditions must hold, so a show screen that is on top but has not yet bound its
        // caption does not pass.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ImageSetShowActivity
                && AppHost.visibleTexts().contains("a red square"), 10000));
        ImageSetShowActivity show = (ImageSetShowActivity) AppHost.top();
        // The view or its drawable may be null or not yet a bitmap while loading, so the check is
        // retried until the 7-wide bitmap appears.
        assertTrue(AppHost.until(() -> {
            ImageView image = (ImageView) show.findViewById(R.id.image_set_image_fragment_image);
            Drawable shown = image == null ? null : image.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 7;
        }, 10000));

        // clickMenuItem returns whether the menu item was handled, so true means the download
        // action ran.
        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_image_set_base_download));
        assertTrue(AppHost.until(() -> show.getString(R.string.download_completed_label).equals(
                ShadowToast.getTextOfLatestToast()), 15000));
        // Saved files go into a folder named by the signed-in user's id under the files directory.
        File[] saved = new File(StoragePaths.getFilesDir(), me).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        // Equal bytes show the file was written as uploaded rather than re-encoded from the
        // bitmap.
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
    }
}
