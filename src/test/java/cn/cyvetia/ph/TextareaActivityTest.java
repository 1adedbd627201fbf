/*
 * Drives the text editor screen with a five-character limit. A confirm tap on an eight-character
 * text only shows the error toast. A confirm on exactly five characters finishes the screen with
 * the typed text as its result.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.cyvetia.config.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;

/** The text editor that AppUtils.openTextEditor and the profile screens start for a result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextareaActivityTest {

    @Test
    public void refusesTextOverTheMaximumThenReturnsTheTypedTextUnderText() throws Exception {
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextareaActivity.class);
        intent.putExtra("command", 1);
        // The limit is 5. "too long" has 8 characters and is refused, while "hello" has exactly 5
        // and is accepted, so a text as long as the limit passes.
        intent.putExtra("length", 5);
        intent.putExtra("error", R.string.desc1_error_label);
        intent.putExtra("title", R.string.user_info_edit_desc1_label);
        intent.putExtra("text", "too long");
        TextareaActivity activity = Robolectric.buildActivity(TextareaActivity.class, intent).setup().get();

        AppHost.tap(activity.findViewById(R.id.textarea_activity_confirm));
        // The refused confirm shows the string passed as the error extra, keeps the screen open
        // and sets no result intent.
        assertEquals(activity.getString(R.string.desc1_error_label), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());

        ((EditText) activity.findViewById(R.id.textarea_activity_input)).setText("hello");
        AppHost.tap(activity.findViewById(R.id.textarea_activity_confirm));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the edited text, not the initial one, under the same "text" key that
        // carried the input.
        assertEquals("hello", shadowOf(activity).getResultIntent().getStringExtra("text"));
    }
}
