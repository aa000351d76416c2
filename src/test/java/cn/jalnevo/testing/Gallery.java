package cn.jalnevo.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's gallery: content://gallery/TYPE/PATH has the MIME type TYPE (with '_' for '/') and
 * the file PATH; with no PATH it holds no file.
 */
public class Gallery extends ContentProvider {
    public static Uri uri(String type, String path) {
        return Uri.parse("content://gallery/" + type.replace('/', '_') + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().get(0).replace('_', '/');
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath().substring(uri.getPathSegments().get(0).length() + 1);
        // no row for a file that isn't there
        if (!path.isEmpty()) {
            cursor.addRow(new Object[] {path});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
