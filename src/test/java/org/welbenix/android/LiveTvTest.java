/*
 * Drives the live-TV flow of the Spark activity in Robolectric: signing in, loading the channel
 * list, choosing channels by list click or digit key, and playing them through the TVCore engine.
 * Each test starts from the fresh activity that SparkTestBase builds and calls signedIn first.
 * Loading, programme data and playback all finish on other threads, so the tests wait on shared
 * state such as the ChannelCache singleton and Spark's fields before asserting. choose(int)
 * presses a digit and blocks until that channel is selected and has a play record, so the checks
 * that follow see a settled channel.
 */
package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;

import model.ChannelCache;
import util.Prefs;
import view.adapter.ChannelAdapter;

public class LiveTvTest extends SparkTestBase {
    /**
     * The singleton whose channel field holds the selected channel; the base setup nulls that
     * field before each test, so the waits below cannot see a channel left over from an earlier
     * test.
     */
    ChannelCache cache = ChannelCache.getInstance();

    void signedIn() throws InterruptedException {
        signIn("alice", "secret1");
        // signIn returns once the progress view hides, but engine setup goes on after that, so
        // this also waits for the static initialized flag.
        waitUntil(() -> Spark.initialized);
    }

    /**
     * Overloads the base choose(String). Digit key codes are consecutive, so KEYCODE_0 + 1 is
     * KEYCODE_1; number must be 0 to 9. Checking getNumber rather than only a non-null channel
     * keeps a previous selection from satisfying the wait.
     */
    void choose(int number) throws InterruptedException {
        key(KeyEvent.KEYCODE_0 + number);
        waitUntil(() -> cache.channel != null && cache.channel.getNumber() == number && spark.playRecord != null);
    }

    @Test
    public void signInSetsUpTheEngineAndOpensTheChannelList() throws Exception {
        // Stores 102 as a favourite before sign-in so the test can check that the stored list is
        // read back into ChannelCache.favorites.
        Prefs.putString(Constants.favoritesKey, "102");
        // The flag is static, so it is set only around sign-in and restored right after; otherwise
        // later tests would also start with the third tab hidden.
        Config.hideThirdTab = true;
        signedIn();
        Config.hideThirdTab = false;
        assertNotNull(Spark.tvCore);
        assertEquals(View.VISIBLE, spark.menuBar.getVisibility());
        assertEquals(View.VISIBLE, spark.statusView.getVisibility());
        assertEquals(View.GONE, spark.thirdTab.getVisibility());
        assertEquals(server.baseUrl() + "/files/logo.png", spark.logoView.getTag());
        assertTrue(ChannelCache.favorites.contains("102"));
        assertEquals(5, ChannelCache.channels.size());
        assertTrue(spark.liveTab.isChecked());
        assertEquals(5, ((ListView) spark.liveController.listView).getAdapter().getCount());
        // All five channels fit on one page, so the pager reads 1/1.
        assertEquals("1/1", spark.liveController.pager.getText().toString());
    }

    @Test
    public void choosingAChannelPlaysItThroughTheEngine() throws Exception {
        signedIn();
        ListView list = spark.liveController.listView;
        // Position 0 is expected to be channel 101, whose stream is the news playlist.
        list.performItemClick(list, 0, 0);
        // Waits for both the play record and a full buffer bar, because the URL and the speed text
        // are only checked once playback has begun.
        waitUntil(() -> spark.playRecord != null && spark.bufferBar.getProgress() == 100);
        assertEquals(server.baseUrl() + "/stream/news.m3u8", spark.playRecord.url);
        assertFalse(spark.speedText.getText().toString().isEmpty());
        assertEquals("HD", cache.titleMap.get("101"));
        // the source's two subtitles, and the two that the stream's tracks add
        assertEquals(4, spark.subtitleAdapter.getCount());
    }

    @Test
    public void iconFavouriteAndProgrammeFollowTheChannel() throws Exception {
        signedIn();
        choose(1);
        // Programme info arrives separately from playback, so epgVisible is awaited before the
        // panel's titles are read.
        waitUntil(() -> spark.epgVisible);
        assertEquals(View.VISIBLE, spark.favoriteToggle.getVisibility());
        assertFalse(spark.favoriteToggle.isChecked());
        assertEquals(server.baseUrl() + "/files/news.png", spark.channelIcon.getTag());
        assertFalse(spark.epgCurrentTitle.getText().toString().isEmpty());
        assertFalse(spark.epgNextTitle.getText().toString().isEmpty());
        // Clicking the panel fills the detail text, which must begin with the current programme's
        // title.
        spark.epgPanel.performClick();
        idle();
        assertTrue(spark.epgDetail.getText().toString().startsWith(spark.epgCurrentTitle.getText().toString()));
        // Toggle round trip: the first click adds 101 to the set and stores it as the favourites
        // preference, and the second click removes it from the set again.
        spark.favoriteToggle.performClick();
        assertTrue(ChannelCache.favorites.contains("101"));
        assertEquals("101", Prefs.getString(Constants.favoritesKey, ""));
        spark.favoriteToggle.performClick();
        assertFalse(ChannelCache.favorites.contains("101"));

        // Channel 4 is expected to offer no favourite toggle and no uploaded icon, so the
        // placeholder drawable resource is shown instead.
        choose(4);
        assertEquals(View.GONE, spark.favoriteToggle.getVisibility());
        assertEquals(com.centraltv.p2.android.R.drawable.home_live_channel_not_uploaded_2x, shadowOf(spark.channelIcon.getDrawable()).getCreatedFromResId());
        // Channel 5 is expected to have no programme data, so epgVisible must turn false and the
        // panel must hide.
        choose(5);
        waitUntil(() -> !spark.epgVisible);
        assertEquals(View.GONE, spark.epgPanel.getVisibility());
    }

    @Test
    public void digitsChooseByNumberAndUnknownNumbersDoNothing() throws Exception {
        signedIn();
        choose(2);
        assertEquals(102, cache.channel.getChid());
        // No channel 9 exists: the digit becomes a pending number that the activity clears back to
        // 0, and the selection must stay on 102.
        key(KeyEvent.KEYCODE_9);
        waitUntil(() -> spark.pendingChannel == 0);
        assertEquals(102, cache.channel.getChid());
    }

    @Test
    public void categoriesPagesReconnectAndDetailMode() throws Exception {
        signedIn();
        ChannelAdapter adapter = (ChannelAdapter) spark.liveController.listView.getAdapter();
        // Calls the base choose(String), which clicks the visible view showing that category name.
        choose("Sports");
        assertEquals(1, adapter.items.size());
        assertEquals("Stadium Live", adapter.items.get(0).getName());
        spark.liveController.listView.requestFocus();
        // With one item in the list, page-down must leave the pager at 1/1.
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("1/1", spark.liveController.pager.getText().toString());
        choose("All");
        assertEquals(5, adapter.items.size());
        // The on-demand tab reuses the same list and adapter, so the adapter taken above now holds
        // videos, and All there gives 3 items.
        spark.vodTab.performClick();
        choose("Documentaries");
        assertEquals("Mountain Rivers", adapter.items.get(0).getName());
        assertEquals(1, adapter.items.size());
        choose("All");
        assertEquals(3, adapter.items.size());

        choose(3);
        waitUntil(() -> spark.playState == Constants.PlayState.PLAYING);
        // Message 122 sent while PLAYING must move the state to BUFFERING, after which playback
        // must come back to PLAYING.
        Spark.handler.sendEmptyMessage(122);
        idle();
        assertEquals(Constants.PlayState.BUFFERING, spark.playState);
        waitUntil(() -> spark.playState == Constants.PlayState.PLAYING);

        // After message 32 the content layout must be gone.
        Spark.handler.sendEmptyMessage(32);
        idle();
        assertEquals(View.GONE, spark.contentLayout.getVisibility());
    }

    @Test
    public void engineStopWithAnErrorRetries() throws Exception {
        signedIn();
        choose(1);
        waitUntil(() -> spark.playState == Constants.PlayState.PLAYING);
        // Calls the engine listener directly with a JSON stop payload whose errno is -1; this must
        // set RETRYING and leave a retry scheduled.
        new TvEventListener(spark).onStop("{\"errno\":-1}");
        idle();
        assertEquals(Constants.PlayState.RETRYING, spark.playState);
        assertTrue(spark.hasPendingRetry());
    }
}
