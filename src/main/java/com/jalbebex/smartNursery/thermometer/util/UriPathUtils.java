/*
 * Resolves a Uri to a filesystem path. Document Uris from the external storage, downloads and
 * media providers are recognised by authority, other content Uris are read from the provider's
 * _data column through queryDataColumn, and file Uris give their path directly. saveThumbnail
 * turns an image path into a downscaled PNG copy in app-private storage and returns its path. Null
 * is returned whenever no path can be found.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

/*
  Handles different uri types
 */
public class UriPathUtils {

    public static String getFilePathFromUri(final Context context, final Uri uri) {
        String selection;
        String[] selectionArgs;
        Uri contentUri = null;
        String filePath = null;
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // Document Uris are only recognised from KitKat on; on older versions, and for Uris that
        // are not documents, the scheme checks below apply.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form volume:relative path. Only the primary volume maps
                // to a path under the external storage directory; other volumes leave the result
                // null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is read as a number and appended to the public
                // downloads content Uri, which is then queried for its _data column. An id that
                // is not a plain number leaves the result null.
                try {
                    final Uri contentNewUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());

                    filePath = queryDataColumn(context, contentNewUri, null, null);
                } catch (NumberFormatException e) {
                    filePath = null;
                }

            }
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media document id has the form type:row id, and the row id becomes the _id
                // argument of the query on the chosen media table.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] { split[1] };

                filePath = queryDataColumn(context, contentUri, selection, selectionArgs);

            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A generic content Uri is queried with no selection, and the first row's _data value
            // is taken.
            filePath = queryDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        // Any other scheme, or a document Uri with an unrecognised authority, gives null.
        return filePath;
    }


    /**
     * Returns the value of the _data column of the first matching row, or null if there is none.
     */
    public static String queryDataColumn(final Context context, final Uri contentUri, final String selection,
                                          final String[] selectionArgs) {
        String path = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = new String[] { column };


        Cursor cursor = null;
        try {
            // The finally block closes the cursor on every exit, the early return included;
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no such
            // column.
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if(cursor == null) {
                return path;
            }
            if(cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String saveThumbnail(Context context, String mainImagePath, String deviceMac) {
        String path = null;
        // A null or empty image path skips all work and returns null.
        if (!TextUtils.isEmpty(mainImagePath)) {
            try {
                Bitmap onePerfectThumbnail = TemperatureUtils.loadScaledBitmap(mainImagePath);
                ContextWrapper cw = new ContextWrapper(context);
                // getDir creates the private directory if needed. The thumbnail is named after the
                // device MAC, so each device has one file, overwritten on each save.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, deviceMac + ".png");

                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(mypath);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    onePerfectThumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fos.close();
                }
                // Exceptions that reach the outer catch skip this line and leave the returned path
                // null.
                path = mypath.getAbsolutePath();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
