package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.ph.helps.HelpActivity;
import cn.cyvetia.ph.helps.HelpTypeActivity;
import cn.cyvetia.ph.news.NewsActivity;
import cn.cyvetia.ph.news.NewsHtmlActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

/** The jobs reached from the settings screen: font size, caches, update, feedback, help, about, permissions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingJobsTest {

    /** The app started with a signed-in user, showing the tab; clicks the entry once the tab shows it. */
    public static Activity launchAndClick(Main server, String phone, int tab, int entry) throws Exception {
        TestAccounts.signIn(server, phone);
        Activity main = AppHost.launch().get();
        AppHost.tap(main.findViewById(tab));
        assertTrue(AppHost.until(() -> main.findViewById(entry) != null && main.findViewById(entry).isShown(), 15000));
        assertTrue(swipedTo(main.findViewById(entry)));
        AppHost.tap(main.findViewById(entry));
        return main;
    }

    /** Swipes the view's scrolling screen until all of the view shows, as a person reaches an entry below the fold. */
    private static boolean swipedTo(View view) throws InterruptedException {
        Rect shown = new Rect();
        return AppHost.until(() -> {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
            return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
        }, 15000);
    }

    /** The app started with a signed-in user; the me tab's settings entry opens the settings screen. */
    static Activity openSettings(Main server, String phone) throws Exception {
        launchAndClick(server, phone, R.id.main_activity_tabbar_mine, R.id.mine_fragment_setting);
        return AppHost.shown(SettingActivity.class, 15000);
    }

    /** Clicks the list row at the position once the list shows it. */
    public static void clickRow(Activity activity, int listId, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue(AppHost.until(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()
                > position && list.getChildCount() > position + list.getHeaderViewsCount(), 15000));
        int row = position + list.getHeaderViewsCount();
        AppHost.tap(list.getChildAt(row));
    }

    /** Taps the dialog's choice and waits until it shows checked, as a person does before confirming. */
    private static void check(int which) throws Exception {
        TrendJobsTest.pickInDialog(which);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(AppHost.until(() -> items.isItemChecked(which), 5000));
    }

    /** About the app: the version and copyright, and the user agreement in the in-app browser. */
    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
        Main server = Main.start();
        AppHost.tap(openSettings(server, "13900001962").findViewById(R.id.setting_activity_about));
        AboutActivity about = AppHost.shown(AboutActivity.class, 15000);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().toString().contains("Copyright © 2015-"), 15000));
        AppHost.tap(about.findViewById(R.id.about_protocol));
        AppHost.shown(WebActivity.class, 15000);
    }

    /** In-app web pages: the agreement opens in WebActivity's WebView, which holds the session's cookie. */
    @Test
    public void webPageLoadsWithTheSessionCookie() throws Exception {
        Main server = Main.start();
        AppHost.tap(openSettings(server, "13900001956").findViewById(R.id.setting_activity_about));
        AppHost.tap(AppHost.shown(AboutActivity.class, 5000).findViewById(R.id.about_protocol));
        WebView web = (WebView) AppHost.shown(WebActivity.class, 5000).findViewById(R.id.web_fragment_webview);
        AppHost.run(200);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.mobileUrl + "/"));
        String cookies = CookieManager.getInstance().getCookie(url);
        for (okhttp3.Cookie session : CookieStore.getInstance().getCookies()) {
            assertTrue(cookies, cookies != null && cookies.contains(session.name() + "=" + session.value()));
        }
        assertFalse(CookieStore.getInstance().getCookies().isEmpty());
    }

    /** Body font size: the size chosen in settings is kept and applied to the article opened next. */
    @Test
    public void fontSizeChosenInSettingsIsAppliedToArticles() throws Exception {
        Main server = Main.start();
        Activity main = launchAndClick(server, "13900001957", R.id.main_activity_tabbar_mine,
                R.id.mine_fragment_setting);
        AppHost.tap(AppHost.shown(SettingActivity.class, 5000).findViewById(R.id.setting_activity_fontsize));
        check(2);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.top().onBackPressed();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_find));
        assertTrue(AppHost.until(() -> main.findViewById(R.id.find_fragment_news).isShown(), 15000));
        AppHost.tap(main.findViewById(R.id.find_fragment_news));
        clickRow(AppHost.shown(NewsActivity.class, 5000), R.id.common_tab_list_activity_list, 1);
        WebView page = (WebView) AppHost.shown(NewsHtmlActivity.class, 5000)
                .findViewById(R.id.news_html_webview_content);
        assertEquals(150, page.getSettings().getTextZoom());
    }

    /**
     * Clear caches: the message choice deletes the stored message files and leaves the images; the image choice
     * deletes them.
     */
    @Test
    public void eachCacheChoiceClearsWhatItsLabelSays() throws Exception {
        Main server = Main.start();
        Activity settings = openSettings(server, "13900001958");
        File voice = new File(StoragePaths.getFilesDir(), "voice.amr");
        File image = new File(StoragePaths.getImageDir(), "picture");
        assertTrue(voice.createNewFile() && image.createNewFile());
        AppHost.tap(settings.findViewById(R.id.setting_activity_cache));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.sl_clear_message_cache), dialog.getListView().getItemAtPosition(2));
        check(2);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> !voice.exists(), 15000));
        assertTrue(image.exists());
        AppHost.tap(settings.findViewById(R.id.setting_activity_cache));
        check(1);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> !image.exists(), 15000));
    }

    /** Update: checked by itself at the start, then by hand from settings; the stand-in store has none. */
    @Test
    public void updateCheckedAtStartAndByHand() throws Exception {
        Main server = Main.start();
        Activity settings = openSettings(server, "13900001959");
        assertFalse(AppSettings.isUpgradeCheckDue());
        ShadowToast.reset();
        AppHost.tap(settings.findViewById(R.id.setting_activity_update));
        assertTrue(AppHost.until(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals(settings.getString(R.string.upgrade_newest_label), ShadowToast.getTextOfLatestToast());
    }

    /** Feedback: the typed text reaches the server under the user, and the screen closes. */
    @Test
    public void feedbackIsSent() throws Exception {
        Main server = Main.start();
        AppHost.tap(openSettings(server, "13900001960").findViewById(R.id.setting_activity_feedback));
        FeedbackActivity feedback = AppHost.shown(FeedbackActivity.class, 15000);
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("more courses please");
        AppHost.tap(feedback.findViewById(R.id.feedback_button_submit));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof SettingActivity, 15000));
        assertEquals(Store.s(server.store.first("users", "_phone", "13900001960"), "id"),
                Store.s(server.store.first("feedbacks", "content", "more courses please"), "user_id"));
    }

    /** A harmless mistake: empty feedback is refused with a hint, and nothing is sent. */
    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        Main server = Main.start();
        AppHost.tap(openSettings(server, "13900001961").findViewById(R.id.setting_activity_feedback));
        FeedbackActivity feedback = AppHost.shown(FeedbackActivity.class, 15000);
        AppHost.tap(feedback.findViewById(R.id.feedback_button_submit));
        AppHost.run(500);
        assertEquals(feedback.getString(R.string.feedback_content_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.top() == feedback);
        assertTrue(server.store.first("feedbacks", "user_id",
                Store.s(server.store.first("users", "_phone", "13900001961"), "id")) == null);
    }

    /** Help center: a category, then its entries, then an entry's page in the in-app browser. */
    @Test
    public void helpCategoryEntryAndPage() throws Exception {
        Main server = Main.start();
        AppHost.tap(openSettings(server, "13900001963").findViewById(R.id.setting_activity_help));
        clickRow(AppHost.shown(HelpTypeActivity.class, 5000), R.id.common_list_activity_list, 0);
        HelpActivity help = AppHost.shown(HelpActivity.class, 15000);
        clickRow(help, R.id.common_list_activity_list, 0);
        WebView web = (WebView) AppHost.shown(WebActivity.class, 5000).findViewById(R.id.web_fragment_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.mobileUrl + "/"));
    }

    /** App permissions: the system's details screen for this app is asked for. */
    @Test
    public void permissionSettingsOpenTheAppDetails() throws Exception {
        Main server = Main.start();
        Activity settings = openSettings(server, "13900001964");
        AppHost.tap(settings.findViewById(R.id.setting_activity_authorize));
        AppHost.run(200);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, AppHost.outside.get(0).getAction());
        assertEquals("package:" + settings.getPackageName(), AppHost.outside.get(0).getDataString());
    }
}
