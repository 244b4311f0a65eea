/*
 * Downloads a track's audio into an app cache, decodes it to mono 16-bit PCM, picks a scored
 * window of up to 59 seconds, writes that window as a faded WAV clip, and installs the clip as the
 * default phone ringtone through MediaStore. setRingtone queues work on one background thread that
 * calls clip; clip calls source for the downloaded file, then decode, startFrame and encodeWav,
 * and publish copies the result into MediaStore and sets the default with rollback. Both caches
 * name files by a SHA-256 key of the track, and striped locks serialize work on the same key.
 * Cancellation is thread interruption, polled at checkpoint calls.
 */
package cn.obroza.ringtone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ClipStore {
    /**
     * Caps clip length: encodeWav keeps at most rate * 59 frames.
     */
    private static final int MAX_SECONDS = 59;
    /**
     * 48 << 20 is 50,331,648 bytes, checked against the Content-Length header and again against
     * the running byte count in save.
     */
    private static final long MAX_DOWNLOAD = 48L << 20;
    /**
     * Two families of 24 stripes: indices 0–23 guard clip building and 24–47 guard downloads.
     * Different keys may share a stripe, but one key always maps to the same stripe.
     */
    private static final Object[] LOCKS = new Object[48];
    /**
     * One thread, so ringtone requests run one at a time in submission order.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    static {
        // Filled before any use, so lock never returns null.
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    private ClipStore() {
    }

    /**
     * The version tag, id, URL and expected hash all feed the digest, so changing any of them
     * yields a new cache name. The result is 64 lowercase hex characters, and null fields are
     * concatenated as the text "null".
     */
    private static String key(Track track) throws IOException {
        try {
            String identity = "mono-v2\n" + track.id + "\n" + track.sourceUrl + "\n" + track.audioSha256;
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Masking with 255 turns a signed byte into 0–255, so byte -1 prints as "ff" and not
            // as a negative number.
            for (byte b : hash) result.append(String.format(Locale.US, "%02x", b & 255));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Object lock(String key, int family) {
        return LOCKS[stripe(key, family)];
    }

    /**
     * Masking the sign bit keeps the hash non-negative before the modulo; family selects the block.
     * Example: a remainder of 5 with family 1 gives index 29.
     */
    private static int stripe(String key, int family) {
        int remainder = (key.hashCode() & Integer.MAX_VALUE) % 24;
        return family * 24 + remainder;
    }

    private static File directory(Context context, String name) throws IOException {
        File result = new File(context.getCacheDir(), name);
        // isDirectory is checked again after a failed mkdirs, so a directory created meanwhile by
        // another thread still counts as success.
        if (!result.isDirectory() && !result.mkdirs() && !result.isDirectory()) {
            throw new IOException("无法创建音频缓存");
        }
        return result;
    }

    /**
     * Reads the interrupt flag without clearing it, so callers further up still see the
     * interruption.
     */
    private static void checkpoint() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("已取消");
        }
    }

    /**
     * A missing or zero-length file counts as a miss. Refreshing the modification time makes
     * trim's oldest-first deletion act as least-recently-used.
     */
    private static boolean touch(File file) {
        if (!file.isFile() || file.length() == 0) return false;
        file.setLastModified(System.currentTimeMillis());
        return true;
    }

    /**
     * Deletes the oldest files with the suffix until their total size is at most limit, never
     * deleting keep. Example: with a 160 MiB limit and files of 100, 50 and 40 MiB oldest first,
     * deleting the 100 MiB file leaves 90 and stops. A failed delete leaves total unchanged and
     * moves on to the next file.
     */
    private static void trim(File directory, String ending, long limit, File keep) {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(ending));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= limit) break;
            long length = file.length();
            if (!file.equals(keep) && file.delete()) total -= length;
        }
    }

    /**
     * Returns the cached download, or downloads it while holding the family-1 stripe, so two
     * callers for the same track never fetch it twice at once.
     */
    static File source(Context context, Track track) throws IOException {
        String key = key(track);
        synchronized (lock(key, 1)) {
            checkpoint();
            File directory = directory(context, "audio-sources");
            File result = new File(directory, key + "-web.source");
            if (touch(result)) return result;
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            // The offline check runs only when the system service exists; without it the download
            // is simply attempted.
            if (connectivity != null && connectivity.getActiveNetwork() == null) {
                throw new IOException("请联网加载尚未缓存的音频");
            }
            // The temporary file lives in the cache directory itself, so the rename stays on one
            // filesystem and the final name appears only after a complete, verified download.
            File partial = File.createTempFile("input-", ".part", directory);
            try {
                download(track, partial);
                checkpoint();
                if (!partial.renameTo(result)) throw new IOException("无法保存音频缓存");
                // Downloads are capped at 160 MiB in total, and the file just saved is spared.
                trim(directory, ".source", 160L << 20, result);
            } finally {
                // After a successful rename the temporary name no longer exists, so this delete
                // only removes leftovers of a failed download.
                partial.delete();
            }
            return result;
        }
    }

    /**
     * Follows redirects by hand, checking HTTPS on every hop, and gives save an overall 120-second
     * deadline.
     */
    private static void download(Track track, File target) throws IOException {
        if (track.sourceUrl == null || track.sourceUrl.isEmpty()) {
            throw new IOException("曲目没有可用音源");
        }
        URL location = new URL(track.sourceUrl);
        long deadline = SystemClock.elapsedRealtime() + 120_000;
        // redirect runs 0 through 6, seven requests in all, so at most six redirects are followed;
        // a seventh 3xx exits the loop.
        for (int redirect = 0; redirect <= 6; redirect++) {
            checkpoint();
            if (!"https".equalsIgnoreCase(location.getProtocol())) {
                throw new IOException("音源要求 HTTPS");
            }
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            try {
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(12_000);
                // Automatic following is off so each new location passes the HTTPS check before it
                // is contacted.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent",
                        "ObrozaRingtone/0.6 (Android; audio playback)");
                connection.setRequestProperty("Accept", "audio/*,application/ogg,*/*;q=0.5");
                int code = connection.getResponseCode();
                // A 3xx without a Location header falls through to the status check below and
                // fails.
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    // A relative Location is resolved against the current URL.
                    location = new URL(location, connection.getHeaderField("Location"));
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("音源返回 HTTP " + code);
                String type = connection.getContentType();
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    throw new IOException("音源没有返回音频文件");
                }
                // An unknown length is reported as -1 and passes here, so save enforces the cap
                // while reading.
                if (connection.getContentLengthLong() > MAX_DOWNLOAD) {
                    throw new IOException("音源超过 48 MB");
                }
                try (InputStream input = connection.getInputStream()) {
                    save(input, target, deadline, track.audioSha256);
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("音源重定向过多");
    }

    /**
     * Streams input to target while enforcing cancellation, the deadline, the size cap and, unless
     * the expected hash is empty, a SHA-256 match. The expected hash must be lowercase hex to
     * match.
     */
    private static void save(InputStream input, File target, long deadline, String sha256)
            throws IOException {
        byte[] buffer = new byte[64 << 10];
        long total = 0;
        MessageDigest digest;
        try {
            digest = sha256.isEmpty() ? null : MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                checkpoint();
                // The deadline is checked only after a read returns, so a stalled read is bounded
                // by the 12-second read timeout and not by this check.
                if (SystemClock.elapsedRealtime() > deadline) throw new IOException("获取音频超时");
                total += read;
                // total already includes the current chunk, so the cap trips before that chunk is
                // written.
                if (total > MAX_DOWNLOAD) throw new IOException("音源超过 48 MB");
                if (digest != null) digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
        }
        // Runs after the stream is closed; the partial file is left for the caller to delete.
        if (total == 0) throw new IOException("音频文件为空");
        if (digest != null) {
            StringBuilder actual = new StringBuilder();
            for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 255));
            if (!sha256.equals(actual.toString())) {
                throw new IOException("音源校验失败，请刷新曲库");
            }
        }
    }

    /**
     * Returns the cached WAV, or builds it under the family-0 stripe. The nested source call takes
     * a family-1 stripe, so the two families never share a lock and are always taken clip first,
     * then source.
     */
    static File clip(Context context, Track track) throws IOException {
        if (!track.ringtoneAllowed) throw new IOException("此曲目未开放铃声制作");
        String key = key(track);
        synchronized (lock(key, 0)) {
            checkpoint();
            File directory = directory(context, "ringtone-clips");
            File result = new File(directory, key + ".wav");
            if (touch(result)) return result;
            // Holds the decoded mono 16-bit little-endian PCM between decode and encodeWav; the
            // finally below removes it.
            File decoded = File.createTempFile("decode-", ".pcm", directory);
            try {
                AudioStats stats = decode(source(context, track), decoded);
                File encoded = File.createTempFile("clip-", ".part", directory);
                try {
                    encodeWav(decoded, stats, encoded);
                    checkpoint();
                    if (!encoded.renameTo(result)) throw new IOException("无法保存铃声片段");
                    // Clips are capped at 80 MiB in total, and the new clip is spared.
                    trim(directory, ".wav", 80L << 20, result);
                } finally {
                    encoded.delete();
                }
            } finally {
                decoded.delete();
            }
            return result;
        }
    }

    /**
     * Takes the first audio track, either copying raw PCM samples or running them through a
     * MediaCodec decoder, and mixes everything to mono through writePcm. It stops at end of stream
     * or once 720 seconds of frames have been written.
     */
    private static AudioStats decode(File source, File destination) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        MediaFormat format = null;
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(destination),
                128 << 10)) {
            try (FileInputStream input = new FileInputStream(source)) {
                // Closing the stream right after setDataSource returns is allowed; the extractor
                // keeps its own reference.
                extractor.setDataSource(input.getFD());
            }
            int trackIndex = -1;
            MediaFormat found = null;
            String mime = null;
            // Only the first audio track is used; later ones are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat current = extractor.getTrackFormat(i);
                String currentMime = current.getString(MediaFormat.KEY_MIME);
                if (currentMime != null && currentMime.startsWith("audio/")) {
                    trackIndex = i;
                    found = current;
                    mime = currentMime;
                    break;
                }
            }
            if (found == null) throw new IOException("文件中没有音轨");
            extractor.selectTrack(trackIndex);
            AudioStats stats = new AudioStats();
            // Raw PCM needs no decoder, so samples go straight to writePcm using the track's own
            // format.
            if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
                ByteBuffer raw = ByteBuffer.allocateDirect(1 << 20);
                // rate stays 0 until the first writePcm call, and then reading stops at 720
                // seconds. Example: at 44100 Hz that is 31,752,000 frames, or 63,504,000 bytes of
                // mono PCM.
                while (stats.rate == 0
                        || stats.frames < stats.rate * 720L) {
                    checkpoint();
                    raw.clear();
                    int read = extractor.readSampleData(raw, 0);
                    if (read < 0) break;
                    // Position and limit are set explicitly so writePcm sees exactly the read
                    // bytes.
                    raw.position(0);
                    raw.limit(read);
                    writePcm(raw, found, stats, output);
                    extractor.advance();
                }
                return validate(stats);
            }
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(found, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // The timer resets on every queued input and every released output; 20 seconds with
            // neither fails the decode.
            long lastProgress = SystemClock.elapsedRealtime();
            while (!outputDone && (stats.rate == 0
                    || stats.frames < stats.rate * 720L)) {
                checkpoint();
                if (SystemClock.elapsedRealtime() - lastProgress > 20_000) {
                    throw new IOException("解码器超时");
                }
                if (!inputDone) {
                    // The timeout is in microseconds, so this waits at most 10 ms.
                    int inputIndex = codec.dequeueInputBuffer(10_000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null) throw new IOException("解码输入缓冲区不可用");
                        inputBuffer.clear();
                        int read = extractor.readSampleData(inputBuffer, 0);
                        // An empty buffer carrying the end-of-stream flag tells the codec to drain
                        // its remaining output.
                        if (read < 0) {
                            inputDone = true;
                            codec.queueInputBuffer(inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, read,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                        lastProgress = SystemClock.elapsedRealtime();
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10_000);
                // The decoder's output format carries the real rate, channel count and PCM
                // encoding, which can differ from the container's.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                } else if (outputIndex >= 0) {
                    try {
                        // Empty and codec-config buffers produce no samples, but their
                        // end-of-stream flag is still honored below.
                        if (info.size > 0
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            // Fallback for a decoder that delivers data before signalling a format
                            // change.
                            if (format == null) format = codec.getOutputFormat();
                            ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                            if (outputBuffer == null) throw new IOException("解码输出缓冲区不可用");
                            outputBuffer.position(info.offset);
                            outputBuffer.limit(info.offset + info.size);
                            writePcm(outputBuffer, format, stats, output);
                        }
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally {
                        // The buffer goes back to the codec even when writePcm throws.
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                    lastProgress = SystemClock.elapsedRealtime();
                }
            }
            return validate(stats);
        } finally {
            // Release errors are swallowed so they do not replace an exception already in flight.
            if (codec != null) try {
                codec.release();
            } catch (RuntimeException ignored) {
            }
            extractor.release();
        }
    }

    /**
     * Converts interleaved frames in any of five PCM encodings to one signed 16-bit mono sample
     * per frame by averaging channels, feeds each sample to stats and writes it little-endian. A
     * rate outside 8–192 kHz, a rate change mid-stream, or 0 or more than 16 channels is rejected.
     */
    private static void writePcm(ByteBuffer input, MediaFormat format, AudioStats stats,
            OutputStream output) throws IOException {
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Formats without an encoding key are treated as 16-bit.
        int encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT);
        if (rate < 8_000 || rate > 192_000 || channels < 1 || channels > 16
                || (stats.rate != 0 && stats.rate != rate)) {
            throw new IOException("音频采样格式不支持");
        }
        stats.rate = rate;
        int bytesPerSample;
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT -> bytesPerSample = 1;
            case AudioFormat.ENCODING_PCM_16BIT -> bytesPerSample = 2;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> bytesPerSample = 3;
            case AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> bytesPerSample = 4;
            default -> throw new IOException("音频编码不支持");
        }
        input.order(ByteOrder.LITTLE_ENDIAN);
        int frameSize = bytesPerSample * channels;
        // Bytes of a trailing partial frame are dropped. Example: stereo 16-bit has 4-byte frames,
        // so 4098 bytes give 1024 frames and 2048 output bytes.
        byte[] chunk = new byte[input.remaining() / frameSize * 2];
        for (int offset = 0; offset < chunk.length; offset += 2) {
            // An int has room for the sum of 16 channels of full-scale samples.
            int mixed = 0;
            for (int channel = 0; channel < channels; channel++) {
                switch (encoding) {
                    case AudioFormat.ENCODING_PCM_8BIT ->
                            mixed += ((input.get() & 255) - 128) << 8;
                    case AudioFormat.ENCODING_PCM_16BIT -> mixed += input.getShort();
                    case AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                        // The lowest byte is dropped; the upper two bytes form the 16-bit sample.
                        input.get();
                        int middle = input.get() & 255;
                        int high = input.get();
                        mixed += middle | (high << 8);
                    }
                    // The arithmetic shift keeps the top 16 bits, sign included.
                    case AudioFormat.ENCODING_PCM_32BIT -> mixed += input.getInt() >> 16;
                    // Float is clamped to [-1, 1] and scaled: 0.5 becomes Math.round(16383.5) =
                    // 16384.
                    default -> mixed += Math.round(Math.max(-1f,
                            Math.min(1f, input.getFloat())) * 32767f);
                }
            }
            // Integer division truncates toward zero: stereo 1000 and -3000 give -1000.
            short value = (short) (mixed / channels);
            stats.sample(value);
            // Low byte first, matching the little-endian layout the WAV writer expects.
            chunk[offset] = (byte) value;
            chunk[offset + 1] = (byte) (value >> 8);
        }
        output.write(chunk);
    }

    private static AudioStats validate(AudioStats stats) throws IOException {
        if (stats.frames == 0) throw new IOException("没有解出有效音频");
        return stats;
    }

    /**
     * Collects the rate, the frame count and one RMS value per half-second bin, built sample by
     * sample. rate must be set before sample is called because the bin size is rate / 2; a final
     * partial bin never reaches rms.
     */
    private static final class AudioStats {
        int rate;
        long frames;
        final List<Double> rms = new ArrayList<>();
        private double sum;
        private int inBin;

        void sample(short value) {
            sum += (double) value * value;
            frames++;
            // rate is at least 8000 by the time samples arrive, so bins hold at least 4000
            // samples.
            if (++inBin >= rate / 2) {
                rms.add(Math.sqrt(sum / inBin));
                sum = 0;
                inBin = 0;
            }
        }
    }

    /**
     * Slides a window of targetFrames over the half-second bins and returns the start frame of the
     * highest score, or 0 when the whole track fits.
     */
    private static long startFrame(AudioStats stats, long targetFrames) {
        if (stats.frames <= targetFrames) return 0;
        long halfSecond = stats.rate / 2;
        // Example: 44100 Hz and 59 seconds give 2,601,900 target frames and 22050 frames per bin,
        // so 118 bins.
        int windowBins = (int) (targetFrames / halfSecond);
        // Starting at 1 keeps the normalization from dividing by zero on silence.
        double peak = 1;
        for (double value : stats.rms) peak = Math.max(peak, value);
        double best = Double.NEGATIVE_INFINITY;
        long bestFrame = 0;
        for (int bin = 0; bin + windowBins <= stats.rms.size(); bin++) {
            long frame = bin * halfSecond;
            // Stops once the window would run past the decoded frames, so encodeWav can read the
            // whole window.
            if (frame + targetFrames > stats.frames) break;
            double averageLoudness = 0;
            double low = 0;
            double variation = 0;
            for (int index = 0; index < windowBins; index++) {
                double loudness = stats.rms.get(bin + index) / peak;
                averageLoudness += Math.sqrt(loudness);
                // Bins under 7.5% of the peak count as quiet and are penalized below.
                if (loudness < 0.075) low++;
                // Each bin is compared with the one 8 bins (4 seconds) earlier; similar levels add
                // close to 1, so steadier loudness scores higher.
                if (index >= 8) {
                    variation += 1 - Math.abs(loudness
                                                      - stats.rms.get(bin + index - 8) / peak);
                }
            }
            // The first two bins, the first second, reward a window that opens on sound.
            double edge = (stats.rms.get(bin) + stats.rms.get(bin + 1)) / (2 * peak);
            // Mean root loudness, minus 0.55 times the quiet fraction, plus 0.09 times mean
            // steadiness, plus 0.13 times the root of the opening level, minus 0.04 times the
            // distance of the window center from 55% of the track. Only a strictly higher score
            // wins, so ties keep the earlier start.
            double score = averageLoudness / windowBins
                                   - low * 0.55 / windowBins
                                   + variation * 0.09 / Math.max(1, windowBins - 8)
                                   + Math.sqrt(edge) * 0.13
                                   - Math.abs((bin + windowBins * 0.5) / stats.rms.size()
                                                      - 0.55) * 0.04;
            if (score > best) {
                best = score;
                bestFrame = frame;
            }
        }
        return bestFrame;
    }

    /**
     * Writes a 44-byte mono 16-bit PCM WAV header, then copies the chosen frames from the raw file
     * with a linear fade in and fade out.
     */
    private static void encodeWav(File raw, AudioStats stats, File target) throws IOException {
        // Example: 48000 Hz caps the clip at 2,832,000 frames, so dataSize is 5,664,000 bytes.
        long frames = Math.min(stats.frames, stats.rate * (long) MAX_SECONDS);
        long first = startFrame(stats, frames);
        // toIntExact throws instead of wrapping if the size ever exceeds int range.
        int dataSize = Math.toIntExact(frames * 2);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is dataSize plus the 36 header bytes after this field.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize + 36);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is rate * 2 and block align is 2 for mono 16-bit.
        header.putInt(stats.rate).putInt(stats.rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        try (RandomAccessFile input = new RandomAccessFile(raw, "r");
             OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            output.write(header.array());
            // Every frame takes 2 bytes in the raw file.
            input.seek(first * 2);
            // 10 ms of fade in and 125 ms of fade out, each at most half the clip: at 48000 Hz
            // that is 480 and 6000 frames.
            int fadeIn = (int) Math.min(stats.rate / 100L, frames / 2);
            int fadeOut = (int) Math.min(stats.rate / 8L, frames / 2);
            byte[] chunk = new byte[64 << 10];
            for (int copied = 0; copied < dataSize; ) {
                checkpoint();
                int read = Math.min(chunk.length, dataSize - copied);
                input.readFully(chunk, 0, read);
                for (int offset = 0; offset < read; offset += 2) {
                    // Both the chunk size and dataSize are even, so offsets stay frame-aligned
                    // across chunks.
                    int frame = (copied + offset) / 2;
                    if (frame < fadeIn || frame >= frames - fadeOut) {
                        double scale = frame < fadeIn
                                               ? frame / (double) Math.max(1, fadeIn)
                                               : (frames - 1 - frame) / (double) Math.max(1, fadeOut);
                        // Rebuilds the signed 16-bit sample from its little-endian bytes; the
                        // short cast restores the sign.
                        int value = (short) (chunk[offset] & 255
                                                     | chunk[offset + 1] << 8);
                        value = (int) (value * scale);
                        chunk[offset] = (byte) value;
                        chunk[offset + 1] = (byte) (value >> 8);
                    }
                }
                output.write(chunk, 0, read);
                copied += read;
            }
        }
    }

    /**
     * Queues the work on the single writer thread, and calls callback on the main thread with null
     * on success or an error message. Only the application context is captured by the queued task.
     */
    public static void setRingtone(Context context, Track track, Consumer<String> callback) {
        Context application = context.getApplicationContext();
        WRITER.execute(() -> {
            String message;
            try {
                if (track == null || !track.ringtoneAllowed) {
                    throw new IOException("此曲目未开放铃声制作");
                }
                // Setting the default ringtone requires the write-settings permission.
                if (!Settings.System.canWrite(application)) {
                    throw new IOException("请先允许修改系统设置");
                }
                File clip = clip(application, track);
                publish(application, track, clip);
                message = null;
            } catch (Exception error) {
                Log.w("ObrozaRingtone", "Setting ringtone failed", error);
                message = error.getLocalizedMessage() == null
                        ? "系统未能保存铃声" : error.getLocalizedMessage();
            }
            String result = message;
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        });
    }

    /**
     * Reuses the MediaStore entry recorded for this key if its bytes still match the clip;
     * otherwise it inserts a pending entry, writes the clip into it and publishes it. It then sets
     * the default ringtone, confirms it by reading it back, and records the URI. On failure it
     * restores the previous default and removes any entry it created.
     */
    private static void publish(Context context, Track track, File clip) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri previous = RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE);
        SharedPreferences preferences = context.getSharedPreferences("installed-ringtones",
                Context.MODE_PRIVATE);
        String key = key(track);
        // Preferences map each track key to the MediaStore URI string of its installed ringtone.
        String recordedUri = preferences.getString(key, null);
        Uri uri = recordedUri == null ? null : Uri.parse(recordedUri);
        // A missing or stale record is treated as a fresh file. The old value is
        // never used as a delete target.
        if (uri != null && !matches(resolver, uri, clip)) uri = null;
        // True means this call created the entry and may delete it on failure.
        boolean wroteNewFile = uri == null;
        if (wroteNewFile) {
            ContentValues values = new ContentValues();
            // Characters not allowed in file names become underscores, the title is cut to 70
            // characters, and the first 8 key characters keep same-titled tracks apart.
            String safeName = track.title.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (safeName.length() > 70) safeName = safeName.substring(0, 70);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    safeName + "_" + key.substring(0, 8) + ".wav");
            values.put(MediaStore.MediaColumns.TITLE, track.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, track.artist);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_RINGTONES + "/高明铃声/");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0);
            // A pending entry stays hidden from other apps until its content is written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) throw new IOException("无法在系统铃声库创建文件");
        }
        boolean changedDefault = false;
        try {
            if (wroteNewFile) {
                // Mode "w" opens the new entry for writing from the start.
                try (OutputStream output = resolver.openOutputStream(uri, "w");
                     InputStream input = new FileInputStream(clip)) {
                    if (output == null) throw new IOException("没有获取铃声写入通道");
                    byte[] buffer = new byte[64 << 10];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                }
                ContentValues complete = new ContentValues();
                complete.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Exactly one row must be updated; anything else counts as failure.
                if (resolver.update(uri, complete, null, null) != 1) {
                    throw new IOException("系统铃声入库失败");
                }
            }
            // Set before the call so rollback runs even if setting the default throws partway.
            changedDefault = true;
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            Uri actual = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
            // Reading the default back and comparing bytes confirms the system really uses the new
            // file.
            if (actual == null || !matches(resolver, actual, clip)) {
                throw new IOException("系统未确认新铃声");
            }
            // The URI is recorded only after confirmation.
            preferences.edit().putString(key, uri.toString()).apply();
        } catch (Exception failure) {
            if (changedDefault) {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE, previous);
                    Uri restored = RingtoneManager.getActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE);
                    // The new entry is deleted only after the old default is confirmed, so the
                    // default never points at a deleted entry; clearing the flag prevents a second
                    // delete below.
                    if (wroteNewFile && Objects.equals(restored, previous)) {
                        delete(resolver, uri);
                        wroteNewFile = false;
                    }
                    if (!Objects.equals(restored, previous)) {
                        throw new IOException("系统未确认恢复原铃声");
                    }
                } catch (Exception rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                    // When rollback cannot be confirmed, the new entry is kept and both failures
                    // are reported together.
                    throw new IOException("设置失败，原铃声状态需要在系统设置中核对",
                            failure);
                }
            }
            // With the default unchanged, only the entry this call created is removed.
            if (wroteNewFile) delete(resolver, uri);
            if (failure instanceof IOException io) throw io;
            throw new IOException(failure.getLocalizedMessage(), failure);
        }
    }

    /**
     * Compares the content behind uri with the clip file chunk by chunk. A null stream, a length
     * mismatch, differing bytes or any I/O or runtime error gives false.
     */
    private static boolean matches(ContentResolver resolver, Uri uri, File clip) {
        try (InputStream input = resolver.openInputStream(uri);
             InputStream expected = new BufferedInputStream(new FileInputStream(clip))) {
            if (input == null) return false;
            byte[] first = new byte[64 << 10];
            byte[] second = new byte[64 << 10];
            for (int read; (read = input.read(first)) != -1; ) {
                for (int offset = 0; offset < read; ) {
                    // Reads the clip until it covers the same byte count, so both arrays are
                    // compared over equal lengths; a shorter clip returns false.
                    int check = expected.read(second, offset, read - offset);
                    if (check < 0) return false;
                    offset += check;
                }
                for (int index = 0; index < read; index++) if (first[index] != second[index]) {
                    return false;
                }
            }
            // The clip must also be exhausted; extra clip bytes mean the content differs.
            return expected.read() == -1;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Best-effort removal: runtime errors from the provider are swallowed.
     */
    private static void delete(ContentResolver resolver, Uri uri) {
        try {
            resolver.delete(uri, null, null);
        } catch (RuntimeException ignored) {
        }
    }
}
