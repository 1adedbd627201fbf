package cn.mivolia.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named, versioned preference store on SharedPreferences. The first time a store is opened
 * onCreate runs; when it is opened with a higher version than it was saved with, onUpgrade runs.
 * Either way the new version is then kept. The app's processes share the stores (the chat process
 * reads the cookies the main process saves), so each access reopens the file in multi-process mode
 * and writes are committed at once.
 */
public abstract class PreferenceStore {
    private static final String VERSION_KEY = "store_version";

    private final Context context;
    private final String name;

    public PreferenceStore(Context context, String name, int version) {
        this.context = context;
        this.name = name;
        int old = prefs().getInt(VERSION_KEY, 0);
        if (old != version) {
            if (old == 0) {
                onCreate(version);
            } else if (old < version) {
                onUpgrade(old, version);
            }
            prefs().edit().putInt(VERSION_KEY, version).commit();
        }
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    protected abstract void onCreate(int initialVersion);

    protected abstract void onUpgrade(int oldVersion, int newVersion);

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }
}
