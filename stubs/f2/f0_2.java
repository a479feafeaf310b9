// Stand-in for an obfuscated ExoPlayer 2 build, which no registry serves under these names: the player. It reads
// the HLS playlist and its segments over HTTP and plays them out in real time (no decoding, nothing is drawn).
package f2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import com.google.android.exoplayer2.source.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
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

public class f0_2 {
    public interface a {
        void c(int i);
        void G(boolean isLoading);
        void P(boolean isPlayingAd);
        void d(boolean playWhenReady, int playbackState);
        void f(boolean isLoading);
        void g(int repeatMode);
        void onRepeatModeChanged(int repeatMode);
        void o();
        void i(k_2 error);
        void l(n0_2 timeline, Object manifest, int reason);
        void k(TrackGroupArray tracks, q3.c_2 selections);
        void y(d0_2 params);
    }

    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<a> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private volatile player.PlaybackListener playbackListener;
    private Surface surface;
    private String lastUrl;
    private volatile int runId;
    private boolean playing, advancing;
    private long position, duration, seek = -1, anchorPos, anchorNanos, anchorEnd;

    public f0_2(Context context) { this.context = context; }

    public void addListener(a l) { listeners.add(l); }

    public void setPlaybackListener(player.PlaybackListener l) { playbackListener = l; }

    public void setSurface(Surface s) { surface = s; }

    public void play(String url, long positionMs) {
        P(false);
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

    public void P(boolean reset) {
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

    public void J() {
        String url;
        long pos;
        synchronized (lock) { url = lastUrl; pos = getCurrentPosition(); }
        if (url != null) play(url, pos);
    }

    public void release() { P(false); }

    private long now() { return Math.min(anchorEnd, anchorPos + (System.nanoTime() - anchorNanos) / 1_000_000); }

    private void run(int id, String url) {
        try {
            URL base = new URL(url);
            String[] lines = new String(read(base), StandardCharsets.UTF_8).split("\r?\n");
            if (!lines[0].trim().equals("#EXTM3U")) throw new IOException("Not an HLS playlist: " + url);
            List<URL> segments = new ArrayList<>();
            List<Long> lengths = new ArrayList<>();
            List<TrackGroup> groups = new ArrayList<>();
            groups.add(new TrackGroup(new Format("video/mp2t", null, "video")));
            long extinf = 0;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
                    Matcher m = LANGUAGE.matcher(line);
                    String lang = m.find() ? m.group(1) : null;
                    groups.add(new TrackGroup(new Format("text/vtt", lang, "sub-" + lang)));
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
            post(id, l -> l.k(tracks, new q3.c_2(tracks.length)));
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
                if (i >= n) { post(id, l -> l.d(true, 4)); return; }
                read(segments.get(i));
                if (!ready) {
                    ready = true;
                    post(id, l -> l.d(true, 3));
                    if (!started) {
                        started = true;
                        handler.post(() -> { player.PlaybackListener p = playbackListener; if (id == runId && p != null) p.onStart(); });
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
            String msg = e.getClass() == IOException.class ? e.getMessage() : e.toString();
            post(id, l -> l.i(new k_2(msg)));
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

    private void post(int id, Consumer<a> event) {
        handler.post(() -> { if (id == runId) for (a l : listeners) event.accept(l); });
    }
}
