/*
 * Drives the catalogue screen that ScreenTest opens with CloudServer serving, from an already
 * loaded four-track list. The screen tests cover a refresh that later survives a relaunch without
 * the server, a retry after a failed first load, chip and search filtering, and a track's details
 * with its source link. The other tests call Catalog directly. A refused refresh must keep the
 * saved copy and its ETag, a 304 answer must return the saved file's contents, and matches must
 * accept full-width letters, aliases and years only when every word fits.
 */
package cn.obroza.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.obroza.ringtone.host.CloudServer;
import cn.obroza.ringtone.host.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class CatalogTest extends ScreenTest {
    /**
     * The catalogue CloudServer serves by default; tests read it as the known-good text and derive
     * broken variants from it by string replacement.
     */
    private static final File CURRENT = new File(CloudServer.FILES, "cloud-catalog/catalog/current.json");

    @Test public void catalogueLoadsRefreshesAndShowsItsSavedCopyOnTheNextStart() throws Exception {
        assertTrue(Phone.texts(screen).containsAll(List.of("粤语经典", "国语民谣", "铃声小品", "潮汐", "Morning Bell")));
        tap("设置与关于", 0);
        tap("刷新曲库", 0);
        waitFor("云端曲库已刷新");
        // The server is stopped before the relaunch, so the four-track count can only come from
        // the copy the refresh saved.
        CloudServer.stop();
        screen = (MainActivity) Phone.launch();
        waitFor("全部曲目  ·  4 首");
    }

    @Test public void failedFirstLoadOffersRetry() throws Exception {
        // Emptying the files folder removes any saved catalogue, so with the server also stopped
        // the first load has nothing to fall back on.
        for (File saved : app.getFilesDir().listFiles()) saved.delete();
        CloudServer.stop();
        screen = (MainActivity) Phone.launch();
        waitFor("请联网加载云端曲库，点此重试");
        // Serving the default folder again lets the tap on the retry prompt load the list.
        CloudServer.serve(CloudServer.FILES);
        tap("请联网加载云端曲库，点此重试", 0);
        waitFor("全部曲目  ·  4 首");
    }

    @Test public void chipsFilterTheList() throws Exception {
        // Each row holds a chip label, the track count its header must show, and one title that
        // must be listed under it.
        String[][] chips = {{"粤语", "2", "灯笼街"}, {"国语", "1", "竹林晨风"}, {"中文", "3", "潮汐"},
                {"铃声小品", "1", "Morning Bell"}};
        for (String[] chip : chips) {
            tap(chip[0], 0);
            waitFor(chip[0] + "  ·  " + chip[1] + " 首");
            assertTrue(Phone.texts(screen).contains(chip[2]));
        }
        // After the last chip, 潮汐 is no longer listed, so chips narrow the rows and do not only
        // change the header count.
        assertFalse(Phone.texts(screen).contains("潮汐"));
    }

    @Test public void searchFiltersAndTellsWhenNothingMatches() throws Exception {
        Phone.type(screen, "搜索歌曲、歌手或分类", "bamboo wind");
        waitFor("搜索结果  ·  1 首");
        assertTrue(Phone.texts(screen).contains("竹林晨风"));
        // The field is now addressed by the query typed into it before.
        Phone.type(screen, "bamboo wind", "没有这首");
        waitFor("没有找到曲目，试试歌手名或简繁体歌名");
        tap("清空搜索", 0);
        waitFor("全部曲目  ·  4 首");
    }

    @Test public void rowHeadingOpensDetailsAndItsLinks() throws Exception {
        tap("潮汐", 0);
        waitFor("授权说明");
        String texts = String.join("\n", Phone.texts(screen));
        assertTrue(texts, texts.contains("年份　1994") && texts.contains("授权　CC BY 4.0")
                && texts.contains("用途　可设置为个人来电铃声"));
        tap("曲目来源", 0);
        // Waits up to five seconds for the link tap to record a started intent.
        Phone.settle(screen, () -> !Phone.started.isEmpty(), 5000);
        Intent link = Phone.started.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://catalog.example/cloud-catalog/about/tide.html"), link.getData());
    }

    @Test public void refreshRefusesBadCataloguesAndKeepsTheSavedCopyAndItsEtag() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("cloud_catalog", 0);
        String etag = prefs.getString("etag", "");
        assertFalse(etag.isEmpty());
        String good = Files.readString(CURRENT.toPath());
        // Each pair breaks the good catalogue in one way: an unexpected schema version, a second
        // track with the id tide, a plain-http audio address, and a hash starting with a non-hex
        // character.
        String[][] faults = {{"\"schemaVersion\": 1", "\"schemaVersion\": 2"}, {"\"id\": \"bamboo\"", "\"id\": \"tide\""},
                {"https://catalog.example/cloud-catalog/audio/tide", "http://catalog.example/cloud-catalog/audio/tide"},
                {"\"audioSha256\": \"4", "\"audioSha256\": \"z"}};
        for (String[] fault : faults) {
            serve(good.replace(fault[0], fault[1]));
            // The replacement text is the assertion message, so a failing case names its fault.
            assertThrows(fault[1], IOException.class, () -> Catalog.refresh(app));
            assertEquals(etag, prefs.getString("etag", ""));
            assertEquals("2026-12-01", Catalog.cached(app).revision);
        }
        // Only the revision changes, so the body's SHA-256, and with it CloudServer's ETag, differ
        // and the new copy must be accepted with its new ETag stored.
        serve(good.replace("2026-12-01", "2026-12-24"));
        assertEquals("2026-12-24", Catalog.refresh(app).revision);
        assertNotEquals(etag, prefs.getString("etag", ""));
    }

    @Test public void notModifiedReturnsTheSavedCopy() throws Exception {
        // The saved copy is found by its name prefix and its revision is rewritten while the
        // served file stays unchanged. CloudServer therefore still answers 304 to the stored ETag,
        // and the revision "saved" can only come from disk.
        File[] saved = app.getFilesDir().listFiles((dir, name) -> name.startsWith("cloud-catalog-"));
        Files.writeString(saved[0].toPath(), Files.readString(CURRENT.toPath()).replace("2026-12-01", "saved"));
        assertEquals("saved", Catalog.refresh(app).revision);
    }

    @Test public void matchesFullWidthEveryWordAliasAndYear() {
        Track tide = Catalog.cached(app).tracks.get(0);
        assertTrue(Catalog.matches(tide, "ＴＩＤＥ"));
        assertTrue(Catalog.matches(tide, "chiu jik"));
        assertTrue(Catalog.matches(tide, "1994 海港"));
        // Every word must match: 1994 fits with 海港, but 2008 does not, so one matching word is not
        // enough.
        assertFalse(Catalog.matches(tide, "海港 2008"));
    }

    private void serve(String catalogue) throws Exception {
        serve("cloud-catalog/catalog/current.json", catalogue.getBytes(StandardCharsets.UTF_8));
    }
}
