/*
 * Covers on-demand and live playback in Spark with both player types: the HlsPlayer object, and
 * the system VideoView that SparkTestBase's HostVideoView shadow drives on a MediaPlayer. Tests
 * store the player type in Prefs before signing in, start playback from the list or with a digit
 * key, and then drive it with remote keys or with numbered messages posted to Spark's static
 * handler. send posts a message and idles the main looper, so the handler has run before the next
 * assertion. Retry counts live in the RetryManager singleton keyed by channel id, which the base
 * setup releases before each test.
 */
package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;

import com.google.android.exoplayer2.ExoPlaybackException;
import player.HlsPlayer;
import model.ChannelCache;
import playback.RetryManager;
import util.Prefs;

public class PlaybackTest extends SparkTestBase {
    void signedIn(int playerType) throws InterruptedException {
        // Stored before sign-in so the chosen player type is already in place when the first
        // playback starts.
        Prefs.putInt(Constants.playerTypeKey, playerType);
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
    }

    /** Opens the on-demand tab and chooses the video at that place of the list. */
    void playVideo(int position) throws InterruptedException {
        spark.vodTab.performClick();
        idle();
        ListView list = spark.liveController.listView;
        list.performItemClick(list, position, 0);
        // Also waits for currentIndex to match, so a play record left from earlier playback is not
        // mistaken for this one.
        waitUntil(() -> spark.playRecord != null && spark.currentIndex == position);
    }

    void send(int what, int arg1) {
        // arg2 is always 0; idle runs the message right away.
        Spark.handler.obtainMessage(what, arg1, 0).sendToTarget();
        idle();
    }

    @Test
    public void playerTabGoesOnWithTheVideoAndTheRemoteSeeksAndShowsTheControls() throws Exception {
        signedIn(1);
        playVideo(0);
        assertEquals(3, spark.liveController.listView.getAdapter().getCount());
        assertEquals(server.baseUrl() + "/stream/lighthouse.m3u8", spark.playRecord.url);
        // The loading view must be up as playback starts and gone once a second has played.
        assertEquals(View.VISIBLE, spark.loadingView.getVisibility());
        waitUntil(() -> spark.player.getCurrentPosition() >= 1000);
        assertEquals(View.GONE, spark.loadingView.getVisibility());
        // duration is in milliseconds: 60000 is the one-minute video.
        assertEquals(60000, spark.duration);

        spark.playerTab.performClick();
        idle();
        // Switching to the player tab continues playback: the record's time already holds the
        // position reached, at least 1000 ms.
        assertTrue(spark.playRecord.time >= 1000);
        assertTrue(spark.playerFragment.surface.isFocused());
        // Two right presses show the controls and add up to pendingSeek 20, 10 seconds each. From
        // at least 1 s the player lands at 21 s or more, shown as 0:2x, and 21 of 60 seconds is
        // 35% of the seek bar.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
        assertEquals(20, spark.pendingSeek);
        waitUntil(() -> spark.positionText.getText().toString().startsWith("0:2"));
        assertTrue(spark.player.getCurrentPosition() >= 21000);
        assertTrue(spark.seekBar.getProgress() >= 35);
        // Three rewinds must undo the jump: pendingSeek returns to 0 and the position falls below
        // 5 s.
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
        waitUntil(() -> spark.pendingSeek == 0 && spark.player.getCurrentPosition() < 5000);

        // CENTER shows the controls and BACK hides them; after ENTER and four seconds of
        // main-looper time they must be hidden.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, spark.controls.getVisibility());
        key(KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, spark.controls.getVisibility());
        // STOP must set STOPPED and leave the controls showing.
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(Constants.PlayState.STOPPED, spark.playState);
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
    }

    @Test
    public void liveStreamEndSwitchesToTheNextSourceThenRestarts() throws Exception {
        signedIn(1);
        // Channel 1 must settle on source index 1, the SD playlist, and playback must have started
        // from it.
        key(android.view.KeyEvent.KEYCODE_1);
        waitUntil(() -> spark.currentSource == 1 && spark.playRecord.url.endsWith("/stream/news-sd.m3u8"));
        Spark.PlayRecord first = spark.playRecord;
        // Compares by identity, so any new PlayRecord counts; the next checks show it is a restart
        // of the same URL and source.
        waitUntil(() -> spark.playRecord != first);
        assertEquals(first.url, spark.playRecord.url);
        assertEquals(1, spark.currentSource);
    }

    @Test
    public void playerErrorsRetryOrShowTheirTail() throws Exception {
        signedIn(1);
        // A URL the server does not serve, played while RETRYING, must end in a toast with the
        // error text.
        spark.playUrl(server.baseUrl() + "/stream/missing.m3u8", 0);
        spark.playState = Constants.PlayState.RETRYING;
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The expected text begins with a space.
        assertEquals(" Source error", ShadowToast.getTextOfLatestToast());

        spark.playState = Constants.PlayState.BUFFERING;
        // A 404 source error during BUFFERING must set checkTime to a moment later than now.
        new PlayerListener(spark).onPlayerError(ExoPlaybackException.createForSource(new java.io.IOException("Response code: 404")));
        assertTrue(spark.checkTime > System.currentTimeMillis());
    }

    @Test
    public void retriesCountAttemptsThenReplayAndCancel() throws Exception {
        signedIn(1);
        // Channel 2 has id 102, the key under which RetryManager counts its attempts.
        key(android.view.KeyEvent.KEYCODE_2);
        waitUntil(() -> ChannelCache.getInstance().channel != null);
        // Message 271 enters RETRYING; message 99 then counts one attempt for 102 and goes back to
        // BUFFERING.
        send(271, 0);
        assertEquals(Constants.PlayState.RETRYING, spark.playState);
        send(99, 0);
        assertEquals(Integer.valueOf(1), RetryManager.getInstance().attempts.get("102"));
        assertEquals(Constants.PlayState.BUFFERING, spark.playState);

        // With attempts already at Config.maxRetries, the next 271 and 99 pair removes the count
        // instead of adding one, and still goes back to BUFFERING.
        RetryManager.getInstance().attempts.put("102", Config.maxRetries);
        send(271, 0);
        send(99, 0);
        assertNull(RetryManager.getInstance().attempts.get("102"));
        assertEquals(Constants.PlayState.BUFFERING, spark.playState);

        // 271 leaves a retry pending, and message 96 cancels it.
        send(271, 0);
        assertTrue(spark.hasPendingRetry());
        send(96, 0);
        assertFalse(spark.hasPendingRetry());
    }

    @Test
    public void systemPlayerChosenInSettingsPlaysOnToTheNextVideo() throws Exception {
        signedIn(1);
        spark.settingsTab.performClick();
        // Kept to check that choosing the system player replaces the player object.
        HlsPlayer exo = spark.player;
        choose("System player");
        assertEquals(0, Spark.playerType);
        // The default of 1 would make this fail unless 0 was actually stored.
        assertEquals(0, (int) Prefs.getInt(Constants.playerTypeKey, 1));
        assertNotSame(exo, spark.player);

        playVideo(1);
        // With the system player, the stream address goes to the static VideoView, whose shadow
        // records it.
        assertEquals(server.baseUrl() + "/stream/rivers.m3u8", shadowOf(Spark.videoView).getVideoURIString());
        // Secondary progress comes from the buffering updates that mediaInfo schedules.
        waitUntil(() -> spark.seekBar.getSecondaryProgress() > 0);
        assertEquals(View.GONE, spark.loadingView.getVisibility());
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
        // The duration comes from mediaInfo, which sums the playlist's EXTINF entries; this one
        // must total 3 seconds.
        assertEquals("0:03", spark.durationText.getText().toString());
        waitUntil(() -> spark.seekBar.getProgress() > 0 && Spark.videoView.getCurrentPosition() >= 1000);
        // Moving to the player tab must keep the VideoView's position rather than restart it.
        spark.playerTab.performClick();
        idle();
        waitUntil(() -> spark.loadingView.getVisibility() == View.GONE);
        assertTrue(Spark.videoView.getCurrentPosition() >= 1000);
        // When video 1 completes, play moves on to index 2, the last of three; when that ends
        // playback stops with the controls showing.
        waitUntil(() -> spark.currentIndex == 2);
        assertEquals(server.baseUrl() + "/stream/market.m3u8", shadowOf(Spark.videoView).getVideoURIString());
        waitUntil(() -> spark.playState == Constants.PlayState.STOPPED);
        assertEquals(2, spark.currentIndex);
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
    }

    @Test
    public void stopAndResetAndShownMessages() throws Exception {
        signedIn(1);
        playVideo(0);
        waitUntil(() -> spark.playState == Constants.PlayState.PLAYING);
        HlsPlayer before = spark.player;
        // Message 75 must show the controls, replace the player object and set IDLE.
        send(75, 0);
        assertEquals(View.VISIBLE, spark.controls.getVisibility());
        assertNotSame(before, spark.player);
        assertEquals(Constants.PlayState.IDLE, spark.playState);

        // Message 81 carries its text in the message's data bundle, and the handler must show that
        // text as a toast.
        Message shown = Spark.handler.obtainMessage(81);
        shown.getData().putString("", "Hello");
        shown.sendToTarget();
        idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
