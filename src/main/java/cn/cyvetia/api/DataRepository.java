/*
 * Stores chat conversation summaries through the content provider at MessageEntity.URI_MODEL, one
 * row per conversation keyed by _id and tied to an owning user through belong_id. saveMessage
 * upserts by querying the id first. The read methods map rows back into MessageEntity objects, and
 * getUnreadCount sums the counts column. Every provider call swallows its exceptions, so a failure
 * shows up as a skipped write, null, an empty list or zero, never as a thrown error. clearCache
 * works on files instead of provider rows.
 */
package cn.cyvetia.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.MessageEntity;

import com.mivolia.base.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据仓库
 */
public class DataRepository {
    private static DataRepository sInstance = null;
    private ContentResolver mContentResolver = null;
    /**
     * The resolver is taken once from the StoragePaths context on the first getInstance call and
     * reused for every query.
     */
    private DataRepository(){
        mContentResolver = StoragePaths.getContext().getContentResolver();
    }
    public static synchronized DataRepository getInstance(){
        if (sInstance == null){
            sInstance = new DataRepository();
        }
        return sInstance;
    }

    /**
     * Skips a null entity or a null id. String fields are stored as "" in place of null, so
     * reading a saved row gives "" where the entity had null. If the query returns null, getCount
     * throws, the catch absorbs it and nothing is written.
     */
    public void saveMessage(MessageEntity msgEntity)  {
        if (msgEntity != null && msgEntity.getId() != null) {
            Cursor cursor = null;
            try {
                String selection = "_id=?";
                String[] args = {msgEntity.getId()};
                cursor = mContentResolver.query(MessageEntity.URI_MODEL, null, selection, args, null);
                ContentValues values = new ContentValues();
                values.put("belong_id", emptyIfNull(msgEntity.getBelong_id()));
                values.put("im_id", emptyIfNull(msgEntity.getIm_id()));
                values.put("im_type", msgEntity.getIm_type());
                values.put("nickname", emptyIfNull(msgEntity.getNickname()));
                values.put("logo_url", emptyIfNull(msgEntity.getLogo_url()));
                values.put("last_nickname", emptyIfNull(msgEntity.getLast_nickname()));
                values.put("last_message", emptyIfNull(msgEntity.getLast_message()));
                values.put("last_time", emptyIfNull(msgEntity.getLast_time()));
                values.put("counts", msgEntity.getCounts());
                // For example, the first save of id "a" finds 0 rows and inserts with _id "a". A
                // later save finds 1 row and updates it, so counts is overwritten with the
                // entity's value, not added to it.
                if (cursor.getCount() == 0) { // 插入操作
                    values.put("_id", emptyIfNull(msgEntity.getId()));
                    mContentResolver.insert(MessageEntity.URI_MODEL, values);
                } else { // 更新操作
                    // _id is not in values here, so an update never changes the key; the row is
                    // matched by the selection alone.
                    mContentResolver.update(MessageEntity.URI_MODEL, values, selection, args);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 清除未读数量
     * @param id 聊天记录id
     */
    public void clearUnread(String id) {
        // A null or empty id does nothing. Setting counts to 0 on that one row lowers
        // getUnreadCount for its owner by the row's previous count.
        if (!TextUtils.isEmpty(id)) {
            try {
                ContentValues values = new ContentValues();
                values.put("counts", 0);
                mContentResolver.update(MessageEntity.URI_MODEL, values, "_id=?", new String[]{id});
            } catch (Exception e) {
            }
        }
    }

    private String emptyIfNull(String value) {
        return value == null? "" : value;
    }

    /**
     * Returns null for a null id, a missing row, or any error, including a column absent from the
     * provider. Only the first matching row is read.
     */
    public MessageEntity getMessage(String id) {
        MessageEntity msg = null;
        if (id != null) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(MessageEntity.URI_MODEL, null, "_id=?", new String[]{id}, null);
                if (cursor.getCount() != 0){
                    cursor.moveToFirst();
                    msg = new MessageEntity();
                    msg.setId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                    msg.setBelong_id(cursor.getString(cursor.getColumnIndexOrThrow("belong_id")));
                    msg.setIm_id(cursor.getString(cursor.getColumnIndexOrThrow("im_id")));
                    msg.setIm_type(cursor.getInt(cursor.getColumnIndexOrThrow("im_type")));
                    msg.setNickname(cursor.getString((cursor.getColumnIndexOrThrow("nickname"))));
                    msg.setLogo_url(cursor.getString(cursor.getColumnIndexOrThrow("logo_url")));
                    msg.setLast_nickname(cursor.getString(cursor.getColumnIndexOrThrow("last_nickname")));
                    msg.setLast_message(cursor.getString(cursor.getColumnIndexOrThrow("last_message")));
                    msg.setLast_time(cursor.getString(cursor.getColumnIndexOrThrow("last_time")));
                    msg.setCounts(cursor.getInt(cursor.getColumnIndexOrThrow("counts")));
                }
            }catch (Exception ignored){
                // Any partly filled entity is dropped, so callers get either a complete entity or
                // null.
                msg = null;
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return msg;
    }

    public void deleteMessage(String id) {
        if (id != null) {
            try {
                mContentResolver.delete(MessageEntity.URI_MODEL, "_id=?", new String[]{id});
            } catch (Exception e) {
            }
        }
    }

    /**
     * projection is passed straight to the provider, and null asks for all columns. If it leaves
     * out any of the ten columns looked up below, getColumnIndexOrThrow throws and the result is
     * empty. Rows are limited to the current user's id, or "" when that id is null, and sorted by
     * last_time descending.
     */
    public List<MessageEntity> getMessages(String... projection) {
        List<MessageEntity> messageEntities = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(MessageEntity.URI_MODEL, projection, "belong_id=?",
                    new String[]{UserApi.getInstance().getUser().getId() != null ? UserApi.getInstance().getUser().getId() : ""},
                    "last_time desc");
            // Column indices are resolved once before the loop, not on every row.
            int _id = cursor.getColumnIndexOrThrow("_id");
            int belong_id = cursor.getColumnIndexOrThrow("belong_id");
            int im_id = cursor.getColumnIndexOrThrow("im_id");
            int im_type = cursor.getColumnIndexOrThrow("im_type");
            int nickname = cursor.getColumnIndexOrThrow("nickname");
            int logo_url = cursor.getColumnIndexOrThrow("logo_url");
            int last_nickname = cursor.getColumnIndexOrThrow("last_nickname");
            int last_message = cursor.getColumnIndexOrThrow("last_message");
            int last_time = cursor.getColumnIndexOrThrow("last_time");
            int counts = cursor.getColumnIndexOrThrow("counts");
            while (cursor.moveToNext()){
                MessageEntity message = new MessageEntity();
                message.setId(cursor.getString(_id));
                message.setBelong_id(cursor.getString(belong_id));
                message.setIm_id(cursor.getString(im_id));
                message.setIm_type(cursor.getInt(im_type));
                message.setNickname(cursor.getString(nickname));
                message.setLogo_url(cursor.getString(logo_url));
                message.setLast_nickname(cursor.getString(last_nickname));
                message.setLast_message(cursor.getString(last_message));
                message.setLast_time(cursor.getString(last_time));
                message.setCounts(cursor.getInt(counts));
                messageEntities.add(message);
            }

        } catch (Exception e) {
            // Clears rows already added before a mid-iteration failure, so callers never get a
            // partial list.
            messageEntities.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageEntities;
    }

    /**
     * 未读数量
     * @param belong_id 所属用户id
     * @return 数量
     */
    public long getUnreadCount(String belong_id) {
        long sums = 0;
        Cursor cursor = null;
        if (belong_id != null) {
            try {
                // The aggregate is aliased as sums so it can be read back by name. A null
                // belong_id or any error leaves the result at 0.
                cursor = mContentResolver.query(MessageEntity.URI_MODEL, new String[]{"sum(counts) as sums"}, "belong_id=?", new String[]{belong_id}, null);
                cursor.moveToNext();
                sums = cursor.getLong(cursor.getColumnIndexOrThrow("sums"));
            }catch (Exception ignored){
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sums;
    }

    /**
     * Deletes the whole files directory from StoragePaths; the conversation rows held by the
     * provider are left alone.
     */
    public void clearCache() {
        FileUtils.deleteDirectoryPath(StoragePaths.getFilesDir());
    }
}
