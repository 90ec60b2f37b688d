/*
 * Stores and loads Food rows in the "Food" table of the database reached through DataBaseHelper.
 * The constructor opens one writable SQLiteDatabase, and every method reuses it, so an instance
 * needs no other setup before use. insert writes the seven stored fields with replace. The two
 * readers map each column back onto a new Food and force Default to 0. delete removes rows by Uid.
 * Read errors caught inside the try blocks are printed and give null or the rows read so far,
 * while delete lets exceptions reach the caller.
 */
package com.bellarex.thermometer.bean.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellarex.thermometer.bean.db.DataBaseHelper;
import com.bellarex.thermometer.entities.Food;

import java.util.ArrayList;

public class FoodImpl {

    SQLiteOpenHelper mSQLiteOpenHelper;
    private Context mContext;
    private SQLiteDatabase db = null;

    public FoodImpl(Context context) {
        this.mContext = context;
        mSQLiteOpenHelper = DataBaseHelper.getInstance(mContext);
        // Opened once here; later calls reuse this handle instead of reopening it for each query.
        db = mSQLiteOpenHelper.getWritableDatabase();
    }

    public long insert(Food entity) {
        long result = -1;
        ContentValues mContentValues = new ContentValues();
        try {
            mContentValues.put("Uid", entity.Uid);
            mContentValues.put("Display", entity.Display);
            mContentValues.put("Rare", entity.Rare);
            mContentValues.put("MedRare", entity.MedRare);
            mContentValues.put("Medium", entity.Medium);
            mContentValues.put("WellDone", entity.WellDone);
            mContentValues.put("ResourceId", entity.ResourceId);

            // replace inserts the row, or replaces whichever row conflicts with it on a unique or
            // primary key. It returns the new row ID, or -1 when SQLite reports an error.
            result = db.replace("Food", null, mContentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public Food getFoodByUUID(String uuid) {
        Food result = null;
        try {
            String sql = "SELECT * FROM Food WHERE Uid=?";
            Cursor mCursor = db.rawQuery(sql, new String[]{uuid});
            // Each matching row overwrites result, so with duplicate Uid rows the last one read
            // wins; with no match, result stays null.
            while (mCursor.moveToNext()) {
                Food food = new Food();
                food.Uid = mCursor.getString(mCursor
                        .getColumnIndex("Uid"));
                food.Display = mCursor.getString(mCursor
                        .getColumnIndex("Display"));
                food.Rare = mCursor.getInt(mCursor
                        .getColumnIndex("Rare"));
                food.MedRare = mCursor.getInt(mCursor
                        .getColumnIndex("MedRare"));
                food.Medium = mCursor.getInt(mCursor
                        .getColumnIndex("Medium"));
                food.WellDone = mCursor.getInt(mCursor
                        .getColumnIndex("WellDone"));
                food.ResourceId = mCursor.getInt(mCursor
                        .getColumnIndex("ResourceId"));
                // Default has no column, so it is reset here rather than read.
                food.Default = 0;
                result = food;
            }

            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public ArrayList<Food> getFoods() {
        ArrayList<Food> resultList = new ArrayList<>();
        String sql = "SELECT * FROM Food";
        // The query runs before the try, so an SQLiteException from rawQuery reaches the caller.
        // Only errors while reading rows are caught, and then the rows read so far are returned.
        Cursor mCursor = db.rawQuery(sql, null);
        try {
            while (mCursor.moveToNext()) {
                Food food = new Food();
                food.Uid = mCursor.getString(mCursor
                        .getColumnIndex("Uid"));
                food.Display = mCursor.getString(mCursor
                        .getColumnIndex("Display"));
                food.Rare = mCursor.getInt(mCursor
                        .getColumnIndex("Rare"));
                food.MedRare = mCursor.getInt(mCursor
                        .getColumnIndex("MedRare"));
                food.Medium = mCursor.getInt(mCursor
                        .getColumnIndex("Medium"));
                food.WellDone = mCursor.getInt(mCursor
                        .getColumnIndex("WellDone"));
                food.ResourceId = mCursor.getInt(mCursor
                        .getColumnIndex("ResourceId"));
                food.Default = 0;
                resultList.add(food);
            }

            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return resultList;
    }

    public void delete(String uuid) {
        String sql = "delete from Food WHERE Uid=? ";
        // The bound argument keeps uuid out of the SQL text; a Uid with no row deletes nothing,
        // and nothing is returned either way.
        db.execSQL(sql, new String[]{uuid});
    }
}
