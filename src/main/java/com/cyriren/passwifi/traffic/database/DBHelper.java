package com.cyriren.passwifi.traffic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyriren.passwifi.util.TimeDayUtil;

import java.util.ArrayList;

/**
 * Data usage history: one row per app per day, figures in KB, the day as the start of the local
 * day in seconds.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "data_usage.db";
    /**
     * Raising the version drops the table and, with it, the whole history.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_APP_DAY = "app_data_usage_day";
    private static final String COL_PACKAGE = "package_name";
    private static final String COL_UID = "uid";
    private static final String COL_DATE = "time_date";
    private static final String COL_DOWN = "total_download";
    private static final String COL_UP = "total_upload";
    private static final String COL_MOBILE_DOWN = "total_mobile_download";
    private static final String COL_MOBILE_UP = "total_mobile_upload";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on package and day gives one row per app per day. updateListItemDay
        // relies on this key to replace rows.
        db.execSQL("CREATE TABLE " + TABLE_APP_DAY + " (" + COL_PACKAGE + " TEXT NOT NULL, "
                + COL_UID + " INTEGER, " + COL_DATE + " INTEGER NOT NULL, " + COL_DOWN + " INTEGER, "
                + COL_UP + " INTEGER, " + COL_MOBILE_DOWN + " INTEGER, " + COL_MOBILE_UP + " INTEGER, "
                + "PRIMARY KEY (" + COL_PACKAGE + ", " + COL_DATE + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards the history instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_DAY);
        onCreate(db);
    }

    /**
     * Stores the apps' figures for the day timeDate, replacing what that day held for them.
     */
    public void updateListItemDay(ArrayList<AppDataUsageDayItem> listItem, int timeDate) {
        SQLiteDatabase db = getWritableDatabase();
        // A single transaction covers the whole list, so either every row is written or none is.
        db.beginTransaction();
        try {
            for (AppDataUsageDayItem item : listItem) {
                ContentValues values = new ContentValues();
                values.put(COL_PACKAGE, item.getPackage_name());
                values.put(COL_UID, item.getUid());
                values.put(COL_DATE, timeDate);
                values.put(COL_DOWN, item.getTotal_download_day());
                values.put(COL_UP, item.getTotal_upload_day());
                values.put(COL_MOBILE_DOWN, item.getTotal_mobile_download_day());
                values.put(COL_MOBILE_UP, item.getTotal_mobile_upload_day());
                // REPLACE deletes the existing row for the same app and day, so the figures
                // overwrite rather than add. Apps missing from listItem keep their row for that
                // day.
                db.insertWithOnConflict(TABLE_APP_DAY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each app's figures summed over the days from dayFirst to dayLast, both included. A day may be
     * given as any time less than 12 hours from its start (callers step back 86400 s per day, which
     * misses midnight by an hour across a daylight saving change).
     *
     * @param start index of the first app returned (0: from the first)
     */
    public ArrayList<AppDataUsageDayItem> getListItem(int start, int dayFirst, int dayLast) {
        // Adding 12 hours and then taking the day start undoes a one-hour shift. For example,
        // 23:00 on the eve becomes 11:00 and then that day's midnight.
        int first = TimeDayUtil.getDateFromTimestamp(dayFirst + 43200);
        int last = TimeDayUtil.getDateFromTimestamp(dayLast + 43200);
        ArrayList<AppDataUsageDayItem> listItem = new ArrayList<>();
        // MAX picks one uid if an app's uid changed across days. Ordering by package keeps OFFSET
        // paging stable. In SQLite, LIMIT -1 means no limit, so only the first start apps are
        // skipped.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COL_PACKAGE + ", MAX(" + COL_UID + "), SUM("
                + COL_DOWN + "), SUM(" + COL_UP + "), SUM(" + COL_MOBILE_DOWN + "), SUM(" + COL_MOBILE_UP
                + ") FROM " + TABLE_APP_DAY + " WHERE " + COL_DATE + " >= ? AND " + COL_DATE + " <= ? GROUP BY "
                + COL_PACKAGE + " ORDER BY " + COL_PACKAGE + " LIMIT -1 OFFSET ?",
                new String[]{String.valueOf(first), String.valueOf(last), String.valueOf(start)});
        try {
            while (cursor.moveToNext()) {
                AppDataUsageDayItem item = new AppDataUsageDayItem();
                item.setPackage_name(cursor.getString(0));
                item.setUid(cursor.getInt(1));
                // A summed item carries the first day of the range.
                item.setTime_date(first);
                item.setTotal_download_day(cursor.getInt(2));
                item.setTotal_upload_day(cursor.getInt(3));
                item.setTotal_mobile_download_day(cursor.getInt(4));
                item.setTotal_mobile_upload_day(cursor.getInt(5));
                listItem.add(item);
            }
        } finally {
            cursor.close();
        }
        return listItem;
    }
}
