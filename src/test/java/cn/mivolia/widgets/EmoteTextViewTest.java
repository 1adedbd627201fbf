/*
 * Checks that EmoteTextView turns each known emote tag in its text into an image span and leaves
 * unknown tags as text, then checks the tag arithmetic that BitmapCache offers for the emote
 * keyboard.
 */
package cn.mivolia.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;


import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.util.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmoteTextViewTest {

    @Test
    public void emoteTagsShowAsImagesAndTheKeyboardDeletesWholeTags() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the storage context before the view is built.
        StoragePaths.setContext(app);
        EmoteTextView view = new EmoteTextView(app);
        view.setText("hi #{emotion_02}# and #{nosuch}#");
        Spanned text = (Spanned) view.getText();
        // Only one span is expected, since "#{nosuch}#" gets none.
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // "hi " is three characters, so the tag starts at 3, and the 14-character "#{emotion_02}#"
        // ends at 3 + 14 = 17.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(17, text.getSpanEnd(spans[0]));

        BitmapCache emotes = BitmapCache.getInstance();
        assertFalse(emotes.getEmoteNames().contains("emotion_del_normal"));
        assertTrue(emotes.endsWithEmote("hi #{emotion_02}#"));
        // The closing '#' is missing here, so the text is not expected to end with an emote.
        assertFalse(emotes.endsWithEmote("hi #{emotion_02}"));
        assertEquals("#{emotion_02}#".length(), emotes.getEmoteTagLength());
        assertEquals(1, emotes.getPageCount(7, 3));
        assertEquals(3, emotes.getPageCount(2, 2));
    }
}
