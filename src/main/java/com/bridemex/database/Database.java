package com.bridemex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
    private SQLiteDatabase database;

    public Database() {
    }

    /**
     * Flags 0 opens read-write with no cursor factory. Any failure is only reported as a false
     * return.
     */
    public boolean open(String fileFullPath) {
        try {
            this.database = SQLiteDatabase.openDatabase(fileFullPath, (SQLiteDatabase.CursorFactory)null, 0);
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

    /**
     * Requires a successful open(); until then database is null.
     */
    public CursorWrapper query(String sql) {
        Cursor cursor = this.database.rawQuery(sql, (String[])null);
        return cursor != null?new CursorWrapper(cursor):null;
    }
}
