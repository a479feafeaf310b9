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
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import com.centraltv.p2.android.R;
import org.robolectric.shadows.ShadowAlertDialog;

import util.ContextHolder;
import util.Prefs;

public class NavigationTest extends SparkTestBase {
    Events.StartEvent received;

    @Subscribe
    public void onStart(Events.StartEvent event) {
        received = event;
    }

    @Test
    public void tabsSwitchTheContentAndMessagesFocusThem() throws Exception {
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        spark.historyTab.performClick();
        assertEquals(View.VISIBLE, view("other_panel").getVisibility());
        assertEquals("History", ((TextView) view("other_panel")).getText().toString());
        spark.accountTab.performClick();
        assertEquals(View.VISIBLE, view("account_panel").getVisibility());
        assertEquals(View.GONE, view("live_panel").getVisibility());

        int[][] focus = {{105, R.id.rb_vod}, {106, R.id.rb_history}, {111, R.id.rb_live}, {112, R.id.rb_third}, {113, R.id.rb_settings}};
        for (int[] f : focus) {
            Spark.handler.sendEmptyMessage(f[0]);
            idle();
            assertTrue(spark.findViewById(f[1]).isFocused());
            assertEquals(f[1], ((android.widget.RadioGroup) spark.menuBar).getCheckedRadioButtonId());
        }
        Spark.handler.sendEmptyMessage(114);
        idle();
        assertEquals(-1, spark.thirdTab.getNextFocusRightId());
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Spark.handler.sendEmptyMessage(114);
        idle();
        assertEquals(R.id.rb_history, spark.thirdTab.getNextFocusRightId());

        spark.menuBar.setVisibility(View.GONE);
        Spark.handler.sendEmptyMessage(108);
        idle();
        assertEquals(View.VISIBLE, spark.menuBar.getVisibility());
    }

    @Test
    public void leftFromTheLoginAndAccountPagesGoesToTheMenu() throws Exception {
        view("deviceId_login_btn").requestFocus();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(spark.context_frame.isFocused());
        assertTrue(spark.context_frame.isChecked());

        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        spark.accountTab.performClick();
        view("logout").requestFocus();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(spark.context_frame.isFocused());
    }

    @Test
    public void backElsewhereAsksThenExits() throws Exception {
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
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
        new TvCarEventListener().onStart("{\"\":0}");
        EventBus.getDefault().unregister(this);
        assertNotNull(received);
        assertEquals(0, received.status);
    }

    @Test
    public void startInitialisesAndRequestsReachTheServer() throws Exception {
        assertTrue(Config.showWelcome);
        assertEquals("com.centraltv.p2.android", AppInfo.packageName);
        assertNotNull(ContextHolder.context);
        Prefs.serverOffsetMs = 12345;
        Spark.handler.sendEmptyMessage(651);
        waitUntil(() -> Prefs.serverOffsetMs != 12345);
        assertTrue(Math.abs(Prefs.serverOffsetMs) < 60000);
    }
}
