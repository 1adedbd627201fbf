/*
 * Static helpers that the app's screens share for dialogs, formatting, URL and cookie handling,
 * and for moving to other screens. Most open* methods build an explicit Intent with string extras.
 * The ones that need an account first check UserApi.isLoggedIn and otherwise call redirectToLogin,
 * which logs out before it shows the login screen. The "body_font_size" setting is written by
 * showBodyFontSizeDialog and read by getBodyFontSize, and applyTextZoom applies those same four
 * values (75, 100, 150, 200) to a WebView. joinWithAt and buildLocationPrefix produce location
 * strings in the "province@city@rest" form, and splitLocationLabel reads them back.
 * handleJsonAction turns a numeric type plus a JSON payload into a call to one of the open*
 * methods.
 */
package cn.cyvetia.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;

import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.tray.PreferenceStore;
import cn.mozillaonline.providers.downloads.ui.DownloadList;
import cn.cyvetia.api.AttentionApi;
import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.FavoriteApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.AboutActivity;
import cn.cyvetia.ph.BindAccountActivity;
import cn.cyvetia.ph.CoreService;
import cn.cyvetia.ph.FeedbackActivity;
import cn.cyvetia.ph.ImageShowActivity;
import cn.cyvetia.ph.LoginActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.SettingActivity;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.ph.ToolsService;
import cn.cyvetia.ph.WebActivity;
import cn.cyvetia.ph.comments.CommentActivity;
import cn.cyvetia.ph.courses.CourseActivity;
import cn.cyvetia.ph.courses.CourseFilterActivity;
import cn.cyvetia.ph.courses.CourseItemActivity;
import cn.cyvetia.ph.courses.CourseSearchActivity;
import cn.cyvetia.ph.groups.GroupActivity;
import cn.cyvetia.ph.groups.GroupSpaceActivity;
import cn.cyvetia.ph.helps.HelpTypeActivity;
import cn.cyvetia.ph.news.NewsActivity;
import cn.cyvetia.ph.news.NewsHtmlActivity;
import cn.cyvetia.ph.news.NewsImageSetActivity;
import cn.cyvetia.ph.propagateassistants.PropagateAssistantActivity;
import cn.cyvetia.ph.propagateassistants.PropagateAssistantItemActivity;
import cn.cyvetia.ph.social.AttentionActivity;
import cn.cyvetia.ph.social.ChatActivity;
import cn.cyvetia.ph.social.FansActivity;
import cn.cyvetia.ph.social.FriendActivity;
import cn.cyvetia.ph.social.FriendApplyActivity;
import cn.cyvetia.ph.social.MessageActivity;
import cn.cyvetia.ph.social.NearPeopleActivity;
import cn.cyvetia.ph.social.NotifyActivity;
import cn.cyvetia.ph.subjects.IssueSubjectActivity;
import cn.cyvetia.ph.subjects.MySubjectActivity;
import cn.cyvetia.ph.subjects.SubjectActivity;
import cn.cyvetia.ph.subjects.SubjectItemActivity;
import cn.cyvetia.ph.trends.IssueTrendActivity;
import cn.cyvetia.ph.trends.MyTrendActivity;
import cn.cyvetia.ph.trends.MyTrendImageActivity;
import cn.cyvetia.ph.trends.TrendItemActivity;
import cn.cyvetia.ph.trends.TrendSearchTagActivity;
import cn.cyvetia.ph.users.ExchangeActivity;
import cn.cyvetia.ph.users.MyCommentActivity;
import cn.cyvetia.ph.users.MyFavoriteActivity;
import cn.cyvetia.ph.users.RechargeActivity;
import cn.cyvetia.ph.users.SetPasswordActivity;
import cn.cyvetia.ph.users.SetUsernameActivity;
import cn.cyvetia.ph.users.UserInfoActivity;
import cn.cyvetia.ph.users.UserSpaceActivity;

import com.alertdialogpro.AlertDialogPro;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mivolia.base.util.FileUtils;
import com.mivolia.base.util.UrlUtils;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every member is static, and lastClickTime is the only mutable state, shared by every caller in
 * the process.
 */
public class AppUtils {
    /**
     * Epoch milliseconds of the last click that isFastClick accepted. It starts at 0, so the first
     * call sees a huge delta and is never reported as fast.
     */
    private static long lastClickTime = 0;

    /**
     * Debounces taps across the whole app, because every caller shares one timestamp. A click is
     * fast when it lands strictly between 0 and 500 ms after the last accepted click. Example:
     * taps at t=0, 300 and 600 give false, true, false. The 300 ms tap does not move the window,
     * so the 600 ms tap is measured from 0.
     */
    public static boolean isFastClick() {
        boolean isFastClick = false;
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastClickTime;
        // A delta of exactly 0 (same millisecond) or a negative delta (the clock moved back) fails
        // this test, so the click is accepted and becomes the new reference.
        if (0 < deltaTime && deltaTime < 500) {
            isFastClick = true;
        } else {
            // Only accepted clicks update the reference time, so a burst of rapid taps cannot keep
            // extending the blocked window.
            lastClickTime = currentTime;
        }
        return isFastClick;
    }

    /**
     * Shows a single-choice list of four font scales, with the stored one preselected. Each pick
     * is written to the setting store at once and reported to the listener. The Confirm button
     * only closes the dialog, so leaving the dialog any other way does not undo a choice already
     * made.
     */
    public static void showBodyFontSizeDialog(Context context, final FontSizeListener listener) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        final PreferenceStore settings = AppSettings.getSettingStore();
        // A stored value other than 75, 100, 150 or 200 leaves the second entry (100) preselected,
        // which matches the default getInt returns when the key is missing.
        int defItem = 1;
        switch (settings.getInt("body_font_size", 100)) {
            case 75:
                defItem = 0;
                break;
            case 100:
                defItem = 1;
                break;
            case 150:
                defItem = 2;
                break;
            case 200:
                defItem = 3;
                break;
        }
        // List index i maps to 75, 100, 150 and 200 for i = 0..3, so the entries of
        // R.array.body_font_size must be in that order for the labels to match the stored scale.
        builder.setSingleChoiceItems(R.array.body_font_size, defItem, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                int value;
                switch (which) {
                    case 0:
                        value = 75;
                        break;
                    case 1:
                        value = 100;
                        break;
                    case 2:
                        value = 150;
                        break;
                    case 3:
                        value = 200;
                        break;
                    default:
                        // An index outside 0..3 stores nothing and does not notify the listener.
                        return;
                }
                // The value is stored before the listener runs, so a listener that calls
                // getBodyFontSize already reads the new scale.
                settings.put("body_font_size", value);
                if (listener != null) {
                    listener.onFontSizeChanged(value);
                }
            }
        });
        // A null listener on the positive button just dismisses the dialog, with no further
        // action.
        builder.setPositiveButton(R.string.confirm_label, null);
        builder.create().show();
    }

    public static interface FontSizeListener {
        void onFontSizeChanged(int scale);
    }

    /**
     * Reads the same key the font-size dialog writes and returns 100 when nothing is stored. The
     * context argument is not used.
     */
    public static int getBodyFontSize(Context context) {
        PreferenceStore settings = AppSettings.getSettingStore();
        return settings.getInt("body_font_size", 100);
    }

    /**
     * Shows the report reasons as a single-choice list with the first one checked. The listener
     * receives the index of the reason the user taps.
     */
    public static void showReportDialog(Context context,
                                        final ReportListener listener) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        builder.setSingleChoiceItems(R.array.report_type, 0, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog,
                                int which) {
                if (listener != null) {
                    listener.onReportSelected(which);
                }
                // Dismisses after a tap so one selection makes one report. The preselected entry
                // alone never reaches the listener.
                dialog.dismiss();
            }
        });
        AlertDialogPro report = builder.create();
        // Back or a touch outside closes the dialog without calling the listener, so callers see
        // no callback on cancel.
        report.setCancelable(true);
        report.setCanceledOnTouchOutside(true);
        report.show();
    }

    public static interface ReportListener {
        void onReportSelected(int reportType);
    }

    /**
     * Formats seconds as a Chinese hours/minutes/seconds string, leaving out zero parts from the
     * right. Examples: 45 gives 45秒, 90 gives 1分钟30秒, 120 gives 2分钟. Zero or a negative value
     * gives an empty string.
     */
    public static String formatDuration(int duration) {
        StringBuilder sb = new StringBuilder();
        if (duration > 0) {
            if (duration < 60) {
                sb.append(duration).append("秒");
            } else if (duration < 3600) {
                int minute = duration / 60;
                int second = duration % 60;
                sb.append(minute).append("分钟");
                if (second != 0) {
                    sb.append(second).append("秒");
                }
            } else {
                // Example: 3725 gives 1小时, then 125 remains, giving 2分钟5秒. 3600 stops after 1小时.
                // 3605 gives 1小时0分钟5秒, because the minutes are written whenever any remainder is
                // left.
                int hour = duration / 3600;
                sb.append(hour).append("小时");
                duration = duration % 3600;
                if (duration != 0) {
                    int minute = duration / 60;
                    int second = duration % 60;
                    sb.append(minute).append("分钟");
                    if (second != 0) {
                        sb.append(second).append("秒");
                    }
                }
            }
        } else {
            sb.append("");
        }
        return sb.toString();
    }

    public static String extractDomain(String url) {
        if (url != null) {
            // Matches a dot followed by two dot-separated runs of ASCII letters or CJK ideographs
            // (U+4E00 to U+9FA5), then an optional slash. Digits and hyphens are outside the
            // class, so a label containing them cannot match.
            String DOMAIN_NAME_PATTERN = "\\.(([a-zA-Z\\u4e00-\\u9fa5]+)\\.([a-zA-Z\\u4e00-\\u9fa5]+))/?";
            Pattern r = Pattern.compile(DOMAIN_NAME_PATTERN);
            Matcher m = r.matcher(url);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * Copies every cookie held by the app's OkHttp cookie store into the WebView CookieManager
     * under targetUrl, so a WebView page sends the same session cookies as the HTTP client.
     */
    public static void syncCookies(Context context, String targetUrl) {
        // CookieSyncManager.getInstance throws unless createInstance has run first, so this call
        // has to come before the sync at the end.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (okhttp3.Cookie cookie : CookieStore.getInstance().getCookies()) {
            String cookieName = cookie.name();
            String value = cookie.value();
            String domain = ";domain=" + cookie.domain();
            String path = ";path=" + cookie.path();
            // Each cookie is written as "name=value;domain=d;path=p". Expiry and secure flags are
            // not copied, so the WebView keeps these as session cookies.
            cookieManager.setCookie(targetUrl, cookieName + "=" + value + domain + path);
        }
        // Flushes the cookies to persistent storage so a WebView started right after this call can
        // see them.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Removes every WebView cookie, including ones that syncCookies did not add. createInstance is
     * called first for the same ordering reason as in syncCookies.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Returns a fresh, mutable map with one "client-info" entry holding the device description,
     * ready to merge into request headers.
     */
    public static Map<String, String> getClientInfoHeaders() {
        final String CLIENT_INFO = "client-info";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CLIENT_INFO, StoragePaths.getDeviceInfo());
        return headers;
    }

    public static String getClientInfoHeaderString() {
        final String CLIENT_INFO = "client-info";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CLIENT_INFO, StoragePaths.getDeviceInfo());

        UrlUtils.QueryBuilder queryBuilder = new UrlUtils.QueryBuilder();
        Set<Map.Entry<String, String>> paramSet = headers.entrySet();
        for (Map.Entry<String, String> paramEntry : paramSet) {
            queryBuilder.appendParam(paramEntry.getKey(), paramEntry.getValue());
        }
        // Builds the same single pair as getClientInfoHeaders, but as encoded query text. The
        // first character of the built query string is dropped so that only the name=value text is
        // returned.
        return queryBuilder.toQueryString().substring(1);
    }

    /**
     * True when the URL's host ends with ".appserver.example", so any subdomain matches but the
     * bare "appserver.example" host does not. A string that URL cannot parse returns false.
     */
    public static boolean isAppHostUrl(String requestUrl) {
        try {
            URL url = new URL(requestUrl);
            if (url.getHost().endsWith(".appserver.example")) {
                return true;
            }
        } catch (MalformedURLException e) {
        }
        return false;
    }

    /**
     * Applies one of the body font scales to a WebView. API levels below 14 have no text zoom, so
     * the scale is turned into a default font size instead: 75→12, 100→16, 150→20, 200→24. Any
     * other value falls back to 16, or to a zoom of 100 on newer devices.
     */
    @SuppressLint("NewApi")
    public static void applyTextZoom(WebSettings settings, int textZoom) {
        if (Build.VERSION.SDK_INT < 14) {
            int fontSize;
            switch (textZoom) {
                case 75:
                    fontSize = 12;
                    break;
                case 100:
                    fontSize = 16;
                    break;
                case 150:
                    fontSize = 20;
                    break;
                case 200:
                    fontSize = 24;
                    break;
                default:
                    fontSize = 16;
            }
            settings.setDefaultFontSize(fontSize);
        } else {
            switch (textZoom) {
                case 75:
                case 100:
                case 150:
                case 200:
                    settings.setTextZoom(textZoom);
                    break;
                default:
                    settings.setTextZoom(100);
            }
        }
    }

    /**
     * Asks the system to view a local file, using a MIME type guessed from the file.
     * FLAG_ACTIVITY_NEW_TASK makes the viewer start in its own task.
     */
    public static void openFile(Activity activity, File file) {
        Intent intent = new Intent();
        // 置intent的 action 为ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String type = FileUtils.getMimeType(file);
        // 置intent的data和type属性
        intent.setDataAndType(Uri.fromFile(file), type);
        // When no installed app handles the type, or the start fails for any other reason, the
        // exception is swallowed and the user sees nothing.
        try {
            // 跳转
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike openFile, nothing catches ActivityNotFoundException here, so a device without a
     * handler for the URL makes this call throw.
     */
    public static void openUrlInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Joins the address parts as "province@city@" followed by district and address with no
     * separator between those two. Example: ("p", "c", "d", "a") gives "p@c@da". Null parts become
     * empty, so all nulls give "@@".
     */
    public static String joinWithAt(String province, String city, String district, String address) {
        StringBuilder sb = new StringBuilder();
        sb.append((province == null) ? "" : province).append("@");
        sb.append((city == null) ? "" : city).append("@");
        sb.append((district == null) ? "" : district);
        sb.append((address == null) ? "" : address);
        return sb.toString();
    }

    /**
     * Builds the "province@city@short" form from the location cached in CacheManager.
     */
    public static String buildLocationPrefix(String shortAddress) {
        String locationPrefix;
        if (CacheManager.getInstance().getProvince() != null) {
            locationPrefix = CacheManager.getInstance().getProvince() + "@"
                    + CacheManager.getInstance().getCity() + "@" + shortAddress;
        } else {
            // Keeps both separators when no province is cached, so splitLocationLabel still finds
            // three parts and shows only the short address.
            locationPrefix = "@@" + shortAddress;
        }
        return locationPrefix;
    }

    /**
     * Turns a stored location into a display label. It splits on '@' into at most three parts and,
     * when there are three, shows the last two joined by a space.
     */
    public static String splitLocationLabel(String location) {
        String[] locations;
        if (TextUtils.isEmpty(location)) {
            locations = new String[] {""};
        } else {
            // The limit of 3 keeps any further '@' inside the last part and keeps trailing empty
            // parts. Example: "p@c@" gives ["p", "c", ""].
            locations = location.split("@", 3);
        }
        int locationLevel = locations.length;
        String label;
        if (locationLevel == 1) {
            label = locations[0];
        } else if (locationLevel == 2) {
            label = locations[0] + " " + locations[1];
        } else {
            // Examples: "p@c@da" gives "c da", "@@x" gives " x", "p@c" gives "p c", and "x" or an
            // empty string is returned unchanged.
            label = locations[1] + " " + locations[2];
        }

        return label;
    }

    /**
     * Opens a user's space page with type 2. An empty id or the id "0" does nothing, so a missing
     * author id cannot open a blank space page.
     */
    public static void openUserSpace(Activity activity, String userId) {
        if (!TextUtils.isEmpty(userId) && !"0".equals(userId)) {
            Intent intent = new Intent(activity, UserSpaceActivity.class);
            intent.putExtra("id", userId);
            intent.putExtra("type", 2);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens a group space page with type 3. It needs both ids to be non-empty and otherwise does
     * nothing.
     */
    public static void openGroupSpace(Activity activity, String groupId, String userId) {
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(activity, GroupSpaceActivity.class);
            intent.putExtra("id", groupId);
            intent.putExtra("user_id", userId);
            intent.putExtra("type", 3);
            activity.startActivity(intent);
        }
    }

    /**
     * Like the other login-gated openers, it starts the target screen only for a logged-in user
     * and otherwise sends the user to login. These context-based starters add no
     * FLAG_ACTIVITY_NEW_TASK, so callers pass an Activity context.
     */
    public static void openSetUsername(Context context, boolean hasPassword) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, SetUsernameActivity.class);
            intent.putExtra("has_password", hasPassword);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openSetPassword(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, SetPasswordActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openUserInfo(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, UserInfoActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    /**
     * Shows an explanation toast before the redirect, so the user knows why the login screen
     * appeared. openRecharge, openBindAccount, openFriends and openGroups do the same with their
     * own messages.
     */
    public static void openExchange(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, ExchangeActivity.class);
            context.startActivity(intent);
        } else {
            Toaster.show(context.getString(R.string.mine_fragment_exchange_error_label));
            redirectToLogin(context);
        }
    }

    public static void openRecharge(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, RechargeActivity.class);
            context.startActivity(intent);
        } else {
            Toaster.show(context.getString(R.string.mine_fragment_recharge_error_label));
            redirectToLogin(context);
        }
    }

    public static void openBindAccount(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, BindAccountActivity.class);
            context.startActivity(intent);
        } else {
            Toaster.show(context.getString(R.string.mine_fragment_bind_account_error_label));
            redirectToLogin(context);
        }
    }

    public static void openAttention(Context context, String userId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, AttentionActivity.class);
            intent.putExtra("user_id", userId);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openFans(Context context, String id, int createType) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, FansActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("create_type", createType);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    /**
     * Opens the comment list for one target. The canCommentFavorite flag travels under the
     * "refresh" extra, so the receiving screen reads it by that key.
     */
    public static void openComment(Context context, String name, String time, String cmmtTargetType, String cmmtTargetId,
                                   boolean canCommentFavorite) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("time", time);
        intent.putExtra("target_type", cmmtTargetType);
        intent.putExtra("target_id", cmmtTargetId);
        intent.putExtra("refresh", canCommentFavorite);
        context.startActivity(intent);
    }

    public static void openNews(Context context) {
        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Chooses the news screen by type: 0 opens the HTML article with name, time (under "time1")
     * and id, and 1 opens the image-set viewer with the id and a target type of "1" passed as a
     * string. Any other type starts nothing.
     */
    public static void openNewsItem(Context context, String id, int newsType, String name, String time) {
        Intent intent;
        switch (newsType) {
            case 0:
                intent = new Intent(context, NewsHtmlActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("time1", time);
                intent.putExtra("id", id);
                context.startActivity(intent);
                break;
            case 1:
                intent = new Intent(context, NewsImageSetActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("target_type", String.valueOf(1));
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    public static void openCourseList(Context context) {
        Intent intent = new Intent(context, CourseActivity.class);
        context.startActivity(intent);
    }

    public static void openCourseItem(Context context, String id) {
        Intent intent = new Intent(context, CourseItemActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    public static void openCourseSearch(Context context) {
        Intent intent = new Intent(context, CourseSearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * The chosen filters come back through the caller's onActivityResult under
     * requestCodeCourseFilter.
     */
    public static void openCourseFilter(Activity activity, int requestCodeCourseFilter) {
        Intent intent = new Intent(activity, CourseFilterActivity.class);
        activity.startActivityForResult(intent, requestCodeCourseFilter);
    }

    public static void openSubjectList(Context context) {
        Intent intent = new Intent(context, SubjectActivity.class);
        context.startActivity(intent);
    }

    public static void openSubjectItem(Context context, String id) {
        Intent intent = new Intent(context, SubjectItemActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * The target type and id reach the screen as "create_type" and "act_id", the same keys that
     * openIssueSubject, openMyTrend and openIssueTrend use.
     */
    public static void openMySubject(Context context, int cmmtTargetType, String cmmtTargetId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, MySubjectActivity.class);
            intent.putExtra("create_type", cmmtTargetType);
            intent.putExtra("act_id", cmmtTargetId);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openIssueSubject(Context context, int targetType, String targetId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, IssueSubjectActivity.class);
            intent.putExtra("create_type", targetType);
            intent.putExtra("act_id", targetId);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    /**
     * Opens the shared text-editing screen for a result. errorId, titleId and hintId are resource
     * ids, not text, and maxSize travels under "length". The edited text comes back to
     * onActivityResult under requestCode.
     */
    public static void openTextEditor(Activity activity, int command, int maxSize, int errorId,
                                      int titleId, int hintId, String content, int requestCode) {
        Intent intent = new Intent(activity, TextareaActivity.class);
        intent.putExtra("command", command);
        intent.putExtra("length", maxSize);
        intent.putExtra("error", errorId);
        intent.putExtra("title", titleId);
        intent.putExtra("hint", hintId);
        intent.putExtra("text", content);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openMyTrend(Context context, int cmmtTargetType, String cmmtTargetId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, MyTrendActivity.class);
            intent.putExtra("create_type", cmmtTargetType);
            intent.putExtra("act_id", cmmtTargetId);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openIssueTrend(Context context, int targetType, String targetId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, IssueTrendActivity.class);
            intent.putExtra("create_type", targetType);
            intent.putExtra("act_id", targetId);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openTrendItem(Context context, String id) {
        Intent intent = new Intent(context, TrendItemActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * Opens the trend image editor for an existing image at position index, passing its path and
     * description. The result is delivered under requestCode so the caller can update that slot.
     */
    public static void openTrendImage(Activity activity, int requestCode, int index, String imagePath, String imageDesc) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(activity, MyTrendImageActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("image_url", imagePath);
            intent.putExtra("desc1", imageDesc);
            activity.startActivityForResult(intent, requestCode);
        } else {
            redirectToLogin(activity);
        }
    }

    /**
     * Shares MyTrendImageActivity and its "image_url" key with openTrendImage but sends
     * "create_type" instead of an index, and passes cmmtTargetId in that slot.
     */
    public static void openTrendImageUpload(Activity activity, int requestCode, int cmmtTargetType, String cmmtTargetId) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(activity, MyTrendImageActivity.class);
            intent.putExtra("create_type", cmmtTargetType);
            intent.putExtra("image_url", cmmtTargetId);
            activity.startActivityForResult(intent, requestCode);
        } else {
            redirectToLogin(activity);
        }
    }

    /**
     * Opens the tag search. With selectMode true, the screen returns the chosen tags to the
     * caller's onActivityResult under requestCode.
     */
    public static void openTrendSearchTag(Activity activity, String tags, boolean selectMode, int requestCode) {
        Intent intent = new Intent(activity, TrendSearchTagActivity.class);
        intent.putExtra("tags", tags);
        intent.putExtra("select", selectMode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openImageShow(Context context, String imagePath, String desc) {
        Intent intent = new Intent(context, ImageShowActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("desc1", desc);
        context.startActivity(intent);
    }

    /**
     * Starts the picker from the fragment, so the picked media comes back to the fragment's own
     * onActivityResult rather than its activity's.
     */
    public static void openMediaPicker(Fragment fragment, int requestCode, MediaOptions mOpts) {
        Intent intent = new Intent(fragment.getContext(), MediaPickerActivity.class);
        intent.putExtra("extra_media_options", mOpts);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void openMyComment(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, MyCommentActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openMyFavorite(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, MyFavoriteActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openWeb(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openDownloads(Context context) {
        Intent intent = new Intent(context, DownloadList.class);
        context.startActivity(intent);
    }

    /**
     * Opens the system "App info" page for this package, built as a "package:<name>" URI, where
     * the user can change permissions.
     */
    public static void openAppSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package",
                context.getPackageName(), null));
        context.startActivity(localIntent);
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    public static void openFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    public static void openHelp(Context context) {
        Intent intent = new Intent(context, HelpTypeActivity.class);
        context.startActivity(intent);
    }

    public static void openAbout(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    public static void redirectToLogin(Context context) {
        // 返回到登录页
        UserApi.getInstance().logout();
        Intent intent = new Intent(context, LoginActivity.class);
        // Logging out first clears any stale session before the login screen opens. SINGLE_TOP
        // reuses a login screen already on top of the stack instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void openMessages(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, MessageActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openNearPeople(Context context) {
        Intent intent = new Intent(context, NearPeopleActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens a chat with one receiver. imType tells ChatActivity what kind of conversation
     * receiveId refers to, and title is shown as the screen heading.
     */
    public static void openChat(Context context, int imType, String receiveId, String title) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("im_type", imType);
            intent.putExtra("receive_id", receiveId);
            intent.putExtra("title", title);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openFriendApply(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, FriendApplyActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openFriends(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, FriendActivity.class);
            context.startActivity(intent);
        } else {
            Toaster.show(context.getString(R.string.action_need_login));
            redirectToLogin(context);
        }
    }

    public static void openGroups(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, GroupActivity.class);
            context.startActivity(intent);
        } else {
            Toaster.show(context.getString(R.string.action_need_login));
            redirectToLogin(context);
        }
    }

    public static void openPropagateAssistants(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, PropagateAssistantActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openPropagateAssistantItem(Context context, String id) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, PropagateAssistantItemActivity.class);
            intent.putExtra("id", id);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    public static void openNotifications(Context context) {
        if (UserApi.getInstance().isLoggedIn()) {
            Intent intent = new Intent(context, NotifyActivity.class);
            context.startActivity(intent);
        } else {
            redirectToLogin(context);
        }
    }

    /**
     * Detaches the location callback held by CacheManager, so a later location result no longer
     * calls into a screen that has gone away.
     */
    public static void clearLocationCallback() {
        CacheManager.getInstance().setCallback(null);
    }

    /**
     * Truncates rather than rounds. Example: 999.9 gives "999m", 1000 gives "1km" and 2999 gives
     * "2km". String.format uses the default locale.
     */
    public static String formatDistance(double distance) {
        String distanceString;
        if (distance < 1000) {
            distanceString = String.format("%dm", (int) distance);
        } else {
            distanceString = String.format("%dkm", (int) (distance / 1000));
        }
        return distanceString;
    }

    /**
     * Maps an access level to its label for the two creator types handled here. For both 2 and 3,
     * level 0 means only me and level 2 means everyone. Level 1 means friends when createType is 2
     * and group friends when it is 3. Any other combination gives an empty string.
     */
    public static String getAccessLabel(Context context, int createType, int access) {
        if (createType == 2) {
            switch (access) {
                case 0:
                    return context.getString(R.string.i_can_access_label);
                case 1:
                    return context.getString(R.string.friend_can_access_label);
                case 2:
                    return context.getString(R.string.all_people_can_access_label);
            }
        } else if(createType == 3) {
            switch (access) {
                case 0:
                    return context.getString(R.string.i_can_access_label);
                case 1:
                    return context.getString(R.string.group_friend_can_access_label);
                case 2:
                    return context.getString(R.string.all_people_can_access_label);
            }
        }
        return "";
    }

    /**
     * Keeps 0, 1 and 2 as they are and turns any other value into 0. Example: 5 and -1 both become
     * 0, the only-me level in getAccessLabel.
     */
    public static int clampAccessType(int access) {
        switch(access) {
            case 0:
            case 1:
            case 2:
                return access;
        }
        return 0;
    }

    /**
     * Flips the favorite state of one item on the server and shows the server's message as a
     * success or error toast. The caller's UI is not updated here, and the context argument is not
     * used.
     */
    public static void toggleFavorite(Context context, String id, int type) {
        FavoriteApi.switchFavorite(id, type, new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {
                // The body is parsed as a JSON string literal, and that text becomes the success
                // toast.
                return new Gson().fromJson(bodyJson, String.class);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {
            }

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, String result) {
                Toaster.showSuccess(result);
            }

            @Override
            public void onError(int code, Map<String, List<String>> headers, String message) {
                Toaster.show(message);
            }
        });
    }

    /**
     * Blocks the copy/paste tools on an EditText. It turns off long-press and full-screen extract
     * editing, and on API 11 and above also stops the selection action mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void disableLongClickSelection(EditText editText) {
        //禁止长按弹出系统的对话
        editText.setLongClickable(false);
        //不使用全屏输入界面
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // setImeOptions replaces all earlier IME options, so any action set before this call, such
        // as actionDone, is lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //屏蔽文本选择的操作菜单
            editText.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {

                // Returning false here cancels the action mode before it starts, so no selection
                // toolbar appears. The other callbacks therefore never run.
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    }

    /**
     * Checks the label the button showed before the request. On success it flips between the
     * followed and not-followed labels, and the trend item, when one is given, records the new
     * state, which a list draws the label from. The cast assumes getText returns a String.
     */
    public static void toggleUserAttention(final Context context, String userId, final Button attentionView, final ImageSetEntity item) {
        // Following yourself is refused locally with a toast, and no request is sent.
        if (UserApi.getInstance().isCurrentUser(userId)) {
            Toaster.show(context.getString(R.string.attention_self_error_label));
        } else {
            // The label is read before the request starts, so the success handler can tell which
            // direction the toggle went even though the button is not updated until the reply.
            final String existingLabel = (String) attentionView.getText();
            int targetType = 2;
            String targetId = userId;
            AttentionApi.switchAttention(targetType, targetId, new JsonRequestCallback<String>() {
                @Override
                public String parseResponse(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {
                    return null;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {

                }

                @Override
                public void onSuccess(int code, Map<String, List<String>> headers, String result) {
                    // Text equal to the followed label means the user was following, so the button
                    // switches back to the follow label. Any other text, including a label from
                    // another language, switches it to followed.
                    if (existingLabel.compareTo(context.getString(R.string.attented_label)) == 0) {
                        attentionView.setText(R.string.attention_label);
                    } else {
                        attentionView.setText(R.string.attented_label);
                    }
                    if (item != null) {
                        // Records 0 when the user was following and 1 otherwise, matching the
                        // label the button now shows.
                        item.setAct_id_attention(existingLabel.compareTo(context.getString(R.string.attented_label)) == 0 ? 0 : 1);
                    }
                }

                @Override
                public void onError(int code, Map<String, List<String>> headers, String message) {
                    // Failures leave the button and item unchanged and only show an error toast.
                    Toaster.showError(context, code, message, true);
                }
            });
        }
    }

    public static void toggleGroupAttention(final Context context, String ownerId, String groupId, final Button attentionView, final ImageSetEntity item) {
        // Same flow as toggleUserAttention for a group. The self check compares the group's owner
        // with the current user, the request targets groupId, and the target type is 3 instead of
        // 2.
        if (UserApi.getInstance().isCurrentUser(ownerId)) {
            Toaster.show(context.getString(R.string.group_attention_self_error_label));
        } else {
            // Captured before the request for the same reason as in toggleUserAttention.
            final String existingLabel = (String) attentionView.getText();
            int targetType = 3;
            String targetId = groupId;
            AttentionApi.switchAttention(targetType, targetId, new JsonRequestCallback<String>() {
                @Override
                public String parseResponse(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {
                    return null;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(boolean isOk, int code, Map<String, List<String>> headers, String bodyJson) {

                }

                @Override
                public void onSuccess(int code, Map<String, List<String>> headers, String result) {
                    if (existingLabel.compareTo(context.getString(R.string.attented_label)) == 0) {
                        attentionView.setText(R.string.attention_label);
                    } else {
                        attentionView.setText(R.string.attented_label);
                    }
                    if (item != null) {
                        // Uses the same 0/1 rule as the user version.
                        item.setAct_id_attention(existingLabel.compareTo(context.getString(R.string.attented_label)) == 0 ? 0 : 1);
                    }
                }

                @Override
                public void onError(int code, Map<String, List<String>> headers, String message) {
                    Toaster.showError(context, code, message, true);
                }
            });
        }
    }

    /**
     * Returns true only when this process appears in the running-process list with foreground
     * importance. A process in the background, or a null or empty list, gives false.
     */
    public static boolean isMainProcess() {
        int mPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) StoragePaths
                .getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Uses the context from StoragePaths, so this works without a caller context but requires
        // that context to be set first.
        List<ActivityManager.RunningAppProcessInfo> activityThreads = activityManager.getRunningAppProcesses();
        if (activityThreads != null && activityThreads.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : activityThreads) {
                // Both the pid and the importance must match, so the same process returns false
                // once its UI goes to the background.
                if (info.pid == mPid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void trimCacheByMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap still available = (max heap − heap allocated so far) + free space inside the
        // allocated heap. Example: max 64 MB, total 60 MB, free 4 MB gives 8 MB.
        long maxAvailableMemory = runtime.maxMemory() - runtime.totalMemory();
        long availableMemory = maxAvailableMemory
                + runtime.freeMemory();
        // The less memory is left, the more times trimCache runs: at most 10 MB three times, at
        // most 20 MB twice, at most 30 MB once, and more than 30 MB not at all. The 8 MB example
        // gets three trims.
        if (availableMemory <= 10 * 1024 * 1024) {
            CacheTrimmer.getInstance().trimCache();
            CacheTrimmer.getInstance().trimCache();
            CacheTrimmer.getInstance().trimCache();
        } else if (availableMemory <= 20 * 1024 * 1024) {
            CacheTrimmer.getInstance().trimCache();
            CacheTrimmer.getInstance().trimCache();
        } else if (availableMemory <= 30 * 1024 * 1024) {
            CacheTrimmer.getInstance().trimCache();
        }
    }

    /**
     * Starts the service with the application context from StoragePaths, so it does not depend on
     * any Activity's lifetime.
     */
    public static void startCoreService() {
        Intent intentService = new Intent(StoragePaths.getContext(), CoreService.class);
        StoragePaths.getContext().startService(intentService);
    }

    public static void startToolsService() {
        Intent intentService = new Intent(StoragePaths.getContext(), ToolsService.class);
        StoragePaths.getContext().startService(intentService);
    }

    /**
     * Configures the global image loader. Thread priority 4 is just below Java's normal 5. Only
     * one size per image is kept in memory. The weak-reference memory cache lets the garbage
     * collector reclaim bitmaps under pressure.
     */
    public static void initImageLoader(Context context) {
        // 3 threads, LIFO task order, unlimited disk cache in the image directory
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3).threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(StoragePaths.getImageDir())))
                .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
                .build();
        // This must run before any ImageLoader call that loads an image, because the library
        // refuses to work without a configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Asks before throwing away unsaved input. Confirm finishes the activity, and Cancel just
     * closes the dialog and keeps the screen.
     */
    public static void confirmDiscardInput(final Activity activity) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
        builder.setMessage(R.string.discard_input_label);
        builder.setPositiveButton(R.string.confirm_label,new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.show();
    }

    /**
     * Warns that Wi-Fi is off before playback. Play runs the caller's listener, the neutral button
     * opens the system Wi-Fi settings, and Cancel finishes the activity only when finishAtCancel
     * is true.
     */
    public static void showNoWifiDialog(final Activity activity, DialogInterface.OnClickListener listener, final boolean finishAtCancel) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
        builder.setMessage(R.string.sl_no_active_wifi_prompt_label);
        builder.setPositiveButton(R.string.sl_play_label, listener);
        builder.setNeutralButton(R.string.sl_redirect_wifi_settting_label,new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // The dialog closes when this button is used but the activity stays open, so the
                // user comes back to the same screen after the settings page.
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                activity.startActivity(wifiSettingsIntent);
            }
        });
        android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (finishAtCancel) {
                    activity.finish();
                }
            }
        };
        builder.setNegativeButton(R.string.sl_cancel_play_label, clickListener);
        // Not cancelable, so Back or a touch outside cannot close the dialog and the user has to
        // pick one of the three buttons.
        builder.setCancelable(false).show();
    }

    /**
     * Adds param to the query part of url and keeps any fragment at the end. It splits at the
     * first '?' or '#' and handles the resulting parts as below. A url with no separator just gets
     * "?param", so "a" becomes "a?p".
     */
    public static String appendQueryParam(String url, String param) {
        // The limit of 3 keeps everything after a second separator in one piece and keeps trailing
        // empty parts. Example: "a?b=1#f" gives ["a", "b=1", "f"], and "a?" gives ["a", ""].
        String[] parts = url.split("\\?|#", 3);
        // When the first separator is '#', everything after it is the fragment.
        if (parts.length > 1 && url.charAt(parts[0].length()) == '#') {
            // Example: "a#x?y" first splits into ["a", "x", "y"]. Because the first separator is
            // '#', it becomes ["a", "x?y"], and later code gives "a?p#x?y".
            parts = new String[] {parts[0], url.substring(parts[0].length() + 1)};
        }
        // Three parts means both a '?' and a later '#' were found. An empty query such
        // as "a?#f" still yields "a?p#f" with no stray '&'.
        if (parts.length == 3) {
            StringBuilder sb = new StringBuilder(parts[0]);
            if (parts[1].length() > 0) {
                // Example: "a?b=1#f" becomes "a?b=1&p#f".
                sb.append("?").append(parts[1]).append("&").append(param);
            } else {
                sb.append("?").append(param);
            }
            sb.append("#").append(parts[2]);
            url = sb.toString();
        } else if (parts.length == 2) {
            // With two parts, a '#' in url means the second part is a fragment, because a '?'
            // followed by '#' would have produced three parts. Example: "a#f" becomes "a?p#f".
            if (url.contains("#")) {
                url = parts[0] + "?" + param + "#" + parts[1];
            } else {
                StringBuilder sb = new StringBuilder(parts[0]);
                // An existing query is kept only when it contains '='. Example: "a?b=1" becomes
                // "a?b=1&p", while "a?x" and "a?" both become "a?p".
                if (parts[1].contains("=")) {
                    sb.append("?").append(parts[1]).append("&").append(param);
                } else {
                    sb.append("?").append(param);
                }
                url = sb.toString();
            }
        } else {
            url = parts[0] + "?" + param;
        }
        return url;
    }

    /**
     * Runs the navigation described by a typed JSON payload: 1 opens an external browser, 2 the
     * in-app web page, 3 a news item, 4 a course, 5 a trend, 6 a subject and 8 a
     * propagate-assistant item. A null argument or text that is not a JSON object does nothing.
     */
    public static void handleJsonAction(Context context, int jsonType, String json) {
        if (context == null || json == null) {
            return;
        }
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        switch (jsonType) {
            case 1:
            {
                // optString gives "" for a missing key, which the URL check rejects, so a payload
                // without "url" opens nothing.
                String url = params.optString("url");
                if (ValidationUtils.isValidUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Prefers the stock browser component, and falls back to any handler on
                    // devices without it.
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
                        intent.setComponent(null);
                    }
                    context.startActivity(intent);
                }
            }
            break;
            case 2:
            {
                String url = params.optString("url");
                if (ValidationUtils.isValidUrl(url)) {
                    openWeb(context, url);
                }
            }
            break;
            case 3:
            {
                String id = params.optString("id");
                // optInt gives 0 when "news_type" is missing, so such a payload is treated as an
                // HTML article if the other fields are present.
                int newsType = params.optInt("news_type");
                String name = params.optString("name");
                String time1 = params.optString("time1");
                // All four fields must be present. A type that passes the ≥ 0 check but is not 0
                // or 1 reaches openNewsItem and starts nothing there.
                if (!TextUtils.isEmpty(id) && newsType >= 0 && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(time1)) {
                    openNewsItem(context, id, newsType, name, time1);
                }
            }
            break;
            case 4:
            {
                String id = params.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    openCourseItem(context, id);
                }
            }
            break;
            case 5:
            {
                String id = params.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    openTrendItem(context, id);
                }
            }
            break;
            case 6:
            {
                String id = params.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    openSubjectItem(context, id);
                }
            }
            break;
            case 8:
            {
                String id = params.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    // Like the direct call, this path still goes through the login check and can
                    // land on the login screen.
                    openPropagateAssistantItem(context, id);
                }
            }
            break;
            // Type 7 and any other unlisted type do nothing.
            default:
        }
    }

    /**
     * Shows the unread count on the badge and hides the badge for zero or negative counts.
     */
    public static void updateBadge(BadgeView badge, long messageCount) {
        if (messageCount > 0) {
            if (messageCount <= 99) {
                badge.setText(String.valueOf(messageCount));
            } else {
                // Counts of 100 or more are capped at "99+" so the text fits the badge. Example:
                // 99 shows "99", and 100 shows "99+".
                badge.setText("99+");
            }
            badge.show();
        } else {
            badge.hide();
        }
    }
}
