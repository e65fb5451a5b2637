/*
 * Wraps an Android Cursor so that row stepping and string reads return false or null when no
 * cursor was supplied.
 */
package com.bridemex.database;

import android.database.Cursor;

public class CursorWrapper {
    Cursor cursor;

    protected CursorWrapper(Cursor cursor) {
        this.cursor = cursor;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }

    }

    public boolean advance() {
        return cursor != null && cursor.moveToNext();
    }

    public String readString(int columnIndex) {
        return cursor != null?cursor.getString(columnIndex):null;
    }
}
