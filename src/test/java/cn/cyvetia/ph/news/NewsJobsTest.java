/*
 * Drives the news screen end to end against a locally started server. The test signs in, opens the
 * news list from the find tab, and filters it by type and by sort order through the tab bar. It
 * then opens an article to change its text size, favorite it and comment on it. Last, it opens a
 * photo news item and downloads its image. The helper pick taps a tab and a row of that tab's
 * dropdown list; shows polls the list until its item names match; results are checked both on
 * screen and in the server's store, which the test also edits directly.
 */
package cn.cyvetia.ph.news;

import static cn.cyvetia.ph.SettingJobsTest.clickRow;
import static cn.cyvetia.ph.SettingJobsTest.launchAndClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.UnewsEntity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.comments.CommentActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

/** Reading news from the find tab: the list by type and sort order, articles and photo news. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsJobsTest {

    /** Opens the tab of the news list's tab bar (0 sort, 1 type) and picks the row of its list. */
    static void pick(NewsActivity news, int tab, int row) throws Exception {
        TrendJobsTest.settled(news.findViewById(R.id.common_tab_list_activity_container));
        ViewGroup tabs = (ViewGroup) news.findViewById(R.id.common_tab_list_activity_expandtabview);
        // The tab bar's first child holds the tab buttons and its second child holds one panel per
        // tab, so the same index picks both the button and the panel whose list is read below.
        AppHost.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(tab));
        ListView choices = (ListView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(1)).getChildAt(tab)).getChildAt(0);
        // The panel's rows exist only after the tap has laid it out, so this waits until the
        // wanted row index is present before tapping it.
        AppHost.until(() -> choices.getChildCount() > row, 15000);
        AppHost.tap(choices.getChildAt(row));
    }

    /** The news list shows the names, in order (waits up to 5 s for them). */
    static void shows(NewsActivity news, String expected) throws Exception {
        ListView list = (ListView) news.findViewById(R.id.common_tab_list_activity_list);
        StringBuilder names = new StringBuilder();
        AppHost.until(() -> {
            // Cleared on every poll so the builder holds only the latest read of the list, not an
            // accumulation of earlier reads.
            names.setLength(0);
            // The load-more footer is left out of the count so it is not read as a news item; each
            // name gets a trailing bar, so two items give "A|B|".
            for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
                names.append(((UnewsEntity) list.getItemAtPosition(i)).getName()).append('|');
            }
            return names.toString().equals(expected);
        }, 15000);
        // Asserting after the wait makes a timeout fail with the last names actually read, which
        // shows what the list held.
        assertEquals(expected, names.toString());
    }

    /**
     * Read news: the list by type and then by sort order; an article with its font size, a favorite and a
     * comment; photo news, whose image is saved.
     */
    @Test
    public void readNewsByTypeAndSortThenArticleAndPhotoNews() throws Exception {
        Main server = Main.start();
        launchAndClick(server, "13900001943", R.id.main_activity_tabbar_find, R.id.find_fragment_news);
        NewsActivity news = AppHost.shown(NewsActivity.class, 15000);
        // All three news items show before filtering; picking the second row of the type tab
        // leaves two of them.
        shows(news, "城市马拉松图集|如何科学拉伸|春季跑步注意事项|");
        pick(news, 1, 1);
        shows(news, "如何科学拉伸|春季跑步注意事项|");

        // Opens the second remaining item, which leads to the HTML article screen rather than the
        // photo screen.
        clickRow(news, R.id.common_tab_list_activity_list, 1);
        NewsHtmlActivity article = AppHost.shown(NewsHtmlActivity.class, 15000);
        WebView page = (WebView) article.findViewById(R.id.news_html_webview_content);
        String url = shadowOf(page).getLastLoadedUrl();
        // The article is loaded from the server's mobile URL, and the id "1" checked here is the
        // target later looked up in the favorite and comment rows.
        assertTrue(url, url.startsWith(server.mobileUrl + "/") && url.contains("1"));
        // A cookie must already be set for the page's URL, so the web page is requested with the
        // signed-in session.
        assertNotNull(CookieManager.getInstance().getCookie(url));
        shadowOf(article).clickMenuItem(R.id.menu_news_html_fontsize);
        // Choosing the fourth size in the dialog and confirming sets the web view's text zoom to
        // 200.
        TrendJobsTest.pickInDialog(3);
        TrendJobsTest.pressInDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(200, page.getSettings().getTextZoom());
        // The signed-in user's id, found by phone, is used to match the favorite row and to name
        // the download folder.
        String me = Store.s(server.store.first("users", "_phone", "13900001943"), "id");
        shadowOf(article).clickMenuItem(R.id.menu_news_html_favorite);
        // Favoriting reaches the server asynchronously, so the store is polled until the row for
        // this user and target appears.
        assertTrue(AppHost.until(() -> server.store.first("favorites", "user_id", me, "target_id", "1") != null, 15000));
        ((EditText) article.findViewById(R.id.comment_action_fragment_edit_comment)).setText("很实用");
        AppHost.tap(article.findViewById(R.id.comment_action_fragment_button_send));
        // Sending the comment opens the comment screen; after that the comment row must exist with
        // target "1".
        AppHost.shown(CommentActivity.class, 15000);
        assertEquals("1", Store.s(server.store.first("comments", "content", "很实用"), "target_id"));
        // Two backs return from the comment screen and the article to the same news list object
        // held in news.
        AppHost.top().onBackPressed();
        AppHost.shown(NewsHtmlActivity.class, 5000).onBackPressed();
        AppHost.shown(NewsActivity.class, 15000);

        // The third row of the sort tab reverses the order of the two remaining items.
        pick(news, 0, 2);
        shows(news, "春季跑步注意事项|如何科学拉伸|");

        // A small PNG is built in memory; its byte count is later compared with the downloaded
        // file's length.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = TestAccounts.upload(server, "start.png", png.toByteArray());
        // Gives the store's news row "3" image content: a JSON array of one picture, with the
        // description "起跑" that the photo screen must then show.
        server.store.get("newss", "3").addProperty("content", "[{\"name\":\"start.png\",\"desc1\":\"起跑\",\"url\":\""
                + image + "\",\"value1\":0}]");
        // The third row of the type tab leaves only the photo news item.
        pick(news, 1, 2);
        shows(news, "城市马拉松图集|");
        clickRow(news, R.id.common_tab_list_activity_list, 0);
        NewsImageSetActivity photos = AppHost.shown(NewsImageSetActivity.class, 15000);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("起跑"), 15000));
        // Old toasts are cleared so only the toast raised by this download can satisfy the wait
        // below.
        ShadowToast.reset();
        shadowOf(photos).clickMenuItem(R.id.menu_image_set_base_download);
        assertTrue(AppHost.until(() -> photos.getString(R.string.download_completed_label)
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        // Downloads are written to a folder named after the user's id; a first file as long as the
        // PNG shows the bytes were saved unchanged.
        File[] saved = new File(StoragePaths.getFilesDir(), me).listFiles();
        assertEquals(png.size(), saved[0].length());
    }
}
