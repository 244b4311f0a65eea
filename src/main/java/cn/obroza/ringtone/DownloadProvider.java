/*
 * Exposes one file, update.apk in the app cache directory, under the authority formed from the
 * package name plus ".updates". isUpdate gates every read path, so any other URI gets no type, an
 * empty cursor or FileNotFoundException. query and openFile look at the file at call time, so they
 * reflect whatever was last written there; insert, update and delete always throw.
 */
package cn.obroza.ringtone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Shares only the cached update APK. */
public final class DownloadProvider extends ContentProvider {
  static final String APK_TYPE = "application/vnd.android.package-archive";
  private static final String FILENAME = "update.apk";

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    return isUpdate(uri) ? APK_TYPE : null;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] args, String sort) {
    // A null projection defaults to the display name and size columns that clients of openable
    // files read.
    if (projection == null) projection = new String[] {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    File target = updateFile();
    // The cursor stays empty when the URI is not the update or the file does not exist yet.
    if (isUpdate(uri) && target.isFile()) {
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (int index = 0; index < projection.length; index++) {
        // Columns other than name and size get null so the row keeps the projection's width.
        if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row.add(FILENAME);
        else if (OpenableColumns.SIZE.equals(projection[index])) row.add(target.length());
        else row.add(null);
      }
    }
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" is served; write, append or truncate modes are refused.
    if (!isUpdate(uri) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(updateFile(), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private boolean isUpdate(Uri uri) {
    String authority = getContext().getPackageName() + ".updates";
    // The encoded path must be exactly /update.apk, so any other path, including a percent-encoded
    // spelling of the same name, is rejected.
    return authority.equals(uri.getAuthority()) && ("/" + FILENAME).equals(uri.getEncodedPath());
  }

  private File updateFile() {
    return new File(getContext().getCacheDir(), FILENAME);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(
      Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
