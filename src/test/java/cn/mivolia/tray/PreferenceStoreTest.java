/*
 * Checks PreferenceStore's version hooks. A Store subclass records each onCreate and onUpgrade
 * call in a static list. Opening the same named store at versions 1, 1, 3 and 3 must create it
 * once and upgrade once from the saved version, keeping the value written before the upgrade.
 */
package cn.mivolia.tray;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {

    private static class Store extends PreferenceStore {
        /**
         * Static so the hooks from all four instances collect in one list for the final check.
         */
        static final List<String> hooks = new ArrayList<>();

        Store(int version) {
            // Every instance uses the name store_test, so all of them open the same stored data.
            super(RuntimeEnvironment.getApplication(), "store_test", version);
        }

        @Override
        protected void onCreate(int initialVersion) {
            hooks.add("create " + initialVersion);
        }

        @Override
        protected void onUpgrade(int oldVersion, int newVersion) {
            hooks.add("upgrade " + oldVersion + "->" + newVersion);
        }
    }

    @Test
    public void createsOnceThenUpgradesFromTheSavedVersionKeepingValues() {
        // Trace: the first open creates at 1 and writes id, the second open at 1 fires nothing,
        // the third moves 1 to 3, and the fourth at 3 fires nothing.
        new Store(1).put("id", "u1");
        new Store(1);
        Store upgraded = new Store(3);
        new Store(3);
        assertEquals("[create 1, upgrade 1->3]", Store.hooks.toString());
        // The value written at version 1 is still readable after the upgrade to 3.
        assertEquals("u1", upgraded.getString("id", null));
    }
}
