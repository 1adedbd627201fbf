/*
 * UI tests drive the bind-account, settings and login screens through AppHost against a locally
 * started server. They check both what the views show and what the server's store holds for the
 * user's row. Each tap is followed by AppHost.until, which polls a condition up to a timeout
 * because the app's loading and saving finish asynchronously. The system property
 * "stub.sharesdk.account" supplies the account that ShareSDK authorisation reports. It is cleared
 * in a finally block so later steps and tests do not inherit it.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.ph.users.MeJobsTest;
import cn.cyvetia.ph.users.SetEmailActivity;
import cn.cyvetia.ph.users.SetPhoneActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.google.gson.JsonObject;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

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
public class AccountJobsTest {

    /** The label shows and the bind screen's pull-down header has closed again, as a person sees it. */
    private static boolean shows(int id, int label) {
        // The label alone is not enough. It also requires the pull-down refresh to be over and its
        // content back at the padding top, so a check made mid-refresh does not pass early.
        TextView view = (TextView) AppHost.top().findViewById(id);
        PtrFrameLayout refresh = (PtrFrameLayout) AppHost.top().findViewById(R.id.bind_account_container);
        return view.getText().toString().equals(view.getContext().getString(label)) && !refresh.isRefreshing()
                && refresh.getContentView().getTop() == refresh.getPaddingTop();
    }

    /** The bind account screen binds and unbinds QQ, email and phone, and shows what is bound. */
    @Test
    public void bindAndUnbindAccounts() throws Exception {
        Main server = Main.start();
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001307");
        // The later checks read this same JsonObject after each action, so they rely on the store
        // changing the row in place.
        JsonObject row = server.store.first("users", "_phone", "13900001307");
        AppHost.tap(main.findViewById(R.id.mine_fragment_bind_account));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof BindAccountActivity
                && AppHost.top().findViewById(R.id.bind_account_scroll_content).getVisibility() == View.VISIBLE, 15000));
        BindAccountActivity bind = (BindAccountActivity) AppHost.top();
        // the screen loads what is bound when it opens and when it is pulled down (as after a set screen closes)
        PtrFrameLayout refresh = (PtrFrameLayout) bind.findViewById(R.id.bind_account_container);
        // The account was made with this phone, so phone starts bound (its button offers unbind)
        // and QQ starts unbound.
        assertTrue(AppHost.until(() -> shows(R.id.bind_account_phone_bind, R.string.unbind_account_label), 15000));
        assertTrue(shows(R.id.bind_account_qq_bind, R.string.bind_account_label));

        // The account named here is what the binding stores; it appears below as the row's _tp1.
        System.setProperty("stub.sharesdk.account", "qq-open-1307");
        try {
            AppHost.tap(bind.findViewById(R.id.bind_account_qq_bind));
            assertTrue(AppHost.until(() -> shows(R.id.bind_account_qq_bind, R.string.unbind_account_label), 15000));
        } finally {
            System.clearProperty("stub.sharesdk.account");
        }
        assertEquals("qq-open-1307", Store.s(row, "_tp1"));
        // Tapping a bound QQ button unbinds it, and the server then drops _tp1 from the row.
        AppHost.tap(bind.findViewById(R.id.bind_account_qq_bind));
        assertTrue(AppHost.until(() -> shows(R.id.bind_account_qq_bind, R.string.bind_account_label), 15000));
        assertFalse(row.has("_tp1"));

        AppHost.tap(bind.findViewById(R.id.bind_account_email_bind));
        AppHost.shown(SetEmailActivity.class, 15000);
        ((EditText) AppHost.top().findViewById(R.id.set_email_edit_email)).setText("u1307@mail.example");
        AppHost.tap(AppHost.top().findViewById(R.id.set_email_button_save));
        assertTrue(AppHost.until(() -> AppHost.top() == bind, 15000));
        // Coming back from the set screen does not reload by itself, so the test pulls down to
        // make the screen fetch the new email.
        refresh.autoRefresh();
        assertTrue(AppHost.until(() -> shows(R.id.bind_account_email_bind, R.string.unbind_account_label), 15000));
        assertEquals("u1307@mail.example", Store.s(row, "_email"));

        // Phone is bound, so this tap unbinds it. The next tap on the now unbound button opens
        // SetPhoneActivity.
        AppHost.tap(bind.findViewById(R.id.bind_account_phone_bind));
        assertTrue(AppHost.until(() -> shows(R.id.bind_account_phone_bind, R.string.bind_account_label), 15000));
        assertFalse(row.has("_phone"));
        AppHost.tap(bind.findViewById(R.id.bind_account_phone_bind));
        AppHost.shown(SetPhoneActivity.class, 15000);
        SetPhoneActivity phone = (SetPhoneActivity) AppHost.top();
        // typed a digit at a time: a partial number turns the code button off until the whole one is checked
        ((EditText) phone.findViewById(R.id.set_phone_edit_phone)).setText("1390000131");
        // Ten digits are a partial number, so the code button stays off.
        assertFalse(phone.findViewById(R.id.set_phone_button_code).isEnabled());
        ((EditText) phone.findViewById(R.id.set_phone_edit_phone)).setText("13900001317");
        // With all eleven digits the button turns on once the number has been checked, which
        // happens asynchronously.
        assertTrue(AppHost.until(() -> phone.findViewById(R.id.set_phone_button_code).isEnabled(), 15000));
        AppHost.tap(phone.findViewById(R.id.set_phone_button_code));
        // Waits until the server has recorded an SMS code for the new number, then types that code
        // in.
        assertTrue(AppHost.until(() -> server.store.first("smscodes", "phone", "13900001317") != null, 15000));
        ((EditText) phone.findViewById(R.id.set_phone_edit_code)).setText(
                Store.s(server.store.first("smscodes", "phone", "13900001317"), "code"));
        AppHost.tap(phone.findViewById(R.id.set_phone_button_save));
        assertTrue(AppHost.until(() -> AppHost.top() == bind, 15000));
        refresh.autoRefresh();
        assertTrue(AppHost.until(() -> shows(R.id.bind_account_phone_bind, R.string.unbind_account_label), 15000));
        // The row's _phone now holds the new number, not the one the account was made with.
        assertEquals("13900001317", Store.s(row, "_phone"));
    }

    /** A verified user logs out from settings: cookies, QQ authorisation and the user are cleared; the me tab says not logged in, with no verified mark. */
    @Test
    public void logOutFromSettings() throws Exception {
        Main server = Main.start();
        // signIn stores the user in the app before launch, so the me tab opens logged in.
        TestAccounts.signIn(server, "13900001308");
        // v set to 1 marks the user verified, so the header's verified mark shows.
        server.store.first("users", "_phone", "13900001308").addProperty("v", 1);
        MainActivity main = (MainActivity) AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        assertTrue(AppHost.until(() -> main.findViewById(R.id.mine_fragment_header_v).isShown(), 15000));
        // QQ is authorised first so the test can check that logout clears it.
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        System.setProperty("stub.sharesdk.account", "qq-open-1308");
        try {
            qq.showUser(null);
            assertTrue(AppHost.until(qq::isValid, 15000));
        } finally {
            System.clearProperty("stub.sharesdk.account");
        }
        // Preconditions: cookies are held and the not-logged-in header is hidden before logout.
        assertFalse(CookieStore.getInstance().getCookies().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.mine_fragment_header_not_login).getVisibility());

        AppHost.tap(main.findViewById(R.id.mine_fragment_setting));
        AppHost.shown(SettingActivity.class, 15000);
        AppHost.tap(AppHost.top().findViewById(R.id.setting_activity_logout));
        // Logout returns to the main activity, and the checks below show the user, cookies and QQ
        // authorisation all cleared.
        assertTrue(AppHost.until(() -> AppHost.top() == main, 15000));
        assertFalse(UserApi.getInstance().isLoggedIn());
        assertTrue(CookieStore.getInstance().getCookies().isEmpty());
        assertFalse(qq.isValid());
        assertTrue(AppHost.until(() -> main.findViewById(R.id.mine_fragment_header_not_login).isShown(), 15000));
        assertFalse(main.findViewById(R.id.mine_fragment_header_v).isShown());
    }

    /** When the chat server says the session is no longer valid, the user is cleared and login opens. */
    @Test
    public void chatServerEndsTheSession() throws Exception {
        Main server = Main.start();
        // Only signUp is used here, so the app holds no saved user and the login goes through the
        // screen.
        TestAccounts.signUp(server, "13900001309", "secret09");
        final AtomicInteger status = new AtomicInteger();
        // openLogin is given status, which the wait below expects to become 1 once login succeeds.
        LoginJobsTest.openLogin(status);
        Activity login = AppHost.top();
        ((EditText) login.findViewById(R.id.login_edit_account)).setText("13900001309");
        ((EditText) login.findViewById(R.id.login_edit_password)).setText("secret09");
        AppHost.tap(login.findViewById(R.id.login_button_login));
        // the login screen closes (the me tab then asks this user, who has no username, for one)
        assertTrue(AppHost.until(() -> login.isFinishing() && status.get() == 1, 10000));

        // Ends the server's sessions for the user the app now holds, by id.
        server.endSessions(UserApi.getInstance().getUser().getId());
        // A second LoginActivity, not the first one that finished, shows that the ended session
        // reopened login.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof LoginActivity && AppHost.top() != login, 10000));
        assertFalse(UserApi.getInstance().isLoggedIn());
    }
}
