/*
 * Stores a manual channel order as SQLite rows, one per (bouquet, stream) pair with an integer
 * position, and reads it back all at once. loadAll returns every bouquet's order grouped by parent
 * id, and replaceBouquet swaps one bouquet's rows inside a transaction. Each call opens the
 * database and closes it again before returning, so no connection is held between calls.
 */
package com.bralebex.iptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-bouquet manual channel order.
 *
 * <pre>parent_id  stream_id  position</pre>
 */
public class ChannelUserOrderHelper extends SQLiteOpenHelper {

    private static final String TAG = "ChannelUserOrderHelper";

    public static final String DATABASE_NAME = "channelUserOrder.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "channelUserOrder";
    private static final String PARENT_ID = "parent_id";
    private static final String STREAM_ID = "stream_id";
    private static final String POSITION = "position";

    public ChannelUserOrderHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key gives a stream at most one position per bouquet, while the
        // same stream may still appear in several bouquets.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + PARENT_ID + " TEXT NOT NULL,"
                + STREAM_ID + " TEXT NOT NULL,"
                + POSITION + " INTEGER NOT NULL,"
                + "PRIMARY KEY (" + PARENT_ID + ", " + STREAM_ID + ")"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //ignore
    }

    /**
     * @return parent_id -> (stream_id -> position). Iteration is by position,
     * so callers can walk the map and get the saved order for free.
     */
    public Map<String, Map<String, Integer>> loadAll() {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Sorting by parent and then position delivers each bouquet's rows in ascending
            // position, and the LinkedHashMap buckets keep that insertion order.
            cursor = db.query(TABLE_NAME, new String[]{PARENT_ID, STREAM_ID, POSITION},
                    null, null, null, null,
                    PARENT_ID + " ASC, " + POSITION + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String parent = cursor.getString(0);
                Map<String, Integer> bucket = result.get(parent);
                if (bucket == null) {
                    bucket = new LinkedHashMap<>();
                    result.put(parent, bucket);
                }
                bucket.put(cursor.getString(1), cursor.getInt(2));
            }
        } catch (Exception e) {
            // On a failure the rows read before it are kept, so the result can be partial or empty
            // but is never null.
            Log.e(TAG, "loadAll", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Atomically rewrite one bouquet's order.
     */
    public void replaceBouquet(String parentId, Map<String, Integer> streamPositions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first drops streams that are missing from the new map, and an empty map
            // clears the bouquet's order. If any step throws, setTransactionSuccessful is skipped
            // and endTransaction rolls the delete back, so the previous order survives.
            db.delete(TABLE_NAME, PARENT_ID + "=?", new String[]{parentId});
            for (Map.Entry<String, Integer> entry : streamPositions.entrySet()) {
                ContentValues row = new ContentValues();
                row.put(PARENT_ID, parentId);
                row.put(STREAM_ID, entry.getKey());
                row.put(POSITION, entry.getValue());
                db.insert(TABLE_NAME, null, row);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "replaceBouquet", e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
