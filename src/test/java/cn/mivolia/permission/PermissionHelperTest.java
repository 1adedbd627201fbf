/*
 * Checks PermissionHelper's request-and-answer cycle on an activity whose private methods are
 * annotated with request codes. A missing permission is requested from the activity with the given
 * code. The result passed back through onRequestPermissionsResult calls the PermissionGranted or
 * PermissionDenied method for that code. A permission already held calls the granted method at
 * once, with no request made.
 */
package cn.mivolia.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionHelperTest {

    /**
     * Records in answer which annotated method ran; the methods are private, so they are reached
     * only through their annotations.
     */
    public static class AskingActivity extends Activity {
        String answer = null;

        @PermissionGranted(7)
        private void yes() {
            answer = "granted";
        }

        @PermissionDenied(7)
        private void no() {
            answer = "denied";
        }

        /**
         * Bound to code 8, so it must never run for requests made with code 7; if it did, answer
         * would read "wrong code".
         */
        @PermissionDenied(8)
        private void other() {
            answer = "wrong code";
        }
    }

    @Test
    public void asksForMissingPermissionAndAnswersThroughTheAnnotatedMethods() {
        AskingActivity activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        PermissionHelper.with(activity).addRequestCode(7).permissions(asked).send();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);
        // No answer yet, because the result has not been delivered.
        assertNull(activity.answer);

        PermissionHelper.onRequestPermissionsResult(activity, 7, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", activity.answer);
        // An empty results array leaves answer at denied, so it does not reach the granted method.
        PermissionHelper.onRequestPermissionsResult(activity, 7, asked, new int[0]);
        assertEquals("denied", activity.answer);
        // A granted result for the same code switches answer to granted, so repeated results are
        // each handled.
        PermissionHelper.onRequestPermissionsResult(activity, 7, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", activity.answer);
    }

    @Test
    public void heldPermissionsAnswerGrantedWithoutAsking() {
        AskingActivity activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
        // Granting through the application's shadow makes the permission count as held before the
        // helper checks it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionHelper.with(activity).addRequestCode(7).permissions(Manifest.permission.ACCESS_FINE_LOCATION).send();
        assertEquals("granted", activity.answer);
        // No request was made, yet the granted method has already run.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
