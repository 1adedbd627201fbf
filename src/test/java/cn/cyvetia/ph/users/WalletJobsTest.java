/*
 * Drives the wallet screens of the me tab end to end under Robolectric against the server started
 * by Main.start(), checking both what the screens show and what rows that server's store holds
 * afterwards. Each test signs in a phone number no other test here uses, keeps the user's row from
 * the store, and reaches its screen through openFromMe, which launches the app, switches to the me
 * tab and taps an entry. The recharge tests judge the outcome by the count, amounts and paid flag
 * of the user's orders. The exchange test seeds a paid order as balance and reads the user's coin
 * field after each attempt.
 */
package cn.cyvetia.ph.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import cn.cyvetia.api.TestAccounts;
import cn.cyvetia.ph.AlipayActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.wxapi.WXPayEntryActivity;
import cn.cyvetia.ph.trends.TrendJobsTest;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletJobsTest {

    /** Opens the screen an entry of the me tab leads to, from the app's start. */
    private static Activity openFromMe(int entry, Class<? extends Activity> screen) throws Exception {
        // Each call launches the main activity anew and selects the me tab; AppHost.run(500) lets
        // the tab switch settle before the entry is looked up on that same activity.
        Activity main = AppHost.launch().get();
        AppHost.tap(main.findViewById(R.id.main_activity_tabbar_mine));
        AppHost.run(500);
        AppHost.tap(main.findViewById(entry));
        // Waits up to 15 seconds for the target screen and returns it, so callers can find its
        // views directly.
        return AppHost.shown(screen, 15000);
    }

    /** Recharging by Alipay, then by WeChat Pay, makes an order each, which the pay stand-ins leave unpaid, and the answer screens say so. */
    @Test
    public void rechargesMakeOrdersThatStayUnpaid() throws Exception {
        Main server = Main.start();
        // The row is fetched by the signed-in account's id; its id field is what the user's orders
        // are later looked up by.
        JsonObject me = server.store.get("users", TestAccounts.signIn(server, "13900005101").getId());
        Activity recharge = openFromMe(R.id.mine_fragment_recharge, RechargeActivity.class);
        ((EditText) recharge.findViewById(R.id.recharge_activity_amount)).setText("30");
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_alipay));
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_pay));
        AppHost.shown(AlipayActivity.class, 15000);
        // The failure label must appear within 2 seconds of the Alipay answer screen opening,
        // meaning the order was not paid.
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains(recharge.getString(R.string.pay_failure_label)), 2000));
        // Pressing the complete menu item on the top screen closes the answer screen, so the same
        // recharge activity is back on top and can be reused for the second payment.
        shadowOf(AppHost.top()).clickMenuItem(R.id.menu_complete);
        AppHost.shown(RechargeActivity.class, 5000);

        ((EditText) recharge.findViewById(R.id.recharge_activity_amount)).setText("128");
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_weixinpay));
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_pay));
        AppHost.shown(WXPayEntryActivity.class, 15000);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains(recharge.getString(R.string.pay_failure_label)), 2000));
        // Exactly two orders are expected, one per recharge, both still with paid 0.
        List<JsonObject> orders = server.store.where("orders", "user_id", Store.s(me, "id"));
        assertEquals(2, orders.size());
        // The rows' order is not assumed, so each amount is only checked against the two that were
        // entered.
        for (JsonObject order : orders) {
            assertTrue(Arrays.asList("30", "128").contains(Store.s(order, "amount")));
            assertEquals(0, Store.n(order, "paid"));
        }
    }

    /** An amount of 0 is refused on the screen and makes no order. */
    @Test
    public void rechargeOfNothingIsRefused() throws Exception {
        Main server = Main.start();
        JsonObject me = server.store.get("users", TestAccounts.signIn(server, "13900005102").getId());
        Activity recharge = openFromMe(R.id.mine_fragment_recharge, RechargeActivity.class);
        ((EditText) recharge.findViewById(R.id.recharge_activity_amount)).setText("0");
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_weixinpay));
        AppHost.tap(recharge.findViewById(R.id.recharge_activity_pay));
        // Running the looper for 500 ms gives the screen time to raise its toast before the
        // checks.
        AppHost.run(500);
        assertEquals("请输入大于0的数", ShadowToast.getTextOfLatestToast());
        // No order row exists, so the zero amount is stopped on the screen before any order is
        // made.
        assertEquals(0, server.store.count("orders", "user_id", Store.s(me, "id")));
    }

    /** Exchanging balance for coins credits them and spends the balance; more than it is refused. */
    @Test
    public void exchangeSpendsTheBalanceAndRefusesMoreThanIt() throws Exception {
        Main server = Main.start();
        JsonObject me = server.store.get("users", TestAccounts.signIn(server, "13900005201").getId());
        JsonObject paid = new JsonObject();
        paid.addProperty("user_id", Store.s(me, "id"));
        paid.addProperty("amount", "60");
        // A paid order of 60 is what the exchange screen counts as balance, which the check for
        // "60元" confirms once loaded.
        paid.addProperty("paid", 1);
        server.store.add("orders", paid);
        Activity exchange = openFromMe(R.id.mine_fragment_exchange_coin, ExchangeActivity.class);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("60元"), 15000));
        Spinner coins = (Spinner) exchange.findViewById(R.id.exchange_activity_coin);
        // The option at index 1 turns out to cost 50: from 60 the balance shown afterwards is
        // 10.00 and the coin field reaches 500.
        coins.setSelection(1);
        AppHost.tap(exchange.findViewById(R.id.exchange_activity_do));
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        // Coins are read from the row object fetched at the start, after the exchange has been
        // confirmed by the dialog.
        assertEquals(500, Store.n(me, "coin"));
        // Pressing the dialog's negative button closes it, after which the screen shows the
        // balance that is left.
        TrendJobsTest.pressInDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("10.00元"), 15000));
        // The option at index 2 costs more than the 10 left, so the balance toast is expected and
        // coins stay at 500.
        coins.setSelection(2);
        AppHost.tap(exchange.findViewById(R.id.exchange_activity_do));
        assertTrue(AppHost.until(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(500, Store.n(me, "coin"));
    }
}
