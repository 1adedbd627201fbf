/*
 * Creates the local SQLite schema on first open: a message table, an im_message table, and a
 * descending index on im_message by send time, then id. With version 1 and an empty onUpgrade, an
 * existing database file keeps the schema it was created with.
 */
package cn.cyvetia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema for cyvetia_ph.db; the table name constants are shared with InternalProvider.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cyvetia_ph.db";
    /**
     * onCreate runs only when the database file does not exist, so any schema change needs this
     * number raised and matching steps in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String MESSAGE_TABLE = "message";
    public static final String IM_MESSAGE_TABLE = "im_message";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every column except _id is not null and has a default, so inserts may omit any of them.
        // _id is a text key, and SQLite still keeps a separate integer rowid, which
        // InternalProvider addresses.
        String message = "create table " + MESSAGE_TABLE + " ("
                + "_id varchar(72) primary key,"
                + "belong_id varchar(32) default '' not null,"
                + "im_id varchar(32) default '' not null,"
                + "im_type integer default 0 not null,"
                + "nickname nvarchar(72) default '' not null,"
                + "logo_url nvarchar(255) default '' not null,"
                + "last_nickname nvarchar(72) default '' not null,"
                + "last_message nvarchar(2000) default '' not null,"
                + "last_time varchar(19) default '' not null,"
                + "counts integer default 0 not null)";

        sqLiteDatabase.execSQL(message);

        String im_message = "create table " + IM_MESSAGE_TABLE + " ("
                + "_id varchar(32) primary key,"
                + "id varchar(32) default '' not null,"
                + "msg_type integer default 0 not null,"
                + "send_id varchar(32) default '' not null,"
                + "receive_id varchar(32) default '' not null,"
                + "send_time varchar(19) default '' not null,"
                + "content nvarchar(2000) default '' not null,"
                + "im_type integer default 0 not null,"
                + "send_status integer default 1 not null,"
                + "send_logo varchar(32) default '' not null,"
                + "receive_logo varchar(255) default '' not null)";

        sqLiteDatabase.execSQL(im_message);

        // Matches ordering by send_time desc, id desc, so newest-first message lists can read the
        // index instead of sorting.
        String im_msg_idx1 = "create index im_message_send_time_id_idx on " + IM_MESSAGE_TABLE + " (send_time desc,id desc)";
        sqLiteDatabase.execSQL(im_msg_idx1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
