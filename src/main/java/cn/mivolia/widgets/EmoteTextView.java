/*
 * Performs the same tag-to-image replacement as EmoteSmallTextView, but each ImageSpan keeps the
 * drawable's own bounds instead of halving them. Tags are found with BitmapCache's regex and named
 * by the text between "#{" and "}#".
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.cyvetia.util.BitmapCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoteTextView extends TextView {

    public EmoteTextView(Context context) {
        super(context);
    }

    public EmoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // Compiled on every call; matches come from the unchanged input, while spans are
            // attached to the builder copy.
            Matcher matcher = Pattern.compile(BitmapCache.getInstance().getEmoteRegex()).matcher(text);
            while (matcher.find()) {
                String tag = matcher.group();
                // For example, "#{smile}#" gives "smile"; the two-character trim assumes each
                // match is wrapped in those markers.
                String emoteName = tag.substring("#{".length(), tag.length() - "}#".length());
                try {
                    // A tag whose bitmap lookup fails stays as plain text.
                    builder.setSpan(new ImageSpan(getContext(), BitmapCache.getInstance().getBitmap(emoteName)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception ignored) {}
            }
            // The tag characters stay in the text beneath the spans, so getText still returns
            // them.
            super.setText(builder, type);
        } else {
            super.setText(text, type);
        }
    }
}
