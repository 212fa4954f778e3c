package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;

/** A model stored as one database row: read back by column name, written as ContentValues. */
public abstract class DatabaseModel {

    public abstract ContentValues serializeToDb();

    /** Null when the column is absent or null. */
    protected static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /** 0 when the column is absent or null. */
    protected static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    /** Null when the column is absent or null. */
    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
