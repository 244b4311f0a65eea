/*
 * Builds a one-screen ringtone catalogue in code. A background executor loads the track library
 * through Catalog, and a second executor filters it by the selected chip and the search text. Rows
 * and Holder then show the result in a ListView. Playback runs in a bound PlaybackService, and a
 * 300 ms poll on the main Handler copies its snapshot into the player panel. Setting a ringtone
 * may first send the user to the system write-settings screen. The pending track id is kept in
 * fields and in saved state, so finishPermission can finish the job once the catalogue is loaded
 * and that screen has returned.
 */
package cn.obroza.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** One compact catalogue screen: discover, audition, and set ringtones. */
public final class MainActivity extends Activity {
    /**
     * These labels are also filter keys, because filter() switches on the chip text. A catalogue
     * category with the same text as one of them merges into that chip through the LinkedHashSet
     * in populateChips, and it is then filtered by the language rule instead.
     */
    private static final String ALL = "全部", CHINESE = "中文", YUE = "粤语";
    private static final String CMN = "国语";
    private static final int BG = 0xFF121619, INK = 0xFF30230B;
    private static final int PANEL = 0xFF1B2023, FIELD = 0xFF242A2D;
    private static final int LINE = 0xFF373E40;
    private static final int TEXT = 0xFFF4F0E9, SOFT = 0xFFB9C0C0, GOLD = 0xFFFFCC66;
    private static final int ACTIVE = 0xFF302B20, OK = 0xFFB6DBC1, ERROR = 0xFFFFB2A8;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Request code that onActivityResult matches to know the write-settings screen has returned.
     */
    private static final int WRITE_REQUEST = 42;
    private static final String[] LANG_FILTERS = {ALL, CHINESE, YUE, CMN};

    /**
     * Executor tasks post every UI change through this handler, so views are only touched on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs filter scans. It has a single thread, so scans run one at a time, and cancel(true)
     * interrupts a scan the loop checks for.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from worker, so a slow catalogue refresh does not hold up filtering.
     */
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();

    // Process-wide notice state shared across activity instances.
    private static WeakReference<MainActivity> screen = new WeakReference<>(null);
    /**
     * Replayed by onStart, so a screen that is recreated shows the last ringtone result it missed.
     */
    private static String lastNotice;
    private static int lastNoticeColor = SOFT;
    /**
     * Static, so only one ringtone install runs at a time across activity instances. The ClipStore
     * callback clears it, and so does a failure to start.
     */
    private static String inFlightId;

    /**
     * library holds the whole catalogue and visible holds the filtered rows. In this class visible
     * is only replaced, never changed in place, so a queue already handed to the service keeps its
     * contents.
     */
    private List<Track> library = Collections.emptyList(), visible = Collections.emptyList();
    private final Rows adapter = new Rows();
    /**
     * The last submitted scan, kept so the next filter() can cancel it.
     */
    private Future<?> filterTask;
    private PlaybackService playback;
    /**
     * bound is true from a successful bindService until onStop. startWhenConnected marks a play()
     * that came in before onServiceConnected.
     */
    private boolean bound, startWhenConnected;
    /**
     * Arguments of the deferred play, replayed once the service connects.
     */
    private List<Track> waitingQueue;
    private int waitingIndex;
    private boolean waitingPreview;
    /**
     * category is the active chip text. draftQuery only seeds the search box in build. selectedId
     * is the id of the track in the player, and pendingId is the track waiting for the
     * write-settings grant.
     */
    private String category = ALL, draftQuery = "", selectedId, pendingId;
    /**
     * Revision of the last snapshot applied. applyCatalog ignores a snapshot with the same
     * revision.
     */
    private String catalogRevision;
    private boolean awaitingPermission, loaded, libraryLoading, restoreScroll, dragging;
    /**
     * Every text change and every filter() call raises generation. A scan result is applied only
     * if its tag still matches, so results for old text or an old chip are dropped.
     */
    private int generation, savedIndex, savedOffset;
    /**
     * dragDuration freezes the duration when a drag starts, so the scrub math does not shift if
     * the poll updates currentDuration during the drag.
     */
    private long currentDuration, dragDuration;

    private EditText search;
    private TextView count, notice, empty, playerTitle, playerState, elapsed, length;
    private Icon prev, toggle, next, clear;
    private ListView list;
    private HorizontalScrollView categoryScroll;
    private LinearLayout chips, player, playerBody;
    private FrameLayout emptyBox;
    private SeekBar seek;

    /**
     * One Runnable instance, so removeCallbacks can cancel the pending debounced filter.
     */
    private final Runnable filterLater = this::filter;
    /**
     * Redraws the player every 300 ms. The chain ends itself once playback becomes null, and
     * onStop also removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (playback == null) return;
            renderPlayback();
            main.postDelayed(this, 300);
        }
    };
    /**
     * When the service connects, any deferred play is started first, so the poll that follows
     * already shows the new track.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            playback = ((PlaybackService.LocalBinder) service).getService();
            if (startWhenConnected && waitingQueue != null) {
                playback.play(waitingQueue, waitingIndex, waitingPreview);
                startWhenConnected = false;
                waitingQueue = null;
            }
            // Removing before running keeps a single poll chain when the service connects again.
            main.removeCallbacks(poll);
            poll.run();
        }

        // The binding stays in place, so onServiceConnected runs again if the service comes back.
        // Until then the controls do nothing.
        @Override public void onServiceDisconnected(ComponentName name) {
            playback = null;
            main.removeCallbacks(poll);
            renderIdle("播放服务已断开，正在重新连接");
        }
    };

    /**
     * The restored keys match those written in onSaveInstanceState. restoreScroll makes the first
     * filter result return to the saved list position.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Adjust-resize shrinks the window when the keyboard shows, which lets the layout listener
        // in build notice the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Volume keys control the media stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (state != null) {
            draftQuery = state.getString("q", "");
            category = state.getString("filter", ALL);
            pendingId = state.getString("pending");
            awaitingPermission = state.getBoolean("permission");
            savedIndex = state.getInt("index");
            savedOffset = state.getInt("offset");
            restoreScroll = true;
        }
        build();
    }

    /**
     * Registers this instance as the target of report(), replays the last notice, binds, and
     * refreshes the catalogue on every start. The libraryLoading flag stops overlapping loads.
     */
    @Override protected void onStart() {
        super.onStart();
        screen = new WeakReference<>(this);
        if (lastNotice != null) showNotice(lastNotice, lastNoticeColor);
        bound = bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
        if (!bound) {
            renderIdle("播放服务暂不可用，请重新打开应用");
        }
        loadCatalog(false);
    }

    /**
     * screen is cleared only if it still points to this instance, so a newer instance that
     * registered in its own onStart keeps its place. Nulling playback turns the player buttons
     * into no-ops.
     */
    @Override protected void onStop() {
        if (screen.get() == this) screen.clear();
        main.removeCallbacks(poll);
        if (bound) unbindService(connection);
        bound = false;
        playback = null;
        super.onStop();
    }

    /**
     * shutdownNow interrupts a running scan or refresh. Results already posted check isDestroyed
     * before touching views.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        catalogWorker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("q", search.getText().toString());
        state.putString("filter", category);
        state.putString("pending", pendingId);
        state.putBoolean("permission", awaitingPermission);
        // Saving the first child's top offset as well as its index restores the exact pixel
        // scroll, not just the row.
        View first = list.getChildAt(0);
        state.putInt("index", list.getFirstVisiblePosition());
        state.putInt("offset", first == null ? 0 : first.getTop());
    }

    /**
     * In landscape, the header and search box share one row at a 2:3 weight, and the player sits
     * as a fixed 236 dp column beside the list. In portrait, everything stacks.
     */
    private void build() {
        LinearLayout root = column(BG);
        // A root that can take focus lets requestFocus at the end of build pull focus off the
        // EditText, so the keyboard stays closed on launch.
        root.setFocusableInTouchMode(true);
        setContentView(root);
        boolean wide = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout left = wide ? row() : root;
        if (wide) root.addView(left, lp(MATCH, WRAP));

        LinearLayout header = row();
        pad(header, 18, 6, 12, 0);
        TextView title = text("高明铃声", 27, TEXT, true);
        title.setAccessibilityHeading(true);
        header.addView(title, weight());
        Icon settings = icon("settings", "设置与关于", SOFT);
        settings.setOnClickListener(v -> about());
        header.addView(settings, square(48));
        left.addView(header, wide ? new LinearLayout.LayoutParams(0, WRAP, 2f) : lp(MATCH, WRAP));

        LinearLayout box = row();
        box.setBackground(shape(FIELD, 10));
        LinearLayout.LayoutParams boxParams = wide
                ? new LinearLayout.LayoutParams(0, WRAP, 3f) : lp(MATCH, WRAP);
        boxParams.setMargins(dp(16), dp(4), dp(16), dp(2));
        left.addView(box, boxParams);
        Icon searchIcon = icon("search", "", SOFT);
        searchIcon.setFocusable(false);
        searchIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(searchIcon, square(44));
        search = new EditText(this);
        search.setSingleLine();
        search.setTextSize(16);
        search.setTextColor(TEXT);
        search.setHintTextColor(SOFT);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(0, 0, 0, 0);
        search.setMinimumHeight(dp(48));
        search.setHint("搜索歌曲、歌手或分类");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The text is set before the watcher is added below, so restoring a draft does not raise
        // generation or schedule a filter.
        search.setText(draftQuery);
        search.setSelection(search.length());
        // The search action only hides the keyboard, since text changes already drive filtering.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });
        box.addView(search, weight());
        clear = icon("close", "清空搜索", SOFT);
        clear.setOnClickListener(v -> search.setText(""));
        clear.setVisibility(draftQuery.isEmpty() ? View.GONE : View.VISIBLE);
        box.addView(clear, square(48));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int c, int a) {
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Raising generation right away discards any scan still running for the old text.
                // The filter itself waits 120 ms, so fast typing starts one scan.
                generation++; main.removeCallbacks(filterLater); main.postDelayed(filterLater, 120);
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        chips = row(); pad(chips, 12, 0, 12, 0);
        categoryScroll.addView(chips);
        // Before the catalogue loads, the chip row holds only the language filters.
        root.addView(categoryScroll); populateChips();

        notice = text("", 14, SOFT, false); pad(notice, 18, 4, 18, 6);
        // A polite live region lets screen readers announce each new notice.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(View.GONE); root.addView(notice);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout listColumn = column(BG);
        content.addView(listColumn, wide ? new LinearLayout.LayoutParams(0, MATCH, 1)
                : new LinearLayout.LayoutParams(MATCH, 0, 1));
        count = text("正在读取曲库…", 14, SOFT, true);
        count.setAccessibilityHeading(true);
        pad(count, 18, 4, 18, 6);
        listColumn.addView(count);

        FrameLayout listHost = new FrameLayout(this);
        listColumn.addView(listHost, lp(MATCH, MATCH));
        list = new ListView(this);
        list.setDivider(new ColorDrawable(LINE));
        list.setDividerHeight(dp(1));
        list.setCacheColorHint(BG);
        list.setItemsCanFocus(true);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(adapter);
        listHost.addView(list);

        emptyBox = new FrameLayout(this);
        // The empty label doubles as a retry button. loadCatalog enables it only after a first
        // load fails.
        empty = action("正在读取曲库…", SOFT, Color.TRANSPARENT, () -> loadCatalog(true));
        empty.setGravity(Gravity.CENTER);
        pad(empty, 18, 4, 18, 4);
        emptyBox.addView(empty, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));
        listHost.addView(emptyBox);

        buildPlayer();
        content.addView(player, wide ? new LinearLayout.LayoutParams(dp(236), MATCH) : lp(MATCH, WRAP));

        // Hide the player while the soft keyboard takes up the screen.
        Rect bounds = new Rect();
        // The keyboard counts as open when the visible frame ends more than 120 dp above the root
        // view's bottom. For example, at density 3 with a 2400 px root and bounds.bottom 1500, the
        // gap is 900 px against 360 px, so the player is hidden.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            root.getWindowVisibleDisplayFrame(bounds);
            boolean keyboardOpen = root.getRootView().getHeight() - bounds.bottom > dp(120);
            int visible = keyboardOpen ? View.GONE : View.VISIBLE;
            // Changing visibility triggers another layout pass and another callback, so the value
            // is only set when it differs.
            if (player.getVisibility() != visible) player.setVisibility(visible);
        });
        root.requestFocus();
    }

    /**
     * The title and state lines stay visible. playerBody, which holds the timeline and controls,
     * is hidden until renderPlayback has a track.
     */
    private void buildPlayer() {
        player = column(PANEL);
        player.addView(line(), lp(MATCH, dp(1)));
        playerTitle = text("尚未播放", 18, TEXT, true);
        playerTitle.setMaxLines(1);
        playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        pad(playerTitle, 18, 9, 18, 0); player.addView(playerTitle);
        playerState = text("选择曲目即可欣赏或试听", 13, SOFT, false);
        pad(playerState, 18, 1, 18, 8); player.addView(playerState);

        playerBody = column(PANEL);
        LinearLayout timeline = row();
        pad(timeline, 18, 0, 18, 0);
        elapsed = text("0:00", 13, SOFT, false);
        length = text("0:00", 13, SOFT, false);
        elapsed.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        elapsed.setFontFeatureSettings("tnum"); length.setFontFeatureSettings("tnum");
        timeline.addView(elapsed);
        seek = new SeekBar(this);
        seek.setContentDescription("播放进度");
        // Progress is in thousandths of the track duration.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(GOLD));
        seek.setThumbTintList(ColorStateList.valueOf(GOLD));
        seek.setMinimumHeight(dp(48));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                dragDuration = currentDuration;
            }

            // Only user changes act here. During a touch drag only the elapsed label follows, and
            // the seek waits for release. A user change outside a drag, such as from keys or
            // accessibility, seeks at once. For example, duration 180000 and value 250 give
            // position 45000, shown as 0:45.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (!user) return;
                long duration = dragging ? dragDuration : currentDuration;
                long position = duration * value / 1000L;
                setText(elapsed, time(position));
                if (!dragging && playback != null) playback.seekTo(position);
            }

            // Seeks once, on release, using the duration frozen when the drag began.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (dragging && playback != null) {
                    playback.seekTo(dragDuration * bar.getProgress() / 1000L);
                }
                dragging = false;
            }
        });
        timeline.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        timeline.addView(length); playerBody.addView(timeline);

        LinearLayout controls = row(); controls.setGravity(Gravity.CENTER);
        pad(controls, 0, 0, 0, 5);
        prev = icon("prev", "上一首", TEXT);
        toggle = icon("play", "继续播放", INK);
        toggle.setBackground(ripple(GOLD, 24));
        next = icon("next", "下一首", TEXT);
        // Each control is a no-op while the service is not connected.
        prev.setOnClickListener(v -> { if (playback != null) playback.previous(); });
        toggle.setOnClickListener(v -> { if (playback != null) playback.toggle(); });
        next.setOnClickListener(v -> { if (playback != null) playback.next(); });
        controls.addView(prev, lp(dp(64), dp(48)));
        controls.addView(toggle, lp(dp(64), dp(48)));
        controls.addView(next, lp(dp(64), dp(48)));
        playerBody.addView(controls); player.addView(playerBody);
        playerBody.setVisibility(View.GONE);
    }

    /**
     * The LinkedHashSet keeps the language filters first, then catalogue categories in library
     * order, with duplicates removed. The chips are rebuilt after each applied catalogue.
     */
    private void populateChips() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        Collections.addAll(names, LANG_FILTERS);
        // Add every category found in the catalogue after the language filters.
        for (Track track : library) if (!TextUtils.isEmpty(track.category)) names.add(track.category);
        chips.removeAllViews();
        for (String name : names) {
            TextView chip = action(name, SOFT, Color.TRANSPARENT, () -> {
                // Tapping the chip that is already active does nothing.
                if (!category.equals(name)) { category = name; styleChips(); filter(); }
            });
            pad(chip, 12, 0, 12, 0);
            chip.setMinWidth(dp(48));
            chips.addView(chip, lp(WRAP, WRAP));
        }
        styleChips();
    }

    /**
     * A chip is active when its text equals category. The scroll is posted so it runs after
     * layout, when widths are known. For example, with a scroll width of 1000 and a chip at left
     * 1200 and width 200, it scrolls to 800, which centres the chip.
     */
    private void styleChips() {
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            boolean active = TextUtils.equals(category, chip.getText());
            chip.setSelected(active); chip.setTextColor(active ? GOLD : SOFT);
            chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            InsetDrawable inset = new InsetDrawable(ripple(active ? ACTIVE : Color.TRANSPARENT, 9),
                    0, dp(6), 0, dp(6));
            chip.setBackground(inset);
            // setBackground can replace the padding with the drawable's own insets, so the
            // horizontal padding is applied again.
            pad(chip, 12, 0, 12, 0);
            if (active) categoryScroll.post(() ->
                    categoryScroll.smoothScrollTo(chip.getLeft()
                            - (categoryScroll.getWidth() - chip.getWidth()) / 2, 0));
        }
    }

    /**
     * On the first load the worker posts the cached snapshot, if there is one, before the network
     * refresh. Both pass through applyCatalog, which skips a revision it already has.
     * libraryLoading is cleared only when the refresh finishes, not after the cache.
     */
    private void loadCatalog(boolean manual) {
        if (libraryLoading) return;
        libraryLoading = true;
        boolean firstLoad = !loaded;
        if (firstLoad) {
            setText(empty, "正在读取云端曲库…"); empty.setTextColor(SOFT); empty.setEnabled(false);
        }
        catalogWorker.execute(() -> {
            if (firstLoad) {
                Catalog.Snapshot cached = Catalog.cached(getApplicationContext());
                if (cached != null) main.post(() -> applyCatalog(cached));
            }
            try {
                Catalog.Snapshot result = Catalog.refresh(getApplicationContext());
                main.post(() -> {
                    // The worker thread can post after onDestroy has cleared the handler, so the
                    // result is dropped if the activity is gone.
                    if (isDestroyed()) return;
                    libraryLoading = false;
                    applyCatalog(result);
                    if (manual) showNotice("云端曲库已刷新", OK);
                });
            } catch (Exception e) {
                Log.w("RingtoneCatalog", "Catalog refresh failed", e);
                main.post(() -> {
                    if (isDestroyed()) return;
                    libraryLoading = false;
                    // A failed first load turns the empty label into a retry button. After that, a
                    // failed refresh is reported only when the user asked for it, and the old
                    // library stays in place.
                    if (!loaded) {
                        setText(count, "尚未加载曲库");
                        setText(empty, "请联网加载云端曲库，点此重试");
                        empty.setEnabled(true); empty.setTextColor(ERROR);
                    } else if (manual) showNotice("云端暂时无法连接，正在使用上次加载的曲库", ERROR);
                });
            }
        });
    }

    /**
     * If rows are showing, their scroll position is captured first, so the filter that rebuilds
     * visible puts the list back where it was. finishPermission runs here because it needs loaded
     * to be true.
     */
    private void applyCatalog(Catalog.Snapshot result) {
        if (isDestroyed() || result.revision.equals(catalogRevision)) return;
        if (loaded && list.getChildCount() > 0) {
            savedIndex = list.getFirstVisiblePosition();
            savedOffset = list.getChildAt(0).getTop();
            restoreScroll = true;
        }
        catalogRevision = result.revision; library = result.tracks; loaded = true;
        populateChips(); filter(); finishPermission();
    }

    /**
     * Category, query and library are read on the main thread, and the worker scans only those
     * copies. Cancelling the previous task interrupts its loop, which it checks before each track.
     */
    private void filter() {
        if (!loaded) return;
        if (filterTask != null) filterTask.cancel(true);
        String selected = category, query = search.getText().toString().trim();
        int tag = ++generation; List<Track> source = library;
        filterTask = worker.submit(() -> {
            List<Track> next = new ArrayList<>();
            for (Track track : source) {
                if (Thread.currentThread().isInterrupted()) return;
                boolean categoryHit;
                // The language chips use fixed rules. Any other chip needs an exact category
                // match.
                switch (selected) {
                    case ALL: categoryHit = true; break;
                    case CHINESE: categoryHit = track.chinese; break;
                    case YUE: categoryHit = "yue".equals(track.language); break;
                    case CMN: categoryHit = "cmn".equals(track.language); break;
                    default: categoryHit = selected.equals(track.category);
                }
                if (categoryHit && (query.isEmpty() || Catalog.matches(track, query))) next.add(track);
            }
            main.post(() -> {
                if (isDestroyed() || tag != generation) return;
                visible = next; adapter.notifyDataSetChanged();
                // The count line names the chip, or search results when a query is set, followed
                // by the count grouped by thousands. For example, 1234 shows as 1,234.
                setText(count, (query.isEmpty() ? (ALL.equals(selected) ? "全部曲目" : selected)
                        : "搜索结果") + "  ·  " + String.format(Locale.CHINA, "%,d", visible.size()) + " 首");
                emptyBox.setVisibility(next.isEmpty() ? View.VISIBLE : View.GONE);
                setText(empty, query.isEmpty() ? "此分类暂无曲目" : "没有找到曲目，试试歌手名或简繁体歌名");
                empty.setTextColor(SOFT); empty.setEnabled(false);
                // The saved position is used once, after restore or a catalogue swap. Every later
                // filter result returns to the top.
                list.setSelectionFromTop(restoreScroll ? savedIndex : 0,
                        restoreScroll ? savedOffset : 0);
                restoreScroll = false;
            });
        });
    }

    /**
     * The index refers to visible. Playback starts now if the service is connected. It is deferred
     * if a bind is pending, and it is refused if binding failed.
     */
    private void play(int index, boolean excerpt) {
        if (index < 0 || index >= visible.size()) return;
        if (playback != null) {
            playback.play(visible, index, excerpt); renderPlayback();
        } else if (bound) {
            startWhenConnected = true; waitingQueue = visible; waitingIndex = index;
            waitingPreview = excerpt; renderIdle("正在连接播放服务…");
        } else {
            showNotice("播放服务暂不可用，请重新打开应用", ERROR);
        }
    }

    /**
     * Needs playback to be non-null. Both callers check this first.
     */
    private void renderPlayback() {
        PlaybackService.Snapshot snapshot = playback.snapshot();
        if (snapshot == null || snapshot.track == null) {
            renderIdle(snapshot == null || TextUtils.isEmpty(snapshot.message)
                    ? "选择曲目即可欣赏或试听" : snapshot.message);
            return;
        }
        markSelected(snapshot.track.id); playerBody.setVisibility(View.VISIBLE);
        setText(playerTitle, snapshot.track.title);
        String mode = snapshot.preview ? "铃声试听" : "全曲欣赏";
        String service = !TextUtils.isEmpty(snapshot.message) ? snapshot.message
                : snapshot.loading ? "正在加载…" : snapshot.playing ? "正在播放" : "已暂停";
        setText(playerState, joined(mode, service));
        // The colour is picked from words in the service message. Failure wording shows the error
        // colour, playing or loading shows gold, and anything else shows the soft colour.
        playerState.setTextColor(service.contains("失败") || service.contains("错误")
                || service.contains("无法") ? ERROR : snapshot.playing || snapshot.loading
                ? GOLD : SOFT);
        // Keep icons and accessible labels synchronized with the playback action.
        toggle.change(snapshot.playing ? "pause" : "play",
                snapshot.playing ? "暂停播放" : "继续播放");
        currentDuration = Math.max(0, snapshot.durationMs);
        if (!dragging) {
            setText(elapsed, time(snapshot.positionMs));
            // For example, position 30000 and duration 120000 give 250. Math.min caps the value at
            // 1000 if the position passes the duration.
            int value = currentDuration == 0 ? 0
                    : (int) Math.min(1000, snapshot.positionMs * 1000 / currentDuration);
            if (seek.getProgress() != value) seek.setProgress(value);
        }
        // Seeking is allowed only when the duration is known and the track is not loading.
        seek.setEnabled(currentDuration > 0 && !snapshot.loading);
        setText(length, currentDuration > 0 ? time(currentDuration) : "–:––");
    }

    private void renderIdle(String message) {
        markSelected(null); setText(playerTitle, "尚未播放"); setText(playerState, message);
        playerState.setTextColor(SOFT); playerBody.setVisibility(View.GONE);
    }

    /**
     * Returns early when the id has not changed. Only attached rows are repainted here, and
     * recycled rows repaint in getView. Resetting dragging stops a drag started on the previous
     * track from seeking the new one when it is released.
     */
    private void markSelected(String id) {
        if (TextUtils.equals(id, selectedId)) return; dragging = false; selectedId = id;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag(); if (tag instanceof Holder holder) holder.paintSelection();
        }
    }

    /**
     * Tracks that do not allow ringtone use are ignored. If the grant is missing, the user is sent
     * to the system screen, and the track is installed after they return.
     */
    private void requestRingtone(Track track) {
        if (!track.ringtoneAllowed) return;
        if (inFlightId != null) { showNotice("上一首铃声仍在准备中，请稍候", SOFT); return; }
        // Changing the default ringtone needs the write-settings grant.
        if (Settings.System.canWrite(this)) { installRingtone(track); return; }
        new AlertDialog.Builder(this)
                .setTitle("允许设置来电铃声")
                .setMessage("在下一页开启“允许修改系统设置”。返回后将把《" + track.title + "》设为默认来电铃声。")
                .setNegativeButton("取消", null)
                .setPositiveButton("前往授权", (dialog, id) -> {
                    // Both fields are saved in onSaveInstanceState, so the request survives the
                    // activity being recreated while the settings screen is open.
                    pendingId = track.id;
                    awaitingPermission = true;
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName())), WRITE_REQUEST);
                    } catch (RuntimeException missing) {
                        pendingId = null; awaitingPermission = false;
                        showNotice("无法打开系统授权页，可在系统设置中允许修改系统设置后重试", ERROR);
                    }
                }).show();
    }

    /**
     * The result code is ignored, because finishPermission checks the grant again itself.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == WRITE_REQUEST) { awaitingPermission = false; finishPermission(); }
    }

    /**
     * Called from onActivityResult and applyCatalog, and it goes ahead only once the permission
     * trip is over and the catalogue is loaded. pendingId is used up before any check, so each
     * request is handled at most once. The track is looked up by id because only the id was saved.
     */
    private void finishPermission() {
        if (awaitingPermission || pendingId == null || !loaded) return;
        String id = pendingId; pendingId = null;
        if (!Settings.System.canWrite(this)) {
            report("未获得修改系统设置权限，原来电铃声已保留", SOFT); return;
        }
        for (Track track : library) {
            if (id.equals(track.id) && track.ringtoneAllowed) { installRingtone(track); return; }
        }
        report("曲库中找不到待设置的曲目，请重新选择", ERROR);
    }

    /**
     * inFlightId is set before ClipStore starts and cleared in its callback. The callback reports
     * through the static report, so the result reaches whichever screen is current.
     */
    private void installRingtone(Track track) {
        if (inFlightId != null) return; inFlightId = track.id;
        report("正在准备铃声《" + track.title + "》…", GOLD);
        try {
            ClipStore.setRingtone(getApplicationContext(), track, error -> {
                inFlightId = null;
                if (error == null) report("来电铃声已设为《" + track.title + "》", OK);
                else report("设置铃声失败：" + error, ERROR);
            });
        } catch (RuntimeException startupFailure) {
            inFlightId = null;
            report("设置铃声失败，请重试", ERROR);
        }
    }

    /**
     * Stores the notice for later replay, and shows it now only if a live instance is registered.
     */
    private static void report(String message, int color) {
        lastNotice = message;
        lastNoticeColor = color;
        MainActivity active = screen.get();
        if (active != null && !active.isDestroyed()) active.showNotice(message, color);
    }

    private void showNotice(String message, int color) {
        notice.setTextColor(color); setText(notice, message);
        notice.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a plain-text body that skips empty fields. The source and licence buttons are added
     * only for http or https links with a host.
     */
    private void details(Track track) {
        StringBuilder body = new StringBuilder();
        detail(body, "歌手／作者", track.artist); detail(body, "分类", track.category);
        detail(body, "语言", languageName(track)); detail(body, "时长", track.durationLabel);
        if (track.year > 0) detail(body, "年份", String.valueOf(track.year));
        detail(body, "简介", track.description);
        detail(body, "授权", track.licenseLabel); detail(body, "署名", track.credit);
        detail(body, "用途", track.ringtoneAllowed ? "可设置为个人来电铃声" : "仅供个人欣赏");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(track.title).setMessage(body.toString())
                .setPositiveButton("关闭", null);
        if (webLink(track.sourcePage))
                dialog.setNeutralButton("曲目来源", (ignored, which) -> open(track.sourcePage));
        if (webLink(track.licenseUrl))
                dialog.setNegativeButton("授权说明", (ignored, which) -> open(track.licenseUrl));
        dialog.show();
    }

    /**
     * The index follows the order options were added. Stop is offered only while a track is
     * selected, so index 2 can only mean stop.
     */
    private void about() {
        String version;
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception unknown) { version = "未知"; }
        ArrayList<String> options = new ArrayList<>();
        options.add("刷新曲库");
        options.add("检查应用更新");
        if (selectedId != null) options.add("停止播放");
        new AlertDialog.Builder(this).setTitle("高明铃声 " + version)
                .setItems(options.toArray(new String[0]), (ignored, index) -> {
                    if (index == 0) loadCatalog(true);
                    else if (index == 1) AppUpdater.check(this);
                    else if (playback != null) { playback.stopPlayback(); renderPlayback(); }
                }).setNegativeButton("关闭", null).show();
    }

    /**
     * Accepts only http or https URIs that have a host.
     */
    private static boolean webLink(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }

    private void open(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (RuntimeException e) {
            showNotice("无法打开链接，请检查浏览器", ERROR);
        }
    }

    /**
     * Adds a blank line between entries, and an ideographic space between each label and its
     * value.
     */
    private static void detail(StringBuilder body, String label, String value) {
        if (TextUtils.isEmpty(value)) return;
        if (body.length() > 0) body.append("\n\n");
        body.append(label).append("　").append(value);
    }

    /**
     * An explicit language code wins. Otherwise the general Chinese flag decides, and the result
     * is empty for other tracks.
     */
    private static String languageName(Track track) {
        if ("yue".equals(track.language)) return YUE;
        if ("cmn".equals(track.language)) return CMN;
        return track.chinese ? CHINESE : "";
    }

    /**
     * Skips empty parts. For example, joined("a", "", "b") gives "a · b".
     */
    private static String joined(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) if (!TextUtils.isEmpty(part)) {
            if (out.length() > 0) out.append(" · "); out.append(part);
        }
        return out.toString();
    }

    /**
     * Negative times show as 0:00, and minutes are not folded into hours. For example, 125000
     * gives 2:05 and 3725000 gives 62:05.
     */
    private static String time(long ms) {
        long s = Math.max(0, ms / 1000); return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Avoid recreating identical labels on every service poll. */
    private static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    /**
     * For example, at density 2.75, 48 dp becomes 132 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void pad(View v, int l, int t, int r, int b) { v.setPadding(dp(l), dp(t), dp(r), dp(b)); }
    private static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    private LinearLayout.LayoutParams square(int size) { return lp(dp(size), dp(size)); }
    private static LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, WRAP, 1); }
    private LinearLayout column(int color) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(color); return layout;
    }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private View line() { View v = new View(this); v.setBackgroundColor(LINE); return v; }
    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
    }
    private RippleDrawable ripple(int color, int radiusDp) {
        // The white mask shape has the same radius, so the ripple stays inside the rounded
        // rectangle.
        return new RippleDrawable(ColorStateList.valueOf(0x38FFDB93), shape(color, radiusDp), shape(Color.WHITE, radiusDp));
    }
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    /**
     * Reports itself to accessibility services as a Button, so tappable labels are announced as
     * buttons.
     */
    private TextView action(String value, int color, int rippleColor, Runnable action) {
        TextView view = new TextView(this) {
            @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
        };
        view.setText(value); view.setTextSize(15); view.setTextColor(color); view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48)); pad(view, 3, 2, 3, 2); view.setFocusable(true);
        view.setBackground(ripple(rippleColor, 8)); view.setOnClickListener(v -> action.run()); return view;
    }
    private Icon icon(String value, String description, int color) {
        Icon icon = new Icon(value, color); icon.setContentDescription(description);
        icon.setFocusable(true); icon.setBackground(ripple(Color.TRANSPARENT, 12)); return icon;
    }

    /** Small stroked vector icon drawn on a 24-unit grid. */
    private final class Icon extends View {
        /**
         * key picks the shape drawn. path is reused by triangle so onDraw does not allocate.
         */
        private String key; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        Icon(String key, int color) {
            super(MainActivity.this); this.key = key; pen.setColor(color); pen.setStrokeWidth(1.8f);
            pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * Redraws only when the shape changes, and updates the description only when it differs.
         */
        void change(String next, String description) {
            if (!key.equals(next)) { key = next; invalidate(); }
            if (!TextUtils.equals(description, getContentDescription())) setContentDescription(description);
        }
        @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save();
            // The 24-unit grid is scaled to 24 dp and centred. For example, a 48 dp view at
            // density 2 gives scale 2, and ox is 48 − 24 = 24 px.
            float scale = dp(24) / 24f, ox = getWidth() / 2f - 12f * scale,
                    oy = getHeight() / 2f - 12f * scale;
            canvas.translate(ox, oy); canvas.scale(scale, scale);
            // Fill shapes switch the pen to FILL, so the style is reset to STROKE at the start of
            // every frame.
            pen.setStyle(Paint.Style.STROKE);
            switch (key) {
                case "search":
                    canvas.drawCircle(10.3f, 10.3f, 6.3f, pen); canvas.drawLine(15, 15, 20, 20, pen); break;
                case "close":
                    canvas.drawLine(6, 6, 18, 18, pen); canvas.drawLine(18, 6, 6, 18, pen); break;
                case "settings":
                    canvas.drawLine(3, 7, 11, 7, pen); canvas.drawLine(17, 7, 21, 7, pen);
                    canvas.drawCircle(14, 7, 3, pen); canvas.drawLine(3, 17, 7, 17, pen);
                    canvas.drawLine(13, 17, 21, 17, pen); canvas.drawCircle(10, 17, 3, pen); break;
                case "pause":
                    pen.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(6, 4, 10, 20, 1, 1, pen);
                    canvas.drawRoundRect(14, 4, 18, 20, 1, 1, pen); break;
                case "prev": case "next":
                    // The prev icon is the next icon mirrored around x = 12.
                    if ("prev".equals(key)) canvas.scale(-1, 1, 12, 12);
                    canvas.drawLine(18.5f, 5, 18.5f, 19, pen); triangle(canvas, 5, 5, 15.5f, 12, 5, 19); break;
                // Draws the play triangle, which is also drawn for any unknown key.
                default: triangle(canvas, 7, 3.8f, 20, 12, 7, 20.2f);
            }
            canvas.restore();
        }
        private void triangle(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3) {
            path.reset(); path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close();
            pen.setStyle(Paint.Style.FILL); canvas.drawPath(path, pen);
        }
    }

    /**
     * Reads visible at each call, so notifyDataSetChanged after swapping the list is enough. The
     * item id is just the position.
     */
    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Track getItem(int index) { return visible.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View old, ViewGroup parent) {
            // Recycled rows carry their Holder in the tag. The parent width only affects the
            // action layout when a row is first created.
            Holder holder = old == null ? new Holder(parent.getWidth()) : (Holder) old.getTag();
            // Click handlers in Holder read position and track, so these must be updated on every
            // rebind.
            holder.position = index; holder.track = getItem(index);
            Track track = holder.track;
            setText(holder.title, track.title);
            setText(holder.meta, joined(track.artist, track.category, languageName(track),
                    track.durationLabel));
            // The heading is read as one unit, built from the title, the meta line and a hint,
            // since its child texts are hidden from accessibility.
            holder.heading.setContentDescription(joined(track.title, holder.meta.getText().toString(),
                    "查看曲目信息与授权"));
            holder.full.setContentDescription("全曲欣赏，" + track.title);
            holder.preview.setContentDescription((track.ringtoneAllowed ? "铃声试听，" : "此曲未开放铃声试听，") + track.title);
            holder.preview.setEnabled(track.ringtoneAllowed);
            holder.preview.setTextColor(track.ringtoneAllowed ? TEXT : SOFT);
            holder.set.setContentDescription((track.ringtoneAllowed ? "设为铃声，" : "此曲仅供欣赏，") + track.title);
            holder.set.setEnabled(track.ringtoneAllowed);
            holder.set.setTextColor(track.ringtoneAllowed ? GOLD : SOFT);
            setText(holder.set, track.ringtoneAllowed ? "设为铃声" : "仅供欣赏");
            holder.paintSelection(); return holder.root;
        }
    }

    /**
     * Row views plus the bound position and track. Its click handlers call back into the activity
     * using these fields.
     */
    private final class Holder {
        final LinearLayout root = column(BG);
        final LinearLayout heading = column(Color.TRANSPARENT);
        final TextView title = text("", 19, TEXT, true);
        final TextView meta = text("", 14, SOFT, false);
        final TextView full, preview, set;
        int position; Track track;

        Holder(int listWidth) {
            root.setTag(this); pad(root, 12, 3, 12, 3);
            heading.setMinimumHeight(dp(48)); pad(heading, 6, 4, 6, 3);
            heading.setGravity(Gravity.CENTER_VERTICAL); heading.setFocusable(true);
            // A long press shows the same details as a tap.
            heading.setOnClickListener(v -> details(track));
            heading.setOnLongClickListener(v -> { details(track); return true; });
            heading.setBackground(ripple(Color.TRANSPARENT, 6));
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            meta.setMaxLines(2); meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            heading.addView(title); heading.addView(meta); root.addView(heading);
            full = action("全曲欣赏", INK, GOLD, () -> play(position, false));
            preview = action("铃声试听", TEXT, FIELD, () -> play(position, true));
            set = action("设为铃声", GOLD, Color.TRANSPARENT, () -> requestRingtone(track));
            full.setBackground(new InsetDrawable(ripple(GOLD, 7), 0, dp(5), 0, dp(5)));
            preview.setBackground(new InsetDrawable(ripple(FIELD, 7), 0, dp(5), 0, dp(5)));
            LinearLayout actionRow = row();
            // Falls back to the display width when the list has not been measured yet.
            int screenWidth = listWidth > 0 ? listWidth : getResources().getDisplayMetrics().widthPixels;
            float labels = Math.max(full.getPaint().measureText("全曲欣赏"),
                    set.getPaint().measureText("设为铃声"));
            // Stacks the set button under the other two when three widest labels plus spacing do
            // not fit. For example, at width 1080 and density 3 the room is 972; labels of 200 px
            // need (200 + 24) × 3 = 672, so the buttons stay in one row.
            boolean stackedActions = screenWidth - dp(36) < (labels + dp(8)) * 3f;
            LinearLayout primaryActions = row();
            primaryActions.addView(full, weight());
            LinearLayout.LayoutParams previewParams = weight();
            previewParams.setMarginStart(dp(6));
            primaryActions.addView(preview, previewParams);
            if (stackedActions) {
                root.addView(primaryActions); root.addView(set, lp(MATCH, WRAP));
            } else {
                actionRow.addView(primaryActions, new LinearLayout.LayoutParams(0, WRAP, 2));
                actionRow.addView(set, weight());
                root.addView(actionRow);
            }
        }
        /**
         * Highlights the row whose track id matches selectedId. Rows not yet bound have no track
         * and stay plain.
         */
        void paintSelection() {
            boolean active = track != null && TextUtils.equals(track.id, selectedId);
            root.setBackgroundColor(active ? ACTIVE : BG);
            title.setTextColor(active ? GOLD : TEXT);
        }
    }
}
