/*
 * Checks how Toaster shows errors. With a status and a message it toasts the message, and with a
 * null message the status code as text. The one-argument showError called on a worker thread posts
 * its toast to the main looper, so the toast appears only once that looper runs.
 */
package cn.cyvetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import cn.cyvetia.config.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToasterTest {

    @Test
    public void requestErrorsShowTheMessageOrElseTheStatusCode() {
        Application app = RuntimeEnvironment.getApplication();
        Toaster.showError(app, 401, "please log in", true);
        assertEquals("please log in", ShadowToast.getTextOfLatestToast());
        Toaster.showError(app, 404, null, true);
        // With no message the status code 404 is shown as its decimal text.
        assertEquals("404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastsAskedForOffTheMainThreadShowOnIt() throws Exception {
        // Set before showError(String), which is given no context of its own.
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Toaster.showError("no network");
            }
        });
        worker.start();
        // Joining ensures the worker has finished its call before the toast is checked.
        worker.join();
        // Nothing is shown yet because the toast was only posted to the main looper.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Idling the main looper runs the posted work, and the toast appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no network", ShadowToast.getTextOfLatestToast());
    }
}
