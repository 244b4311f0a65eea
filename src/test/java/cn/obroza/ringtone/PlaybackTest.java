/*
 * Exercises PlaybackService through the screen and directly. The screen tests cover full-song
 * playback with its panel and notification, ringtone previews built from a clip of the downloaded
 * WAV, transport controls from notification actions, media-session calls and the noisy broadcast,
 * and advancing to the next track. ClipStore is checked on a synthetic WAV whose loud part starts
 * at second 41 and on a track whose hash was replaced. The helpers build WAV headers, fetch
 * notification 600 and reach the session's callback binder through reflection.
 */
package cn.obroza.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.os.Looper;

import cn.obroza.ringtone.host.CloudServer;
import cn.obroza.ringtone.host.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends ScreenTest {
    /**
     * The source file the preview test searches for the clip's bytes.
     */
    private static final File TIDE = new File(CloudServer.FILES, "cloud-catalog/audio/tide.wav");

    @Test public void fullSongPlaysWithPanelAndNotification() throws Exception {
        tap("全曲欣赏", 0);
        waitFor("全曲欣赏 · 正在播放");
        assertEquals("tide", service().snapshot().track.id);
        assertEquals("潮汐", note().extras.getString(Notification.EXTRA_TITLE));
        // Typing 500 into the progress control seeks. The check then waits until both the service
        // position and the panel show at least 35 seconds.
        Phone.type(screen, "播放进度", "500");
        until(() -> service().snapshot().positionMs >= 35_000 && Phone.texts(screen).contains("0:35"));
    }

    @Test public void ringtonePreviewPlaysAClipCutFromTheDownloadedSamples() throws Exception {
        tap("铃声试听", 0);
        waitFor("铃声试听 · 正在播放");
        File[] clips = new File(app.getCacheDir(), "ringtone-clips").listFiles((dir, name) -> name.endsWith(".wav"));
        byte[] clip = Files.readAllBytes(clips[0].toPath());
        assertEquals(59_000, service().snapshot().durationMs);
        // At 8000 two-byte frames per second, a 59-second clip holds 59 × 8000 × 2 = 944,000
        // sample bytes after the 44-byte header.
        assertEquals(44 + 59 * 8000 * 2, clip.length);
        String source = new String(Files.readAllBytes(TIDE.toPath()), "ISO-8859-1");
        // A 4000-byte run from the middle of the clip must appear verbatim in the source.
        // ISO-8859-1 maps each byte to one char, so the string search compares bytes exactly.
        assertTrue(source.contains(new String(clip, 400_000, 4000, "ISO-8859-1")));
    }

    @Test public void notificationActionsAndSessionPauseSkipAndStop() throws Exception {
        tap("全曲欣赏", 0);
        waitFor("全曲欣赏 · 正在播放");
        assertEquals(List.of("上一首", "暂停", "下一首"),
                Arrays.stream(note().actions).map(action -> action.title.toString()).toList());
        // actions[1] is the pause button, by the order just asserted.
        note().actions[1].actionIntent.send();
        waitFor("全曲欣赏 · 已暂停");
        note().actions[2].actionIntent.send();
        until(() -> "bamboo".equals(service().snapshot().track.id) && service().snapshot().playing);
        // Transport calls go straight to the session's binder as if sent from
        // com.android.systemui.
        system().onPrevious("com.android.systemui", 0, 1000);
        until(() -> "tide".equals(service().snapshot().track.id) && service().snapshot().playing);
        // The audio-becoming-noisy broadcast must pause playback just as the pause action did.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("全曲欣赏 · 已暂停");
        system().onPlay("com.android.systemui", 0, 1000);
        waitFor("全曲欣赏 · 正在播放");
        system().onStop("com.android.systemui", 0, 1000);
        waitFor("尚未播放");
        assertNull(note());
        tap("全曲欣赏", 0);
        waitFor("全曲欣赏 · 正在播放");
        // Dismissing the notification through its delete intent must also end playback.
        note().deleteIntent.send();
        waitFor("尚未播放");
    }

    @Test public void stopInTheSettingsMenuEndsPlayback() throws Exception {
        tap("全曲欣赏", 0);
        waitFor("全曲欣赏 · 正在播放");
        tap("设置与关于", 0);
        waitFor("高明铃声 0.6");
        tap("停止播放", 0);
        waitFor("尚未播放");
        assertNull(service().snapshot().track);
        assertNull(note());
    }

    @Test public void clipTakesTheLoudestWindowWithHeaderAndFades() throws Exception {
        // The source has 100 seconds of frames: the first 41 seconds are silent and the rest cycle
        // from 9000 to 15999. The loudest 59-second window is therefore seconds 41 to 100.
        ByteBuffer wav = wavHeader(100 * 8000, 44 + 100 * 8000 * 2);
        for (int i = 0; i < 100 * 8000; i++) wav.putShort((short) (i < 41 * 8000 ? 0 : 9000 + i % 7000));
        serve("loud-end.wav", wav.array());
        Track loudEnd = new Track("loud-end", "渐强", "测试", "铃声小品", "", "https://catalog.example/loud-end.wav",
                "", "", "", "", "", "und", 100_000, true, false, 0, List.of());

        ByteBuffer clip = ByteBuffer.wrap(Files.readAllBytes(ClipStore.clip(app, loudEnd).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        int frames = 59 * 8000;
        assertArrayEquals(wavHeader(frames, 44).array(), Arrays.copyOf(clip.array(), 44));
        // The first clip sample comes from source frame 328,000, which holds 9000 + 328000 % 7000
        // = 15000; reading 0 shows the fade-in.
        assertEquals(0, clip.getShort(44));
        assertEquals(0, clip.getShort(44 + (frames - 1) * 2));
        // Every 997th frame, from frame 80 up to 1000 frames before the end, must equal the source
        // frame offset by 41 × 8000; the skipped edges are where the fades act.
        for (int frame = 80; frame < frames - 1000; frame += 997) {
            assertEquals(wav.getShort(44 + (41 * 8000 + frame) * 2), clip.getShort(44 + frame * 2));
        }
    }

    @Test public void playWrapsTheQueueAndPreviewsOnlyAllowedTracks() {
        List<Track> tracks = Catalog.cached(app).tracks;
        // Index 3 holds morning-bell, and next wraps it to tide. Two previous steps and a request
        // for index 2 must both end on bamboo under the cached catalogue's order.
        service().play(tracks, 3, true);
        assertEquals("morning-bell", service().snapshot().track.id);
        service().next();
        assertEquals("tide", service().snapshot().track.id);
        service().previous();
        service().previous();
        assertEquals("bamboo", service().snapshot().track.id);
        service().play(tracks, 2, true);
        assertEquals("bamboo", service().snapshot().track.id);
    }

    @Test public void finishedSongMovesToTheNext() throws Exception {
        tap("全曲欣赏", 1);
        waitFor("全曲欣赏 · 正在播放");
        // Advancing the main looper's clock 21 seconds must let the track started from the second
        // row end and lantern start playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        until(() -> "lantern".equals(service().snapshot().track.id) && service().snapshot().playing);
    }

    @Test public void failedDownloadIsReportedAndABadHashRefused() throws Exception {
        // With the server stopped, the audio download fails and the panel must report it.
        CloudServer.stop();
        tap("全曲欣赏", 0);
        until(() -> Phone.texts(screen).stream().anyMatch(text -> text.startsWith("全曲欣赏 · 音频载入失败")));
        CloudServer.serve(CloudServer.FILES);
        Track tide = Catalog.cached(app).tracks.get(0);
        // Same track with only its audio hash replaced, which ClipStore.source must refuse with
        // the refresh hint.
        Track tampered = new Track(tide.id, tide.title, tide.artist, tide.category, tide.description, tide.sourceUrl,
                tide.sourcePage, tide.licenseLabel, tide.licenseUrl, tide.credit, "0".repeat(64), tide.language,
                tide.durationMs, true, true, tide.year, tide.searchAliases);
        IOException refused = assertThrows(IOException.class, () -> ClipStore.source(app, tampered));
        assertEquals("音源校验失败，请刷新曲库", refused.getMessage());
    }

    /** A buffer of the given capacity that starts with the header of a mono 16-bit 8000 Hz WAV of that many frames. */
    private static ByteBuffer wavHeader(int frames, int capacity) {
        // Standard WAV header: RIFF size is data bytes plus 36, then a 16-byte fmt chunk (PCM 1,
        // one channel, 8000 Hz, 16000 bytes per second, block align 2, 16 bits), then the data
        // chunk's byte count.
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(frames * 2 + 36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
    }

    private Notification note() {
        // The playback notification is looked up by id 600, so a change to that id breaks these
        // tests.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(600);
    }

    /** The session's binder, through which the system's media session service sends transport controls. */
    private ISessionCallback system() {
        // Reads the service's private session field and then that object's mCbStub, so both names
        // must stay in step with the service and the platform class.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service(), "session"), "mCbStub");
    }

}
