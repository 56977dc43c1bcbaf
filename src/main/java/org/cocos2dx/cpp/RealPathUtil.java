/*
 * Turns a content Uri into a file path on disk by reading the MediaStore DATA column. There is one
 * static method for each range of Android versions, and the caller picks the one that fits. The
 * API 19 method takes the numeric id from a document Uri and queries the external images table.
 * The other two methods query the given Uri directly.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {
    /**
     * The document id must contain a colon. For "image:42" the split gives "42", which is used as
     * the _ID; an id without a colon makes ids[1] throw ArrayIndexOutOfBoundsException.
     */
    public static String getRealPathFromURI_API19(Context context,final Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        String[] ids = id.split(":");
        String dataId = ids[1];
        String[] projection = { MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID+"=?";
        String[] selectionArgs = {dataId};
        // Only external images are searched, so a document from any other collection finds no row.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndex(projection[0]);
        // Returns "" rather than null when no image has that id, unlike the other two methods.
        String filePath = "";
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    public static String getRealPathFromURI_API11to18(Context context,final Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                context,
                uri, proj, null, null, null);
        // Runs the query on the calling thread. A null or empty cursor makes the method return null.
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
            // return the DATA column.
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the DATA column of the first row, or null when there is none.
     */
    public static String getRealPathFromURI_BelowAPI11(Context context,final Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj,null, null, null);
        // Here the cursor is used without a null check, and a missing DATA column throws
        // IllegalArgumentException.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }
}
