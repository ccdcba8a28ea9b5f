/*
 * Resolves a picked Uri to a file path according to its scheme. File Uris give their path, content
 * Uris are queried through the ContentResolver for the MediaStore data column, and every other
 * scheme gives null.
 */
package com.norrilia.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Finds the file behind a picked Uri.
 */
public class GetFilePathFromDevice {

    /**
     * A file: Uri gives its path. A content: Uri gives the file path the provider reports in its
     * data column. Returns null when there is no such path or it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.MediaColumns.DATA};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // Only the first row is read; an empty cursor, or a provider without the data
                // column, gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // Query errors are logged rather than thrown, and the method falls through to
                // return null.
                Log.e("GetFilePathFromDevice", "getPath:" + uri + ":" + e.getMessage());
            } finally {
                // The finally block closes the cursor on every path, including the early return.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
