/*
 * Each test class gets a fresh Spark activity under Robolectric and helpers that act as a user and
 * as Android: clicks, keys, typed text, text lookup and waiting. startApp starts the shared
 * IptvServer once per JVM, points Config at it, clears the static sign-in, channel, retry and
 * player state that would otherwise carry over between tests, installs mediaInfo for shadowed
 * MediaPlayers, and builds the activity. stopApp stops playback and drains pending work. idle is
 * the single step that advances the main looper and launches any requested TVService; waitUntil
 * repeats it until a condition holds or 15 seconds pass, then fails with the screen() dump.
 * HostVideoView makes VideoView play through a shadowed MediaPlayer, so position, duration,
 * buffering and completion behave as on a device.
 */
package org.welbenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import model.AuthHolder;
import model.ChannelCache;
import playback.RetryManager;
import util.Prefs;
import server.IptvServer;

/** Starts the server stand-in and Spark in Robolectric, and drives Spark as a user and Android would. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SparkTestBase.HostVideoView.class)
public abstract class SparkTestBase {
    /**
     * Static so one server serves every test in the JVM; the first setup starts it.
     */
    static IptvServer server;
    protected Spark spark;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = IptvServer.start("stubs/server/iptv-data.json", 0);
        }
        // Reset each time because a test may point serverHost elsewhere, as SignInTest does with
        // an unreachable port.
        Config.serverHost = server.baseUrl();
        // Device sign-in reads this id, and a test may null it, so it is restored before every
        // test.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-alice-01");
        // These fields are static and outlive the activity, so sign-in, lists, selection,
        // favourites, retries, player type, engine and the back flag are cleared before the new
        // activity is built.
        AuthHolder.authInfo = null;
        ChannelCache.channels = null;
        ChannelCache.videos = null;
        ChannelCache.getInstance().channel = null;
        ChannelCache.favorites.clear();
        RetryManager.getInstance().release();
        Spark.playerType = 1;
        Spark.tvCore = null;
        Prefs.backPressed = false;
        // Set before the activity is built, so every MediaPlayer it creates gets its length and
        // events from mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(SparkTestBase::mediaInfo);
        spark = Robolectric.buildActivity(Spark.class).setup().get();
        idle();
    }

    @After
    public void stopApp() throws InterruptedException {
        // Stops the engine and the player so no stream keeps posting work into the next test.
        TVCore.getInstance().stop();
        spark.player.stop(false);
        // lets the requests in flight land here, not in the next test
        for (int i = 0; i < 15; i++, Thread.sleep(20)) {
            idle();
        }
    }

    /** What the host's MediaPlayer plays at an address: the playlist's length, buffering a second ahead. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int length = 0;
        // DataSource keeps the address in a private field, read by reflection; the playlist is
        // fetched and each #EXTINF line adds its seconds. Example: #EXTINF:1.5, gives substring(8,
        // 11) = 1.5, which adds 1500 ms.
        try (Scanner playlist = new Scanner(new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream())) {
            for (String line; playlist.hasNextLine(); ) {
                if ((line = playlist.nextLine()).startsWith("#EXTINF:")) {
                    length += (int) (Double.parseDouble(line.substring(8, line.indexOf(','))) * 1000);
                }
            }
        } catch (IOException e) {
            // The provider cannot throw a checked exception, so a failed fetch fails the test
            // unchecked.
            throw new UncheckedIOException(e);
        }
        // MediaInfo takes the duration and a preparation delay, both in ms: prepare completes 100
        // ms after it starts.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 100);
        // Every 500 ms of playback a buffering update reports one second ahead as a percentage,
        // capped at 100. For 3000 ms: 33 at 0, 50 at 500, 100 from 2000 on. An empty playlist
        // schedules nothing, so the division never sees 0.
        for (int at = 0; at < length; at += 500) {
            int percent = (int) Math.min(100, (at + 1000) * 100L / length);
            // The listener field is private to MediaPlayer and is read when the event fires, so it
            // picks up whatever listener is set by then.
            info.scheduleEventAtOffset(at, (media, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(media,
                    "mOnBufferingUpdateListener").onBufferingUpdate(media, percent));
        }
        return info;
    }

    /** The host's VideoView: as a device's, it plays its address on a MediaPlayer and hands on its events. */
    @Implements(VideoView.class)
    public static class HostVideoView extends ShadowVideoView {
        /**
         * media plays the current address. prepared is set once media reports ready.
         * seekWhenPrepared holds a seek asked for before then, with 0 meaning none.
         */
        MediaPlayer media;
        boolean prepared;
        int seekWhenPrepared;

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            // Releases any previous player and clears the pending flags before a new address is
            // loaded.
            stopPlayback();
            media = new MediaPlayer();
            // Passes prepared on to the VideoView's own listener first, then applies a seek queued
            // during preparation.
            media.setOnPreparedListener(mp -> {
                prepared = true;
                getOnPreparedListener().onPrepared(mp);
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
            });
            // Completion goes straight to the VideoView's listener, so end-of-video handling runs
            // as on a device.
            media.setOnCompletionListener(getOnCompletionListener());
            try {
                media.setDataSource(uri.toString());
                media.prepareAsync();
            } catch (IOException | RuntimeException e) {
                // A bad address or a refusing player is reported to the error listener as
                // MEDIA_ERROR_UNKNOWN instead of being thrown.
                getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            if (media != null) {
                media.release();
                media = null;
            }
            prepared = false;
            seekWhenPrepared = 0;
        }

        /** As a device's: seeks once the player has prepared, keeping the position until then. */
        @Implementation
        @Override
        protected void seekTo(int msec) {
            super.seekTo(msec);
            // A queued seek to 0 is the same as no seek, so seeking to the start before prepare
            // has no effect later.
            if (media != null && prepared) {
                media.seekTo(msec);
                seekWhenPrepared = 0;
            } else {
                seekWhenPrepared = msec;
            }
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            // Falls back to the base shadow's values while no player exists.
            return media == null ? super.getCurrentPosition() : media.getCurrentPosition();
        }

        @Implementation
        @Override
        protected int getDuration() {
            return media == null ? super.getDuration() : media.getDuration();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main thread, and starts the services asked for, as Android would. */
    void idle() {
        // Each step gives the main looper 20 ms. Robolectric only records started services, so
        // each queued intent is then built into a TVService and started here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(TVService.class, intent).create().startCommand(0, 1);
        }
    }

    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms of real time between checks so network and engine threads can progress; a
        // condition that already holds returns without idling.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out:\n" + screen());
            }
            idle();
        }
    }

    <T extends View> T view(String idName) {
        // Resolves the id from its resource name. The cast to T is unchecked and only fails where
        // the result is used; a missing view yields null.
        return spark.findViewById(spark.getResources().getIdentifier(idName, "id", spark.getPackageName()));
    }

    void type(String idName, String text) {
        EditText field = view(idName);
        field.setText(text);
    }

    void click(String idName) {
        view(idName).performClick();
        idle();
    }

    void key(int keyCode) {
        // Keys go to the focused view, or to the decor view when nothing has focus; onKeyDown runs
        // only if no view consumes the down event. No ACTION_UP is ever sent.
        View target = spark.getCurrentFocus() != null ? spark.getCurrentFocus() : spark.getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (!target.dispatchKeyEvent(down)) {
            spark.onKeyDown(keyCode, down);
        }
        idle();
    }

    /** Clicks the view on the screen that shows this text. */
    void choose(String text) {
        View view = find(spark.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " on the screen:\n" + screen());
        }
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        // Hidden subtrees are skipped, so only what a user could see can be chosen; the search is
        // depth-first and the first match wins.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void signIn(String username, String password) throws InterruptedException {
        // Opens the username form only when it is not already showing, so several sign-ins in one
        // test work.
        if (!view("et_username").isShown()) {
            click("username_login_btn");
        }
        type("et_username", username);
        type("old_password", password);
        click("username_login_submit_btn");
        // Returns once the progress view hides, whether the sign-in succeeded or failed; engine
        // start-up may still be running.
        waitUntil(() -> spark.progressView.getVisibility() != View.VISIBLE);
    }

    /** The texts on the screen, one visible view a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        collect(spark.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        // Views that are not VISIBLE are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A focused view with no text prints its class name, so the dump still shows where focus
        // is.
        String shown = view.isFocused() ? view.getClass().getSimpleName() : "";
        if (view instanceof SeekBar) {
            shown = "seek bar: " + ((SeekBar) view).getProgress() + "%";
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint in brackets so they can be told apart in the dump.
            shown = (text instanceof EditText ? "field: " : "")
                    + (text instanceof EditText && text.getText().length() == 0 ? "[" + text.getHint() + "]" : text.getText().toString());
        }
        if (!shown.isEmpty()) {
            out.append(view.isFocused() ? "(focused) " : "").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
