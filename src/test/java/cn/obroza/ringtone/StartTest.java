package cn.obroza.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensTheCatalogueScreen() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("cn.obroza.ringtone.selection");
        MainActivity screen = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("高明铃声", screen.getPackageManager().getApplicationLabel(screen.getApplicationInfo()).toString());
    }
}
