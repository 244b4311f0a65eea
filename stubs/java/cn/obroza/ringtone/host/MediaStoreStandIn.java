/*
 * Stand-in for the phone's MediaStore provider (authority "media", also "0@media" as
 * RingtoneManager addresses it with the user id), for the tests and the start. It keeps the
 * inserted rows and their bytes: insert, open for write and read, update, getType from MIME_TYPE,
 * query of the stored columns, and delete.
 */
package cn.obroza.ringtone.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

/** Rows and bytes of the media the app saves. */
public class MediaStoreStandIn extends ContentProvider {
    public static final Map<Long, ContentValues> rows = new TreeMap<>();
    private static long nextId;

    @Override public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = ++nextId;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public String getType(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(id(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sort) {
        ContentValues row = rows.get(id(uri));
        String[] columns = projection != null ? projection
                : row == null ? new String[0] : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (row != null) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        if (rows.remove(id(uri)) == null) return 0;
        file(id(uri)).delete();
        return 1;
    }

    /** The stored bytes of one row. */
    private File file(long id) {
        File folder = new File(getContext().getFilesDir(), "media-stand-in");
        folder.mkdirs();
        return new File(folder, id + ".media");
    }

    private static long id(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException notAnItem) {
            return -1;
        }
    }
}
