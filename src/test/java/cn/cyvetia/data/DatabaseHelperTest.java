/*
 * Robolectric tests check the tables DatabaseHelper creates and the row URIs InternalProvider
 * hands out. The first test writes straight to the SQLiteDatabase and checks column defaults and
 * the newest-first order. The second goes through a ContentResolver, with InternalProvider
 * registered under the authority of ImMessageEntity.URI_MODEL.
 */
package cn.cyvetia.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.cyvetia.entities.ImMessageEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The conversation and chat message tables that the inbox and chat screens read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    @Test
    public void tablesFillTheirDefaultsAndListMessagesNewestFirst() {
        // A new helper on the test application creates its tables when the writable database is
        // first opened.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues conversation = new ContentValues();
        // Only _id is given, so the counts and last_message read below (0 and "") come from the
        // columns' defaults.
        conversation.put("_id", "u1_u2");
        db.insertOrThrow(DatabaseHelper.MESSAGE_TABLE, null, conversation);
        try (Cursor c = db.query(DatabaseHelper.MESSAGE_TABLE, new String[] {"counts", "last_message"}, null, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
            assertEquals("", c.getString(1));
        }
        // Row b is sent a day after row a. With "send_time desc, id desc", b comes first, and id
        // desc only breaks ties between equal times.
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
            // send_status was never inserted, so this 1 is the column default.
            assertEquals(1, c.getInt(1));
        }
    }

    /** A chat message row is read, changed and deleted through the URI that the provider's insert returns. */
    @Test
    public void insertedRowIsReachedThroughTheUriItsInsertReturns() {
        // Registering the provider under the model URI's authority makes the resolver route
        // URI_MODEL and its row URIs to it.
        Robolectric.setupContentProvider(InternalProvider.class, ImMessageEntity.URI_MODEL.getAuthority());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues message = new ContentValues();
        message.put("_id", "m1");
        message.put("id", "m1");
        message.put("send_time", "2026-01-01 10:00:00");
        // The returned URI names the one inserted row, so the query, update and delete through it
        // each touch exactly one row.
        Uri row = resolver.insert(ImMessageEntity.URI_MODEL, message);
        try (Cursor c = resolver.query(row, new String[] {"id"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues sent = new ContentValues();
        sent.put("send_status", 2);
        assertEquals(1, resolver.update(row, sent, null, null));
        assertEquals(1, resolver.delete(row, null, null));
    }
}
