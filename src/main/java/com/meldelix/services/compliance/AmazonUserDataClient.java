package com.meldelix.services.compliance;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads the user's age data from the Amazon Appstore's GetUserAgeData content provider.
 */
public class AmazonUserDataClient {
    private static final String TAG = "AmazonUserDataClient";
    private static final Uri USER_AGE_DATA_URI = Uri.parse("content://amzn_appstore/getUserAgeData");

    private final Context mContext;

    public AmazonUserDataClient(Context context) {
        mContext = context;
    }

    /**
     * Queries the provider on the calling thread. Returns null when it answers with no row, and
     * throws when no Appstore provider answers at all.
     */
    public UserData getMyData(Context context) {
        Context ctx = context != null ? context : mContext;
        Cursor cursor = ctx.getContentResolver().query(USER_AGE_DATA_URI, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("Amazon Appstore age data provider not available");
        }
        try {
            if (!cursor.moveToFirst()) {
                Log.w(TAG, "GetUserAgeData returned no data");
                return null;
            }
            return new UserData(getString(cursor, "responseStatus"), getString(cursor, "userStatus"),
                    getInteger(cursor, "ageLower"), getInteger(cursor, "ageUpper"));
        } finally {
            cursor.close();
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
