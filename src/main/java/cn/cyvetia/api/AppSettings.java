/*
 * Holds app-wide settings in one lazily created preference store, and caches the recently used
 * tags in memory. The recent-tag list is loaded once from JSON stored under "recent_tags". After
 * that, each addRecentTag call edits the in-memory list and writes the whole list back. The
 * upgrade check compares the saved "app_last_upgrade_time" with the current clock, and
 * markUpgradeChecked resets that timestamp.
 */
package cn.cyvetia.api;

import cn.mivolia.tray.PreferenceStore;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.UtagEntity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

/**
 * 读取设置
 */
public class AppSettings {

    /**
     * Created on the first getSettingStore call and reused after that; every accessor below goes
     * through that method rather than this field.
     */
    private static SettingStore settingStore = null;
    private static List<UtagEntity> recentTags = null;

    /**
     * 获取设置存储
     *
     * @return 存储对象
     */
    public static PreferenceStore getSettingStore() {
        if (null == settingStore) {
            settingStore = new SettingStore();
        }
        return settingStore;
    }

    /**
     * 获取缓存标签列表
     *
     * @return 列表
     */
    public static List<UtagEntity> getRecentTags() {
        if (null == recentTags) {
            String s = null;
            try {
                // Any exception while reading is swallowed and treated like a missing value, so
                // the list starts empty.
                s = getSettingStore().getString("recent_tags", null);
            } catch (Exception ignored) {
            }
            if (null != s) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic LinkedList<UtagEntity> type
                // for Gson at runtime.
                recentTags = gson.fromJson(s, new TypeToken<LinkedList<UtagEntity>>() {
                }.getType());
            } else {
                recentTags = new LinkedList<>();
            }
        }
        return recentTags;
    }

    /**
     * 缓存最新标签列表
     *
     * @param tag 标签
     */
    public static void addRecentTag(UtagEntity tag) {

        // Tags without an id are ignored because matching below is done only by id.
        if (null == tag || null == tag.getId()) {
            return;
        }

        //取缓存
        if (null == recentTags) {
            recentTags = getRecentTags();
        }

        //搜索对象
        int num = recentTags.size();
        UtagEntity entity = null;
        if (num > 0) {
            for (UtagEntity utag : recentTags) {
                // Ids are matched case-insensitively, so "ab" finds a stored "AB", and the stored
                // entity is the one moved.
                if (tag.getId().equalsIgnoreCase(utag.getId())) {
                    entity = utag;
                    break;
                }
            }
        }

        //重新添加
        if (null != entity) {
            //删除
            recentTags.remove(entity);
            //插入
            if (num > 0) {
                recentTags.add(0, entity);
            } else {
                recentTags.add(entity);
            }
        } else {
            // Caps the list at ten entries. With ten stored and a new tag, index 9 is dropped and
            // the new tag goes to index 0, so the size stays ten.
            if (num >= 10) {
                recentTags.remove(num - 1);
            }
            recentTags.add(0, tag);
        }

        Gson gson = new Gson();
        getSettingStore().put("recent_tags", gson.toJson(recentTags));
    }

    /**
     * 推广提示开关
     *
     * @return 是否显示推广提示
     */
    public static boolean isPropagatePromptEnabled() {
        // Defaults to true when the key was never written.
        return getSettingStore().getBoolean("propagate_prompt", true);
    }

    /**
     * 设置推广提示开关
     *
     * @param enabled 是否开启推广提示
     */
    public static void setPropagatePromptEnabled(boolean enabled) {
        getSettingStore().put("propagate_prompt", enabled);
    }

    /**
     * 是否应该继续检查应用更新
     *
     * @return 是否检查
     */
    public static boolean isUpgradeCheckDue() {
        long last = getSettingStore().getLong("app_last_upgrade_time", 0);
        long curr = System.currentTimeMillis();
        // 6 * 3600 * 1000 is 21,600,000 ms, six hours, and fits in an int. A missing timestamp
        // reads as 0, so the first check is always due.
        return (curr - last) >= 6 * 3600 * 1000;
    }

    /**
     * 标记已经检查更新
     */
    public static void markUpgradeChecked() {
        long curr = System.currentTimeMillis();
        getSettingStore().put("app_last_upgrade_time", curr);
    }

    /**
     * 设置存储
     */
    private static class SettingStore extends PreferenceStore {

        /**
         * Passed to the base store as its version; onCreate and onUpgrade below do nothing.
         */
        private static int store_version = 1;

        /**
         * 构造函数
         */
        public SettingStore() {
            super(StoragePaths.getContext(), "setting", store_version);
        }

        @Override
        protected void onCreate(int oldVersion) {

        }

        @Override
        protected void onUpgrade(int oldVersion, int newVersion) {

        }
    }
}
