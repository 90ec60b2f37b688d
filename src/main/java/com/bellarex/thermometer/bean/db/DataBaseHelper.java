package com.bellarex.thermometer.bean.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One open helper for the whole app. Uid is unique in both tables, so FoodImpl and TimerImpl
 * overwrite a row by saving it again with replace().
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "thermometer.db";
    /**
     * onCreate runs only when the file does not exist yet, so changed statements reach existing
     * databases only through VERSION and onUpgrade.
     */
    private static final int VERSION = 1;
    private static DataBaseHelper instance;
    private final Context mContext;

    private DataBaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        mContext = context;
    }

    /**
     * One helper per application; a new application (as each test host makes) gets its own.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {
        // The static instance keeps the application context, never the caller's activity.
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            if (instance != null) {
                // The old helper is closed first so its open database is not left behind when the
                // application changes.
                instance.close();
            }
            instance = new DataBaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on Uid is what makes replace() overwrite; SQLite treats NULL values as distinct,
        // so rows without a Uid never collide.
        db.execSQL("CREATE TABLE Food (Uid TEXT UNIQUE, Display TEXT, Rare INTEGER, MedRare INTEGER,"
                + " Medium INTEGER, WellDone INTEGER, ResourceId INTEGER)");
        db.execSQL("CREATE TABLE Timer (Uid TEXT UNIQUE, state INTEGER, current INTEGER, total INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
