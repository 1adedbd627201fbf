package cn.cyvetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;

import cn.cyvetia.config.StoragePaths;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The emotes: images in assets/emotes/<name>.png, written in text as "#{name}#". The delete key
 * of the emote keyboard (emotion_del_normal) lies there too but is not an emote. All emote names
 * have the same length, so every tag has getEmoteTagLength() characters. Decoded bitmaps are kept
 * in an LruCache.
 */
public class BitmapCache {
    private static final String DIR = "emotes";
    private static final String DELETE_KEY = "emotion_del_normal";
    private static BitmapCache instance = null;

    private final Context context;
    private final List<String> emoteNames = new ArrayList<>();
    private final String emoteRegex;
    private final Pattern emoteAtEnd;
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private BitmapCache(Context context) {
        this.context = context;
        StringBuilder regex = new StringBuilder();
        try {
            String[] files = context.getAssets().list(DIR);
            Arrays.sort(files);
            for (String file : files) {
                String name = file.substring(0, file.lastIndexOf('.'));
                if (!DELETE_KEY.equals(name)) {
                    emoteNames.add(name);
                    regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(name));
                }
            }
        } catch (Exception ignored) {
        }
        emoteRegex = "#\\{(" + regex + ")\\}#";
        emoteAtEnd = Pattern.compile("(" + emoteRegex + ")$");
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache(StoragePaths.getContext());
        }
        return instance;
    }

    public List<String> getEmoteNames() {
        return emoteNames;
    }

    public String getEmoteRegex() {
        return emoteRegex;
    }

    public int getEmoteTagLength() {
        return emoteNames.isEmpty() ? 0 : ("#{" + emoteNames.get(0) + "}#").length();
    }

    public boolean endsWithEmote(String text) {
        return !emoteNames.isEmpty() && emoteAtEnd.matcher(text).find();
    }

    /**
     * Pages of the emote keyboard: each page holds columns * rows - 1 emotes and the delete key.
     */
    public int getPageCount(int columns, int rows) {
        int perPage = columns * rows - 1;
        return (emoteNames.size() + perPage - 1) / perPage;
    }

    /**
     * The emote's bitmap, or null when there is no such image.
     */
    public Bitmap getBitmap(String name) {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null) {
            try {
                InputStream in = context.getAssets().open(DIR + "/" + name + ".png");
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            }
            if (bitmap != null) {
                bitmaps.put(name, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The tag "#{name}#" drawn as the emote's image, for inserting into an input field.
     */
    public CharSequence getEmoteSpan(Context context, String name) {
        String tag = "#{" + name + "}#";
        SpannableString span = new SpannableString(tag);
        span.setSpan(new ImageSpan(context, getBitmap(name)), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
