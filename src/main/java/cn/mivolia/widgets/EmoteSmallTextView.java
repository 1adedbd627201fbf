/*
 * Replaces each emote tag in text passed to setText with an image span drawn at half the bitmap's
 * intrinsic size. Tags are matched by BitmapCache's regex, and the name is the text between the
 * "#{" and "}#" markers. Empty or null text goes to TextView unchanged.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.cyvetia.util.BitmapCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoteSmallTextView extends TextView {

    public EmoteSmallTextView(Context context) {
        super(context);
    }

    public EmoteSmallTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoteSmallTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // The pattern is compiled on every setText call; matching runs over the original text
            // while the spans go on the builder copy.
            Matcher matcher = Pattern.compile(BitmapCache.getInstance().getEmoteRegex()).matcher(text);
            while (matcher.find()) {
                String tag = matcher.group();
                // Strips the two-character markers, so "#{smile}#" yields "smile"; this assumes
                // every regex match starts and ends with them.
                String emoteName = tag.substring("#{".length(), tag.length() - "}#".length());
                try {
                    ImageSpan imageSpan = new ImageSpan(getContext(), BitmapCache.getInstance().getBitmap(emoteName));
                    Drawable drawable = imageSpan.getDrawable();
                    // Halving the intrinsic width and height shrinks the emote; for example, a
                    // 64x64 bitmap draws as 32x32.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
                    // If the bitmap lookup fails, the tag stays as plain text.
                    builder.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception ignored) {}
            }
            // The builder keeps the original characters, so getText still holds the tags under
            // their spans.
            super.setText(builder, type);
        } else {
            super.setText(text, type);
        }
    }
}
