package cn.obroza.ringtone;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.obroza.ringtone.host.CloudServer;
import cn.obroza.ringtone.host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens the app as the launcher does, with the cloud stand-in serving, and waits for the catalogue. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    MainActivity screen;
    Context app;

    @Before public void openApp() throws Exception {
        Phone.boot(CloudServer.FILES);
        screen = (MainActivity) Phone.launch();
        app = screen.getApplicationContext();
        waitFor("全部曲目  ·  4 首");
    }

    /** Runs the phone until the screen shows the text. */
    void waitFor(String text) throws InterruptedException {
        assertTrue("never shown: " + text + " in " + Phone.texts(screen),
                Phone.settle(screen, () -> Phone.texts(screen).contains(text), 20_000));
    }

    /** Runs the phone until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Phone.settle(screen, condition, 20_000));
    }

    /** Has the cloud stand-in serve a temporary folder holding the file at path with the body. */
    void serve(String path, byte[] body) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        CloudServer.serve(folder.getRoot());
    }

    void tap(String text, int n) {
        Phone.tap(screen, text, n);
    }

    PlaybackService service() {
        return (PlaybackService) Phone.playback;
    }
}
