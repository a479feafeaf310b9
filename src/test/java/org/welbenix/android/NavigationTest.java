/*
 * Checks tab switching, D-pad and menu focus moves, back-key handling, event delivery over
 * EventBus and a time-sync request in the Spark activity. The test object registers itself on the
 * default EventBus only around a single listener call, so onStart can capture the StartEvent that
 * an engine listener posts. Most tests sign in and wait for Spark.initialized before touching the
 * tabs. One test switches Robolectric to television mode and builds a second activity to check the
 * focus chain used there.
 */
package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.centraltv.p2.android.R;
import org.robolectric.shadows.ShadowAlertDialog;

import util.ContextHolder;
import util.Prefs;

public class NavigationTest extends SparkTestBase {
    /**
     * Last StartEvent delivered while this object was registered; stays null if none was posted.
     */
    Events.StartEvent received;

    @Subscribe
    public void onStart(Events.StartEvent event) {
        received = event;
    }

    @Test
    public void tabsSwitchTheContentAndLeftAndMenuFocusThem() throws Exception {
        // Before sign-in, on a non-TV device, the third tab has no explicit right-focus target,
        // View.NO_ID, which is -1.
        assertEquals(-1, spark.thirdTab.getNextFocusRightId());
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        spark.historyTab.performClick();
        assertEquals(View.VISIBLE, view("other_panel").getVisibility());
        assertEquals("History", ((TextView) view("other_panel")).getText().toString());
        spark.accountTab.performClick();
        assertEquals(View.VISIBLE, view("account_panel").getVisibility());
        assertEquals(View.GONE, view("live_panel").getVisibility());

        // For each tab, focus is placed in its content: the shared channel list for live and
        // on-demand, otherwise the navigator's current panel. Left must then bring focus back to
        // that tab and keep it checked in the menu bar.
        for (RadioButton tab : new RadioButton[]{spark.liveTab, spark.vodTab, spark.thirdTab, spark.historyTab, spark.settingsTab}) {
            tab.performClick();
            idle();
            (tab == spark.liveTab || tab == spark.vodTab ? spark.liveController.listView : spark.navigator.panels[spark.navigator.current]).requestFocus();
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(tab.isFocused());
            assertEquals(tab.getId(), ((RadioGroup) spark.menuBar).getCheckedRadioButtonId());
        }
        spark.liveTab.performClick();
        spark.liveController.listView.requestFocus();
        // MENU from the channel list must also send focus back to the live tab.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(spark.liveTab.isFocused());

        // The focus chain is set when the activity is created, so the mode is switched to
        // television and a second activity is built; there the third tab must point right to the
        // history tab.
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Spark tv = Robolectric.buildActivity(Spark.class).setup().get();
        idle();
        assertEquals(R.id.rb_history, tv.thirdTab.getNextFocusRightId());
    }

    @Test
    public void leftFromTheLoginAndAccountPagesGoesToTheMenu() throws Exception {
        // Before sign-in, left from the device-login button must focus and check the account tab.
        view("deviceId_login_btn").requestFocus();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(spark.accountTab.isFocused());
        assertTrue(spark.accountTab.isChecked());

        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        spark.accountTab.performClick();
        view("logout").requestFocus();
        // On the account page BACK moves focus to the account tab rather than asking to exit.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(spark.accountTab.isFocused());
    }

    @Test
    public void backElsewhereAsksThenExits() throws Exception {
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        // Calls onKeyDown directly, bypassing the focused view, so the activity's own back
        // handling runs and raises the exit dialog.
        spark.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(spark.isFinishing());
    }

    @Test
    public void otherEngineEventsReachTheBus() {
        EventBus.getDefault().register(this);
        // The payload is JSON holding the value 0; the listener must post a StartEvent whose
        // status is 0.
        new TvCarEventListener().onStart("{\"\":0}");
        // Unregistered before the assertions so a failing check cannot leave this object
        // subscribed for later tests.
        EventBus.getDefault().unregister(this);
        assertNotNull(received);
        assertEquals(0, received.status);
    }

    @Test
    public void startInitialisesAndRequestsReachTheServer() throws Exception {
        // Start-up alone, with no sign-in, must already have set the static config, app info and
        // context holder.
        assertTrue(Config.showWelcome);
        assertEquals("com.centraltv.p2.android", AppInfo.packageName);
        assertNotNull(ContextHolder.context);
        // Seeds a marker offset, sends message 651, and waits for the offset to change. The server
        // runs on the same machine, so the new offset must be under a minute.
        Prefs.serverOffsetMs = 12345;
        Spark.handler.sendEmptyMessage(651);
        waitUntil(() -> Prefs.serverOffsetMs != 12345);
        assertTrue(Math.abs(Prefs.serverOffsetMs) < 60000);
    }
}
