package cn.cyvetia.ph.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;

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
public class MeJobsTest {

    /** Signs up and signs in a user with a username, starts the app and opens the me tab. */
    static MainActivity startOnMeTab(Main server, String phone) throws Exception {
        UserApi.getInstance().saveUser(new Gson().fromJson(TestAccounts.signUp(server, phone, "secret12"),
                UserEntity.class));
        server.store.first("users", "_phone", phone).addProperty("username", "u" + phone);
        MainActivity main = (MainActivity) AppHost.launch().get();
        main.findViewById(R.id.main_activity_tabbar_mine).requestFocus();
        AppHost.run(500);
        return main;
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static TextView text(int id) {
        return (TextView) AppHost.top().findViewById(id);
    }

    /** Job 10: edit my profile's nickname and description; the server keeps them and the reopened screen shows them. */
    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        Main server = Main.start();
        MainActivity main = startOnMeTab(server, "13900001401");
        main.findViewById(R.id.mine_fragment_header_layout_has_login).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && AppHost.top().findViewById(R.id.user_info_activity_scroll_content).isShown(), 5000));

        AppHost.top().findViewById(R.id.user_info_relative_nickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("Lantern");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> "Lantern".equals(text(R.id.user_info_text_nickname).getText().toString()), 5000));

        AppHost.top().findViewById(R.id.user_info_relative_desc1).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof TextareaActivity, 3000));
        ((EditText) AppHost.top().findViewById(R.id.textarea_activity_input)).setText("Likes rivers");
        AppHost.top().findViewById(R.id.textarea_activity_confirm).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && "Likes rivers".equals(text(R.id.user_info_text_desc1).getText().toString()), 5000));

        JsonObject user = server.store.first("users", "_phone", "13900001401");
        assertEquals("Lantern", Store.s(user, "nickname"));
        assertEquals("Likes rivers", Store.s(user, "desc1"));
        AppHost.top().finish();
        AppHost.run(300);
        main.findViewById(R.id.mine_fragment_header_layout_has_login).performClick();
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && AppHost.top().findViewById(R.id.user_info_activity_scroll_content).isShown(), 5000));
        assertEquals("Lantern", text(R.id.user_info_text_nickname).getText().toString());
        assertEquals("Likes rivers", text(R.id.user_info_text_desc1).getText().toString());
    }
}
