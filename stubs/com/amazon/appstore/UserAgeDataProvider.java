// Stand-in for the Amazon Appstore's age data provider (a content provider of the Appstore app on
// the device, authority "amzn_appstore", not served by any registry here). It answers
// content://amzn_appstore/getUserAgeData with one row made from the data it was given through
// setUserAgeData (a JSON object: one column a key, e.g. responseStatus, userStatus, ageLower,
// ageUpper), and no row when it was given none. The tests and the example host register it under
// "amzn_appstore", as the Appstore's presence on a device would.
package com.amazon.appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAgeDataProvider extends ContentProvider {
  public static final String AUTHORITY = "amzn_appstore";
  private static final String PATH = "getUserAgeData";
  private static volatile String userAgeData;

  /** The answer to give, as a JSON object; null: no row. */
  public static void setUserAgeData(String json) {
    userAgeData = json;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    if (!PATH.equals(uri.getLastPathSegment())) {
      return null;
    }
    String json = userAgeData;
    if (json == null) {
      return new MatrixCursor(new String[0]);
    }
    try {
      JSONObject data = new JSONObject(json);
      List<String> columns = new ArrayList<>();
      for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
        columns.add(keys.next());
      }
      MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
      Object[] row = new Object[columns.size()];
      for (int i = 0; i < row.length; i++) {
        Object value = data.get(columns.get(i));
        row[i] = value == JSONObject.NULL ? null : value;
      }
      cursor.addRow(row);
      return cursor;
    } catch (JSONException e) {
      throw new IllegalArgumentException("age data is not a JSON object: " + json, e);
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read only");
  }
}
