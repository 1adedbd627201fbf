/*
 * Exposes the two tables of DatabaseHelper through content URIs, matching each URI to either a
 * table-wide code or a single-row code. Single-row codes restrict the operation to the SQLite
 * rowid taken from the last path segment. Each insert, update and delete that does not throw
 * notifies observers. Query cursors register for notifications on the URI they were opened with,
 * so they learn of later writes. Unmatched URIs throw IllegalArgumentException from every method.
 */
package cn.cyvetia.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cn.cyvetia.entities.ImMessageEntity;
import cn.cyvetia.entities.MessageEntity;

public class InternalProvider extends ContentProvider {

    /**
     * Static, so the matcher is built once when the class loads and is shared by all provider
     * instances.
     */
    private static UriMatcher uriMatcher = null;
    static {
        // 1/3: whole table, 2/4: single row by the rowid that insert returns
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("cn.cyvetia.ph.authority.internal","message",1);
        uriMatcher.addURI("cn.cyvetia.ph.authority.internal", "message/#", 2);
        uriMatcher.addURI("cn.cyvetia.ph.authority.internal", "im_message", 3);
        uriMatcher.addURI("cn.cyvetia.ph.authority.internal", "im_message/#", 4);
    }

    /**
     * Both are set in onCreate, and every data method relies on onCreate having run first.
     */
    private DatabaseHelper dbHelper = null;
    private ContentResolver mContentResolver = null;

    @Override
    public boolean onCreate() {

        // Constructing the helper does not open the database; the file is created or opened on the
        // first getWritableDatabase or getReadableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        mContentResolver = getContext().getContentResolver();

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri newUri;
        // Only table-wide URIs accept inserts; a row URI such as message/5 falls through to the
        // default case and throws.
        switch (uriMatcher.match(uri))
        {
            case 1:
            {
                long id = db.insert(DatabaseHelper.MESSAGE_TABLE,null,contentValues);
                // db.insert returns -1 on failure, so a non-positive id becomes an SQLException.
                // For example, rowid 7 in the message table yields MessageEntity.URI_MODEL with /7
                // appended, and that row URI is both notified and returned.
                if (id > 0) {
                    newUri = ContentUris.withAppendedId(MessageEntity.URI_MODEL, id);
                    mContentResolver.notifyChange(newUri, null);
                }
                else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case 3:
            {
                long id = db.insert(DatabaseHelper.IM_MESSAGE_TABLE,null,contentValues);
                if (id > 0) {
                    newUri = ContentUris.withAppendedId(ImMessageEntity.URI_MODEL, id);
                    mContentResolver.notifyChange(newUri, null);
                }
                else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete(DatabaseHelper.MESSAGE_TABLE, selection, selectionArgs);
                break;
            // For message/5 the path segments are message and 5, so get(1) is 5. With selection
            // counts=0 the clause becomes rowid=5 AND (counts=0), and a null selection leaves just
            // rowid=5.
            case 2:
            {
                // The path's rowid is spliced into SQL unquoted and ANDed with the caller's selection,
                // which stays parenthesised so its OR clauses cannot escape the id filter.
                count = db.delete(DatabaseHelper.MESSAGE_TABLE, "rowid=" + uri.getPathSegments().get(1)
                        + (selection != null ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 3:
                count = db.delete(DatabaseHelper.IM_MESSAGE_TABLE, selection, selectionArgs);
                break;
            case 4:
            {
                count = db.delete(DatabaseHelper.IM_MESSAGE_TABLE, "rowid=" + uri.getPathSegments().get(1)
                        + (selection != null ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified with the request URI whether or not any row matched.
        mContentResolver.notifyChange(uri,null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update(DatabaseHelper.MESSAGE_TABLE, contentValues, selection, selectionArgs);
                break;
            case 2:
            {
                // Uses the same rowid scoping as delete: message/5 with selection im_type=1
                // updates only rowid 5, and only if its im_type is 1.
                count = db.update(DatabaseHelper.MESSAGE_TABLE, contentValues, "rowid=" + uri.getPathSegments().get(1)
                        + (selection != null ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            case 3:
                count = db.update(DatabaseHelper.IM_MESSAGE_TABLE, contentValues, selection, selectionArgs);
                break;
            case 4:
            {
                count = db.update(DatabaseHelper.IM_MESSAGE_TABLE, contentValues, "rowid=" + uri.getPathSegments().get(1)
                        + (selection != null ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As with delete, the notification uses the request URI and is sent even when no row
        // changed.
        mContentResolver.notifyChange(uri,null);
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
            {
                queryBuilder.setTables(DatabaseHelper.MESSAGE_TABLE);
                break;
            }
            case 2:
            {
                queryBuilder.setTables(DatabaseHelper.MESSAGE_TABLE);
                // SQLiteQueryBuilder ANDs this appended clause with the caller's selection, so a
                // row URI cannot return any other row.
                queryBuilder.appendWhere("rowid=" + uri.getPathSegments().get(1));
                break;
            }
            case 3:
            {
                queryBuilder.setTables(DatabaseHelper.IM_MESSAGE_TABLE);
                break;
            }
            case 4:
            {
                queryBuilder.setTables(DatabaseHelper.IM_MESSAGE_TABLE);
                queryBuilder.appendWhere("rowid=" + uri.getPathSegments().get(1));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Grouping and having are never used; sortOrder is passed as the order-by clause.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,sortOrder);

        // Registers the cursor for change notifications on the request URI, so a notifyChange on
        // that URI marks the cursor's content as changed.
        cursor.setNotificationUri(mContentResolver, uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Table-wide URIs get dir types and single-row URIs get item types, with one pair for each
        // table.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/message";
                break;
            case 2:
                type = "vnd.android.cursor.item/message";
                break;
            case 3:
                type = "vnd.android.cursor.dir/im_message";
                break;
            case 4:
                type = "vnd.android.cursor.item/im_message";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }
}
