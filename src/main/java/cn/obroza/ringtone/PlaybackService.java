/*
 * Plays one track at a time from a queue, either as the full song or as a ringtone preview clip,
 * and mirrors its state to a MediaSession and a media notification. play() builds the queue and
 * calls load(), which tears down the previous player, raises the generation, goes foreground and
 * resolves the audio file on a worker thread. The worker posts its result back to the main
 * handler, where it is dropped if the generation has changed since the request. The prepared
 * callback then calls resume(), which takes audio focus and starts playback. Pause, seek, focus
 * changes, noisy-output broadcasts, notification actions and session callbacks all change the same
 * flags, and fail() and stopPlayback() clear the player and stop the service.
 */
package cn.obroza.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One cancellable player exists at a time.  A monotonically increasing
 * generation makes slow file preparation impossible to revive after
 * the user has already selected another track.
 */
public final class PlaybackService extends Service {

	private static final String CHANNEL = "obroza_playback";
	private static final int NOTIFICATION = 600;
	private static final String TOGGLE = "toggle";
	private static final String PREVIOUS = "previous";
	private static final String NEXT = "next";
	private static final String STOP = "stop";
	private static final String HOLD = "hold";
	private static final AudioAttributes AUDIO = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();

	/**
	 * Immutable view of the player for callers; positionMs is the live player position when
	 * prepared and not completed, otherwise the stored pendingSeek.
	 */
	public static final class Snapshot {
		public final Track track;
		public final boolean preview;
		public final boolean loading;
		public final boolean playing;
		public final long positionMs;
		public final long durationMs;
		public final String message;

		private Snapshot(
				Track track,
				boolean preview,
				boolean loading,
				boolean playing,
				long positionMs,
				long durationMs,
				String message
		) {
			this.track = track;
			this.preview = preview;
			this.loading = loading;
			this.playing = playing;
			this.positionMs = positionMs;
			this.durationMs = durationMs;
			this.message = message;
		}
	}

	public final class LocalBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	private final LocalBinder binder = new LocalBinder();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Runs file resolution off the main thread; only its results posted back through main touch
	 * service state.
	 */
	private final ExecutorService files = Executors.newFixedThreadPool(2);
	private final List<Track> queue = new ArrayList<>();
	private AudioManager audio;
	private NotificationManager notifications;
	private MediaSession session;
	private PendingIntent openApp;
	private AudioFocusRequest focus;
	/**
	 * Future of the latest file resolution, cancelled by clearPlayer so a superseded request is
	 * interrupted.
	 */
	private Future<?> pending;
	private MediaPlayer player;

	/**
	 * Position in queue, or -1 when nothing is selected; current() treats any out-of-range value
	 * as no track.
	 */
	private int index = -1;
	/**
	 * Raised by every clearPlayer call; a posted callback compares it with the value captured at
	 * submit time and returns if they differ.
	 */
	private int generation;
	private boolean preview;
	private boolean playing;
	private boolean prepared;
	private boolean loading;
	private boolean completed;
	private boolean focused;
	/**
	 * Set only by a transient focus loss, so the next focus gain restarts playback.
	 */
	private boolean resumeOnGain;
	private boolean foreground;
	private boolean destroyed;
	private long duration;
	/**
	 * Target or last known position in ms, used while no prepared player can report one.
	 */
	private long pendingSeek;
	private String message = "";

	@Override
	public void onCreate() {
		super.onCreate();
		audio = getSystemService(AudioManager.class);
		notifications = getSystemService(NotificationManager.class);
		NotificationChannel channel = new NotificationChannel(
				CHANNEL,
				"音乐播放",
				NotificationManager.IMPORTANCE_LOW
		);
		channel.setSound(null, null);
		channel.setShowBadge(false);
		notifications.createNotificationChannel(channel);

		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (open != null) {
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			openApp = PendingIntent.getActivity(
					this,
					9,
					open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);
		}

		focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(AUDIO)
				.setOnAudioFocusChangeListener(this::focusChanged, main)
				.build();

		// Transport controls from other apps and devices arrive through these callbacks on the
		// main handler.
		session = new MediaSession(this, "ObrozaPlayback");
		if (openApp != null) session.setSessionActivity(openApp);
		session.setCallback(new MediaSession.Callback() {
			@Override public void onPlay() { resume(); }
			@Override public void onPause() { pause(false); }
			@Override public void onStop() { stopPlayback(); }
			@Override public void onSkipToNext() { next(); }
			@Override public void onSkipToPrevious() { previous(); }
			@Override public void onSeekTo(long position) { seekTo(position); }
		}, main);

		// Pauses when the audio route becomes noisy, such as headphones being unplugged; the
		// not-exported flag is used where the platform requires it.
		IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(noisy, noisyFilter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// HOLD, sent by promote(), matches no branch and only keeps the service in the started
		// state; with nothing queued the start is dropped again.
		String action = intent == null ? null : intent.getAction();
		if (PREVIOUS.equals(action)) previous();
		else if (NEXT.equals(action)) next();
		else if (TOGGLE.equals(action)) toggle();
		else if (STOP.equals(action)) stopPlayback();
		if (current() == null) stopSelf(startId);
		return START_NOT_STICKY;
	}

	private Track current() {
		return index < 0 || index >= queue.size() ? null : queue.get(index);
	}

	public void play(List<Track> tracks, int requested, boolean asRingtone) {
		// A chosen track that is null, or not allowed as a ringtone in preview mode, leaves the
		// current queue untouched.
		if (tracks == null || requested < 0 || requested >= tracks.size()) return;
		Track chosen = tracks.get(requested);
		if (chosen == null || (asRingtone && !chosen.ringtoneAllowed)) return;

		List<Track> allowed = new ArrayList<>();
		int adjusted = -1;
		for (int i = 0; i < tracks.size(); i++) {
			Track track = tracks.get(i);
			if (track == null || (asRingtone && !track.ringtoneAllowed)) continue;
			// Maps the requested index into the filtered queue: for [A, null, B, C] with requested
			// 2, allowed becomes [A, B, C] and adjusted is 1.
			if (i == requested) adjusted = allowed.size();
			allowed.add(track);
		}
		queue.clear();
		queue.addAll(allowed);
		preview = asRingtone;
		index = adjusted;
		load();
	}

	public void previous() {
		move(-1);
	}

	public void next() {
		move(1);
	}

	private void move(int offset) {
		if (queue.isEmpty()) return;
		// Wraps in both directions: size 3, index 0, offset -1 gives (0 - 1 + 3) % 3 = 2.
		index = (index + offset + queue.size()) % queue.size();
		load();
	}

	private void load() {
		clearPlayer();
		abandonFocus();
		Track track = current();
		if (track == null) return;
		loading = true;
		completed = false;
		// Preview clips are capped at 59 s, so a 200000 ms track shows 59000 until the prepared
		// player reports the real length.
		duration = preview ? Math.min(59_000L, Math.max(0L, track.durationMs)) : Math.max(0L, track.durationMs);
		pendingSeek = 0L;
		message = preview ? "正在准备铃声片段…" : "正在载入歌曲…";
		session.setActive(true);
		syncSession();

		try {
			// Going foreground happens before the worker starts, and a RuntimeException from
			// startForeground is reported through fail().
			promote();
			resolveFile(track);
		} catch (RuntimeException failure) {
			fail("无法启动后台播放", failure);
		}
	}

	private void resolveFile(Track track) {
		int request = generation;
		boolean asRingtone = preview;
		pending = files.submit(() -> {
			try {
				File file = asRingtone ? ClipStore.clip(this, track) : ClipStore.source(this, track);
				main.post(() -> {
					if (destroyed || generation != request) return;
					try {
						MediaPlayer media = new MediaPlayer();
						// Stored before setDataSource so a failure in the next steps lets fail()
						// release this player through clearPlayer.
						player = media;
						// The stream is closed once setDataSource returns; the player keeps its
						// own reference to the file.
						try (FileInputStream input = new FileInputStream(file)) {
							media.setDataSource(input.getFD());
						}
						prepare(media);
					} catch (Exception playbackFailure) {
						playbackError(playbackFailure);
					}
				});
			} catch (Exception failure) {
				main.post(() -> {
					if (destroyed || generation != request) return;
					fail(asRingtone ? "片段准备失败" : "音频载入失败", failure);
				});
			}
		});
	}

	private void prepare(MediaPlayer media) {
		try {
			media.setAudioAttributes(AUDIO);
			media.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			media.setOnPreparedListener(ready -> {
				// Each listener ignores events from a player that clearPlayer has already
				// replaced.
				if (player != ready) return;
				try {
					prepared = true;
					loading = false;
					duration = Math.max(0, ready.getDuration());
					if (pendingSeek > 0) {
						// A seek stored while loading is applied clamped to the real duration.
						ready.seekTo(Math.min(pendingSeek, duration), MediaPlayer.SEEK_CLOSEST);
					}
					resume();
				} catch (RuntimeException failure) {
					playbackError(failure);
				}
			});
			media.setOnCompletionListener(done -> {
				if (player != done) return;
				// Full-song mode advances until the last queued track; previews stop after their
				// single clip.
				if (!preview && index + 1 < queue.size()) {
					next();
				} else {
					playing = false;
					completed = true;
					// Completed makes snapshot() skip the live position, so the end position is
					// kept here.
					pendingSeek = duration;
					message = "播放完毕";
					abandonFocus();
					syncSession();
					demote(true);
				}
			});
			media.setOnErrorListener((failed, what, extra) -> {
				if (player == failed) {
					playbackError(new IllegalStateException("播放器 " + what + "/" + extra));
				}
				// Returning true marks the error as handled, so the player does not also call the
				// completion listener.
				return true;
			});
			media.setOnSeekCompleteListener(done -> {
				if (player == done) syncSession();
			});
			media.prepareAsync();
		} catch (Exception failure) {
			playbackError(failure);
		}
	}

	private void playbackError(Exception failure) {
		fail("无法播放音频", failure);
	}

	public void toggle() {
		// Pausing while loading cancels the load, since pause() clears the player in that state.
		if (playing || loading) pause(false);
		else resume();
	}

	private void resume() {
		if (current() == null || loading || playing) return;
		// After a load was cancelled or failed, resuming starts a fresh load, which resets
		// pendingSeek to 0.
		if (!prepared || player == null) {
			load();
			return;
		}
		try {
			promote();
			// Focus is requested only when not already held; on refusal the notification stays but
			// the service leaves the foreground.
			if (!focused && audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				message = "暂时无法获得音频焦点";
				syncSession();
				demote(true);
				return;
			}
			focused = true;
			resumeOnGain = false;
			// Replaying after completion restarts from the beginning.
			if (completed) {
				player.seekTo(0L, MediaPlayer.SEEK_CLOSEST);
				pendingSeek = 0L;
			}
			completed = false;
			// Undoes any ducking left from an earlier focus loss.
			player.setVolume(1f, 1f);
			player.start();
			playing = true;
			message = "";
			syncSession();
			showNotification();
		} catch (RuntimeException failure) {
			fail("播放失败", failure);
		}
	}

	private void pause(boolean fromFocus) {
		// Three cases: a load is cancelled, a playing player is paused and its position saved, or
		// a focus-driven pause with nothing playing changes nothing.
		if (loading) {
			clearPlayer();
			message = "已暂停";
		} else if (playing && player != null) {
			try {
				player.pause();
				pendingSeek = player.getCurrentPosition();
			} catch (RuntimeException failure) {
				fail("暂停失败", failure);
				return;
			}
			playing = false;
			message = "已暂停";
		} else if (fromFocus) {
			return;
		}
		// A transient focus loss keeps focus held so the later AUDIOFOCUS_GAIN reaches
		// focusChanged and resumes.
		resumeOnGain = fromFocus;
		if (!fromFocus) abandonFocus();
		syncSession();
		demote(current() != null);
	}

	public void seekTo(long requested) {
		if (current() == null) return;
		// Clamps into range: with duration 59000, 70000 becomes 59000 and -5 becomes 0; an unknown
		// duration of 0 only removes negatives.
		pendingSeek = Math.max(0L, duration > 0 ? Math.min(requested, duration) : requested);
		if (prepared && player != null) {
			try {
				completed = false;
				player.seekTo(pendingSeek, MediaPlayer.SEEK_CLOSEST);
			} catch (RuntimeException failure) {
				fail("定位失败", failure);
				return;
			}
		}
		syncSession();
	}

	public Snapshot snapshot() {
		long position = pendingSeek;
		if (prepared && player != null && !completed) {
			try { position = Math.max(0, player.getCurrentPosition()); } catch (RuntimeException ignored) {}
		}
		return new Snapshot(current(), preview, loading, playing, position, duration, message);
	}

	private void clearPlayer() {
		// Raising the generation first makes any result already posted by the worker return
		// without effect.
		generation++;
		if (pending != null) {
			pending.cancel(true);
			pending = null;
		}
		if (player != null) {
			MediaPlayer old = player;
			player = null;
			release(old);
		}
		playing = false;
		prepared = false;
		loading = false;
	}

	private static void release(MediaPlayer media) {
		try { media.release(); } catch (RuntimeException ignored) {}
	}

	private void abandonFocus() {
		resumeOnGain = false;
		if (focused) {
			focused = false;
			audio.abandonAudioFocusRequest(focus);
		}
	}

	private void focusChanged(int change) {
		// Changes arriving after focus was abandoned, or after destruction, are ignored.
		if (!focused || destroyed) return;
		if (change == AudioManager.AUDIOFOCUS_LOSS) pause(false);
		else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause(true);
		else if (change == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnGain) resume();
			else if (player != null && prepared) player.setVolume(1f, 1f);
		} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
				&& player != null && prepared) {
			// Ducking lowers volume to 20% instead of pausing; a later gain or resume restores it.
			player.setVolume(0.2f, 0.2f);
		}
	}

	private void fail(String prefix, Exception failure) {
		Log.w("ObrozaPlayback", prefix, failure);
		clearPlayer();
		abandonFocus();
		String detail = failure.getLocalizedMessage();
		// The exception detail, when present, is appended to the prefix for display.
		message = detail == null || detail.isEmpty() ? prefix : prefix + "：" + detail;
		syncSession();
		demote(false);
		// Ends the started state; a bound client keeps the service alive until it unbinds.
		stopSelf();
	}

	public void stopPlayback() {
		clearPlayer();
		abandonFocus();
		queue.clear();
		index = -1;
		duration = 0L;
		pendingSeek = 0L;
		preview = false;
		completed = false;
		message = "";
		syncSession();
		session.setActive(false);
		demote(false);
		stopSelf();
	}

	private final BroadcastReceiver noisy = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause(false);
		}
	};

	private void syncSession() {
		Track track = current();
		session.setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE,
						track == null ? "" : track.title + (preview ? " · 铃声试听" : ""))
				.putString(MediaMetadata.METADATA_KEY_ARTIST, track == null ? "" : track.artist)
				.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
				.build());
		// No track maps to STOPPED, loading to BUFFERING, then PLAYING or PAUSED.
		int state = track == null
				? PlaybackState.STATE_STOPPED
				: loading
						? PlaybackState.STATE_BUFFERING
						: playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
		session.setPlaybackState(new PlaybackState.Builder()
				.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
						| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
						| PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
						| PlaybackState.ACTION_SEEK_TO)
				.setState(state, snapshot().positionMs, playing ? 1f : 0f)
				.build());
	}

	/**
	 * Each notification action uses its own request code and action, giving it a separate
	 * PendingIntent.
	 */
	private PendingIntent command(String action, int request) {
		return PendingIntent.getService(this, request,
				new Intent(this, PlaybackService.class).setAction(action),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Notification notification() {
		Track track = current();
		boolean active = playing || loading;
		Notification.Builder builder = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(track == null ? "高明铃声" : track.title)
				.setContentText(track == null ? "" : track.artist + (preview ? " · 铃声试听" : " · 原曲播放"))
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setShowWhen(false)
				.setOngoing(active)
				.setDeleteIntent(command(STOP, 4))
				.addAction(new Notification.Action.Builder(
						android.R.drawable.ic_media_previous, "上一首", command(PREVIOUS, 1)).build())
				.addAction(new Notification.Action.Builder(
						active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						active ? "暂停" : "播放", command(TOGGLE, 2)).build())
				.addAction(new Notification.Action.Builder(
						android.R.drawable.ic_media_next, "下一首", command(NEXT, 3)).build())
				.setStyle(new Notification.MediaStyle()
						.setMediaSession(session.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2));
		if (openApp != null) builder.setContentIntent(openApp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// On newer platforms this shows the notification immediately instead of after the
			// system's display delay.
			builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		}
		return builder.build();
	}

	private void showNotification() {
		notifications.notify(NOTIFICATION, notification());
	}

	private void promote() {
		if (foreground) {
			showNotification();
		} else {
			startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			foreground = true;
			// Also starting the service keeps it running after clients unbind; onStartCommand
			// treats HOLD as a no-op.
			startService(new Intent(this, PlaybackService.class).setAction(HOLD));
		}
	}

	private void demote(boolean keepNotification) {
		if (foreground) {
			// DETACH leaves the notification showing, without ongoing foreground status, when
			// playback stops but a track remains.
			stopForeground(keepNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
			foreground = false;
		}
		if (keepNotification) showNotification();
		else notifications.cancel(NOTIFICATION);
	}

	@Override
	public void onDestroy() {
		// Set first so callbacks posted by still-running workers see it and return.
		destroyed = true;
		clearPlayer();
		abandonFocus();
		// Interrupts any file resolution still running on the workers.
		files.shutdownNow();
		unregisterReceiver(noisy);
		session.setActive(false);
		session.release();
		demote(false);
		super.onDestroy();
	}
}
