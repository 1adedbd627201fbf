package cn.cyvetia.ph.propagateassistants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PropagateJobsTest {

    /** Signs up and saves a user with a username, and gives them coins; returns their store row. */
    private static JsonObject user(Main server, String phone, long coin) throws Exception {
        UserEntity user = new Gson().fromJson(TestAccounts.signUp(server, phone, "secret12"), UserEntity.class);
        JsonObject row = server.store.first("users", "_phone", phone);
        row.addProperty("username", "u" + phone);
        row.addProperty("coin", coin);
        UserApi.getInstance().saveUser(user);
        return row;
    }

    /** A task of another user's, paying the given coins for each share. */
    private static JsonObject task(Main server, String name, long coin, long limit) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("url", "http://example.com/" + name);
        p.addProperty("image_url", "");
        p.addProperty("desc1", "desc");
        p.addProperty("content", "content of " + name);
        p.addProperty("coin", coin);
        p.addProperty("limit1", limit);
        p.addProperty("interval1", 60);
        p.addProperty("closed", 0);
        p.addProperty("paused", 0);
        p.addProperty("create_type", 2);
        p.addProperty("act_id", "1");
        p.addProperty("belong_id", "1");
        p.addProperty("time1", Store.now());
        return server.store.add("propagates", p);
    }

    /** Opens the find tab's propagate assistants screen from the app's start. */
    private static PropagateAssistantActivity openAssistants() throws Exception {
        Activity main = AppHost.launch().get();
        assertTrue(main.findViewById(R.id.main_activity_tabbar_find).requestFocus());
        AppHost.run(500);
        main.findViewById(R.id.find_fragment_propagate_assistant).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantActivity, 5000));
        return (PropagateAssistantActivity) AppHost.top();
    }

    private static void clickRow(Activity activity, int listId, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() > position, 5000));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Job 47: browse the tasks, open one and share it: the share is recorded and its coins credited once. */
    @Test
    public void shareATaskRecordsItAndCreditsItsCoinsOnce() throws Exception {
        Main server = Main.start();
        JsonObject me = user(server, "13900004701", 5);
        JsonObject p = task(server, "spread47", 3, 10);
        PropagateAssistantActivity list = openAssistants();
        clickRow(list, R.id.common_no_line_list_activity_list, 0);
        assertTrue(AppHost.until(() -> AppHost.top() instanceof PropagateAssistantItemActivity, 5000));
        Activity item = AppHost.top();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("spread47"), 5000));
        item.findViewById(R.id.propagate_assistant_item_activity_listview_header_propagate).performClick();
        AppHost.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        AlertDialog platforms = (AlertDialog) ShadowDialog.getLatestDialog();
        platforms.getListView().performItemClick(null, 1, 1);
        assertTrue(AppHost.until(() -> server.store.count("records", "propagate_id", Store.s(p, "id")) > 0, 5000));
        AppHost.run(500);
        assertEquals(1, server.store.count("records", "propagate_id", Store.s(p, "id")));
        assertEquals(8, Store.n(me, "coin"));
    }
}
