package cn.cyvetia.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.cyvetia.config.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadApiInfoTaskTest {

    /** The first lookup finds no table and has it loaded in the background from the API server. */
    @Test
    public void firstLookupLoadsTheApiTable() throws Exception {
        Main server = Main.start();
        ApiUrls.setApiInfos(null); // another test in this JVM may have loaded it
        assertNull(ApiUrls.findApiInfo("login"));
        String url = null;
        for (int i = 0; i < 100 && url == null; i++) {
            Thread.sleep(100);
            url = ApiUrls.buildApiUrl("login");
        }
        assertEquals(server.apiUrl + "/api/login", url);
    }
}
