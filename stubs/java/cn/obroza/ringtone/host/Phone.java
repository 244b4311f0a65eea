/*
 * Stand-in for the phone's own parts under Robolectric, for the tests and the start, only where
 * Robolectric's shadows cannot carry the app: the system binds PlaybackService and delivers the
 * intents started at it (notification actions, the service's own start); the media extractor and
 * player read the very WAV file they are given (its PCM samples, rate, channels and real duration);
 * MediaStore is MediaStoreStandIn; the user flips the write-settings switch once the app has sent
 * them to that screen. Everything else is the app's own code.
 */
package cn.obroza.ringtone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host side of the phone: services, media, MediaStore and the user's switch. */
public final class Phone {
    /** Intents the app started at other apps (installer, browser, settings screen), in order. */
    public static final List<Intent> started = new ArrayList<>();
    /** Whether the user turns the switch on when the write-settings screen opens. */
    public static boolean userGrants = true;
    public static Service playback;
    private static int opened, startId;
    private static long lastTick;

    private Phone() {}

    /** Brings the phone up with the cloud stand-in serving folder; write settings not granted. */
    public static void boot(java.io.File folder) throws Exception {
        CloudServer.serve(folder);
        Application app = RuntimeEnvironment.getApplication();
        started.clear();
        userGrants = true;
        lastTick = System.currentTimeMillis();
        grantWriteSettings(false);
        DataSource.setFileDescriptorTransform((fd, offset) -> register(fd, offset));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "0@media");
        Class<?> service = Class.forName("cn.obroza.ringtone.PlaybackService");
        playback = (Service) Robolectric.buildService(service.asSubclass(Service.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, service), playback.onBind(new Intent(app, service)));
    }

    /** Opens the app as the launcher does: the launcher intent resolved from the manifest. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void grantWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Runs the main looper, with the phone's clock keeping pace with real time, and the host's
     * part until the condition holds; false on timeout.
     */
    public static boolean settle(Activity screen, BooleanSupplier until, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
            lastTick = now;
            host(screen);
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    private static void host(Activity screen) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (playback != null && playback.getClass().getName().equals(intent.getComponent().getClassName())) {
                playback.onStartCommand(intent, 0, ++startId);
            }
        }
        if (screen == null) return;
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                grantWriteSettings(userGrants);
                shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /** The texts a user sees, in order: the screen, then any dialog open above it. */
    public static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(screen)) collect(root, texts);
        return texts;
    }

    private static List<View> roots(Activity screen) {
        List<View> roots = new ArrayList<>();
        roots.add(screen.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence value = text.length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) texts.add(value.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * Taps the n-th visible text or icon description (0 first) as a finger would: on its
     * clickable view or list item.
     */
    public static void tap(Activity screen, String text, int n) {
        List<View> hits = new ArrayList<>();
        for (View root : roots(screen)) find(root, text, hits);
        if (hits.size() <= n) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            CharSequence[] items = dialog == null || !dialog.isShowing() ? null
                    : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (text.equals(items[i].toString())) { shadowOf(dialog).clickOnItem(i); return; }
            }
            throw new IllegalStateException("no text on screen: " + text);
        }
        View view = hits.get(n);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /**
     * Types into the box whose hint (or text) is the given one, as the keyboard would, or sets the
     * slider of that description to the value, as accessibility would.
     */
    public static void type(Activity screen, String box, String value) {
        List<View> hits = new ArrayList<>();
        find(screen.getWindow().getDecorView(), box, hits);
        for (View view : hits) {
            if (view instanceof EditText) { ((EditText) view).setText(value); return; }
            if (view instanceof SeekBar) {
                Bundle progress = new Bundle();
                progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, Float.parseFloat(value));
                view.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), progress);
                return;
            }
        }
        throw new IllegalStateException("no box on screen: " + box);
    }

    private static void find(View view, String text, List<View> hits) {
        if (!view.isShown()) return;
        if (!(view instanceof TextView) && text.equals(String.valueOf(view.getContentDescription()))) {
            hits.add(view);
        } else if (view instanceof TextView) {
            TextView label = (TextView) view;
            if (text.equals(label.getText().toString())
                    || (label.length() == 0 && label.getHint() != null && text.equals(label.getHint().toString()))) {
                hits.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, hits);
        }
    }

    /**
     * The extractor and player learn what the file holds when they are given its descriptor: a
     * RIFF WAVE file becomes one audio/raw track of its PCM samples and a player of its length.
     */
    private static String register(java.io.FileDescriptor fd, long offset) {
        String key = "fd:" + (++opened);
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer file = ByteBuffer.allocate((int) (channel.size() - offset)).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(file, offset);
            file.flip();
            if (file.remaining() < 12 || file.getInt(0) != 0x46464952 || file.getInt(8) != 0x45564157) return key;
            int channels = 0, rate = 0, bits = 0;
            for (int at = 12; at + 8 <= file.limit(); ) {
                int id = file.getInt(at), size = file.getInt(at + 4);
                if (id == 0x20746d66) {
                    channels = file.getShort(at + 10);
                    rate = file.getInt(at + 12);
                    bits = file.getShort(at + 22);
                } else if (id == 0x61746164 && rate > 0) {
                    byte[] samples = new byte[Math.min(size, file.limit() - at - 8)];
                    file.position(at + 8);
                    file.get(samples);
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING,
                            bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, samples);
                    long frames = samples.length / Math.max(1, channels * bits / 8);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                            new ShadowMediaPlayer.MediaInfo((int) (frames * 1000 / rate), 0));
                    break;
                }
                at += 8 + size + (size & 1);
            }
        } catch (IOException unreadable) {
            // An unreadable file gives the extractor no track and the player no media.
        }
        return key;
    }
}
