/*
 * Checks the state the launch leaves once the base class has waited for the list: MainActivity
 * with the app's label and an icon, no action bar, the title, search hint and first four chips in
 * order, and the idle player's two texts last.
 */
package cn.obroza.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.obroza.ringtone.host.Phone;

import java.util.List;

import org.junit.Test;

public class StartTest extends ScreenTest {
    @Test public void launcherOpensTheCatalogueScreen() {
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals("高明铃声", screen.getPackageManager().getApplicationLabel(screen.getApplicationInfo()).toString());
        assertNotEquals(0, screen.getApplicationInfo().icon);
        assertNull(screen.getActionBar());
        List<String> texts = Phone.texts(screen);
        assertEquals(List.of("高明铃声", "搜索歌曲、歌手或分类", "全部", "中文", "粤语", "国语"), texts.subList(0, 6));
        assertEquals(List.of("尚未播放", "选择曲目即可欣赏或试听"), texts.subList(texts.size() - 2, texts.size()));
    }
}
