/*
 * Covers setting a track's clip as the default ringtone through the write-settings prompt. It
 * checks the grant and refusal paths, a second request made while the first is still being
 * prepared, reuse of an unchanged MediaStore entry, and rollback when the new entry cannot be read
 * back. MediaStoreStandIn.rows shows which media entries exist, and ringtone reads the current
 * default through RingtoneManager.
 */
package cn.obroza.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import cn.obroza.ringtone.host.MediaStoreStandIn;
import cn.obroza.ringtone.host.Phone;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RingtoneTest extends ScreenTest {
    @Test public void grantThenReturnInstallsTheClipAsTheDefaultRingtone() throws Exception {
        tap("设为铃声", 0);
        waitFor("允许设置来电铃声");
        tap("前往授权", 0);
        waitFor("来电铃声已设为《潮汐》");
        // The grant path must go through the system write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Phone.started.get(0).getAction());
        Track tide = Catalog.cached(app).tracks.get(0);
        // The installed ringtone's bytes must equal the clip ClipStore produces for the track.
        assertArrayEquals(Files.readAllBytes(ClipStore.clip(app, tide).toPath()), read(ringtone()));
    }

    @Test public void refusedGrantKeepsTheOldRingtoneAndAClosedTrackIsIgnored() throws Exception {
        Uri before = ringtone();
        // The user now returns from the settings screen without granting.
        Phone.userGrants = false;
        tap("设为铃声", 0);
        waitFor("允许设置来电铃声");
        tap("前往授权", 0);
        waitFor("未获得修改系统设置权限，原来电铃声已保留");
        assertEquals(before, ringtone());
        tap("仅供欣赏", 0);
        // A condition that never holds makes settle simply run the phone for 500 ms, giving a
        // prompt time to appear.
        Phone.settle(screen, () -> false, 500);
        assertFalse(Phone.texts(screen).contains("允许设置来电铃声"));
    }

    @Test public void secondRequestWaitsAndAnUnchangedEntryIsReused() throws Exception {
        Phone.grantWriteSettings(true);
        tap("设为铃声", 0);
        // Tapping the second row before the first request finishes must show the wait message, and
        // the first request still completes.
        tap("设为铃声", 1);
        waitFor("上一首铃声仍在准备中，请稍候");
        waitFor("来电铃声已设为《潮汐》");
        Uri first = ringtone();
        tap("设为铃声", 0);
        waitFor("来电铃声已设为《潮汐》");
        assertEquals(first, ringtone());
        // Setting the same track again keeps the same URI and adds no second row.
        assertEquals(1, MediaStoreStandIn.rows.size());
    }

    @Test public void failureAfterTheDefaultChangedRestoresItAndRemovesTheNewEntry() throws Exception {
        Robolectric.setupContentProvider(Unreadable.class, "media");
        // Unreadable is registered for both media authorities so this test's MediaStore calls
        // reach it.
        Robolectric.setupContentProvider(Unreadable.class, "0@media");
        ContentValues old = new ContentValues();
        old.put(MediaStore.MediaColumns.TITLE, "旧铃声");
        old.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
        // An older three-byte entry is made the default so the rollback has something to restore.
        Uri previous = app.getContentResolver().insert(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), old);
        try (OutputStream output = app.getContentResolver().openOutputStream(previous, "w")) {
            output.write(new byte[] {1, 2, 3});
        }
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, previous);
        Phone.grantWriteSettings(true);
        tap("设为铃声", 0);
        waitFor("设置铃声失败：系统未确认新铃声");
        assertEquals(previous, ringtone());
        // After the failure only the older entry's id remains, so the new row was deleted.
        assertEquals(Set.of(ContentUris.parseId(previous)), MediaStoreStandIn.rows.keySet());
    }

    /** A MediaStore whose new 潮汐 entry cannot be read back. */
    public static class Unreadable extends MediaStoreStandIn {
        /**
         * Only reads of the row titled 潮汐 fail; writes and other rows pass through.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if ("r".equals(mode) && row != null && "潮汐".equals(row.getAsString(MediaStore.MediaColumns.TITLE))) {
                throw new FileNotFoundException("unreadable");
            }
            return super.openFile(uri, mode);
        }
    }

    private Uri ringtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }
}
