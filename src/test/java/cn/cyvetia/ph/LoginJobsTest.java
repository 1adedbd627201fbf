/*
 * Tests the sign-in screens end to end against a freshly started server: password login (wrong,
 * then right), a third-party login that registers a new account, phone registration with an SMS
 * code, a password reset, and a registration refused without a code. The shared helper openLogin
 * clears cookies and the saved user so the app starts signed out, can hook a listener on the chat
 * service to capture its login result, then opens LoginActivity from the me tab. Tests seed
 * accounts through TestAccounts and read server records back through server.store to check which
 * account the app ended up with.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.ph.users.SetUsernameActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginJobsTest {

    /** Starts the app signed out and opens login from the me tab's header; a status given gets the chat's login results. */
    public static MainActivity openLogin(AtomicInteger chatStatus) throws Exception {
        // Both are cleared before launch so the app comes up with no session; a user left signed
        // in would not get the not-logged-in header tapped below.
        CookieStore.getInstance().clear();
        UserApi.getInstance().saveUser(null);
        MainActivity main = (MainActivity) AppHost.launch().get();
        // Null means the caller ignores the chat login; only the password test passes a status
        // holder.
        if (chatStatus != null) {
            // The chat service is not available right at launch, so this waits up to 15 seconds
            // before registering the listener.
            assertTrue(AppHost.until(() -> ChatServiceManager.getInstance().getChatService() != null, 15000));
            ChatServiceManager.getInstance().getChatService().registerStatusListener(
                    new AuthorizeListener.AuthorizeListenerStub() {
                        @Override
                        public void onAuthorized() {
                        }

                        @Override
                        public void onAuthorizeFailed(int result) {
                            chatStatus.set(result);
                        }

                        @Override
                        public void onAuthorizeTimeout() {
                        }
                    });
        }
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        // Half a second lets the tab switch settle so the header view is laid out before it is
        // tapped.
        AppHost.run(500);
        AppHost.tap(main.findViewById(R.id.mine_fragment_header_not_login));
        // Waiting until LoginActivity is shown lets callers cast AppHost.top() to it right after
        // this returns.
        AppHost.shown(LoginActivity.class, 15000);
        return main;
    }

    /** From the me tab's "not logged in" header, log in with phone and password; the chat logs in. */
    @Test
    public void logInWithAccountAndPassword() throws Exception {
        Main server = Main.start();
        TestAccounts.signUp(server, "13900001302", "secret02");
        // Starting at 0 means a later value of 1 can only come from the listener.
        final AtomicInteger status = new AtomicInteger();
        MainActivity main = openLogin(status);
        LoginActivity login = (LoginActivity) AppHost.top();

        ((EditText) login.findViewById(R.id.login_edit_account)).setText("13900001302");
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("wrongpw1");
        AppHost.tap(login.findViewById(R.id.login_button_login));
        // The until result is not asserted; the assertEquals after it reports the actual toast
        // text if the wait timed out.
        AppHost.until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong password must leave no session behind.
        assertFalse(UserApi.getInstance().isLoggedIn());

        ((EditText) login.findViewById(R.id.login_edit_password)).setText("secret02");
        AppHost.tap(login.findViewById(R.id.login_button_login));
        // the login screen closes (the me tab then asks this user, who has no username, for one)
        assertTrue(AppHost.until(login::isFinishing, 15000));
        assertTrue(UserApi.getInstance().isLoggedIn());
        // Matching the id of the server's record for this phone shows the session belongs to that
        // account.
        assertEquals(server.store.first("users", "_phone", "13900001302").get("id").getAsString(),
                UserApi.getInstance().getUser().getId());
        // The chat's login result arrives after the app's own login, so it gets its own wait.
        assertTrue(AppHost.until(() -> status.get() == 1, 10000));
    }

    /** A new QQ account gets 401, is registered through third_party_register and goes on to set a username. */
    @Test
    public void logInWithQqRegistersANewAccount() throws Exception {
        Main server = Main.start();
        // The property supplies the third-party account the login returns: an id before the colon
        // and a nickname after it, as the checks on the username field and the _tp1 record show.
        System.setProperty("stub.sharesdk.account", "qq-open-1303:qqnick1303");
        try {
            openLogin(null);
            AppHost.tap(AppHost.top().findViewById(R.id.login_button_qq));
            AppHost.shown(SetUsernameActivity.class, 15000);
        } finally {
            // Cleared in finally so the property cannot carry into later tests, even when the wait
            // fails.
            System.clearProperty("stub.sharesdk.account");
        }
        // The nickname from the third-party account pre-fills the username field.
        assertEquals("qqnick1303", ((EditText) AppHost.top().findViewById(R.id.set_username_username))
                .getText().toString());
        // The new server user is found by its _tp1 field, which holds the third-party id.
        assertEquals(server.store.first("users", "_tp1", "qq-open-1303").get("id").getAsString(),
                UserApi.getInstance().getUser().getId());
    }

    /** Register with phone, SMS code and password; a taken phone is refused; the resend countdown runs. */
    @Test
    public void registerWithPhoneAndSmsCode() throws Exception {
        Main server = Main.start();
        TestAccounts.signUp(server, "13900001314", "secret14");
        MainActivity main = openLogin(null);
        AppHost.tap(AppHost.top().findViewById(R.id.login_view_register));
        AppHost.shown(RegisterActivity.class, 15000);
        RegisterActivity register = (RegisterActivity) AppHost.top();
        Button code = (Button) register.findViewById(R.id.register_button_code);

        ((EditText) register.findViewById(R.id.register_edit_phone)).setText("13900001314");
        // Typing a registered phone is enough to trigger the existence check; no tap is made, and
        // the code button stays disabled.
        String taken = register.getString(R.string.register_phone_is_exist);
        assertTrue(AppHost.until(() -> taken.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(code.isEnabled());

        ((EditText) register.findViewById(R.id.register_edit_phone)).setText("13900001304");
        // A number not yet registered enables the button once it has been checked.
        assertTrue(AppHost.until(code::isEnabled, 15000));
        AppHost.tap(code);
        // Text starting with 58 shows the resend countdown has started and already ticked; the
        // button stays disabled while it runs.
        assertTrue(AppHost.until(() -> code.getText().toString().startsWith("58"), 15000));
        assertFalse(code.isEnabled());
        ((EditText) register.findViewById(R.id.register_edit_code)).setText(
                Store.s(server.store.first("smscodes", "phone", "13900001304"), "code"));
        ((EditText) register.findViewById(R.id.register_edit_password)).setText("secret04");
        // The code typed in was read from the server's smscodes record, standing for the text
        // message the user would receive.
        AppHost.tap(register.findViewById(R.id.register_button_register));
        // A new account goes straight on to choosing a username, already signed in as the server's
        // record for the phone.
        AppHost.shown(SetUsernameActivity.class, 15000);
        assertEquals(server.store.first("users", "_phone", "13900001304").get("id").getAsString(),
                UserApi.getInstance().getUser().getId());
    }

    /** Reset a forgotten password with phone and SMS code, then log in with the new one. */
    @Test
    public void resetForgottenPasswordThenLogIn() throws Exception {
        Main server = Main.start();
        TestAccounts.signUp(server, "13900001305", "secret05");
        MainActivity main = openLogin(null);
        LoginActivity login = (LoginActivity) AppHost.top();
        AppHost.tap(login.findViewById(R.id.login_view_forget_password));
        AppHost.shown(FindPasswordActivity.class, 15000);
        FindPasswordActivity find = (FindPasswordActivity) AppHost.top();
        Button code = (Button) find.findViewById(R.id.find_password_button_code);

        // Typed a digit at a time: a partial number disables the button until the full one is checked.
        ((EditText) find.findViewById(R.id.find_password_phone)).setText("1390000130");
        assertFalse(code.isEnabled());
        ((EditText) find.findViewById(R.id.find_password_phone)).setText("13900001305");
        assertTrue(AppHost.until(code::isEnabled, 15000));
        AppHost.tap(code);
        // The send request is asynchronous, so this waits for the smscodes record before its code
        // is read.
        assertTrue(AppHost.until(() -> server.store.first("smscodes", "phone", "13900001305") != null, 15000));
        ((EditText) find.findViewById(R.id.find_password_code)).setText(
                Store.s(server.store.first("smscodes", "phone", "13900001305"), "code"));
        ((EditText) find.findViewById(R.id.find_password_password)).setText("newpass05");
        AppHost.tap(find.findViewById(R.id.find_password_button_confirm));
        // Confirming returns to the same LoginActivity instance, which the rest of the test
        // reuses.
        assertTrue(AppHost.until(() -> AppHost.top() == login, 15000));

        ((EditText) login.findViewById(R.id.login_edit_account)).setText("13900001305");
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("newpass05");
        AppHost.tap(login.findViewById(R.id.login_button_login));
        // Logging in with the new password closes the login screen, which shows the reset took
        // effect on the server.
        assertTrue(AppHost.until(login::isFinishing, 15000));
        assertEquals(server.store.first("users", "_phone", "13900001305").get("id").getAsString(),
                UserApi.getInstance().getUser().getId());
    }

    /** A harmless mistake: registering without the SMS code shows the code warning and makes no account. */
    @Test
    public void registerWithoutCodeIsRefused() throws Exception {
        Main server = Main.start();
        MainActivity main = openLogin(null);
        AppHost.tap(AppHost.top().findViewById(R.id.login_view_register));
        AppHost.shown(RegisterActivity.class, 15000);
        RegisterActivity register = (RegisterActivity) AppHost.top();

        ((EditText) register.findViewById(R.id.register_edit_phone)).setText("13900001319");
        ((EditText) register.findViewById(R.id.register_edit_password)).setText("secret19");
        AppHost.tap(register.findViewById(R.id.register_button_register));
        // A fixed run is used instead of a wait because the checks are that nothing happens: no
        // new screen and no account.
        AppHost.run(1000);
        assertEquals(register.getString(R.string.register_code_error), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.top() == register);
        // A null record for this phone means no account was created.
        assertTrue(server.store.first("users", "_phone", "13900001319") == null);
    }
}
