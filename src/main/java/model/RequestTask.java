package model;

import android.os.AsyncTask;

import org.json.JSONObject;
import org.welbenix.android.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import util.Prefs;

/**
 * Asks the service's server for an address below its base, and takes its clock from the answer.
 * {@link #fetch} is the plain request that the other parts share.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    /** The service's address for a path. */
    public static String address(String path) {
        return Config.serverHost + Config.serverPath + path;
    }

    /** The body of the answer at the address, or null where there is none. */
    public static byte[] fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(Config.connectTimeoutSeconds * 1000);
            connection.setReadTimeout(Config.readTimeoutSeconds * 1000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The JSON answer at a path of the service, or null. */
    public static JSONObject fetchJson(String path) {
        byte[] body = fetch(address(path));
        try {
            return body == null ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected String doInBackground(String... paths) {
        JSONObject answer = fetchJson(paths[0]);
        return answer == null ? null : answer.toString();
    }

    @Override
    protected void onPostExecute(String answer) {
        if (answer == null) {
            return;
        }
        try {
            long serverTime = new JSONObject(answer).optLong("time");
            if (serverTime > 0) {
                Prefs.serverOffsetMs = serverTime - System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        }
    }
}
