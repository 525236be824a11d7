package com.cyriren.passwifi.devices.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The discovery's databases (services.db, saves.db, and nic.db that DataBaseHelper copies) live in
 * the app's files folder, "/data/data/PACKAGE/files/", the same folder DataBaseHelper uses.
 */
public class Db {
    private static String PATH = null;
    private final Context ctxt;

    public Db(Context ctxt) {
        this.ctxt = ctxt;
        // PATH is static, so the most recently constructed Db sets the folder that the static
        // openDb uses for every caller.
        PATH = "/data/data/" + ctxt.getPackageName() + "/files/";
    }

    /**
     * Copies the raw resource to the files folder under name, replacing any older copy.
     */
    public void copyDbToDevice(int res, String name) throws NullPointerException, IOException {
        File folder = new File(PATH);
        // The folder is created only when it is missing. If it cannot be created, the IOException
        // is thrown before any stream is opened.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + PATH);
        }
        InputStream in = ctxt.getResources().openRawResource(res);
        // FileOutputStream truncates an existing file, so an older copy is overwritten rather than
        // appended to.
        OutputStream out = new FileOutputStream(PATH + name);
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            // Both streams are closed even when reading or writing throws.
            out.close();
            in.close();
        }
    }

    /**
     * Opens a database of the files folder for reading and writing; null when it is missing or no
     * Db was made yet.
     */
    public static SQLiteDatabase openDb(String name) {
        if (PATH == null || !new File(PATH + name).exists()) {
            return null;
        }
        try {
            return SQLiteDatabase.openDatabase(PATH + name, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            // Every open failure is turned into null, so callers handle it the same way as a
            // missing file.
            return null;
        }
    }
}
