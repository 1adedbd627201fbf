package cn.cyvetia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.WebActivity;
import cn.cyvetia.ph.courses.CourseItemActivity;
import cn.cyvetia.ph.news.NewsHtmlActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PersistentCookieStore;

import com.mivolia.base.util.FileUtils;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import in.srain.cube.views.ptr.PtrFrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import org.robolectric.RobolectricTestRunner;
import standin.server.Main;
import standin.server.Store;

/** The app's background jobs, from its start: location, crash logs, cookies, the api catalogue, routing, QR login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundJobsTest {

    /** 67: every seventh location fix, the main process reports the position to the server (user_gps). */
    @Test
    public void theLocationIsReportedToTheServer() throws Exception {
        Main server = Main.start();
        UserEntity user = TestAccounts.signIn(server, "13900002101");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AppHost.launch();
        for (int i = 0; i < 10 && server.store.first("gps", "user_id", user.getId()) == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            AppHost.until(() -> server.store.first("gps", "user_id", user.getId()) != null, 300);
        }
        JsonObject gps = server.store.first("gps", "user_id", user.getId());
        assertNotNull(gps);
        assertEquals(31.23, Double.parseDouble(Store.s(gps, "latitude")), 1e-4);
        assertEquals(121.47, Double.parseDouble(Store.s(gps, "longitude")), 1e-4);
    }

    /** 68: a crash in the app is written to a log file. */
    @Test
    public void aCrashIsWrittenToALogFile() throws Exception {
        Main.start();
        AppHost.launch();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash in the background");
        });
        crashing.start();
        crashing.join();
        boolean logged = false;
        for (File log : new File(StoragePaths.getLogDir()).listFiles()) {
            logged |= FileUtils.readFile(log.getPath()).contains("crash in the background");
        }
        assertTrue(logged);
    }

    /** 69: the delayed start-up uploads the log files an earlier run wrote and removes each one sent. */
    @Test
    public void logFilesAreUploadedAndRemoved() throws Exception {
        Main server = Main.start();
        LogReporter.writeLog("an earlier crash");
        AppHost.launch();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(AppHost.until(() -> server.store.first("logs", "message", "an earlier crash") != null, 15000));
        assertEquals(0, new File(StoragePaths.getLogDir()).listFiles().length);
    }

    /** 70: the session cookie is stored for the next start, goes into web pages, and logging out clears both. */
    @Test
    public void theSessionCookieIsKeptAndGoesIntoWebPages() throws Exception {
        Main server = Main.start();
        TestAccounts.signIn(server, "13900002103");
        HttpUrl api = HttpUrl.parse(ApiUrls.commonBaseUrl());
        assertEquals("api_funfitness", new PersistentCookieStore(RuntimeEnvironment.getApplication())
                .getCookies(api).get(0).name());
        AppHost.launch();
        String page = server.mobileUrl + "/help";
        AppUtils.openWeb(AppHost.top(), page);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof WebActivity, 15000));
        AppHost.run(300);
        assertTrue(CookieManager.getInstance().getCookie(page).contains("api_funfitness="));
        UserApi.getInstance().logout();
        assertTrue(CookieStore.getInstance().getCookies().isEmpty());
        assertTrue(new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies(api).isEmpty());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    /** 71: the start loads the api catalogue, so the first tab's calls reach the server. */
    @Test
    public void theApiCatalogueIsLoadedAtStart() throws Exception {
        Main server = Main.start();
        ApiUrls.setApiInfos(null);
        AppHost.launch();
        assertTrue(AppHost.until(ApiUrls::hasApiInfos, 15000));
        assertEquals(server.apiUrl + "/api/login", ApiUrls.buildApiUrl("login"));
    }

    /** 72: tapping the slider ad shown (the stand-in has a course and a news one) opens the screen its action type names. */
    @Test
    public void aSliderAdOpensTheScreenItsActionNames() throws Exception {
        Main server = Main.start();
        // The slider heads the tab's second page: its tab, then the ad the slider has just turned to, shown whole.
        MainActivity main = openSliderPage();
        View[] page = new View[1];
        int[] first = {-1};
        assertTrue(AppHost.until(() -> {
            ViewPager ads = (ViewPager) main.findViewById(R.id.trend_trend_list_fragment_listview_header_pager);
            page[0] = null;
            Rect shown = new Rect();
            for (int i = 0; ads != null && i < ads.getChildCount(); i++) {
                if (ads.getChildAt(i).getGlobalVisibleRect(shown) && shown.width() == ads.getWidth()) {
                    page[0] = ads.getChildAt(i);
                }
            }
            if (page[0] != null && first[0] < 0) {
                first[0] = page[0].getLeft();
            }
            return page[0] != null && page[0].getLeft() != first[0];
        }, 15000));
        // the pages lie side by side, each the pager's width: the shown one's place is its ad's
        JsonObject ad = server.store.all("slider_ads").get(page[0].getLeft() / page[0].getWidth());
        AppHost.tap(page[0]);
        Class<?> screen = Store.n(ad, "target_type") == 4 ? CourseItemActivity.class : NewsHtmlActivity.class;
        assertTrue(AppHost.until(() -> screen.isInstance(AppHost.top()), 15000));
        assertEquals(new JSONObject(Store.s(ad, "target_data")).getString("id"),
                AppHost.top().getIntent().getStringExtra("id"));
    }

    /** A slider ad whose picture changes shows the new picture once the tags page is pulled to refresh. */
    @Test
    public void aSliderAdShowsItsNewPictureAfterARefresh() throws Exception {
        Main server = Main.start();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        JsonObject ad = server.store.all("slider_ads").get(0);
        ad.addProperty("image_url", "file://" + TestMedia.png(new File(dir, "red.png"), 40, 20, Color.RED));
        MainActivity main = openSliderPage();
        assertTrue(AppHost.until(() -> aPageShows(main, Color.RED), 15000));

        ad.addProperty("image_url", "file://" + TestMedia.png(new File(dir, "green.png"), 40, 20, Color.GREEN));
        View refresh = main.findViewById(R.id.trend_trend_list_fragment_listview_header_pager);
        while (!(refresh instanceof PtrFrameLayout)) {
            refresh = (View) refresh.getParent();
        }
        assertTrue(TrendJobsTest.settled(refresh));
        ((PtrFrameLayout) refresh).autoRefresh();
        assertTrue(AppHost.until(() -> aPageShows(main, Color.GREEN), 15000));
    }

    /** Starts the app and opens the trend tab's second page, which the slider heads. */
    private static MainActivity openSliderPage() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_trend));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.trend_fragment_tab)).getChildAt(0);
        assertTrue(AppHost.until(() -> tabs.isShown() && tabs.getChildCount() == 2, 15000));
        AppHost.tap(tabs.getChildAt(1));
        return main;
    }

    /** Whether one of the slider's pages shows a picture of the colour (the pages' places move as the ads reload). */
    private static boolean aPageShows(MainActivity main, int color) {
        ViewPager ads = (ViewPager) main.findViewById(R.id.trend_trend_list_fragment_listview_header_pager);
        for (int i = 0; ads != null && i < ads.getChildCount(); i++) {
            ImageView page = (ImageView) ads.getChildAt(i);
            if (page.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0) == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * 73: a scanned web-login key goes to the chat server; its answer shows, and a refusal (the account is gone)
     * clears the cookies.
     */
    @Test
    public void aQrLoginIsConfirmedOrRefused() throws Exception {
        Main server = Main.start();
        UserEntity user = TestAccounts.signIn(server, "13900002104");
        JsonObject code = new JsonObject();
        code.addProperty("key", "web-login-1");
        code.addProperty("time1", Store.now());
        server.store.add("qrcodes", code);
        AppHost.launch();
        assertTrue(AppHost.until(() -> ChatConnection.getInstance().isConnected(), 10000));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(ChatServiceManager.getInstance().getChatService().sendStatusMessage("web-login-1"));
        assertTrue(AppHost.until(() -> app.getString(R.string.qrcode_login_success)
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(user.getId(), Store.s(code, "user_id"));

        server.store.remove("users", server.store.get("users", user.getId()));
        assertTrue(ChatServiceManager.getInstance().getChatService().sendStatusMessage("web-login-1"));
        assertTrue(AppHost.until(() -> app.getString(R.string.qrcode_login_authorize_failure)
                .equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(CookieStore.getInstance().getCookies().isEmpty());
    }

    /** 74: the start starts ToolsService, which keeps running. */
    @Test
    public void toolsServiceRuns() throws Exception {
        AppHost.launch();
        assertTrue(AppHost.running().contains("cn.cyvetia.ph.ToolsService"));
    }
}
