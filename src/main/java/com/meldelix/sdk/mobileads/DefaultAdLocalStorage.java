/*
 * Queues upload events as rows of an SQLite table and hands them out in batches. getEvents takes
 * rows whose pending flag is 0, fewest attempts first, and sets the flag to 1 so a later call
 * skips them. The caller then either removes them or passes them to updateEvents, which stores the
 * attempt count and clears the flag. start must run first, because every event method returns
 * quietly, or with an empty list, while there is no helper; destroy closes the helper. Static
 * methods keep the last banner and full-screen impression details as JSON strings in shared
 * preferences.
 */
package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Events waiting for upload, in an SQLite table of the rows AdEvent writes ({@code _id},
 * {@code attempts}, {@code customFields}, {@code pending}); used on the report service's thread.
 * Also keeps the details of the last banner and full-screen impressions.
 */
public class DefaultAdLocalStorage implements AdLocalStorage {
    private static final String LOG_TAG = DefaultAdLocalStorage.class.getSimpleName();
    static final String DATABASE_NAME = "meldelix_ads_events.db";
    static final String TABLE_EVENTS = "events";
    private static final int DATABASE_VERSION = 1;
    private static final String PREFS = "com.meldelix.sdk.mobileads.DefaultAdLocalStorage";
    private static final String KEY_LAST_BANNER = "lastBannerImpressionDetails";
    private static final String KEY_LAST_FULL_SCREEN = "lastFullScreenImpressionDetails";

    private final AdConfiguration mConfiguration;
    private final HandlerThread mHandlerThread;
    private SQLiteOpenHelper mDatabaseHelper;

    public DefaultAdLocalStorage(AdConfiguration configuration, HandlerThread handlerThread) {
        mConfiguration = configuration;
        mHandlerThread = handlerThread;
    }

    public static AdImpressionDetails getLastBannerAdImpressionDetails(Context context) {
        return readImpressionDetails(context, KEY_LAST_BANNER);
    }

    public static void setLastBannerAdImpressionDetails(Context context, AdImpressionDetails details) {
        writeImpressionDetails(context, KEY_LAST_BANNER, details);
    }

    public static AdImpressionDetails getLastFullScreenAdImpressionDetails(Context context) {
        return readImpressionDetails(context, KEY_LAST_FULL_SCREEN);
    }

    public static void setLastFullScreenAdImpressionDetails(Context context, AdImpressionDetails details) {
        writeImpressionDetails(context, KEY_LAST_FULL_SCREEN, details);
    }

    private static AdImpressionDetails readImpressionDetails(Context context, String key) {
        if (context == null) {
            return null;
        }
        // The stored text is handed back to the AdImpressionDetails constructor, so it must stay
        // in the form written by details.toString().
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        return json != null ? new AdImpressionDetails(json) : null;
    }

    private static void writeImpressionDetails(Context context, String key, AdImpressionDetails details) {
        if (context == null || details == null) {
            return;
        }
        // apply() writes in the background, and a null context or null details writes nothing.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, details.toString()).apply();
    }

    @Override
    public synchronized void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // A second start keeps the existing helper. The application context keeps the helper from
        // holding a short-lived context.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new EventsDatabaseHelper(context.getApplicationContext());
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public synchronized void destroy() {
        // After this, getDatabase returns null and every event method does nothing until start
        // runs again.
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
            mDatabaseHelper = null;
        }
    }

    @Override
    public synchronized void addEvent(AdEvent event) {
        SQLiteDatabase database = getDatabase();
        if (database == null || event == null) {
            return;
        }
        ContentValues values = event.serializeToDb();
        // Dropping the id lets SQLite's AUTOINCREMENT assign a new one, and forcing pending to 0
        // makes the new row available to getEvents at once.
        values.remove(AdEvent.DbFields.ID);
        values.put(AdEvent.DbFields.PENDING, 0);
        long id = database.insert(TABLE_EVENTS, null, values);
        // insert returns -1 on failure, so the event's id is left as it was.
        if (id >= 0) {
            event.setId(id);
        }
    }

    /** Up to max events not already being sent, least-tried first; they are marked pending. */
    @Override
    public synchronized List<AdEvent> getEvents(int max) {
        List<AdEvent> events = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        // A max of zero or less returns an empty list without querying.
        if (database == null || max <= 0) {
            return events;
        }
        // The max is passed as the SQL LIMIT. Example: pending-0 rows (id 5, attempts 2), (id 3,
        // attempts 0) and (id 9, attempts 0) with max 2 return ids 3 then 9.
        Cursor cursor = database.query(TABLE_EVENTS, null, AdEvent.DbFields.PENDING + " = ?", new String[]{"0"},
                null, null, AdEvent.DbFields.ATTEMPTS + " ASC, " + AdEvent.DbFields.ID + " ASC", String.valueOf(max));
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(new AdEvent(cursor));
                } catch (JSONException e) {
                    AdLog.e(LOG_TAG, "Dropping an unreadable event", e);
                    // A row that cannot be parsed is deleted instead of being returned, so it is
                    // not read again on every batch.
                    deleteById(database, cursor.getLong(cursor.getColumnIndex(AdEvent.DbFields.ID)));
                }
            }
        } finally {
            cursor.close();
        }
        // Only the events that parsed are flagged as pending, after the cursor is closed.
        ContentValues pending = new ContentValues();
        pending.put(AdEvent.DbFields.PENDING, 1);
        for (AdEvent event : events) {
            database.update(TABLE_EVENTS, pending, AdEvent.DbFields.ID + " = ?", new String[]{String.valueOf(event.getId())});
        }
        return events;
    }

    /** Stores the events' attempt counts and makes them available again. */
    @Override
    public synchronized void updateEvents(List<AdEvent> events) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return;
        }
        for (AdEvent event : events) {
            // An event with no stored id has no row to update.
            if (event.getId() == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(AdEvent.DbFields.ATTEMPTS, event.getAttemptCount());
            // Clearing the flag returns the event to the pool; its higher attempt count sorts it
            // after rows with fewer attempts.
            values.put(AdEvent.DbFields.PENDING, 0);
            database.update(TABLE_EVENTS, values, AdEvent.DbFields.ID + " = ?", new String[]{String.valueOf(event.getId())});
        }
    }

    @Override
    public synchronized void removeEvents(List<AdEvent> events) {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return;
        }
        for (AdEvent event : events) {
            if (event.getId() != null) {
                deleteById(database, event.getId());
            }
        }
    }

    /** Events left pending (e.g. by a process that ended during an upload) become available again. */
    @Override
    public synchronized void resetAllEvents() {
        SQLiteDatabase database = getDatabase();
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AdEvent.DbFields.PENDING, 0);
        // With no where clause, this sets the flag on every row.
        database.update(TABLE_EVENTS, values, null, null);
    }

    private static void deleteById(SQLiteDatabase database, long id) {
        database.delete(TABLE_EVENTS, AdEvent.DbFields.ID + " = ?", new String[]{String.valueOf(id)});
    }

    private SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the file on first use and runs onCreate for a new
        // database.
        return mDatabaseHelper != null ? mDatabaseHelper.getWritableDatabase() : null;
    }

    private static final class EventsDatabaseHelper extends SQLiteOpenHelper {
        EventsDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + AdEvent.DbFields.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + AdEvent.DbFields.ATTEMPTS + " INTEGER NOT NULL DEFAULT 0, "
                    + AdEvent.DbFields.CUSTOM_FIELDS + " TEXT, "
                    + AdEvent.DbFields.PENDING + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any version change drops the table, so queued events are lost rather than migrated.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
            onCreate(database);
        }
    }
}
