/*
 * Checks that a file message received in a chat is downloaded once into the app's files directory
 * under the signed-in user's id, and that the downloads view opens from the chat and from the me
 * tab. A chat message row from another account is stored on the server with the uploaded file's
 * name and URL; the app then opens that chat and the received message is tapped. Robolectric's
 * shadow DownloadManager shows the request that was made. Writing the file to the requested path
 * stands for a finished download, so a second tap must record another view intent without a new
 * request.
 */
package cn.cyvetia.ph.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadJobsTest {

    /** A file sent in a chat is downloaded into my files and the download center lists it; the me tab's file
     * center opens it too. */
    @Test
    public void chatFileIsDownloadedAndTheDownloadCenterOpens() throws Exception {
        Main server = Main.start();
        String other = TestAccounts.signIn(server, "13900001841").getId();
        // The saved path is later checked for this account's id, not the sender's.
        String me = TestAccounts.signIn(server, "13900001842").getId();
        String url = TestAccounts.upload(server, "plan.txt", "the training plan".getBytes(StandardCharsets.UTF_8));
        JsonObject message = new JsonObject();
        message.addProperty("im_type", 1);
        message.addProperty("msg_type", 5);
        message.addProperty("send_id", other);
        message.addProperty("receive_id", me);
        // The content is a JSON string nested inside the row. Its url must equal the request URI
        // asserted below, because the download is matched against it.
        message.addProperty("content", "{\"name\":\"plan.txt\",\"url\":\"" + url + "\",\"value1\":17}");
        message.addProperty("send_time", Store.now());
        // Stored before the app launches, so the message already exists when the chat loads.
        server.store.add("messages", message);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        MainActivity main = (MainActivity) AppHost.launch().get();
        AppUtils.openChat(main, 1, other, "a friend");
        // Waits up to 10000 ms for the chat to be on top and to show a received message, which is
        // the view tapped next.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ChatActivity
                && AppHost.top().findViewById(R.id.message_left_template_linear_message_container) != null, 10000));
        AppHost.tap(AppHost.top().findViewById(R.id.message_left_template_linear_message_container));
        // Some outside intent must appear within 15000 ms. The first one must be the downloads
        // view.
        assertTrue(AppHost.until(() -> !AppHost.outside.isEmpty(), 15000));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, AppHost.outside.get(0).getAction());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request, so the scan below always ends.
        assertEquals(1, downloads.getRequestCount());
        // Request ids are not known in advance, so the loop scans upward from 0 to the first id
        // that holds a request.
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(url, request.getUri().toString());
        // The destination is a file URI; its path is the place where the app expects the file.
        File saved = new File(request.getDestination().getPath());
        assertTrue(saved.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        // Separators on both sides make the id a whole directory name, not part of a longer one.
        assertTrue(saved.getPath().contains(File.separator + me + File.separator));
        // Only the prefix is checked, so the saved name may carry a suffix.
        assertTrue(saved.getName().startsWith("plan"));

        // the system downloads the file; a second tap finds it and does not download it again
        Files.write(saved.toPath(), "the training plan".getBytes(StandardCharsets.UTF_8));
        AppHost.tap(AppHost.top().findViewById(R.id.message_left_template_linear_message_container));
        // The second tap adds a second outside intent, while the request count below stays at 1.
        assertTrue(AppHost.until(() -> AppHost.outside.size() == 2, 15000));
        assertEquals(1, downloads.getRequestCount());

        // Closing the chat returns to the main activity.
        AppHost.top().finish();
        assertTrue(AppHost.until(() -> AppHost.top() == main, 15000));
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        // Gives the me tab 500 ms to show before its file center view is looked up.
        AppHost.run(500);
        View fileCenter = main.findViewById(R.id.mine_fragment_file_center);
        AppHost.tap(fileCenter);
        assertTrue(AppHost.until(() -> AppHost.outside.size() == 3, 15000));
        // Index 2 is the third intent, the one sent by the file center.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, AppHost.outside.get(2).getAction());
    }
}
