/*
 * Stores IPTV categories in one SQLite table and rebuilds Category beans from its rows. Writes go
 * through the private insert(db, category) helper or the two upsert methods, which match rows by
 * category_id. Reads go through getCategoryDataList, which sorts the rows and maps each one with
 * getCategoryFromCursor. The data methods open a database handle and close it before returning, so
 * a method that calls another one must reopen its handle afterwards. bouquet_order holds the
 * display position, and Favourites and category_id 1234 are kept out of the live count.
 */
package com.bralebex.iptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bralebex.iptv.data.bean.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryChannelHelper extends SQLiteOpenHelper {

    private static final String TAG = "CategoryChannelHelper";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; onUpgrade adds
     * bouquet_order to any database below version 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "category.db";

    private static final String TABLE_NAME = "category";
    private static final String ID = "_id";
    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_TYPE = "category_type";
    private static final String CATEGORY_NAME = "category_name";
    private static final String PARENT_ID = "parent_id";
    private static final String BOUQUET_ORDER = "bouquet_order";

    /**
     * Lets the caller pick the file name and version; the one-argument constructor uses
     * category.db at DATABASE_VERSION.
     */
    public CategoryChannelHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public CategoryChannelHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column order is part of the contract: getCategoryFromCursor reads category_id,
     * category_type, category_name and parent_id at positions 1 to 4, so new columns must go after
     * parent_id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        sb.append(ID).append(" INTEGER primary key autoincrement,");
        sb.append(CATEGORY_ID).append(" text,");//category_id
        sb.append(CATEGORY_TYPE).append(" text,");//category_type
        sb.append(CATEGORY_NAME).append(" text,");//category_name
        sb.append(PARENT_ID).append(" text,");//parent_id
        // New tables get bouquet_order here, so onUpgrade's ALTER only matters for databases
        // created below version 3.
        sb.append(BOUQUET_ORDER).append(" INTEGER DEFAULT 0");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // v3: add bouquet_order column for the category order. Existing
        // rows get 0.
        if (oldVersion < 3) {
            // The ALTER fails if the column already exists; the exception is logged and swallowed
            // so opening the database still succeeds.
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BOUQUET_ORDER + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.w(TAG, "onUpgrade add bouquet_order", e);
            }
        }
    }

    /**
     * DELETE keeps the table and its AUTOINCREMENT counter, so rows inserted later get _id values
     * above all earlier ones.
     */
    public void refresh() {
        Log.i(TAG, "refresh the table.");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    public void insert(ArrayList<Category> categories) {
        Log.i(TAG, "insert a list of data.");
        getCategoryDataList();
        // One handle serves every row of the list and is closed once at the end.
        SQLiteDatabase db = getWritableDatabase();
        for (Category category : categories) {
            insert(db, category);
        }
        db.close();
    }

    public void insert(Category category) {
        Log.e(TAG, "insert: " + category.getCategoryType());
        SQLiteDatabase db = getWritableDatabase();
        insert(db, category);
        db.close();
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for null.
     */
    public List<Integer> getCategoryIdFromDB() {

        List<Integer> categoryIds = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from " + TABLE_NAME, null);

        if (cursor.moveToFirst()) {
            categoryIds = new ArrayList<>();
            int categoryIdIndex = cursor.getColumnIndex(CATEGORY_ID);

            do {
                categoryIds.add(cursor.getInt(categoryIdIndex));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return categoryIds;
    }

    public void deleteAllCategories() {
        Log.e(TAG, "deleteAllCategories: ");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + TABLE_NAME);
        db.close();
    }

    /**
     * Debug dump that logs _id, category_id, category_type and category_name for each row;
     * parent_id and bouquet_order are not printed.
     */
    public void getData() {
        Log.e(TAG, "getData: ");
        SQLiteDatabase db = getWritableDatabase();

        String sql = "select * from " + TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);

        try {
            while (cursor.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                sb.append(cursor.getString(0)).append(" ");
                sb.append(cursor.getString(1)).append(" ");
                sb.append(cursor.getString(2)).append(" ");
                sb.append(cursor.getString(3));
                Log.e(TAG, "getData: " + sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Counts rows with a non-null type, leaving out Favourites in any letter case and category_id
     * 1234; for example, Sports, News, Favourites and 1234 give 2. getCategoryFromCursor turns a
     * null type into "-", so such rows are counted.
     */
    public int getLiveCategoryCount() {
        List<Category> categoryList = getCategoryDataList();

        int liveCategoryCount = 0;
        for (Category category : categoryList) {
            if (category.getCategoryType() != null && !"Favourites".equalsIgnoreCase(category.getCategoryType())
                    && !"1234".equals(category.getCategoryId())) {
                liveCategoryCount++;
            }
        }

        return liveCategoryCount;
    }

    public ArrayList<Category> getCategoryDataList() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        ArrayList<Category> categoryList = new ArrayList<>();
        // Favourites and category_id "1234" sort last; the rest by bouquet_order,
        // with _id as the tiebreaker.
        String sql = "SELECT * FROM " + TABLE_NAME
                + " ORDER BY CASE WHEN " + CATEGORY_TYPE + "='Favourites' OR " + CATEGORY_ID + "='1234' THEN 1 ELSE 0 END,"
                + BOUQUET_ORDER + " ASC, " + ID + " ASC";

        cursor = db.rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    categoryList.add(getCategoryFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return categoryList;
    }

    /**
     * Null text columns become "-". parent_id falls back to 0 when it is null or not an integer,
     * so "12" gives 12 and "abc" gives 0.
     */
    private Category getCategoryFromCursor(Cursor cursor) {
        Category category = new Category();
        if (cursor.getString(1) != null) {
            category.setCategoryId(cursor.getString(1));
        } else {
            category.setCategoryId("-");
        }
        if (cursor.getString(2) != null) {
            category.setCategoryType(cursor.getString(2));
        } else {
            category.setCategoryType("-");
        }
        if (cursor.getString(3) != null) {
            category.setCategoryName(cursor.getString(3));
        } else {
            category.setCategoryName("-");
        }
        if (cursor.getString(4) != null) {
            try {
                category.setParentId(Integer.parseInt(cursor.getString(4)));
            } catch (NumberFormatException e) {
                category.setParentId(0);
            }
        } else {
            category.setParentId(0);
        }
        // bouquet_order is looked up by name; skipped when the column is
        // missing or null.
        int orderIdx = cursor.getColumnIndex(BOUQUET_ORDER);
        if (orderIdx >= 0 && !cursor.isNull(orderIdx)) {
            category.setBouquetOrder(cursor.getInt(orderIdx));
        }
        return category;
    }

    /**
     * Uses the caller's handle and does not close it. category_id is not unique, so inserting the
     * same id twice stores two rows.
     */
    private void insert(SQLiteDatabase db, Category category) {
        ContentValues values = new ContentValues();

        values.put(CATEGORY_ID, category.getCategoryId());
        values.put(CATEGORY_TYPE, category.getCategoryType());
        values.put(CATEGORY_NAME, category.getCategoryName());
        // parent_id is stored as text, which is why getCategoryFromCursor parses it back to an
        // int.
        values.put(PARENT_ID, String.valueOf(category.getParentId()));
        values.put(BOUQUET_ORDER, category.getBouquetOrder());

        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row with this category_id; if no row matches, nothing happens.
     */
    public void deleteCategory(String categoryId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_NAME, CATEGORY_ID + "=?", new String[]{categoryId});
        } finally {
            db.close();
        }
    }

    public void updateCategoryName(String categoryId, String newName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_NAME, newName);
            db.update(TABLE_NAME, values, CATEGORY_ID + "=?", new String[]{categoryId});
        } finally {
            db.close();
        }
    }

    /**
     * Unlike upsertCategory, the update leaves bouquet_order out of values, so a matched row keeps
     * its position; only a newly inserted row gets one.
     */
    public void upsertCategoryPreserveOrder(Category category) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_ID, category.getCategoryId());
            values.put(CATEGORY_TYPE, category.getCategoryType());
            values.put(CATEGORY_NAME, category.getCategoryName());
            values.put(PARENT_ID, String.valueOf(category.getParentId()));

            int updated = db.update(TABLE_NAME, values, CATEGORY_ID + "=?", new String[]{category.getCategoryId()});
            if (updated == 0) {
                Category newCategory = new Category();
                newCategory.setCategoryId(category.getCategoryId());
                newCategory.setCategoryType(category.getCategoryType());
                newCategory.setCategoryName(category.getCategoryName());
                newCategory.setParentId(category.getParentId());
                // The new row is not in the table yet, so with live categories at orders 0, 1 and
                // 2 the count is 3 and the new category is placed after them.
                newCategory.setBouquetOrder(getLiveCategoryCount());
                // getLiveCategoryCount() closes the shared database; reopen it
                db = getWritableDatabase();
                insert(db, newCategory);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Targeted insert-or-update for one category. Updates the existing row in
     * place, keeping its {@code _id}; inserts when no row matches.
     */
    public void upsertCategory(Category category) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(CATEGORY_ID, category.getCategoryId());
            values.put(CATEGORY_TYPE, category.getCategoryType());
            values.put(CATEGORY_NAME, category.getCategoryName());
            values.put(PARENT_ID, String.valueOf(category.getParentId()));
            // bouquet_order is overwritten with the bean's value, so an update can move the
            // category.
            values.put(BOUQUET_ORDER, category.getBouquetOrder());

            // update changes every row with this category_id, so duplicates all receive the same
            // values.
            int updated = db.update(TABLE_NAME, values, CATEGORY_ID + "=?", new String[]{category.getCategoryId()});
            if (updated == 0) {
                insert(db, category);
            }
        } finally {
            db.close();
        }
    }
}
