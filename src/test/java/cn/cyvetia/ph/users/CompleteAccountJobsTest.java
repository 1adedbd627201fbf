/*
 * Walks a freshly signed-up account whose stored password has been removed through the screens the
 * me tab opens to complete it. The username screen comes first and the password screen second, and
 * then the main activity is back on top. The test checks the server's user row after each save, so
 * each screen's result is confirmed on the server and not only in the UI.
 */
package cn.cyvetia.ph.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompleteAccountJobsTest {

    /** The me tab finds no username and no password after loading the profile and asks for both. */
    @Test
    public void meTabPromptsForUsernameThenPassword() throws Exception {
        Main server = Main.start();
        // The JSON returned by sign-up becomes the app's saved user, so the launched app starts
        // already signed in.
        UserApi.getInstance().saveUser(new Gson().fromJson(TestAccounts.signUp(server, "13900001306", "secret06"),
                UserEntity.class));
        JsonObject row = server.store.first("users", "_phone", "13900001306");
        // The test later expects this same row object to gain "_pw" again, so it treats the row as
        // the server's live record; removing the field makes the loaded profile lack a password.
        row.remove("_pw");
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        // Setting the username text only works after this wait, since top() must be the username
        // screen when the field is looked up.
        AppHost.shown(SetUsernameActivity.class, 15000);
        ((EditText) AppHost.top().findViewById(R.id.set_username_username)).setText("neat06");
        AppHost.tap(AppHost.top().findViewById(R.id.set_username_save));
        AppHost.shown(SetPasswordActivity.class, 15000);
        // This is read only once the password screen is up, so the username save has finished by
        // the time the row is checked.
        assertEquals("neat06", Store.s(row, "username"));

        ((EditText) AppHost.top().findViewById(R.id.set_password_edit_password)).setText("secret16");
        AppHost.tap(AppHost.top().findViewById(R.id.set_password_button_save));
        // The main activity on top again means the password screen closed after saving.
        assertTrue(AppHost.until(() -> AppHost.top() == main, 15000));
        assertTrue(row.has("_pw"));
    }
}
