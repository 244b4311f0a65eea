/*
 * The start, run by the README's command: the phone (Phone) and the cloud stand-in (CloudServer)
 * come up, the launcher opens the app, and the main looper runs until the screen settles. Then
 * each step of -Dsteps (separated by ";") is done as a user would, and the screen's visible texts
 * are printed after each: "text" or "text#n" taps the n-th such text (0 first, dialogs included),
 * "hint=value" types into a box or sets the slider so described (0-1000), "通知:label" taps that
 * action of the media notification, and "cloud:stop" / "cloud:start" stop and start the cloud
 * stand-in. -Dcloud=folder serves another folder, and -Dcloud=stopped launches with the stand-in
 * stopped. At the end a screenshot is saved as target/screen.png. Ringtone clips in the app's
 * cache are listed with their WAV length.
 */
package cn.obroza.ringtone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        String cloud = System.getProperty("cloud", "");
        File folder = cloud.isEmpty() || cloud.equals("stopped") ? CloudServer.FILES : new File(cloud);
        Phone.boot(folder);
        if (cloud.equals("stopped")) CloudServer.stop();
        Activity screen = Phone.launch();
        settle(screen, "launcher");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            if (step.equals("cloud:stop")) CloudServer.stop();
            else if (step.equals("cloud:start")) CloudServer.serve(folder);
            else if (step.startsWith("通知:")) notificationAction(step.substring(3));
            else if (step.contains("=")) Phone.type(screen, step.substring(0, step.indexOf('=')),
                    step.substring(step.indexOf('=') + 1));
            else if (step.matches(".*#\\d+")) Phone.tap(screen, step.substring(0, step.lastIndexOf('#')),
                    Integer.parseInt(step.substring(step.lastIndexOf('#') + 1)));
            else Phone.tap(screen, step, 0);
            settle(screen, step);
        }
        screenshot(screen, new File("target/screen.png"));
    }

    /** Runs until the visible texts, the playing time aside, have stayed the same for 1.5 s. */
    private static void settle(Activity screen, String step) throws Exception {
        String[] last = {""};
        long[] since = {System.currentTimeMillis()};
        Phone.settle(screen, () -> {
            String now = String.join("\n", Phone.texts(screen)).replaceAll("\\d+:\\d\\d", "");
            if (!now.equals(last[0])) { last[0] = now; since[0] = System.currentTimeMillis(); }
            return System.currentTimeMillis() - since[0] > 1500;
        }, 30_000);
        System.out.println("\n== after " + step + " ==");
        for (String text : Phone.texts(screen)) System.out.println("  " + text);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification note : shadowOf(manager).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            if (note.actions != null) for (Notification.Action action : note.actions) actions.append(" [").append(action.title).append(']');
            System.out.println("  notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                    + note.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        for (Intent intent : Phone.started) System.out.println("  started: " + describe(intent));
        String ringtone = Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE);
        if (ringtone != null) System.out.println("  default ringtone: " + describe(new Intent(null, Uri.parse(ringtone))));
        Phone.started.clear();
        File[] clips = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ringtone-clips")
                .listFiles((dir, name) -> name.endsWith(".wav"));
        for (File clip : clips == null ? new File[0] : clips) {
            ByteBuffer header;
            try (InputStream input = new FileInputStream(clip)) {
                header = ByteBuffer.wrap(input.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            }
            System.out.println("  clip: " + clip.getName() + " " + new String(header.array(), 0, 4) + " "
                    + header.getInt(40) / (double) header.getInt(28) + " s at " + header.getInt(24) + " Hz");
        }
    }

    private static void notificationAction(String label) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification note : shadowOf(manager).getAllNotifications()) {
            for (Notification.Action action : note.actions) {
                if (label.contentEquals(action.title)) { action.actionIntent.send(); return; }
            }
        }
        throw new IllegalStateException("no notification action: " + label);
    }

    /** An intent to another app, and for a content URI what that app reads through it. */
    private static String describe(Intent intent) throws Exception {
        String text = intent.getAction() + " " + intent.getData() + " " + intent.getType()
                + " flags=0x" + Integer.toHexString(intent.getFlags());
        if (intent.getData() == null || !"content".equals(intent.getData().getScheme())) return text;
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData())) {
            byte[] bytes = input.readAllBytes();
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 255));
            return text + " reads " + bytes.length + " bytes, sha256 " + sha;
        }
    }

    private static void screenshot(Activity screen, File target) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        target.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("\nscreenshot: " + target);
    }
}
