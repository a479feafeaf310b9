// Stand-in for the P2P TV engine com.tvbus.engine, which no registry serves: the engine core. Instead of a P2P
// swarm it fetches the channel's HLS playlist and segments over HTTP, and reports progress as the engine does.
package com.tvbus.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TVCore {
    private static TVCore instance;

    private final Map<String, String> options = new HashMap<>();
    private volatile TVListener listener;
    private String authUrl, username, password;
    private volatile int runId;
    private boolean running;
    private Thread thread;

    public static synchronized TVCore getInstance() {
        if (instance == null) instance = new TVCore();
        return instance;
    }

    public void setTVListener(TVListener l) { listener = l; }
    public void setAuthUrl(String url) { authUrl = url; }
    public void setUsername(String name) { username = name; }
    public void setPassword(String pass) { password = pass; }
    public void setOption(String key, String value) { options.put(key, value); }

    public void init(Context context) {
        main(() -> { TVListener l = listener; if (l != null) l.onInited("{\"tvcore\":0}"); });
    }

    public synchronized void start(String url) {
        stop();
        final int id = ++runId;
        running = true;
        thread = new Thread(() -> fetch(id, url), "tvcore-" + id);
        thread.start();
    }

    public synchronized void stop() {
        runId++;
        if (thread != null) thread.interrupt();
        thread = null;
        if (running) {
            running = false;
            main(() -> { TVListener l = listener; if (l != null) l.onStop("{\"errno\":0}"); });
        }
    }

    public void quit() {
        stop();
        main(() -> { TVListener l = listener; if (l != null) l.onQuit("{\"tvcore\":0}"); });
    }

    private void fetch(int id, String url) {
        post(id, "start", "{\"url\":\"" + esc(url) + "\"}");
        try {
            URL base = new URL(url);
            List<URL> segments = new ArrayList<>();
            BufferedReader r = new BufferedReader(new InputStreamReader(open(base), StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) segments.add(new URL(base, line));
            }
            r.close();
            if (segments.isEmpty()) throw new IOException("no segments in " + url);
            long bytes = 0, t0 = System.nanoTime();
            for (int i = 0; i < segments.size(); i++) {
                if (id != runId) return;
                InputStream in = open(segments.get(i));
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes += n;
                in.close();
                if (i == 0) post(id, "prepared", "{\"hls\":\"" + esc(url) + "\"}");
                long ms = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
                post(id, "info", "{\"buffer\":" + (i + 1) * 100 / segments.size() + ",\"download_rate\":" + (int) (bytes * 1000 / ms) + "}");
            }
        } catch (IOException e) {
            synchronized (this) {
                if (id != runId) return;
                running = false;
            }
            post(id, "stop", "{\"errno\":-1}");
        }
    }

    private static InputStream open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c.getResponseCode() != 200) throw new IOException("Response code: " + c.getResponseCode());
        return c.getInputStream();
    }

    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private void post(int id, String what, String msg) {
        main(() -> {
            TVListener l = listener;
            if (id != runId || l == null) return;
            switch (what) {
                case "start": l.onStart(msg); break;
                case "prepared": l.onPrepared(msg); break;
                case "info": l.onInfo(msg); break;
                default: l.onStop(msg);
            }
        });
    }
}
