package cn.cyvetia.ph.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CourseJobsTest {

    private static Main signedIn(String phone) throws Exception {
        Main server = Main.start();
        UserApi.getInstance().saveUser(new Gson().fromJson(TestAccounts.signUp(server, phone, "secret17"),
                UserEntity.class));
        server.store.first("users", "_phone", phone).addProperty("username", "u" + phone);
        return server;
    }

    /** Job 29: the first tab lists the courses the signed-in user learns. */
    @Test
    public void firstTabListsMyLearningCourses() throws Exception {
        Main server = signedIn("13917000029");
        JsonObject learner = new JsonObject();
        learner.addProperty("user_id", server.store.first("users", "_phone", "13917000029").get("id").getAsString());
        learner.addProperty("course_id", "2");
        server.store.add("learners", learner);

        MainActivity main = (MainActivity) AppHost.launch().get();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts().contains("办公室拉伸十分钟"), 5000));
        assertTrue(!AppHost.visibleTexts().contains("零基础跑步入门"));
    }
}
