/*
 * Drives the trends tab end to end against an in-process server: the featured feed and tag list,
 * tag search and the recent tags, a trend's detail, the user's own trends, and publishing a trend
 * with a photo. Each test starts its own server, signs in its own account, and seeds rows into
 * `server.store` through `trend` and `tag`. It then works the app through taps and waits, and
 * checks both what is on screen and what the store holds. The public static helpers (scrolling to
 * a text, picking and pressing in dialogs, waiting for a refresh to settle, typing through the
 * text screen) are also used by `SubjectJobsTest`.
 */
package cn.cyvetia.ph.trends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.TestMedia;
import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.ph.ImageSetShowActivity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

import standin.host.AppHost;
import standin.host.MediaProvider;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrendJobsTest {

    /** A public trend of the user with one photo, tagged with the tag. */
    static JsonObject trend(Main server, String userId, String text, JsonObject tag) {
        // `content` is a JSON array string holding one photo, whose URL points at the server's own
        // files; `counts` of 1 matches that single entry. Its caption "the photo" is what the
        // detail test later expects the photo viewer to show.
        JsonObject set = new JsonObject();
        set.addProperty("create_type", "2");
        set.addProperty("act_id", userId);
        set.addProperty("belong_id", userId);
        set.addProperty("power", "2");
        set.addProperty("desc1", text);
        set.addProperty("name", text);
        set.addProperty("content", "[{\"url\":\"" + server.apiUrl + "/files/none.png\",\"desc1\":\"the photo\"}]");
        set.addProperty("counts", 1);
        set.addProperty("time1", Store.now());
        // A null tag leaves the trend untagged; otherwise the tag's id and name are written into
        // the first tag slot.
        if (tag != null) {
            set.addProperty("tag_id1", Store.s(tag, "id"));
            set.addProperty("tag_id1_label", Store.s(tag, "name"));
        }
        return server.store.add("imagesets", set);
    }

    /**
     * Starts a tag at 0 clicks, so the tag-feed test can expect exactly 1 after a single tap.
     */
    static JsonObject tag(Main server, String name) {
        JsonObject tag = new JsonObject();
        tag.addProperty("name", name);
        tag.addProperty("uses", 1);
        tag.addProperty("clicks", 0);
        tag.addProperty("time1", Store.now());
        return server.store.add("tags", tag);
    }

    /** Scrolls the list down as a person would until the text shows at its end. */
    public static boolean scrolledTo(ListView list, String text) throws InterruptedException {
        // Each poll jumps the selection to the last item, so rows that arrive after an earlier
        // poll are reached too; it gives up after 15 s.
        return AppHost.until(() -> {
            list.setSelection(list.getCount() - 1);
            return AppHost.visibleTexts(list, new ArrayList<>()).contains(text);
        }, 15000);
    }

    /** Picks the item of the dialog shown last (a list dialog, or a single-choice one). */
    public static void pickInDialog(int which) throws InterruptedException {
        // `getChildAt` counts only the rows laid out on screen, so the wait ends once row `which`
        // exists there; the latest dialog must be an `AlertDialog`, or the cast fails.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildCount() > which, 15000));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(which));
    }

    /** Presses the dialog's button (AlertDialog.BUTTON_POSITIVE ...). */
    public static void pressInDialog(int button) throws InterruptedException {
        // Unlike `pickInDialog`, this waits only for some dialog to exist, not for it to be
        // showing, and then presses the button of the latest one.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 15000));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** Waits until the pull-to-refresh layout is back at rest, as a person waits before asking for a new refresh. */
    public static boolean settled(View layout) throws InterruptedException {
        PtrFrameLayout ptr = (PtrFrameLayout) layout;
        // A bottom at or above 0 means the refresh header has scrolled fully out of sight; a
        // refresh that has ended while its header still shows does not count as settled.
        return AppHost.until(() -> !ptr.isRefreshing() && ptr.getHeaderView().getBottom() <= 0, 15000);
    }

    /** Taps the screen's field that opens the text screen, types the text there and confirms it. */
    public static void edit(Activity screen, int field, String text) throws Exception {
        // The field has to be on screen before the tap, and the tap must open `TextareaActivity`;
        // after confirming, the method waits for `screen` to be back on top.
        assertTrue(AppHost.until(() -> screen.findViewById(field).isShown(), 15000));
        AppHost.tap(screen.findViewById(field));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TextareaActivity, 15000));
        ((EditText) AppHost.top().findViewById(R.id.textarea_activity_input)).setText(text);
        AppHost.tap(AppHost.top().findViewById(R.id.textarea_activity_confirm));
        assertTrue(AppHost.until(() -> AppHost.top() == screen, 15000));
    }

    /**
     * Returns without waiting for the trend tab's content to load; callers wait for what they
     * need.
     */
    static MainActivity openTrendTab() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_trend));
        return main;
    }

    /** Turns the trend tab's pager to the tags page and opens the tag search from its header. */
    static Activity openTagSearch(ViewPager pager) throws Exception {
        // Page 1 of the pager holds the tags; the header's name view is what opens the tag search.
        pager.setCurrentItem(1);
        AppHost.run(500);
        AppHost.tap(pager.findViewById(R.id.trend_trend_list_fragment_listview_header_name));
        return AppHost.shown(TrendSearchTagActivity.class, 15000);
    }

    /** The trends tab shows featured trends, the slider ads and the tags; a tag opens its feed. */
    @Test
    public void trendTabShowsFeaturedAdsTagsAndATagFeed() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001801").getId();
        JsonObject cats = tag(server, "cats");
        // The cat trend is seeded before the app starts, so the first load of the featured feed
        // already contains it.
        trend(server, me, "a featured cat", cats);
        MainActivity main = openTrendTab();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("a featured cat"), 10000));

        ViewPager pager = (ViewPager) main.findViewById(R.id.trend_fragment_pager);
        pager.setCurrentItem(1);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().containsAll(Arrays.asList("最热", "附近")), 10000));
        ListView tags = (ListView) pager.findViewById(R.id.common_list_fragment_list);
        // `getView` with a null convert view builds the row for adapter position headers + 2
        // without it having to be on screen; that row must read "#cats".
        View cat = tags.getAdapter().getView(tags.getHeaderViewsCount() + 2, null, tags);
        assertEquals("#cats", ((TextView) cat.findViewById(R.id.trend_tag_list_item_name)).getText().toString());
        android.support.v4.view.ViewPager ads = (android.support.v4.view.ViewPager) tags.findViewById(
                R.id.trend_trend_list_fragment_listview_header_pager);
        // The header's slider pager is expected to hold 2 ads.
        assertEquals(2, ads.getAdapter().getCount());
        // Turns the adapter position (headers + 2) into a child index by subtracting the first
        // visible position, since `getChildAt` counts on-screen rows only.
        AppHost.tap(tags.getChildAt(tags.getHeaderViewsCount() + 2 - tags.getFirstVisiblePosition()));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendTagListActivity
                && AppHost.visibleTexts().contains("a featured cat"), 10000));
        // The store's `clicks` for the tag goes from the seeded 0 to 1, showing the tap was
        // reported to the server.
        assertEquals(1, Store.n(server.store.get("tags", Store.s(cats, "id")), "clicks"));
        Activity catFeed = AppHost.top();
        catFeed.finish();
        assertTrue(AppHost.until(() -> AppHost.top() == main, 15000));
        // Opens the first row after the headers, which must start a new `TrendTagListActivity`
        // showing the hottest label and the cat trend.
        AppHost.tap(tags.getChildAt(tags.getHeaderViewsCount() - tags.getFirstVisiblePosition()));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendTagListActivity && AppHost.top() != catFeed
                && AppHost.visibleTexts().containsAll(Arrays.asList("最热", "a featured cat")), 10000));
    }

    /** A tag search lists the matching tags; the picked one opens its feed and is remembered as recent. */
    @Test
    public void searchedTagOpensItsFeedAndIsRemembered() throws Exception {
        Main server = Main.start();
        TestAccounts.signIn(server, "13900001802");
        // Two tags match "dog" and one does not; "#birds" being listed and then gone is how the
        // test tells the filtered list from the full one.
        tag(server, "dogs");
        tag(server, "doghouse");
        tag(server, "birds");
        MainActivity main = openTrendTab();
        ViewPager pager = (ViewPager) main.findViewById(R.id.trend_fragment_pager);
        Activity search = openTagSearch(pager);
        ListView results = (ListView) search.findViewById(R.id.trend_search_tag_activity_list);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(results, new ArrayList<>()).contains("#birds"), 10000));
        // The refresh of the first load must settle before the search button is tapped.
        assertTrue(settled(search.findViewById(R.id.trend_search_tag_activity_list_container)));
        ((TextView) search.findViewById(R.id.trend_search_tag_activity_text_name)).setText("dog");
        AppHost.tap(search.findViewById(R.id.trend_search_tag_activity_search));
        assertTrue(AppHost.until(() -> !AppHost.visibleTexts(results, new ArrayList<>()).contains("#birds"), 10000));
        assertTrue(AppHost.visibleTexts(results, new ArrayList<>()).containsAll(Arrays.asList("#dogs", "#doghouse")));
        // Taps the row at list position 3; the check at the end, that "#dogs" leads the recent
        // list, shows which tag this row had to be.
        AppHost.tap(results.getChildAt(3 - results.getFirstVisiblePosition()));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendTagListActivity, 15000));
        AppHost.top().finish();
        // Both screens are closed so the search below opens as a new instance that rebuilds the
        // recent list from what was remembered.
        search.finish();
        assertTrue(AppHost.until(() -> AppHost.top() == main, 15000));

        AppHost.tap(pager.findViewById(R.id.trend_trend_list_fragment_listview_header_name));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendSearchTagActivity && AppHost.top() != search,
                5000));
        ListView recent = (ListView) AppHost.top().findViewById(R.id.trend_search_tag_activity_listview_header_view_list);
        // Recent tags are read through the adapter at position 0, so the newest one is checked
        // whether or not it is on screen.
        assertEquals("#dogs", ((TextView) recent.getAdapter().getView(0, null, recent)).getText().toString());
    }

    /** With ten recent tags, a newly searched and picked tag shows first in the recent list, which keeps ten. */
    @Test
    public void newTagPickedWithTenRecentShowsFirst() throws Exception {
        Main server = Main.start();
        TestAccounts.signIn(server, "13900001808");
        tag(server, "kites");
        // Fills the recent list with ten tags "old0" to "old9" before the app starts, so the
        // search screen opens with a full recent list.
        for (int i = 0; i < 10; i++) {
            AppSettings.addRecentTag(new Gson().fromJson("{\"id\":\"old" + i + "\",\"name\":\"old" + i + "\"}", UtagEntity.class));
        }
        try {
            Activity search = openTagSearch((ViewPager) openTrendTab().findViewById(R.id.trend_fragment_pager));
            ListView results = (ListView) search.findViewById(R.id.trend_search_tag_activity_list);
            ListView recent = (ListView) search.findViewById(R.id.trend_search_tag_activity_listview_header_view_list);
            // "#old8" being visible shows the prefilled recent tags have been loaded.
            assertTrue(AppHost.until(() -> AppHost.visibleTexts(recent, new ArrayList<>()).contains("#old8"), 15000));
            assertTrue(settled(search.findViewById(R.id.trend_search_tag_activity_list_container)));
            TextView name = (TextView) search.findViewById(R.id.trend_search_tag_activity_text_name);
            name.setText("kite");
            AppHost.tap(search.findViewById(R.id.trend_search_tag_activity_search));
            // While a search text is in place the recent list is hidden and the results show the
            // matching "#kites".
            assertTrue(AppHost.until(() -> !recent.isShown()
                    && AppHost.visibleTexts(results, new ArrayList<>()).contains("#kites"), 10000));
            // Taps list position 2, expected to be the "#kites" result, converted to an on-screen
            // child index.
            AppHost.tap(results.getChildAt(2 - results.getFirstVisiblePosition()));
            assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendTagListActivity, 15000));
            AppHost.top().onBackPressed();
            assertTrue(AppHost.until(() -> AppHost.top() == search, 15000));

            assertTrue(settled(search.findViewById(R.id.trend_search_tag_activity_list_container)));
            // An empty search brings the recent list back; "#kites" must come first and the count
            // must stay at 10, so adding it did not grow the list past ten.
            name.setText("");
            AppHost.tap(search.findViewById(R.id.trend_search_tag_activity_search));
            assertTrue(AppHost.until(() -> recent.isShown(), 10000));
            assertEquals("#kites", AppHost.visibleTexts(recent, new ArrayList<>()).get(0));
            assertEquals(10, recent.getAdapter().getCount());
        } finally {
            // The list lives in a static of the app, which a new process would start without.
            AppSettings.getRecentTags().clear();
        }
    }

    /** A trend's detail: follow its owner, like it (the card still shows the follow), open its photos, write and read a comment. */
    @Test
    public void trendDetailLikesFollowsOpensPhotosAndComments() throws Exception {
        Main server = Main.start();
        String owner = TestAccounts.signIn(server, "13900001803").getId();
        // Signs in two accounts: the first owns the trend, and the second, signed in last, is
        // `me`, whose follow, like and comment are then looked up.
        String me = TestAccounts.signIn(server, "13900001804").getId();
        String setId = Store.s(trend(server, owner, "someone's trend", null), "id");
        MainActivity main = openTrendTab();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("someone's trend"), 10000));
        // `findViewById` returns the first trend card it finds, which is the only trend seeded
        // here.
        AppHost.tap(main.findViewById(R.id.trend_list_item_root));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TrendItemActivity
                && AppHost.visibleTexts().contains("someone's trend"), 10000));
        Activity item = AppHost.top();

        AppHost.tap(item.findViewById(R.id.trend_list_item_attention));
        assertTrue(AppHost.until(() -> server.store.first("follows", "user_id", me, "target_id", owner) != null, 15000));
        // the like draws the card again, whose follow button still shows the follow
        ((ListView) item.findViewById(R.id.comment_fixed_fragment_list)).scrollListBy(400);
        AppHost.run(200);
        AppHost.tap(item.findViewById(R.id.trend_list_item_likes));
        assertTrue(AppHost.until(() -> server.store.first("likes", "user_id", me, "set_id", setId) != null, 15000));
        AppHost.run(1000);
        assertEquals(item.getString(R.string.attented_label),
                ((TextView) item.findViewById(R.id.trend_list_item_attention)).getText().toString());

        TextView input = (TextView) item.findViewById(R.id.comment_action_fragment_edit_comment);
        input.setText("nice photo");
        AppHost.tap(item.findViewById(R.id.comment_action_fragment_button_send));
        assertTrue(AppHost.until(() -> input.length() == 0, 15000));
        assertTrue(scrolledTo((ListView) item.findViewById(R.id.comment_fixed_fragment_list), "nice photo"));
        // `target_type` "8" is what the trend comment is stored under, and the count of 1 shows it
        // was sent once.
        assertEquals(1, server.store.count("comments", "target_type", "8", "target_id", setId));

        ((ListView) item.findViewById(R.id.comment_fixed_fragment_list)).setSelection(0);
        // After jumping back to the top, the card's first photo view is on screen again and can be
        // tapped.
        AppHost.run(200);
        // The photo viewer shows the caption stored in the trend's `content`, "the photo".
        AppHost.tap(item.findViewById(R.id.triend_list_item_one_image_view_1));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof ImageSetShowActivity
                && AppHost.visibleTexts().contains("the photo"), 15000));
    }

    /** My trends from the me tab: change who sees one, then delete it. */
    @Test
    public void myTrendsChangeWhoSeesOneAndDeleteIt() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001805").getId();
        JsonObject set = trend(server, me, "my own trend", null);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.mine_fragment_linear_my_image_set));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyTrendActivity
                && AppHost.visibleTexts().contains("my own trend"), 10000));
        ListView list = (ListView) AppHost.top().findViewById(R.id.common_list_activity_list);

        AppHost.longPress(list.getChildAt(0));
        // Option 1 of the row menu opens the visibility choice, and option 0 in that choice is
        // expected to be stored as `power` "0".
        pickInDialog(1);
        pickInDialog(0);
        pressInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> Store.s(set, "power").equals("0"), 15000));
        // the list shows the change once the answer has come: then its row is pressed again
        String onlyMe = main.getString(R.string.i_can_access_label);
        // The row must be pressed again only after the list shows the only-me label, or the long
        // press could hit a row that is about to be rebuilt.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(list, new ArrayList<>()).contains(onlyMe), 15000));

        AppHost.longPress(list.getChildAt(0));
        // Option 0 of the row menu deletes the trend, which the store records by setting `deleted`
        // to "1".
        pickInDialog(0);
        pressInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.until(() -> Store.s(set, "deleted").equals("1"), 15000));
    }

    /** A trend is published with a picked, captioned and uploaded photo, text, two tags (one new) and who sees
     * it; it then shows in the featured feed. The device has no crop screen: the picker hands back a copy of the photo,
     * and the user's own file stays after the upload. */
    @Test
    public void trendIsPublishedWithAPhotoTextAndTags() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001806").getId();
        tag(server, "beach");
        TestMedia.install();
        // With `checkActivities(true)`, Robolectric throws when an intent has no activity to
        // receive it, as on a real device, instead of silently ignoring the start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sea.png");
        // Puts one 10x10 blue PNG into the media the picker lists, under id 1.
        MediaProvider.add(1, TestMedia.png(photo, 10, 10, Color.BLUE));
        MainActivity main = openTrendTab();
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.trend_fragment_action_image_set));
        Activity issue = AppHost.shown(IssueTrendActivity.class, 15000);

        GridView grid = (GridView) issue.findViewById(R.id.issue_trend_activity_grid);
        AppHost.tap(grid.getChildAt(0));
        Activity picker = AppHost.shown(MediaPickerActivity.class, 15000);
        GridView media = (GridView) picker.findViewById(R.id.mediapicker_activity_grid);
        assertTrue(AppHost.until(() -> media.getChildCount() == 1, 15000));
        Drawable cell = ((ImageView) media.getChildAt(0)).getDrawable();
        assertTrue(cell instanceof BitmapDrawable);
        Bitmap thumbnail = ((BitmapDrawable) cell).getBitmap();
        // The thumbnail's centre pixel being blue shows the picker decoded the file itself, not a
        // placeholder.
        assertEquals(Color.BLUE, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        AppHost.tap(media.getChildAt(0));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof MyTrendImageActivity, 15000));
        ((TextView) AppHost.top().findViewById(R.id.my_trend_image_activity_desc1)).setText("blue sea");
        AppHost.tap(AppHost.top().findViewById(R.id.my_trend_image_activity_button_confirm));
        // After captioning, the publish screen must be back on top with a grid count of 2, the
        // count expected once one photo has been added.
        assertTrue(AppHost.until(() -> AppHost.top() == issue && grid.getAdapter().getCount() == 2, 10000));

        AppHost.tap(issue.findViewById(R.id.issue_trend_activity_tag1));
        Activity tags = AppHost.shown(TrendSearchTagActivity.class, 15000);
        ListView results = (ListView) tags.findViewById(R.id.trend_search_tag_activity_list);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(results, new ArrayList<>()).contains("#beach"), 10000));
        assertTrue(settled(tags.findViewById(R.id.trend_search_tag_activity_list_container)));
        ((TextView) tags.findViewById(R.id.trend_search_tag_activity_text_name)).setText("sunset");
        TextView search = (TextView) tags.findViewById(R.id.trend_search_tag_activity_search);
        AppHost.tap(search);
        // With no tag named "sunset", the search button's label turns into the create-tag label;
        // the second tap below then creates the tag.
        assertTrue(AppHost.until(() -> search.getText().toString().equals(tags.getString(R.string.create_tag_label)), 15000));
        assertTrue(settled(tags.findViewById(R.id.trend_search_tag_activity_list_container)));
        AppHost.tap(search);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(results, new ArrayList<>()).contains("#sunset"), 10000));
        // Walks the rows on screen to find "#beach" by its text instead of relying on its
        // position.
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals("#beach")) {
                AppHost.tap(row);
                break;
            }
        }
        // Leaves the tag screen with back; both picked tags must then show on the publish screen.
        tags.onBackPressed();
        assertTrue(AppHost.until(() -> AppHost.top() == issue
                && AppHost.visibleTexts().containsAll(Arrays.asList("#sunset", "#beach")), 15000));

        edit(issue, R.id.issue_trend_activity_edit_desc1, "a day at the sea");
        AppHost.tap(issue.findViewById(R.id.issue_trend_activity_button_confirm));
        assertTrue(AppHost.until(() -> AppHost.top() == main, 10000));

        JsonObject published = server.store.first("imagesets", "desc1", "a day at the sea");
        assertEquals(me, Store.s(published, "act_id"));
        // The tag created first lands in the first tag slot and the one picked afterwards in the
        // second.
        assertEquals("sunset", Store.s(published, "tag_id1_label"));
        assertEquals("beach", Store.s(published, "tag_id2_label"));
        JsonObject uploaded = new Gson().fromJson(Store.s(published, "content"), JsonArray.class).get(0).getAsJsonObject();
        assertEquals("blue sea", Store.s(uploaded, "desc1"));
        // Fetches the uploaded file from the stored URL and compares it byte for byte with the
        // local photo, which must still exist after the upload for this read to succeed.
        try (InputStream in = new URL(Store.s(uploaded, "url")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        ((PtrFrameLayout) main.findViewById(R.id.common_no_line_list_fragment_container)).autoRefresh();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("a day at the sea"), 10000));
    }

    /** A trend without a photo is not sent: the publish screen asks for one. */
    @Test
    public void trendWithoutAPhotoIsNotPublished() throws Exception {
        Main server = Main.start();
        String me = TestAccounts.signIn(server, "13900001807").getId();
        MainActivity main = openTrendTab();
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.trend_fragment_action_image_set));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof IssueTrendActivity, 15000));
        AppHost.tap(AppHost.top().findViewById(R.id.issue_trend_activity_button_confirm));
        // Gives the app time to react to the tap before the latest toast is read.
        AppHost.run(500);
        assertEquals(AppHost.top().getString(R.string.issue_trend_activity_image_count_hint),
                ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.top() instanceof IssueTrendActivity);
        // The screen stays on the publish form and the store holds no trend of this user, so
        // nothing was sent.
        assertEquals(0, server.store.count("imagesets", "act_id", me));
    }
}
