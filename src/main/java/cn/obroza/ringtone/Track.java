/*
 * Immutable catalogue entry for one recording with display, licensing and search data. The
 * constructor derives the duration label and stores a read-only copy of the aliases, so later
 * changes to the caller's list do not affect the track.
 */
package cn.obroza.ringtone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Track {
	public final String id;
	public final String title;
	public final String artist;
	public final String category;
	public final String description;
	public final String sourceUrl;
	public final String sourcePage;
	public final String licenseLabel;
	public final String licenseUrl;
	public final String credit;
	public final String audioSha256;
	public final String language;
	public final long durationMs;
	public final String durationLabel;
	public final boolean ringtoneAllowed;
	public final boolean chinese;
	public final int year;
	public final List<String> searchAliases;

	Track(
			String id,
			String title,
			String artist,
			String category,
			String description,
			String sourceUrl,
			String sourcePage,
			String licenseLabel,
			String licenseUrl,
			String credit,
			String audioSha256,
			String language,
			long durationMs,
			boolean ringtoneAllowed,
			boolean chinese,
			int year,
			List<String> searchAliases
	) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.category = category;
		this.description = description;
		this.sourceUrl = sourceUrl;
		this.sourcePage = sourcePage;
		this.licenseLabel = licenseLabel;
		this.licenseUrl = licenseUrl;
		this.credit = credit;
		this.audioSha256 = audioSha256;
		this.language = language;
		this.durationMs = durationMs;
		this.durationLabel = formatDuration(durationMs);
		this.ringtoneAllowed = ringtoneAllowed;
		this.chinese = chinese;
		this.year = year;
		// Copied before wrapping, so the caller's list cannot change the track; a null alias list
		// throws NullPointerException here.
		this.searchAliases = Collections.unmodifiableList(new ArrayList<>(searchAliases));
	}

	/**
	 * Formats minutes and zero-padded seconds, truncating partial seconds and treating negatives
	 * as 0: 125900 ms becomes 125 s and then "2:05". Locale.ROOT keeps the digits plain ASCII
	 * regardless of the device language.
	 */
	static String formatDuration(long milliseconds) {
		long seconds = Math.max(0L, milliseconds) / 1000L;
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
	}

}
