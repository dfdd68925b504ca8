/*
 * Stores IPTV channels in one SQLite table, where a stream can have one row per category (parent
 * id), and maps rows to and from Channel objects. Most public methods open the database from the
 * helper, run their query or write, and close it. Batch inserts and upserts run inside one
 * transaction and pass it to private per-row helpers. Removal is either a soft delete that sets
 * the deleted flag, or a hard delete by row id, stream, category or the whole table. Upserts keep
 * a row's stored bouquet order unless the incoming order came from the API, then copy name, icon
 * and timeshift to every row of the stream.
 */
package com.bralebex.iptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.util.ChannelTimeshiftUtil;

import java.util.ArrayList;
import java.util.List;

public class ChannelHelper extends SQLiteOpenHelper {

    private static final String TAG = "ChannelHelper";

    private static final String TABLE_NAME = "channelData";
    private static final String DATABASE_NAME = "channelData.db";
    /**
     * Raising this runs onUpgrade on existing installs: versions below 2 are rebuilt and versions
     * below 3 get the bouquet-order column added.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String CHANNEL_NAME = "channel_name";
    private static final String STREAM_TYPE = "stream_type";
    private static final String STREAM_ID = "stream_id";
    private static final String TYPE_NAME = "type_name";
    private static final String STREAM_ICON_URL = "stream_icon";
    /**
     * Declared INTEGER but read back with getString, so a stored 12 comes back as the text "12".
     */
    private static final String NUM = "_num";

    private static final String PARENT_ID = "parent_id";
    /**
     * Holds the channel's archive duration text, stored as given by some writers and normalized
     * through ChannelTimeshiftUtil in the upsert path.
     */
    private static final String IS_TIMESHIFT = "is_timeshift";
    private static final String IS_DELETED = "is_deleted";
    /**
     * Text column; updateFavoritesChannel writes "1" or "0", and reading a NULL gives "-".
     */
    private static final String IS_FAVOURITE = "is_fav";
    private static final String ID = "_id";
    /**
     * Per-category sort key used by getChannelsByParentId; rows written by replace leave it NULL.
     */
    private static final String BOUQUET_ORDER = "_bouquet_order";

    /**
     * Uses the caller's file name and version, and onUpgrade still applies its version checks to
     * whatever version is passed.
     */
    public ChannelHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ChannelHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Column order here fixes the positions 0, 3 and 5 that the log calls read (_id, channel
        // name, stream id). On a table upgraded with ALTER, the bouquet-order column is appended
        // last instead, which leaves those three positions unchanged.
        String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                ID + " INTEGER primary key autoincrement," +
                CATEGORY_ID + " INTEGER," +
                CATEGORY_NAME + " text," +
                CHANNEL_NAME + " text," +
                STREAM_TYPE + " text," +
                STREAM_ID + " text," +
                TYPE_NAME + " text," +
                STREAM_ICON_URL + " text," +
                NUM + " INTEGER," +
                BOUQUET_ORDER + " INTEGER," +
                PARENT_ID + " text," +
                IS_TIMESHIFT + " text," +
                IS_DELETED + " INTEGER," +
                IS_FAVOURITE + " text);";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // From version 2 only the ALTER runs. From version 1 the ALTER runs first and the table is
        // then dropped and recreated with the full schema, so any ALTER result is discarded. A
        // failed ALTER, such as one for a column that already exists, is logged and does not stop
        // the upgrade.
        if (oldVersion < 3) {
            try {
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BOUQUET_ORDER + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.w(TAG, "onUpgrade add bouquet_order", e);
            }
        }
        if (oldVersion < 2) {
            // Dropping discards every stored row for installs below version 2.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

    /**
     * Deletes every row but keeps the table and schema; same effect as deleteAllChannels.
     */
    public void refresh() {
        Log.i(TAG, "refresh the table.");
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        dbWrite.delete(TABLE_NAME, null, null);
        dbWrite.close();
    }

    public void insert(List<Channel> channels) {
        // Null or empty input returns before the database is opened.
        if (channels == null || channels.isEmpty()) return;
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        // All rows go in as one transaction: if any insert throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back the whole batch and the exception reaches the caller.
        dbWrite.beginTransaction();
        try {
            for (Channel ch : channels) insert(dbWrite, ch);
            dbWrite.setTransactionSuccessful();
        } finally {
            dbWrite.endTransaction();
            dbWrite.close();
        }
    }

    /**
     * Single-row insert without a transaction; the stored bouquet order is the channel's value as
     * given.
     */
    public void insert(Channel channel){
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        insert(dbWrite, channel);
        dbWrite.close();
    }


    /**
     * Returns the _id of the first row whose stream id matches, or -1 when none does. A stream
     * stored in several categories has several rows, and with no ORDER BY which one comes first is
     * not fixed.
     */
    public int getChannelId(Channel channel){
        Log.e(TAG, "DB: STREAM_ID: " +  channel.getStreamId());
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                null,STREAM_ID + "= ?",
                new String[]{String.valueOf(channel.getStreamId())},
                null, null, null);

        int rowId = -1;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                Log.e(TAG, "ID: " + cursor.getInt(0) + " <==> Name: " + cursor.getString(3) +
                        " <==> STREAM_ID: " + cursor.getString(5));
                // Reads the returned id by column name, not by position 0.
                rowId = cursor.getInt(cursor.getColumnIndex(ID));
            }
        }
        catch (Exception e){
          e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        Log.e(TAG, "DB: rowId: " + rowId);
        return rowId;
    }

    /**
     * Overwrites every column but bouquet order on the row with this _id, clears the deleted flag
     * and stores the archive duration as given, not normalized; a rowId of -1 matches nothing and
     * logs result 0.
     */
    public void updateChannel(int rowId , Channel channel){
        Log.e(TAG, "updateChannel: rowId: " + rowId);

        SQLiteDatabase dbWrite = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_NAME, channel.getCategoryName());
            values.put(CATEGORY_ID, channel.getCategoryId());
            values.put(CHANNEL_NAME, channel.getName());
            values.put(STREAM_TYPE, channel.getStreamType());
            values.put(TYPE_NAME, channel.getTypeName());
            values.put(STREAM_ICON_URL, channel.getStreamIcon());
            values.put(NUM, channel.getNum());
            values.put(STREAM_ID, channel.getStreamId());
            values.put(PARENT_ID, channel.getParentId());
            values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
            values.put(IS_DELETED, 0);
            values.put(IS_FAVOURITE, channel.getFavorite());
            try {
                int result = dbWrite.update(TABLE_NAME, values, ID + " = ?",
                        new String[]{String.valueOf(rowId)});
                Log.e(TAG, "Result: " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbWrite.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hard delete of one row by _id; the int is concatenated as plain digits, so no argument
     * binding is used.
     */
    public void deleteChannelFromDBByID(int id){
        String rowId = String.valueOf(id);
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + ID + "=" + rowId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query);
        db.close();
    }

    /**
     * Only logs id, name and stream id of every row and returns nothing.
     */
    public void getChannelIndexIdFromDB(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                  Log.e(TAG, "ID: " + cursor.getInt(0) + " <==> Name: " + cursor.getString(3) +
                          " <==> STREAM_ID: " + cursor.getString(5));
                } while (cursor.moveToNext());
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
    }

    public ArrayList<Channel> getAvailableChannelDataList(boolean includeDeleted){
        Log.e(TAG, "getCategoryDataList: ");
        // With false, rows whose flag is NULL are left out as well, since NULL=0 is not true in
        // SQL; there is no ORDER BY, so row order follows SQLite.
        String selectQuery = includeDeleted
                ? "select * from " + TABLE_NAME
                : "select * from " + TABLE_NAME + " WHERE " + IS_DELETED + "=0";
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Channel> channelsList = new ArrayList<Channel>();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try{
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Channel channel = getChannelFromCursor(cursor);
                    channelsList.add(channel);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return channelsList;
    }

    public ArrayList<Channel> getChannelsByParentId(String parentId){
        SQLiteDatabase db = this.getReadableDatabase();
        // Soft-deleted rows are included. SQLite sorts NULL before any number in ASC order, so a
        // row with NULL bouquet order comes before rows with order 0, even though
        // getChannelFromCursor reports both as 0. _id then breaks ties in insertion order.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + PARENT_ID + " =? ORDER BY _bouquet_order ASC, _id ASC";
        ArrayList<Channel> channelsList = new ArrayList<Channel>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parentId)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Channel channel = getChannelFromCursor(cursor);
                    channelsList.add(channel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return channelsList;
    }

    /**
     * The favourite state is written only to the stream's "All Channels" row; see
     * updateFavoritesChannel.
     */
    public void addToFav(Channel channel, boolean isFav){
        Log.e(TAG, "addToFav: " + isFav);
        updateFavoritesChannel(String.valueOf(channel.getStreamId()), channel, isFav);
    }


    /**
     * No column but _id is unique and _id is not supplied, so replace always adds a new row. The
     * bouquet order is left NULL, which getChannelFromCursor reads as 0.
     */
    private void replace(SQLiteDatabase database, Channel channel){
        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, channel.getCategoryName());
        values.put(CATEGORY_ID, channel.getCategoryId());
        values.put(CHANNEL_NAME, channel.getName());
        values.put(STREAM_TYPE, channel.getStreamType());
        values.put(TYPE_NAME, channel.getTypeName());
        values.put(STREAM_ICON_URL, channel.getStreamIcon());
        values.put(NUM, channel.getNum());
        values.put(STREAM_ID, channel.getStreamId());
        values.put(PARENT_ID, channel.getParentId());
        // Stores the archive duration as given, where channelToContentValues normalizes it through
        // ChannelTimeshiftUtil.
        values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
        values.put(IS_DELETED, 0);
        values.put(IS_FAVOURITE, channel.getFavorite());
        Log.e(TAG, "replace: " + channel.getFavorite());

        database.replace(TABLE_NAME,null,values);
    }

    /**
     * Only logs the cursor position of each row with this stream id; the mapped Channel is
     * discarded and nothing is returned.
     */
    public void getFavChannelData(String streamId){
        String query = "select * from " + TABLE_NAME + " WHERE " + STREAM_ID + " =?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(streamId)});
        try{
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Channel channel = getChannelFromCursor(cursor);
                    Log.e(TAG, "FAV STATUS: "+ cursor.getPosition());

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps one cursor row by column name, so it works with any projection: an absent column (index
     * -1) is treated like NULL. Text fields default to "-" and integer fields to 0.
     */
    private Channel getChannelFromCursor(Cursor cursor){
        Channel channel = new Channel();

        int idIndex = cursor.getColumnIndex(ID);
        int numIndex = cursor.getColumnIndex(NUM);
        int categoryIdIndex = cursor.getColumnIndex(CATEGORY_ID);
        int categoryNameIndex = cursor.getColumnIndex(CATEGORY_NAME);
        int channelNameIndex = cursor.getColumnIndex(CHANNEL_NAME);
        int streamTypeIndex = cursor.getColumnIndex(STREAM_TYPE);
        int streamIdIndex = cursor.getColumnIndex(STREAM_ID);
        int typeNameIndex = cursor.getColumnIndex(TYPE_NAME);
        int streamIconIndex = cursor.getColumnIndex(STREAM_ICON_URL);
        int parentIdIndex = cursor.getColumnIndex(PARENT_ID);
        int timeshiftIndex = cursor.getColumnIndex(IS_TIMESHIFT);
        int deletedIndex = cursor.getColumnIndex(IS_DELETED);
        int favouriteIndex = cursor.getColumnIndex(IS_FAVOURITE);
        int bouquetOrderIndex = cursor.getColumnIndex(BOUQUET_ORDER);

        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            channel.setId(cursor.getInt(idIndex));
        } else {
            channel.setId(0);
        }
        if (numIndex >= 0 && !cursor.isNull(numIndex)) {
            channel.setNum(cursor.getString(numIndex));
        } else {
            channel.setNum("-");
        }
        if (bouquetOrderIndex >= 0 && !cursor.isNull(bouquetOrderIndex)) {
            channel.setBouquetOrder(cursor.getInt(bouquetOrderIndex));
        } else {
            channel.setBouquetOrder(0);
        }
        if (categoryIdIndex >= 0 && !cursor.isNull(categoryIdIndex)) {
            channel.setCategoryId(cursor.getString(categoryIdIndex));
        } else {
            channel.setCategoryId("-");
        }
        if (categoryNameIndex >= 0 && !cursor.isNull(categoryNameIndex)) {
            channel.setCategoryName(cursor.getString(categoryNameIndex));
        } else {
            channel.setCategoryName("-");
        }
        if (channelNameIndex >= 0 && !cursor.isNull(channelNameIndex)) {
            channel.setName(cursor.getString(channelNameIndex));
        } else {
            channel.setName("-");
        }
        if (streamTypeIndex >= 0 && !cursor.isNull(streamTypeIndex)) {
            channel.setStreamType(cursor.getString(streamTypeIndex));
        } else {
            channel.setStreamType("-");
        }
        // Stream id gets no placeholder: when it is NULL or absent, the new Channel keeps whatever
        // its own default is.
        if (streamIdIndex >= 0 && !cursor.isNull(streamIdIndex)){
            channel.setStreamId(cursor.getString(streamIdIndex));
        }
        if (typeNameIndex >= 0 && !cursor.isNull(typeNameIndex)) {
            channel.setTypeName(cursor.getString(typeNameIndex));
        } else {
            channel.setTypeName("-");
        }
        if (streamIconIndex >= 0 && !cursor.isNull(streamIconIndex)) {
            channel.setStreamIcon(cursor.getString(streamIconIndex));
        } else {
            channel.setStreamIcon("-");
        }
        if (parentIdIndex >= 0 && !cursor.isNull(parentIdIndex)) {
            channel.setParentId(cursor.getString(parentIdIndex));
        } else {
            channel.setParentId("-");
        }
        if (timeshiftIndex >= 0 && !cursor.isNull(timeshiftIndex)) {
            channel.setTvArchiveDuration(cursor.getString(timeshiftIndex));
        } else {
            channel.setTvArchiveDuration("-");
        }
        if (deletedIndex >= 0 && !cursor.isNull(deletedIndex)) {
            channel.setDeleted(cursor.getInt(deletedIndex));
        } else {
            channel.setDeleted(0);
        }
        if (favouriteIndex >= 0 && !cursor.isNull(favouriteIndex)) {
            channel.setFavorite(cursor.getString(favouriteIndex));
        } else {
            channel.setFavorite("-");
        }
        return channel;
    }

    /**
     * Rewrites every column except bouquet order, clears the deleted flag and sets favourite to
     * "1" or "0". It does this only on rows with this stream id whose category name is exactly
     * "All Channels", so the stream's rows in other categories keep their flag.
     */
    private void updateFavoritesChannel(String streamId, Channel channel, boolean streamIsFav) {
        try {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_NAME, channel.getCategoryName());
            values.put(CATEGORY_ID, channel.getCategoryId());
            values.put(CHANNEL_NAME, channel.getName());
            values.put(STREAM_TYPE, channel.getStreamType());
            values.put(TYPE_NAME, channel.getTypeName());
            values.put(STREAM_ICON_URL, channel.getStreamIcon());
            values.put(NUM, channel.getNum());
            values.put(STREAM_ID, channel.getStreamId());
            values.put(PARENT_ID, channel.getParentId());
            values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
            values.put(IS_DELETED, 0);
            values.put(IS_FAVOURITE, streamIsFav ? "1" : "0");
            SQLiteDatabase dbWrite = this.getWritableDatabase();
            // The matching rows are logged before and after the update for comparison.
            getFavChannelData(streamId);
            Log.e(TAG, "updateFavoritesChannel QUERY: " +  streamId);
            try {
                // Example: stream "42" with rows in "All Channels" and "Sports" gives updatedRow
                // 1, and only the "All Channels" row changes.
                int updatedRow = dbWrite.update(TABLE_NAME, values, STREAM_ID + " = ? AND " + CATEGORY_NAME + " = ?",
                        new String[]{streamId, "All Channels"});
                Log.e(TAG, "updateFavoritesChannel updatedRow: " + updatedRow);
                getFavChannelData(streamId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbWrite.close();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Removes every row and leaves the table in place.
     */
    public void deleteAllChannels(){
        SQLiteDatabase database = this.getWritableDatabase();
        String query = "delete from " + TABLE_NAME;
        database.execSQL(query);
        database.close();
    }

    /**
     * @param database the database.
     * @param channel the channel.
     */
    private void insert(SQLiteDatabase database, Channel channel) {
        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, channel.getCategoryName());
        values.put(CATEGORY_ID, channel.getCategoryId());
        values.put(CHANNEL_NAME, channel.getName());
        values.put(STREAM_TYPE, channel.getStreamType());
        values.put(TYPE_NAME, channel.getTypeName());
        values.put(STREAM_ICON_URL, channel.getStreamIcon());
        values.put(NUM, channel.getNum());
        // Unlike replace, this writes the bouquet order. The archive duration is stored as given;
        // in the upsert path applyGlobalChannelFields then overwrites it with the normalized
        // value.
        values.put(BOUQUET_ORDER, channel.getBouquetOrder());
        values.put(STREAM_ID, channel.getStreamId());
        values.put(PARENT_ID, channel.getParentId());
        values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
        values.put(IS_DELETED, 0);
        values.put(IS_FAVOURITE, channel.getFavorite());


        // No column but _id is unique, so inserting the same stream and category twice yields two
        // rows.
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * Soft delete. The update matches every row with this stream id in all categories, sets
     * deleted to 1 and favourite to "1", and copies this channel's category and parent id into
     * each of them. The rows stay readable through getDeletedChannels("1") and
     * getChannelsByParentId.
     */
    public void deleteChannel(Channel channel){
        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, channel.getCategoryName());
        values.put(CATEGORY_ID, channel.getCategoryId());
        values.put(CHANNEL_NAME, channel.getName());
        values.put(STREAM_TYPE, channel.getStreamType());
        values.put(TYPE_NAME, channel.getTypeName());
        values.put(STREAM_ICON_URL, channel.getStreamIcon());
        values.put(NUM, channel.getNum());
        values.put(STREAM_ID, channel.getStreamId());
        values.put(PARENT_ID, channel.getParentId());
        values.put(IS_TIMESHIFT, channel.getTvArchiveDuration());
        values.put(IS_DELETED, 1);
        values.put(IS_FAVOURITE, "1");
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        try {
            int deletedRow = dbWrite.update(TABLE_NAME, values, STREAM_ID + " = ? ",
                    new String[]{channel.getStreamId()});
            Log.e(TAG, "deleteChannel deletedRow: " + deletedRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbWrite.close();
    }

    /**
     * Hard deletes every row in that category, soft-deleted ones included.
     */
    public void deleteChannelFromDB(String categoryID){
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + PARENT_ID + "=?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query, new Object[]{categoryID});
        db.close();
    }

    /**
     * Runs the upsert without a transaction; any exception is logged and not rethrown.
     */
    public void upsertByStreamIdAndParent(Channel channel) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            upsertByStreamIdAndParent(db, channel);
        } catch (Exception e) {
            Log.e(TAG, "upsertByStreamIdAndParent", e);
        } finally {
            db.close();
        }
    }

    /** Non-deleted rows for this category. */
    public int countChannelsForParent(String parentId) {
        // Returns 0 before opening the database. A failed query also returns 0, so callers cannot
        // tell an error from an empty category.
        if (parentId == null || parentId.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PARENT_ID + "=? AND " + IS_DELETED + "=0",
                    new String[]{parentId});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "countChannelsForParent", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return 0;
    }

    /**
     * Returns the stored order of the first row matching stream and parent. It returns -1 when
     * there is no such row or its order is NULL, and the caller treats -1 as keeping the channel's
     * own value.
     */
    private int readBouquetOrder(SQLiteDatabase db, String streamId, String parentId) {
        Cursor c = null;
        try {
            c = db.query(
                    TABLE_NAME,
                    new String[] {BOUQUET_ORDER},
                    STREAM_ID + "=? AND " + PARENT_ID + "=?",
                    new String[] {streamId, parentId},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(BOUQUET_ORDER);
                if (idx >= 0 && !c.isNull(idx)) {
                    return c.getInt(idx);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Unlike insert(List), a failure here is caught and logged: the transaction rolls back, none
     * of the batch is saved, and the caller gets no exception.
     */
    public void upsertChannelsInTransaction(List<Channel> channels) {
        if (channels == null || channels.isEmpty()) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Channel ch : channels) {
                upsertByStreamIdAndParent(db, ch);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "upsertChannelsInTransaction", e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Updates the row matching stream id and parent id (keeping its stored bouquet order unless the
     * channel's order came from the API); otherwise inserts a row for this category.
     * Name, icon and timeshift are then applied to every row of the stream.
     */
    private void upsertByStreamIdAndParent(SQLiteDatabase db, Channel channel) {
        // A null parent id is looked up as the empty string in the queries below.
        String parentId = channel.getParentId() != null ? channel.getParentId() : "";
        Cursor c = db.query(
                TABLE_NAME,
                new String[] {ID},
                STREAM_ID + "=? AND " + PARENT_ID + "=?",
                new String[] {channel.getStreamId(), parentId},
                null, null, null);
        boolean existsInCategory = c != null && c.moveToFirst();
        if (c != null) {
            c.close();
        }

        // Example: the stored row for stream "42" in parent "7" has order 5. An incoming channel
        // not from the API with order 0 is set to 5, and the update writes 5 back. If
        // isBouquetOrderFromApi is true with order 3, then 3 is written. This changes the passed
        // Channel object itself.
        if (existsInCategory && !channel.isBouquetOrderFromApi()) {
            int preserved = readBouquetOrder(db, channel.getStreamId(), parentId);
            if (preserved >= 0) {
                channel.setBouquetOrder(preserved);
            }
        }

        ContentValues values = channelToContentValues(channel);

        // channelToContentValues sets deleted to 0, so updating a soft-deleted row in this
        // category makes it visible again.
        if (existsInCategory) {
            db.update(TABLE_NAME, values, STREAM_ID + "=? AND " + PARENT_ID + "=?",
                    new String[] {channel.getStreamId(), parentId});
        } else {
            // A stream with rows in other categories gets its own row in this one.
            insert(db, channel);
        }
        // Runs after the insert or update so the new row is included. insert stored the archive
        // duration as given, and this pass replaces it with the ChannelTimeshiftUtil value on
        // every row of the stream.
        applyGlobalChannelFields(db, channel);
    }

    /**
     * Matches by stream id only, so a new name or icon arriving through one category changes the
     * stream's row in every category.
     */
    private void applyGlobalChannelFields(SQLiteDatabase db, Channel channel) {
        ContentValues v = new ContentValues();
        v.put(CHANNEL_NAME, channel.getName());
        v.put(STREAM_ICON_URL, channel.getStreamIcon());
        v.put(IS_TIMESHIFT, ChannelTimeshiftUtil.forDatabase(channel));
        db.update(TABLE_NAME, v, STREAM_ID + "=?", new String[] {channel.getStreamId()});
    }

    /**
     * Hard delete; a null or empty parent removes the stream from every category.
     */
    public void deleteChannelByStreamId(String streamId, String parentId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (parentId != null && parentId.length() > 0) {
                db.delete(TABLE_NAME, STREAM_ID + "=? AND " + PARENT_ID + "=?", new String[] {streamId, parentId});
            } else {
                db.delete(TABLE_NAME, STREAM_ID + "=?", new String[] {streamId});
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteChannelByStreamId", e);
        } finally {
            db.close();
        }
    }

    /**
     * Same scoping as deleteChannelByStreamId: with no parent id, every row of the stream gets
     * this order.
     */
    public void updateBouquetOrder(String streamId, String parentId, int bouquetOrder) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put(BOUQUET_ORDER, bouquetOrder);
            if (parentId != null && parentId.length() > 0) {
                db.update(TABLE_NAME, v, STREAM_ID + "=? AND " + PARENT_ID + "=?", new String[] {streamId, parentId});
            } else {
                db.update(TABLE_NAME, v, STREAM_ID + "=?", new String[] {streamId});
            }
        } catch (Exception e) {
            Log.e(TAG, "updateBouquetOrder", e);
        } finally {
            db.close();
        }
    }

    /**
     * Same columns as the private insert, but timeshift is normalized through ChannelTimeshiftUtil
     * and deleted is always 0.
     */
    private ContentValues channelToContentValues(Channel channel) {
        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, channel.getCategoryName());
        values.put(CATEGORY_ID, channel.getCategoryId());
        values.put(CHANNEL_NAME, channel.getName());
        values.put(STREAM_TYPE, channel.getStreamType());
        values.put(TYPE_NAME, channel.getTypeName());
        values.put(STREAM_ICON_URL, channel.getStreamIcon());
        values.put(NUM, channel.getNum());
        values.put(BOUQUET_ORDER, channel.getBouquetOrder());
        values.put(STREAM_ID, channel.getStreamId());
        values.put(PARENT_ID, channel.getParentId());
        values.put(IS_TIMESHIFT, ChannelTimeshiftUtil.forDatabase(channel));
        values.put(IS_DELETED, 0);
        values.put(IS_FAVOURITE, channel.getFavorite());
        return values;
    }

    /**
     * @param isDeleted is deleted only.
     * @return the array list.
     */
    public ArrayList<Channel> getDeletedChannels(String isDeleted) {
        // The column is INTEGER and the argument is text; SQLite applies numeric affinity to the
        // bound value, so "1" matches a stored 1.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + IS_DELETED + " =?";
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Channel> channelsList = new ArrayList<Channel>();
        // Results have no ORDER BY, so their order is not fixed.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(isDeleted)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Channel channel = getChannelFromCursor(cursor);
                    channelsList.add(channel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return channelsList;
    }

}
