/*
 * Persists GrillTimer objects in the "Timer" table the same way the Food storage works. One
 * writable database is opened in the constructor, replace does the writes, rawQuery with cursor
 * mapping does the reads, and execSQL deletes by Uid. Only Uid, state, current and total are
 * stored. The timer's index field is neither written nor read, so loaded timers keep its default
 * of 1.
 */
package com.bellarex.thermometer.bean.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellarex.thermometer.bean.db.DataBaseHelper;
import com.bellarex.thermometer.entities.GrillTimer;

import java.util.ArrayList;

public class TimerImpl {

    SQLiteOpenHelper mSQLiteOpenHelper;
    private Context mContext;
    private SQLiteDatabase db = null;

    public TimerImpl(Context context) {
        this.mContext = context;
        mSQLiteOpenHelper = DataBaseHelper.getInstance(mContext);
        // This single handle is reused by every method of the instance.
        db = mSQLiteOpenHelper.getWritableDatabase();
    }

    public long insert(GrillTimer entity) {
        long result = -1;
        ContentValues mContentValues = new ContentValues();
        try {
            mContentValues.put("Uid", entity.Uid);
            mContentValues.put("state", entity.state);
            mContentValues.put("current", entity.current);
            mContentValues.put("total", entity.total);

            // Returns the row ID of the written row, or -1 on error; a row that clashes on a
            // unique or primary key is replaced rather than duplicated.
            result = db.replace("Timer", null, mContentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    public GrillTimer getTimerByUUID(String uuid) {
        GrillTimer result = null;
        try {
            String sql = "SELECT * FROM Timer WHERE Uid=?";
            Cursor mCursor = db.rawQuery(sql, new String[]{uuid});
            // Loops over all matches but keeps only the last one, so the result is null when no
            // row has this Uid.
            while (mCursor.moveToNext()) {
                GrillTimer timer = new GrillTimer();
                timer.Uid = mCursor.getString(mCursor
                        .getColumnIndex("Uid"));
                timer.state = mCursor.getInt(mCursor
                        .getColumnIndex("state"));
                timer.current = mCursor.getInt(mCursor
                        .getColumnIndex("current"));
                timer.total = mCursor.getInt(mCursor
                        .getColumnIndex("total"));
                result = timer;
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

    public ArrayList<GrillTimer> getTimers() {
        ArrayList<GrillTimer> resultList = new ArrayList<>();
        String sql = "SELECT * FROM Timer";
        // Runs outside the try, so a failing query throws to the caller instead of returning an
        // empty list.
        Cursor mCursor = db.rawQuery(sql, null);
        try {
            while (mCursor.moveToNext()) {
                GrillTimer timer = new GrillTimer();
                timer.Uid = mCursor.getString(mCursor
                        .getColumnIndex("Uid"));
                timer.state = mCursor.getInt(mCursor
                        .getColumnIndex("state"));
                timer.current = mCursor.getInt(mCursor
                        .getColumnIndex("current"));
                timer.total = mCursor.getInt(mCursor
                        .getColumnIndex("total"));
                // Each row becomes a fresh GrillTimer whose index is left at its default.
                resultList.add(timer);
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
        String sql = "delete from Timer WHERE Uid=? ";
        // Removes every row with this Uid; exceptions from execSQL are not caught here.
        db.execSQL(sql, new String[]{uuid});
    }
}
