// Stand-in for ExoPlayer's SimpleExoPlayer, whose playing needs a device's decoders: it reads the HLS playlist and
// its segments over HTTP and plays them out in real time (no decoding, nothing is drawn), telling ExoPlayer's listeners.
package player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsPlayer {
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private Surface surface;
    private String lastUrl;
    private volatile int runId;
    private boolean playing, advancing;
    private long position, duration, seek = -1, anchorPos, anchorNanos, anchorEnd;

    public HlsPlayer(Context context) { this.context = context; }

    public void addListener(Player.EventListener l) { listeners.add(l); }

    public void addVideoListener(VideoListener l) { videoListeners.add(l); }

    public void setVideoSurface(Surface s) { surface = s; }

    public void play(String url, long positionMs) {
        stop(false);
        int id;
        synchronized (lock) {
            id = ++runId;
            lastUrl = url;
            position = Math.max(0, positionMs);
            seek = position;
            duration = 0;
            playing = true;
        }
        new Thread(() -> run(id, url), "player-" + id).start();
    }

    public long getCurrentPosition() {
        synchronized (lock) { return advancing ? now() : position; }
    }

    public long getDuration() {
        synchronized (lock) { return duration; }
    }

    public void seekTo(long ms) {
        synchronized (lock) {
            position = Math.max(0, ms);
            advancing = false;
            if (playing) { seek = position; lock.notifyAll(); }
        }
    }

    public void stop(boolean reset) {
        synchronized (lock) {
            runId++;
            if (advancing) position = now();
            advancing = false;
            if (reset) position = 0;
            playing = false;
            seek = -1;
            lock.notifyAll();
        }
    }

    public void retry() {
        String url;
        long pos;
        synchronized (lock) { url = lastUrl; pos = getCurrentPosition(); }
        if (url != null) play(url, pos);
    }

    public void release() { stop(false); }

    private long now() { return Math.min(anchorEnd, anchorPos + (System.nanoTime() - anchorNanos) / 1_000_000); }

    private void run(int id, String url) {
        try {
            URL base = new URL(url);
            String[] lines = new String(read(base), StandardCharsets.UTF_8).split("\r?\n");
            if (!lines[0].trim().equals("#EXTM3U")) throw new IOException("Not an HLS playlist: " + url);
            List<URL> segments = new ArrayList<>();
            List<Long> lengths = new ArrayList<>();
            List<TrackGroup> groups = new ArrayList<>();
            groups.add(new TrackGroup(new Format.Builder().setSampleMimeType("video/mp2t").setId("video").build()));
            long extinf = 0;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
                    Matcher m = LANGUAGE.matcher(line);
                    String lang = m.find() ? m.group(1) : null;
                    groups.add(new TrackGroup(new Format.Builder().setSampleMimeType("text/vtt").setLanguage(lang).setId("sub-" + lang).build()));
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    extinf = Math.round(Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma)) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(new URL(base, line));
                    lengths.add(extinf);
                    extinf = 0;
                }
            }
            if (segments.isEmpty()) throw new IOException("No segments in playlist: " + url);
            int n = segments.size();
            long[] starts = new long[n + 1];
            for (int i = 0; i < n; i++) starts[i + 1] = starts[i] + lengths.get(i);
            synchronized (lock) {
                if (id != runId) return;
                duration = starts[n];
            }
            TrackGroupArray tracks = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            TrackSelection[] selections = new TrackSelection[tracks.length];
            for (int g = 0; g < tracks.length; g++) selections[g] = new FixedTrackSelection(tracks.get(g), 0);
            post(id, l -> l.onTracksChanged(tracks, new TrackSelectionArray(selections)));
            boolean started = false, ready = false;
            int i = 0;
            while (true) {
                synchronized (lock) {
                    if (id != runId) return;
                    if (seek >= 0) {
                        for (i = 0; i < n && starts[i + 1] <= seek; ) i++;
                        seek = -1;
                        ready = false;
                    }
                    if (i >= n) playing = false;
                }
                if (i >= n) { post(id, l -> l.onPlayerStateChanged(true, Player.STATE_ENDED)); return; }
                read(segments.get(i));
                if (!ready) {
                    ready = true;
                    post(id, l -> l.onPlayerStateChanged(true, Player.STATE_READY));
                    if (!started) {
                        started = true;
                        handler.post(() -> { if (id == runId) for (VideoListener v : videoListeners) v.onRenderedFirstFrame(); });
                    }
                }
                synchronized (lock) {
                    if (id != runId) return;
                    if (seek < 0) {
                        anchorPos = Math.max(position, starts[i]);
                        anchorNanos = System.nanoTime();
                        anchorEnd = starts[i + 1];
                        advancing = true;
                        for (long left; id == runId && seek < 0 && (left = anchorEnd - now()) > 0; ) lock.wait(left);
                        if (advancing) { position = now(); advancing = false; }
                    }
                }
                i++;
            }
        } catch (InterruptedException e) {
            synchronized (lock) { if (id == runId) playing = false; }
        } catch (Exception e) {
            synchronized (lock) {
                if (id != runId) return;
                playing = false;
            }
            ExoPlaybackException error = e instanceof IOException ? ExoPlaybackException.createForSource((IOException) e)
                    : ExoPlaybackException.createForUnexpected(new RuntimeException(e));
            post(id, l -> l.onPlayerError(error));
        }
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int code = c.getResponseCode();
        if (code != 200) throw new IOException("Response code: " + code);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private void post(int id, Consumer<Player.EventListener> event) {
        handler.post(() -> { if (id == runId) for (Player.EventListener l : listeners) event.accept(l); });
    }
}
