/*
 * Opens a SQLite file by path and runs raw SQL text, handing the rows back as a CursorWrapper.
 * open must have returned true before query is called, because query uses the database field
 * directly.
 */
package com.bridemex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
    private SQLiteDatabase database;

    /**
     * Opens read-write with no cursor factory. Any failure is only reported as a false
     * return.
     */
    public boolean open(String fileFullPath) {
        try {
            this.database = SQLiteDatabase.openDatabase(fileFullPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            this.database = null;
        }

        return this.database != null;
    }

    public void close() {
        if (this.database != null) {
            this.database.close();
        }

    }

    public CursorWrapper query(String sql) {
        // No selection arguments are passed, so any values must already be written into the SQL
        // text.
        Cursor cursor = this.database.rawQuery(sql, null);
        return cursor != null?new CursorWrapper(cursor):null;
    }
}
