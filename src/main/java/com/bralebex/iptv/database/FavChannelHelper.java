/*
 * SQLite store for favourite channels. insert copies a channel's stream fields into one row,
 * isChannelAlreadyExists and deleteFavChannel look rows up by stream id, and getFavChannelDataList
 * rebuilds Channel objects in insertion order. Each method opens the database, runs one statement
 * and closes it again, so no connection is held between calls.
 */
package com.bralebex.iptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralebex.iptv.data.bean.Channel;

import java.util.ArrayList;

/**
 * Favourite channels, in their own database file so that a full catalog sync (which empties
 * channelData.db) leaves them in place. Rows come back in the order they were added, filed under
 * the Favourites category.
 */
public class FavChannelHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "favChannel";
    private static final String DATABASE_NAME = "favChannel.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on databases already on the box.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Autoincrement key. Listing sorts on it ascending, which gives the order in which rows were
     * added.
     */
    private static final String ID = "_id";
    private static final String CHANNEL_NAME = "channel_name";
    private static final String STREAM_TYPE = "stream_type";
    private static final String STREAM_ID = "stream_id";
    private static final String TYPE_NAME = "type_name";
    private static final String STREAM_ICON_URL = "stream_icon";
    private static final String NUM = "_num";
    private static final String PARENT_ID = "parent_id";
    /**
     * Column for the channel's tvArchiveDuration value: insert writes it, and the read puts it
     * back through setTvArchiveDuration.
     */
    private static final String IS_TIMESHIFT = "is_timeshift";

    public FavChannelHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the key is text, so values such as stream id and num are stored and
        // returned as strings.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                ID + " INTEGER primary key autoincrement," +
                CHANNEL_NAME + " text," +
                STREAM_TYPE + " text," +
                STREAM_ID + " text," +
                TYPE_NAME + " text," +
                STREAM_ICON_URL + " text," +
                NUM + " text," +
                PARENT_ID + " text," +
                IS_TIMESHIFT + " text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Channel> getFavChannelDataList() {
        ArrayList<Channel> channels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // A favourite that is deleted and added again gets a new, higher _id, so it moves to the
        // end of the list.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + ID + " ASC", null);
        try {
            while (cursor.moveToNext()) {
                Channel channel = new Channel();
                // This is the local row key of this table, not the catalog's id.
                channel.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                channel.setName(cursor.getString(cursor.getColumnIndex(CHANNEL_NAME)));
                channel.setStreamType(cursor.getString(cursor.getColumnIndex(STREAM_TYPE)));
                channel.setStreamId(cursor.getString(cursor.getColumnIndex(STREAM_ID)));
                channel.setTypeName(cursor.getString(cursor.getColumnIndex(TYPE_NAME)));
                channel.setStreamIcon(cursor.getString(cursor.getColumnIndex(STREAM_ICON_URL)));
                channel.setNum(cursor.getString(cursor.getColumnIndex(NUM)));
                channel.setParentId(cursor.getString(cursor.getColumnIndex(PARENT_ID)));
                channel.setTvArchiveDuration(cursor.getString(cursor.getColumnIndex(IS_TIMESHIFT)));
                // Category id, category name and the favourite flag are not stored. Every row gets
                // the same fixed Favourites values as it is read back.
                channel.setCategoryId("1234");
                channel.setCategoryName("Favourites");
                channel.setFavorite("1");
                channels.add(channel);
            }
        } finally {
            // The cursor is closed before the database, and both are closed even if reading a row
            // throws.
            cursor.close();
            db.close();
        }
        return channels;
    }

    /**
     * True when at least one row has this stream id. The int is bound as its decimal string, so 42
     * matches a row stored as "42" but not one stored as "042".
     */
    public boolean isChannelAlreadyExists(int streamId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + STREAM_ID + " = ?",
                new String[]{String.valueOf(streamId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Has no duplicate check: inserting the same stream twice gives two rows, and deleteFavChannel
     * later removes both together.
     */
    public void insert(Channel channel) {
        ContentValues values = new ContentValues();
        values.put(CHANNEL_NAME, channel.getName());
        values.put(STREAM_TYPE, channel.getStreamType());
        values.put(STREAM_ID, channel.getStreamId());
        values.put(TYPE_NAME, channel.getTypeName());
        values.put(STREAM_ICON_URL, channel.getStreamIcon());
        values.put(NUM, channel.getNum());
        values.put(PARENT_ID, channel.getParentId());
        values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /** Matches on the stream id only. */
    public void deleteFavChannel(Channel channel) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with this stream id, whatever its other columns hold.
        db.delete(TABLE_NAME, STREAM_ID + " = ?", new String[]{channel.getStreamId()});
        db.close();
    }
}
