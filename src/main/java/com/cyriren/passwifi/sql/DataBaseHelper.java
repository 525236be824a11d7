/*
 * Copies a prebuilt SQLite database from the app's assets into its databases directory, then
 * serves reads and writes against it, mainly a table of devices seen on each Wi-Fi network, keyed
 * by hardware address plus SSID. The constructor compares a stored version number in shared
 * preferences with VERSION and sets needUpdate; createDataBase uses that flag and a probe open to
 * decide whether to copy the asset over the existing file. openDataBase must run before the query
 * and write methods, because all of them go through myDataBase. The device readers use fixed
 * column positions, so the table's column order is part of the contract.
 */
package com.cyriren.passwifi.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.cyriren.passwifi.devices.Network.HostBean;
import com.cyriren.passwifi.devices.Network.NetInfo;
import com.cyriren.passwifi.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Compared with the int saved under "version" in shared preferences, and separate from the 11
     * given to the SQLiteOpenHelper constructor; raising it makes the next construction set
     * needUpdate, which makes createDataBase recopy the asset database.
     */
    private static final int VERSION = 1;
    private static String DB_NAME = "dbwifi.db";
    private String DB_PATH = "";
    private SQLiteDatabase myDataBase;
    private final Context myContext;

    /**
     * The declaration order here matches the column indexes the readers use: id is 0, deviceType
     * 1, ssid 10, devicename 11, quen 12, timefirst 13, timelast 14.
     */
    String DEVICE_TABLE_NAME = "device_same_wifi";
    String DEVICE_TABLE_ID = "id";
    String DEVICE_TABLE_DEVICE_TYPE = "deviceType";
    String DEVICE_TABLE_ISALIVE = "isAlive";
    String DEVICE_TABLE_POSITION = "position";
    String DEVICE_TABLE_RESPONSE_TIME = "responseTime";
    String DEVICE_TABLE_IPADDRESS = "ipAddress";
    String DEVICE_TABLE_HOSTNAME = "hostname";
    String DEVICE_TABLE_HARDWARE_ADDRESS = "hardwareAddress";
    String DEVICE_TABLE_NIC_VENDOR = "nicVendor";
    String DEVICE_TABLE_OS = "os";
    String DEVICE_TABLE_SSID = "ssid";
    String DEVICE_TABLE_DEVICE_NAME = "devicename";
    String DEVICE_TABLE_QUEN = "quen";
    String DEVICE_TABLE_TIME_FIRST = "timefirst";
    String DEVICE_TABLE_TIME_LAST = "timelast";
    String DEVICE_TABLE_TEMP1 = "temp1";
    String DEVICE_TABLE_TEMP2 = "temp2";

    private SharedPreferences sharedPreferences;
    /**
     * Set only in the constructor. The new version is stored at once, so later instances see false
     * even if createDataBase never ran on the instance that set it.
     */
    private boolean needUpdate;

    public DataBaseHelper(Context context) {
        // onCreate and onUpgrade are empty, so this helper version changes no schema; the schema
        // comes from the copied asset.
        super(context, DB_NAME, null, 11);
        this.DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        this.myContext = context;

        sharedPreferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // Example: on first install nothing is stored, so getInt returns 0; 0 < 1 sets needUpdate
        // and stores 1. On the next launch 1 is read, 1 < 1 is false, and the flag stays false.
        int versionPrefs = sharedPreferences.getInt("version", 0);
        if (versionPrefs < VERSION) {
            needUpdate = true;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("version", VERSION);
            editor.commit();
        }
    }

    /**
     * Callers run this before openDataBase. The main database is copied when it is missing, or
     * when it exists and needUpdate is set.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            if (needUpdate) {
                Utils.d("UPDATE DATABASE");
                // getReadableDatabase makes the helper create the databases directory and file
                // before copyDataBase overwrites that file.
                this.getReadableDatabase();
                this.copyDataBase();
                // Only the update path opens the database here; after a first-time copy the caller
                // still has to call openDataBase.
                openDataBase();
            }
        } else {
            this.getReadableDatabase();
            this.copyDataBase();
        }

        // nic.db and probes.db go to the files directory and are copied only when absent;
        // needUpdate does not affect them.
        File nicFile = new File("/data/data/" + myContext.getPackageName() + "/files/nic.db");
        if (!nicFile.exists()) {
            this.copyDataBase("nic.db");
        }
        File probesFile = new File("/data/data/" + myContext.getPackageName() + "/files/probes.db");
        if (!probesFile.exists()) {
            this.copyDataBase("probes.db");
        }
    }

    /**
     * A read-write open is used as a probe. An SQLException for a missing or unopenable file is
     * printed and gives false, and a successful handle is closed at once.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Streams the named asset into the files directory, creating that folder if needed; any
     * exception shows a short toast instead of propagating.
     */
    private void copyDataBase(String dbName) {
        try {
            InputStream myInput = myContext.getAssets().open(dbName);
            String outFileName = "/data/data/" + myContext.getPackageName() + "/files/" + dbName;
            File folder = new File("/data/data/" + myContext.getPackageName() + "/files/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which stops the loop; a 2500-byte asset is written
            // as 1024, 1024 and 452 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            Toast.makeText(myContext, "Có lỗi copy dữ liệu!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same copy for the main database, written to DB_PATH + DB_NAME over any existing file.
     */
    private void copyDataBase() {
        try {
            InputStream myInput = myContext.getAssets().open(DB_NAME);
            String outFileName = DB_PATH + DB_NAME;
            File folder = new File(DB_PATH);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            Toast.makeText(myContext, "Có lỗi copy dữ liệu!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the handle that every query and write method uses. If the open fails, the error is
     * printed and myDataBase keeps its previous value, null on the first call.
     */
    public void openDataBase() {
        try {
            String myPath = DB_PATH + DB_NAME;
            myDataBase = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READWRITE
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns null until openDataBase has succeeded, so callers must check for null and close the
     * returned cursor. whereClause is used verbatim, with no bound arguments.
     */
    public Cursor getData(String table, String[] columns, String whereClause) {
        if (myDataBase != null) {
            return myDataBase.query(table, columns, whereClause, null, null, null, null);
        }
        return null;
    }

    public Cursor getData(String query) {
        if (myDataBase != null) {
            return myDataBase.rawQuery(query, null);
        }
        return null;
    }

    /**
     * The row id from insert is discarded, so callers cannot tell a failed insert from a
     * successful one. A null handle gives a toast, and an exception is only logged.
     */
    public void insertData(String table, ContentValues values) {
        try {
            if (myDataBase != null) {
                myDataBase.insert(table, null, values);
            } else {
                Toast.makeText(myContext, "Lỗi thêm dữ liệu", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utils.e("error insert data sql: " + e.getMessage());
        }
    }

    /**
     * strWhere goes in verbatim with no bound arguments, which is why updateDevice and addDevice
     * escape the values they build into it.
     */
    public void updateData(String table, ContentValues values, String strWhere) {
        try {
            if (myDataBase != null) {
                myDataBase.update(table, values, strWhere, null);
            } else {
                Toast.makeText(myContext, "Lỗi cập nhật dữ liệu", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utils.e("error update data sql: " + e.getMessage());
        }
    }

    /**
     * The id parameter is passed as the whole where clause of delete, so callers supply a full
     * condition.
     */
    public void deleteData(String table, String id) {
        try {
            if (myDataBase != null) {
                myDataBase.delete(table, id, null);
            } else {
                Toast.makeText(myContext, "Lỗi xóa dữ liệu", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utils.e("error delete data sql: " + e.getMessage());
        }
    }

    /**
     * Update
     * =====================================
     */

    public void updateDevice(String ssid, HostBean host) {
        // Unlike the update branch of addDevice, this overwrites devicename and quen too, leaves
        // timefirst alone and never inserts; with no matching row nothing changes.
        String table = DEVICE_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(DEVICE_TABLE_DEVICE_TYPE, host.deviceType);
        values.put(DEVICE_TABLE_ISALIVE, host.isAlive);
        values.put(DEVICE_TABLE_POSITION, host.position);
        values.put(DEVICE_TABLE_RESPONSE_TIME, host.responseTime);
        values.put(DEVICE_TABLE_IPADDRESS, host.ipAddress);
        values.put(DEVICE_TABLE_HOSTNAME, host.hostname);
        values.put(DEVICE_TABLE_HARDWARE_ADDRESS, host.hardwareAddress);
        values.put(DEVICE_TABLE_NIC_VENDOR, host.nicVendor);
        values.put(DEVICE_TABLE_OS, host.os);
        values.put(DEVICE_TABLE_DEVICE_NAME, host.deviceName);
        values.put(DEVICE_TABLE_SSID, ssid);
        values.put(DEVICE_TABLE_QUEN, host.isQuen);
        values.put(DEVICE_TABLE_TIME_LAST, "" + Calendar.getInstance().getTimeInMillis());
        values.put(DEVICE_TABLE_TEMP1, "");
        values.put(DEVICE_TABLE_TEMP2, "");

        // sqlEscapeString quotes the value and doubles inner quotes, so O'Net becomes 'O''Net'.
        // String.valueOf turns a null value into the text null.
        updateData(table, values, DEVICE_TABLE_HARDWARE_ADDRESS + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(host.hardwareAddress)) + " AND " + DEVICE_TABLE_SSID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ssid)));
    }

    /**
     * Add
     * =====================================
     */
    public String addDevice(String ssid, HostBean host) {
        // Rows need a non-empty SSID and a real hardware address; the NOMAC placeholder is
        // rejected with the string "false".
        if (ssid.equals("") || (host.hardwareAddress.equals(NetInfo.NOMAC))) {
            return "false";
        }

        try {
            String table = DEVICE_TABLE_NAME;

            String selectQuery = "SELECT * FROM " + table + " WHERE " + DEVICE_TABLE_HARDWARE_ADDRESS + " = ? AND " + DEVICE_TABLE_SSID + " = ?";
            // The lookup binds both key values as arguments, so they need no escaping here.
            Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{host.hardwareAddress, ssid});
            if (cursor != null) {
                // These columns are written on both insert and update. devicename, timefirst and
                // quen are added only for a new row, so a stored name, quen and first-seen time
                // survive later scans.
                ContentValues values = new ContentValues();

                values.put(DEVICE_TABLE_DEVICE_TYPE, host.deviceType);
                values.put(DEVICE_TABLE_ISALIVE, host.isAlive);
                values.put(DEVICE_TABLE_POSITION, host.position);
                values.put(DEVICE_TABLE_RESPONSE_TIME, host.responseTime);
                values.put(DEVICE_TABLE_IPADDRESS, host.ipAddress);
                values.put(DEVICE_TABLE_HOSTNAME, host.hostname);
                values.put(DEVICE_TABLE_HARDWARE_ADDRESS, host.hardwareAddress);
                values.put(DEVICE_TABLE_NIC_VENDOR, host.nicVendor);
                values.put(DEVICE_TABLE_OS, host.os);
                values.put(DEVICE_TABLE_SSID, ssid);
                values.put(DEVICE_TABLE_TIME_LAST, "" + Calendar.getInstance().getTimeInMillis());
                values.put(DEVICE_TABLE_TEMP1, "");
                values.put(DEVICE_TABLE_TEMP2, "");

                if (!cursor.moveToFirst()) {
                    values.put(DEVICE_TABLE_DEVICE_NAME, host.deviceName);
                    values.put(DEVICE_TABLE_TIME_FIRST, Calendar.getInstance().getTimeInMillis());
                    values.put(DEVICE_TABLE_QUEN, host.isQuen);
                    // After an insert the code falls through and returns "false", the same value
                    // as a rejected or failed call.
                    insertData(table, values);
                    host.timeFirst = "" + Calendar.getInstance().getTimeInMillis();
                    host.timeLast = "" + Calendar.getInstance().getTimeInMillis();
                } else {
                    updateData(table, values, DEVICE_TABLE_HARDWARE_ADDRESS + " = " + DatabaseUtils.sqlEscapeString(host.hardwareAddress) + " AND " + DEVICE_TABLE_SSID + " = " + DatabaseUtils.sqlEscapeString(ssid));

                    // The cursor still holds the row read before the update, so the host takes the
                    // stored first-seen time and device name.
                    host.timeFirst = cursor.getString(13);
                    host.timeLast = "" + Calendar.getInstance().getTimeInMillis();
                    host.deviceName = cursor.getString(11);
                    // For an existing row this returns its stored quen value from the read done
                    // before the update.
                    String quen = cursor.getString(12);
                    cursor.close();
                    return quen;
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception, including the NullPointerException from a null myDataBase, is logged
            // and gives "false".
            Utils.e("error addSaveTin: " + e.getMessage());
        }
        return "false";
    }

    /**
     * List
     * =====================================
     */
    public List<String> getListSsid() {
        List<String> lstSsid = new ArrayList<>();

        try {
            // No ORDER BY is given, so the row order is whatever SQLite returns.
            String selectQuery = "SELECT distinct " + DEVICE_TABLE_SSID + " FROM " + DEVICE_TABLE_NAME;

            Cursor cursor = myDataBase.rawQuery(selectQuery, null);

            if (cursor == null) {
                Toast.makeText(myContext, "Lỗi đọc dữ liệu", Toast.LENGTH_SHORT).show();
            } else {
                // Walking from last to first puts the list in reverse cursor order: rows A, B, C
                // give C, B, A.
                if (cursor.moveToLast()) {
                    lstSsid.add(cursor.getString(0));
                    while (cursor.moveToPrevious()) {
                        lstSsid.add(cursor.getString(0));
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {

        }

        // An exception is swallowed, so the list returned may be empty or hold only the SSIDs read
        // before the failure.
        return lstSsid;
    }

    public List<HostBean> getListHostBean(String ssid) {
        Utils.v("getListHostBean ssid: " + ssid);
        List<HostBean> lstHost = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM " + DEVICE_TABLE_NAME + " WHERE " + DEVICE_TABLE_SSID + " = ?";

            // String.valueOf makes a null ssid match rows whose ssid is the text null.
            Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{String.valueOf(ssid)});

            if (cursor == null) {
                Toast.makeText(myContext, "Lỗi đọc dữ liệu", Toast.LENGTH_SHORT).show();
            } else {
                // Rows are read last to first, like getListSsid; the first row is built here and
                // the loop builds the rest the same way.
                if (cursor.moveToLast()) {
                    HostBean hostBean = new HostBean();

                    // Columns 0 (id) and 10 (ssid) are not copied into the bean; the caller
                    // already knows the SSID.
                    hostBean.deviceType = cursor.getInt(1);
                    hostBean.isAlive = cursor.getInt(2);
                    hostBean.position = cursor.getInt(3);
                    hostBean.responseTime = cursor.getInt(4);
                    hostBean.ipAddress = cursor.getString(5);
                    hostBean.hostname = cursor.getString(6);
                    hostBean.hardwareAddress = cursor.getString(7);
                    hostBean.nicVendor = cursor.getString(8);
                    hostBean.os = cursor.getString(9);
                    hostBean.deviceName = cursor.getString(11);
                    hostBean.isQuen = cursor.getString(12);
                    hostBean.timeFirst = cursor.getString(13);
                    hostBean.timeLast = cursor.getString(14);

                    lstHost.add(hostBean);

                    while (cursor.moveToPrevious()) {
                        HostBean hostBean1 = new HostBean();

                        hostBean1.deviceType = cursor.getInt(1);
                        hostBean1.isAlive = cursor.getInt(2);
                        hostBean1.position = cursor.getInt(3);
                        hostBean1.responseTime = cursor.getInt(4);
                        hostBean1.ipAddress = cursor.getString(5);
                        hostBean1.hostname = cursor.getString(6);
                        hostBean1.hardwareAddress = cursor.getString(7);
                        hostBean1.nicVendor = cursor.getString(8);
                        hostBean1.os = cursor.getString(9);
                        hostBean1.deviceName = cursor.getString(11);
                        hostBean1.isQuen = cursor.getString(12);
                        hostBean1.timeFirst = cursor.getString(13);
                        hostBean1.timeLast = cursor.getString(14);

                        lstHost.add(hostBean1);
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {

        }

        // A swallowed exception leaves the list empty or partly filled.
        return lstHost;
    }
}
