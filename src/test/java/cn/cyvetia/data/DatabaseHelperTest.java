package cn.cyvetia.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The conversation and chat message tables that the inbox and chat screens read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    @Test
    public void tablesFillTheirDefaultsAndListMessagesNewestFirst() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues conversation = new ContentValues();
        conversation.put("_id", "u1_u2");
        db.insertOrThrow(DatabaseHelper.MESSAGE_TABLE, null, conversation);
        try (Cursor c = db.query(DatabaseHelper.MESSAGE_TABLE, new String[] {"counts", "last_message"}, null, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
            assertEquals("", c.getString(1));
        }
        for (String[] row : new String[][] {{"a", "2026-01-01 10:00:00"}, {"b", "2026-01-02 09:00:00"}}) {
            ContentValues message = new ContentValues();
            message.put("_id", row[0]);
            message.put("id", row[0]);
            message.put("send_time", row[1]);
            db.insertOrThrow(DatabaseHelper.IM_MESSAGE_TABLE, null, message);
        }
        try (Cursor c = db.query(DatabaseHelper.IM_MESSAGE_TABLE, new String[] {"id", "send_status"}, null, null, null, null, "send_time desc, id desc")) {
            c.moveToFirst();
            assertEquals("b", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
    }
}
