/*
 * Drives AppUpdater from the settings menu and checks DownloadProvider directly. A newer build
 * listed by CloudServer must reach the installer as a content URI with the APK type and a read
 * grant, and reading that URI must give the served file's bytes. An equal version, a missing file
 * and a plain-HTTP address must each end in a dialog and start nothing. The provider must answer
 * only reads of update.apk under its own authority.
 */
package cn.obroza.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import cn.obroza.ringtone.host.CloudServer;
import cn.obroza.ringtone.host.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends ScreenTest {
    /**
     * Follows the package name plus ".updates" pattern that AppUpdater uses to build its URI.
     */
    private static final String AUTHORITY = "cn.obroza.ringtone.selection.updates";
    private static final Uri UPDATE = Uri.parse("content://" + AUTHORITY + "/update.apk");

    @Test public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        check();
        // The installer intent arrives from the background check, so the test waits until one is
        // recorded.
        until(() -> !Phone.started.isEmpty());
        Intent install = Phone.started.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UPDATE, install.getData());
        assertEquals(DownloadProvider.APK_TYPE, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(CloudServer.FILES,
                    "cloud-catalog/update/ringtone-0.7.apk").toPath()), input.readAllBytes());
        }
    }

    @Test public void upToDateAndFailedChecksAreToldAndStartNothing() throws Exception {
        // The installed build's version name appears in the message, which only happens when
        // versionCode 6 is not newer than the installed one.
        serve("{\"versionCode\": 6, \"versionName\": \"0.6\", \"url\": \"ringtone-0.6.apk\"}");
        check();
        waitFor("已是最新版本 0.6");
        close();
        serve("{\"versionCode\": 7, \"versionName\": \"0.7\", \"url\": \"missing.apk\"}");
        check();
        // missing.apk resolves against latest.json's address, so CloudServer answers 404 and
        // fetch's status message is shown as it stands.
        waitFor("检查更新失败：更新返回 HTTP 404");
        close();
        serve("{\"versionCode\": 7, \"versionName\": \"0.7\", \"url\": \"http://catalog.example/ringtone-0.7.apk\"}");
        check();
        // fetch rejects the http address before opening any connection.
        waitFor("检查更新失败：更新地址要求 HTTPS");
        assertTrue(Phone.started.isEmpty());
        // Both failed downloads go through failWrite, so no finished update.apk is left in the
        // cache.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test public void providerServesOnlyTheUpdateForReading() throws Exception {
        DownloadProvider provider = Robolectric.setupContentProvider(DownloadProvider.class, AUTHORITY);
        Files.write(new File(app.getCacheDir(), "update.apk").toPath(), new byte[] {1, 2, 3});
        for (Uri other : List.of(Uri.parse("content://" + AUTHORITY + "/other.apk"),
                Uri.parse("content://other.updates/update.apk"), Uri.parse("content://" + AUTHORITY + "/update%2Eapk"))) {
            assertNull(provider.getType(other));
            assertEquals(0, provider.query(other, null, null, null, null).getCount());
            assertThrows(FileNotFoundException.class, () -> provider.openFile(other, "r"));
        }
        // Even the right URI must refuse a write mode.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(UPDATE, "w"));
        Cursor row = provider.query(UPDATE, null, null, null, null);
        assertArrayEquals(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, row.getColumnNames());
        assertTrue(row.moveToFirst());
        assertEquals("update.apk", row.getString(0));
        // The size matches the three bytes written above.
        assertEquals(3, row.getLong(1));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(UPDATE, new ContentValues()));
    }

    private void check() {
        tap("设置与关于", 0);
        tap("检查应用更新", 0);
    }

    private void close() throws InterruptedException {
        tap("关闭", 0);
        // Waits up to five seconds for the dialog to go, so the next check's texts are not
        // confused with it.
        assertTrue(Phone.settle(screen, () -> !Phone.texts(screen).contains("关闭"), 5000));
    }

    private void serve(String latest) throws Exception {
        serve("cloud-catalog/update/latest.json", latest.getBytes(StandardCharsets.UTF_8));
    }
}
