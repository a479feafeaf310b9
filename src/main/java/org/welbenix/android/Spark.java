/*
 * Runs the app's single activity. onCreate builds every view and listener, then sign-in, lists,
 * playback and overlays are driven mostly by numbered messages posted to a SparkHandler on the
 * main looper. A live channel goes through the TVCore engine; its JSON reports reach
 * handleTvEvent, whose hls address goes to playUrl, which plays it on the framework VideoView or
 * the HlsPlayer according to playerType. Much state is static (handler, engine, loader, player
 * choice, instance), and the static helpers take the activity as an argument. onCreate must run
 * before any helper, since they rely on the handler, the instance and the views it finds.
 */
package org.welbenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;
import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVService;

import org.json.JSONException;
import org.json.JSONObject;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.login.LoginFragment;
import app.login.LoginSuccessFragment;
import model.AuthHolder;
import model.ChannelCache;
import model.ChannelLoader;
import model.RequestTask;
import playback.RetryManager;
import player.HlsPlayer;
import ui.LiveController;
import ui.LiveFragment;
import ui.PlayerFragment;
import util.ConfigLoader;
import util.Prefs;

/**
 * The app's one screen: the menu, the account pages, the lists, the player and its overlays.
 * {@link SparkHandler} runs what its messages ask.
 */
public class Spark extends Activity {
    /**
     * Created in onCreate on the main looper. Every message, delayed task and posted result in
     * this class goes through it, so all of them run on the UI thread.
     */
    public static SparkHandler handler;
    /**
     * startSource and switchSource call it directly, so it must be set before a live channel
     * starts; stopCurrent tolerates null.
     */
    public static TVCore tvCore;
    public static ChannelLoader channelLoader;
    public static DisplayMetrics displayMetrics;
    /** 0: the framework's VideoView; any other: the ExoPlayer. A saved setting. */
    public static int playerType = 1;
    /**
     * Being static, these outlive an activity instance, which is why onCreate resets all of them
     * except scaledMode. switching stays true from switchSource until the engine's next hls
     * report.
     */
    public static boolean initialized, detailShown, scaledMode, switching;
    public static long renderStartTime;
    public static String sequentialData = "Sequential play", randomData = "Random play";
    public static VideoView videoView;
    /**
     * Set first thing in onCreate; the static toast helpers use it as their context.
     */
    static Spark instance;

    public final String tag = "Spark";
    public AuthHolder authHolder;
    public HlsPlayer player;
    /**
     * Holds the address and start position of the last playUrl call. stopPlayer overwrites the
     * time with the current position so that restartPlayback can resume there.
     */
    public PlayRecord playRecord;
    public Constants.PlayState playState = Constants.PlayState.IDLE;
    /**
     * isLivePlayback treats any non-null value as on-demand playback. On the player tab, onKeyDown
     * handles the seek, enter and stop keys only while it is set.
     */
    public Bundle lastBundle;
    public String lastMessage, title = "";
    public List<ChannelBean.SourcesBean.SubtitlesBean> subtitles;
    public ArrayAdapter<String> subtitleAdapter;
    /**
     * pendingChannel accumulates typed digits, pendingSeek accumulates seconds from seek keys, and
     * currentSource indexes the current channel's sources.
     */
    public int bufferPercent, speed, currentIndex, currentSource, pendingChannel, pendingSeek;
    /**
     * hideAt is the wall-clock time in ms at which the overlays hide. epgStart is the base from
     * which refreshUi measures EPG progress.
     */
    public long currentPosition, duration, checkTime, lastEventTime, hideAt, epgStart;
    public boolean epgVisible, retrying, renderStarted, playbackEnded;
    EpgBeans.EpgBean currentProgram;

    public Navigator navigator;
    public AccountPanel accountPanel;
    public SidePanel sidePanel;
    public LiveController liveController;
    public LiveFragment liveFragment;
    public PlayerFragment playerFragment;
    public SeekTracker seekTracker;
    public View contentLayout, menuBar, statusView, loadingView, progressView, controls, epgPanel, epgFocusView;
    public RadioButton accountTab, playerTab, liveTab, vodTab, thirdTab, historyTab, settingsTab;
    RadioButton[] tabs;
    public TextView bufferText, speedText, positionText, durationText, hintText, userBadge, channelTitle, epgDetail,
            epgCurrentTitle, epgCurrentTime, epgNextTitle, epgNextTime;
    public ProgressBar bufferBar, bufferBarSmall, epgProgress;
    public SeekBar seekBar;
    public ImageView channelIcon, channelIconSmall, logoView;
    public CheckBox favoriteToggle;
    SurfaceView exoSurface;

    /**
     * Kept as fields so the same Runnable can be removed from the handler before it is posted
     * again.
     */
    final Runnable hideTask = this::hideOverlays;
    /**
     * Runs 15 s after restart and sends message 122 only if a live channel is still not PLAYING.
     */
    final Runnable watchdog = () -> {
        if (isLivePlayback() && playState != Constants.PlayState.PLAYING) {
            handler.sendEmptyMessage(122);
        }
    };

    /** Where the last address played, and how far (ms). */
    public static class PlayRecord {
        public final String url;
        /**
         * stopPlayer updates it to the current position, and onPlaybackFinished resets it to 0.
         */
        public long time;

        PlayRecord(String url, long time) {
            this.url = url;
            this.time = time;
        }
    }

    /** Shows the content of one menu tab at a time. */
    public class Navigator {
        /**
         * Indexed by tab number. Live and on-demand share one panel, as do the third and history
         * tabs, which is why every panel is hidden before one is shown.
         */
        final View[] panels;
        public int current = -1;

        Navigator(View... panels) {
            this.panels = panels;
        }

        public void switchTab(int tab, boolean focus) {
            for (View panel : panels) {
                panel.setVisibility(View.GONE);
            }
            panels[tab].setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.other_panel)).setText(tabs[tab].getText());
            current = tab;
            // The live list gets a fresh copy of the channel values in their number-map order. The
            // second argument is false here and true for videos.
            if (tab == Constants.TAB_LIVE && ChannelCache.channels != null) {
                liveController.setItems(new ArrayList<>(ChannelCache.channels.values()), false);
            } else if (tab == Constants.TAB_VOD && ChannelCache.videos != null) {
                liveController.setItems(ChannelCache.videos, true);
            } else if (tab == Constants.TAB_SETTINGS) {
                ((RadioGroup) panels[tab]).check(playerType == 0 ? R.id.player_system : R.id.player_exo);
            }
            if (focus) {
                panels[tab].requestFocus();
            }
        }
    }

    /** The account tab: the login page (0) and the account page (1). */
    public static class AccountPanel {
        public final Pager pager;
        public final LoginFragment loginFragment = new LoginFragment();
        public final LoginSuccessFragment loginSuccessFragment = new LoginSuccessFragment();

        AccountPanel(View loginPage, View accountPage) {
            pager = new Pager(loginPage, accountPage);
        }

        public class Pager {
            final View[] pages;
            public int currentItem;

            Pager(View... pages) {
                this.pages = pages;
            }

            /**
             * Only the chosen page stays visible. Opening page 1 also refreshes the user details.
             */
            public void setCurrentItem(int item) {
                currentItem = item;
                for (int i = 0; i < pages.length; i++) {
                    pages[i].setVisibility(i == item ? View.VISIBLE : View.GONE);
                }
                if (item == 1) {
                    loginSuccessFragment.refreshUserInfo();
                }
            }
        }
    }

    /** The menu's heading: the service and the user signed in. */
    public static class SidePanel {
        final TextView view;

        SidePanel(TextView view) {
            this.view = view;
        }

        public void refresh() {
            // Writes nothing unless the auth info has both a service and a user, so the old text
            // stays after logout clears the sign-in.
            if (AuthHolder.authInfo != null && AuthHolder.authInfo.service != null && AuthHolder.authInfo.user != null) {
                // Every occurrence of Config.userToken is stripped from the user name before it
                // shows.
                view.setText(AuthHolder.authInfo.service.name + "\n" + AuthHolder.authInfo.user.user_name.replace(Config.userToken, ""));
            }
        }
    }

    /** Seeks the player to where the user lets go of the seek bar. */
    public class SeekTracker implements SeekBar.OnSeekBarChangeListener {
        /**
         * True between touching and releasing the bar, so callers can tell whether a drag is in
         * progress.
         */
        boolean tracking;

        public boolean isTracking() {
            return tracking;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            tracking = false;
            // The bar runs from 0 to 100 as a percentage of the duration. For example, a duration
            // of 600000 ms at progress 25 gives 150000 ms.
            long target = duration * bar.getProgress() / 100;
            // Seeks whichever player playerType selects, the same split that playUrl and position
            // use.
            if (playerType == 0) {
                videoView.seekTo((int) target);
            } else {
                player.seekTo(target);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // These statics survive a previous activity instance, so they are reset here and the old
        // loader is dropped.
        initialized = detailShown = switching = false;
        channelLoader = null;
        displayMetrics = getResources().getDisplayMetrics();
        // A failing AppInfo is only logged, so the activity still opens.
        try {
            new AppInfo(this);
        } catch (RuntimeException e) {
            // the Wi-Fi step finds no service under its hidden name
            Log.e(tag, "AppInfo: " + e);
        }
        // Must exist before the listeners below can post to it and before the messages sent at the
        // end of onCreate.
        handler = new SparkHandler(this, Looper.getMainLooper());
        setContentView(R.layout.spark);
        contentLayout = findViewById(R.id.content);
        menuBar = findViewById(R.id.menu_bar);
        statusView = findViewById(R.id.status);
        loadingView = findViewById(R.id.loading);
        progressView = findViewById(R.id.progress);
        controls = findViewById(R.id.controls);
        // The EPG panel is also the view whose focusability updateEpgFocus toggles.
        epgPanel = epgFocusView = findViewById(R.id.epg_panel);
        epgDetail = findViewById(R.id.epg_detail);
        epgCurrentTitle = findViewById(R.id.epg_current_title);
        epgCurrentTime = findViewById(R.id.epg_current_time);
        epgNextTitle = findViewById(R.id.epg_next_title);
        epgNextTime = findViewById(R.id.epg_next_time);
        epgProgress = findViewById(R.id.epg_progress);
        bufferText = findViewById(R.id.buffer_text);
        bufferBar = findViewById(R.id.buffer_bar);
        bufferBarSmall = findViewById(R.id.buffer_bar_small);
        speedText = findViewById(R.id.speed);
        positionText = findViewById(R.id.position);
        durationText = findViewById(R.id.duration);
        hintText = findViewById(R.id.hint);
        userBadge = findViewById(R.id.user_badge);
        channelTitle = findViewById(R.id.channel_title);
        channelIcon = findViewById(R.id.channel_icon);
        channelIconSmall = findViewById(R.id.channel_icon_small);
        logoView = findViewById(R.id.logo);
        favoriteToggle = findViewById(R.id.favorite);
        seekBar = findViewById(R.id.seek_bar);
        seekTracker = new SeekTracker();
        seekBar.setOnSeekBarChangeListener(seekTracker);
        exoSurface = findViewById(R.id.exo_surface);
        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        // An error on the framework player sends 271, the same message the engine's non-zero errno
        // sends. The listener returns sendEmptyMessage's result, which is true when queued, and
        // that tells the VideoView the error was handled.
        videoView.setOnErrorListener((mp, what, extra) -> handler.sendEmptyMessage(271));
        // Needs exoSurface, which is found just above.
        player = newPlayer();
        // Starts empty; refreshSubtitles fills it from the current source.
        subtitleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.subtitle_list)).setAdapter(subtitleAdapter);
        sidePanel = new SidePanel(findViewById(R.id.side_panel));

        // The array order must match the TAB_ constants, because the menu listener uses a button's
        // index in it as the tab number.
        tabs = new RadioButton[]{accountTab = findViewById(R.id.rb_account), playerTab = findViewById(R.id.rb_player),
                liveTab = findViewById(R.id.rb_live), vodTab = findViewById(R.id.rb_vod), thirdTab = findViewById(R.id.rb_third),
                historyTab = findViewById(R.id.rb_history), settingsTab = findViewById(R.id.rb_settings)};
        View livePanel = findViewById(R.id.live_panel), otherPanel = findViewById(R.id.other_panel);
        RadioGroup settingsPanel = findViewById(R.id.settings_panel);
        // Saves and applies the new player type only when it differs from the current one, then
        // sends message 7.
        settingsPanel.setOnCheckedChangeListener((group, id) -> {
            int type = id == R.id.player_system ? 0 : 1;
            if (type != playerType) {
                playerType = type;
                Prefs.putInt(Constants.playerTypeKey, type);
                handler.sendEmptyMessage(7);
            }
        });
        // Seven panels in tab order. livePanel serves the live and on-demand tabs, and otherPanel
        // serves the third and history tabs.
        navigator = new Navigator(findViewById(R.id.account_panel), findViewById(R.id.player_panel), livePanel, livePanel,
                otherPanel, otherPanel, settingsPanel);
        ((RadioGroup) menuBar).setOnCheckedChangeListener((group, id) -> {
            // indexOf maps the checked button to its tab number, or to -1 for an unknown id.
            // Checking the tab already shown does nothing.
            int tab = Arrays.asList(tabs).indexOf(findViewById(id));
            if (tab >= 0 && tab != navigator.current) {
                navigator.switchTab(tab, false);
                // Entering the player tab also sends message 140.
                if (tab == Constants.TAB_PLAYER) {
                    handler.sendEmptyMessage(140);
                }
            }
        });
        favoriteToggle.setOnClickListener(v -> toggleFavorite());
        epgPanel.setOnClickListener(v -> {
            // Sends the programme that loadEpg last stored, which may be null, as message 270.
            Message message = handler.obtainMessage(270);
            message.getData().putSerializable(BundleKeys.EPG_CURRENT, currentProgram);
            message.sendToTarget();
        });

        accountPanel = new AccountPanel(findViewById(R.id.login_page), findViewById(R.id.success_page));
        liveFragment = new LiveFragment();
        playerFragment = new PlayerFragment();
        // The four fragments go into their containers in one transaction; commit schedules it
        // rather than applying it at once.
        getFragmentManager().beginTransaction()
                .add(R.id.login_page, accountPanel.loginFragment)
                .add(R.id.success_page, accountPanel.loginSuccessFragment)
                .add(R.id.live_panel, liveFragment)
                .add(R.id.player_panel, playerFragment)
                .commit();
        // Starts on the login page. Messages 10 and 114 are queued on the main looper, so they run
        // only after onCreate returns.
        accountPanel.pager.setCurrentItem(0);
        handler.sendEmptyMessage(10);
        handler.sendEmptyMessage(114);
    }

    /**
     * Builds an HlsPlayer wired to this activity's listeners and the exo surface. resetPlayer
     * calls it again after releasing the old player.
     */
    HlsPlayer newPlayer() {
        HlsPlayer exo = new HlsPlayer(this);
        exo.addListener(new PlayerListener(this));
        exo.addVideoListener(new PlaybackCallback(this));
        exo.setVideoSurface(exoSurface.getHolder().getSurface());
        return exo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Digit keys build a channel number: pressing 1 then 2 gives 1*10+2 = 12. Each digit
        // restarts a 1.5 s wait before message 202 is sent.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            pendingChannel = pendingChannel * 10 + keyCode - KeyEvent.KEYCODE_0;
            handler.removeMessages(202);
            handler.sendEmptyMessageDelayed(202, 1500);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the login page, the back key goes to the login fragment's key handler with the
            // username field as the view, and that handler's result is returned.
            if (navigator.current == Constants.TAB_ACCOUNT && accountPanel.pager.currentItem == 0) {
                LoginFragment login = accountPanel.loginFragment;
                return login.onKey(login.usernameInput, keyCode, event);
            }
            // Anywhere else, back sends 100 while the controls show and 1000 otherwise.
            handler.sendEmptyMessage(controls.getVisibility() == View.VISIBLE ? 100 : 1000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && menuBar.isShown()) {
            handler.sendEmptyMessage(108);
            return true;
        }
        // Left, pressed inside the content on tabs 4 to 6, sends one message per tab: 112 for the
        // third tab, 106 for history and 113 for settings.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && navigator.current >= Constants.TAB_THIRD && contentLayout.hasFocus()) {
            handler.sendEmptyMessage(new int[]{112, 106, 113}[navigator.current - Constants.TAB_THIRD]);
            return true;
        }
        if (navigator.current == Constants.TAB_PLAYER && lastBundle != null) {
            // Left or rewind gives -10, right or fast-forward gives +10, and any other key gives
            // 0.
            int seek = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ? -10
                    : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 10 : 0;
            if (seek != 0) {
                // seeks once the keys pause
                pendingSeek += seek;
                handler.sendEmptyMessage(94);
                handler.removeMessages(93);
                // Each seek key restarts a 1 s timer. Message 93 carries the running total in
                // arg1, so three right presses starting from 0 send 30.
                handler.sendMessageDelayed(handler.obtainMessage(93, pendingSeek, 0), 1000);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter or centre sends 101 and then 84, in that order.
                handler.sendEmptyMessage(101);
                handler.sendEmptyMessage(84);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                handler.sendEmptyMessage(83);
                return true;
            }
        }
        // Keys not handled above get the default activity behaviour.
        return super.onKeyDown(keyCode, event);
    }

    // ---- sign-in and account

    /** Signs in the way last chosen: by username (1) or by device. */
    public static void prepare(Spark spark) {
        // The progress shows before the request, and AuthHolder hides it when the answer arrives.
        spark.showProgress();
        // One AuthHolder is created per activity and reused for later sign-ins.
        if (spark.authHolder == null) {
            spark.authHolder = new AuthHolder(spark);
        }
        // Uses the saved login type, or the device sign-in (2) when none is saved.
        spark.authHolder.request(Prefs.getInt(Constants.loginTypeKey, 2));
    }

    public static void onLogin(Spark spark) {
        // Requires a signed-in user in authInfo. The badge shows the user name with
        // Config.userToken removed.
        spark.userBadge.setText(AuthHolder.authInfo.user.user_name.replace(Config.userToken, ""));
        handler.sendEmptyMessage(50);
    }

    /** Forgets the sign-in and shows the login page. */
    public void logout() {
        // Stops the engine and the player before the sign-in is cleared.
        stopCurrent();
        AuthHolder.authInfo = null;
        // Stores -65535 as the login error.
        Prefs.putInt(Constants.loginErrorKey, -65535);
        menuBar.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        accountPanel.loginSuccessFragment.setLogoutVisible(false);
        handler.sendEmptyMessage(10);
    }

    public static void confirmExit(Spark spark) {
        // OK sends message 9990; cancel only closes the dialog.
        new AlertDialog.Builder(spark)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> handler.sendEmptyMessage(9990))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void exitNow(Spark spark) {
        spark.shutdown();
    }

    public void shutdown() {
        // Stops playback, then the engine service, then finishes the activity, in that order.
        stopCurrent();
        stopService(new Intent(this, TVService.class));
        finish();
    }

    // ---- menu and lists

    public static void refreshMenu(Spark spark) {
        // Checks the current tab's menu button. Before the first switchTab, current is -1 and
        // nothing is checked.
        if (spark.navigator.current >= 0) {
            spark.tabs[spark.navigator.current].setChecked(true);
        }
    }

    public void openMenu() {
        menuBar.setVisibility(View.VISIBLE);
        // Focuses the current tab's button, or the first tab's button while no tab has been shown.
        tabs[Math.max(navigator.current, 0)].requestFocus();
    }

    public void selectTab(RadioButton tab) {
        tab.setChecked(true);
        tab.requestFocus();
    }

    public static void openLive(Spark spark) {
        spark.openList(ChannelCache.channels != null, Constants.TAB_LIVE, spark.liveTab);
    }

    /** Opens the on-demand list; the category "" is all of them. */
    public static void openVod(Spark spark, String category) {
        spark.openList(ChannelCache.videos != null, Constants.TAB_VOD, spark.vodTab);
    }

    /** Shows a tab's list (30), or the progress while it loads. */
    void openList(boolean loaded, int tab, RadioButton button) {
        // Until the list is loaded, only the progress shows and the tab does not switch.
        if (!loaded) {
            showProgress();
            return;
        }
        navigator.switchTab(tab, false);
        button.setChecked(true);
        // Message 30 follows once the tab and its button are set.
        handler.sendEmptyMessage(30);
    }

    public void prepareVod() {
        navigator.switchTab(Constants.TAB_VOD, false);
    }

    /** In detail mode the channel's programme shows in place of the list. */
    public static void applyDetailMode(Spark spark) {
        // The detail text and the content layout always take opposite visibility.
        spark.epgDetail.setVisibility(detailShown ? View.VISIBLE : View.GONE);
        spark.contentLayout.setVisibility(detailShown ? View.GONE : View.VISIBLE);
    }

    public boolean isTvDevice() {
        UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // True only when the system reports television UI mode.
        return uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    void toggleFavorite() {
        // Needs a current channel. The checkbox's new state decides whether the channel is added
        // or removed, and the set keeps insertion order without duplicates.
        String chid = String.valueOf(ChannelCache.getInstance().channel.getChid());
        if (favoriteToggle.isChecked()) {
            ChannelCache.favorites.add(chid);
        } else {
            ChannelCache.favorites.remove(chid);
        }
        // Saved after every toggle.
        ConfigLoader.saveFavorites();
    }

    // ---- live channels and the engine

    public void playChannel(Bundle data) {
        // The bundle must carry a ChannelBean under CHANNEL.
        ChannelBean channel = (ChannelBean) data.getSerializable(BundleKeys.CHANNEL);
        ChannelCache.getInstance().channel = channel;
        // A new channel always begins at its first source, in both the cache and this activity.
        ChannelCache.getInstance().currentSource = currentSource = 0;
        // For example, channel 7 named News gives the title "7  News", with two spaces.
        title = channel.getNumber() + "  " + channel.getName();
        startSource();
        // The same bundle is forwarded as message 143.
        Message icon = handler.obtainMessage(143);
        icon.setData(data);
        icon.sendToTarget();
        // The programme guide loads in parallel with the engine start.
        loadEpg(channel.getChid());
    }

    /** Starts the current source of the current channel in the engine. */
    void startSource() {
        // currentSource must lie within the channel's source list; switchSource checks this before
        // it advances.
        ChannelBean.SourcesBean source = ChannelCache.getInstance().channel.getSources().get(currentSource);
        // A new list is made from the source's subtitles, so changes to it leave the bean's list
        // alone.
        subtitles = new ArrayList<>(source.getSubtitles());
        refreshSubtitles();
        playState = Constants.PlayState.BUFFERING;
        showLoading(true);
        // The engine answers through handleTvEvent, and playback starts when a report carries an
        // hls address.
        tvCore.start(source.getUrl());
    }

    public void reconnect() {
        // Does nothing without a current channel. Otherwise it stops everything and restarts the
        // same source.
        if (ChannelCache.getInstance().channel != null) {
            stopCurrent();
            startSource();
        }
    }

    /** Plays the channel's next source, where it has one. */
    public static boolean switchSource(Spark spark, int current) {
        ChannelCache cache = ChannelCache.getInstance();
        // Returns false for on-demand playback or on the last source. With 3 sources and current
        // 2, 2+1 >= 3, so it returns false.
        if (!spark.isLivePlayback() || current + 1 >= cache.channel.getSources().size()) {
            return false;
        }
        // Marks a switch in progress until the engine's next hls report clears it.
        switching = true;
        cache.currentSource = spark.currentSource = current + 1;
        tvCore.stop();
        spark.startSource();
        return true;
    }

    /** Acts on an engine's report, which says by its keys what happened; true when it was understood. */
    public static boolean handleTvEvent(Spark spark, String event, String msg) {
        JSONObject report;
        try {
            // Malformed JSON counts as not understood.
            report = new JSONObject(msg);
        } catch (JSONException e) {
            return false;
        }
        // The keys are tested in this order and only the first one present is acted on, so a
        // report with both hls and buffer only starts playback.
        if (report.has("hls")) {
            switching = false;
            // The engine's address always plays from position 0.
            spark.playUrl(report.optString("hls"), 0);
        } else if (report.has("buffer")) {
            spark.bufferPercent = report.optInt("buffer");
            spark.speed = report.optInt("download_rate");
        } else if (report.has("errno")) {
            // errno 0 is ignored, and any other value sends 271.
            if (report.optInt("errno") != 0) {
                handler.sendEmptyMessage(271);
            }
        } else if (report.has("tvcore")) {
            // Only a tvcore value of 0 sends message 20.
            if (report.optInt("tvcore") == 0) {
                handler.sendEmptyMessage(20);
            }
        } else if (report.has("url")) {
            // A url report puts the state back to buffering and shows the loading view.
            spark.playState = Constants.PlayState.BUFFERING;
            spark.showLoading(true);
        } else {
            return false;
        }
        return true;
    }

    /** Restarts the watchdog that reconnects a live channel which stops reporting. */
    public static void restart(Spark spark) {
        // Removing before posting keeps at most one watchdog pending, so each call pushes the
        // check another 15 s ahead.
        handler.removeCallbacks(spark.watchdog);
        handler.postDelayed(spark.watchdog, 15000);
    }

    void loadEpg(int chid) {
        // Fetches on a background thread. A failed fetch gives an empty EpgBeans rather than null.
        new Thread(() -> {
            JSONObject answer = RequestTask.fetchJson("/epg?chid=" + chid);
            EpgBeans epg = answer == null ? new EpgBeans() : EpgBeans.from(answer);
            // Looks up by the device clock corrected with the server offset that RequestTask
            // stores: a device time of 1000 ms with an offset of +500 looks up 1500.
            EpgBeans.EpgBean current = epg.at(System.currentTimeMillis() + Prefs.serverOffsetMs);
            // The next programme is the one at the current programme's end time. Without a current
            // programme there is no next.
            EpgBeans.EpgBean next = current == null ? null : epg.at(current.getEndTime());
            // currentProgram is written on the main looper, the same thread on which the EPG panel
            // click reads it.
            handler.post(() -> {
                currentProgram = current;
                Message message = handler.obtainMessage(142);
                message.getData().putSerializable(BundleKeys.EPG_CURRENT, current);
                message.getData().putSerializable(BundleKeys.EPG_NEXT, next);
                message.sendToTarget();
            });
        }).start();
    }

    public static void setEpgStart(Spark spark, long start) {
        spark.epgStart = start;
    }

    public void updateEpgFocus() {
        // The EPG view takes focus only while the guide is visible.
        epgFocusView.setFocusable(epgVisible);
    }

    public void showProgram(Bundle data) {
        EpgBeans.EpgBean program = (EpgBeans.EpgBean) data.getSerializable(BundleKeys.EPG_CURRENT);
        // A null programme leaves the detail text as it was.
        if (program != null) {
            epgDetail.setText(program.getName() + "\n" + Prefs.formatTime(program.getTime()) + " - " + Prefs.formatTime(program.getEndTime()));
            epgDetail.setVisibility(View.VISIBLE);
        }
    }

    public String channelIconUrl() {
        ChannelBean channel = ChannelCache.getInstance().channel;
        // Returns an empty string when no channel is set, which loadImage treats as having no
        // image.
        return channel == null ? "" : channel.getIcon();
    }

    public static void loadLogo(Spark spark, String url) {
        spark.loadImage(url, R.drawable.home_live_channel_not_uploaded_2x, spark.logoView);
    }

    /** Shows the placeholder, then the image at the address once it is read. */
    public void loadImage(String url, int placeholder, ImageView view) {
        view.setImageResource(placeholder);
        // The tag records the latest address requested for this view.
        view.setTag(url);
        // Without an address, only the placeholder shows and nothing is fetched.
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(() -> {
            byte[] data = RequestTask.fetch(url);
            // Stays null when the fetch fails or the bytes do not decode.
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            handler.post(() -> {
                // Skips a stale result: if the view was asked for another address in the meantime,
                // its tag no longer equals this one.
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        }).start();
    }

    public boolean isLivePlayback() {
        // Live means a channel is set and no on-demand bundle is held.
        return lastBundle == null && ChannelCache.getInstance().channel != null;
    }

    // ---- playing

    /** Plays an address from a position (ms) on the chosen player. */
    public void playUrl(String url, int position) {
        // The address and start position are recorded first so that stopPlayer and restartPlayback
        // can return to them.
        playRecord = new PlayRecord(url, position);
        playState = Constants.PlayState.BUFFERING;
        renderStarted = false;
        showLoading(true);
        // Only the chosen player's view is visible.
        boolean framework = playerType == 0;
        videoView.setVisibility(framework ? View.VISIBLE : View.GONE);
        exoSurface.setVisibility(framework ? View.GONE : View.VISIBLE);
        if (framework) {
            videoView.setVideoURI(Uri.parse(url));
            // The framework player is given the start position before it starts.
            videoView.seekTo(position);
            videoView.start();
        } else {
            player.play(url, position);
        }
        refreshUi();
    }

    /** Plays an on-demand video from the position the bundle gives. */
    public static void playBundle(Spark spark, Bundle data) {
        ChannelBean video = (ChannelBean) data.getSerializable(BundleKeys.CHANNEL);
        // Finds the video's index by channel id. If the id repeats, the last match wins; if it is
        // absent, currentIndex keeps its old value.
        for (int i = 0; i < ChannelCache.videos.size(); i++) {
            if (ChannelCache.videos.get(i).getChid() == video.getChid()) {
                spark.currentIndex = i;
            }
        }
        spark.title = video.getName();
        // On-demand videos always play their first source.
        ChannelBean.SourcesBean source = video.getSources().get(0);
        spark.subtitles = new ArrayList<>(source.getSubtitles());
        spark.refreshSubtitles();
        // The position defaults to 0 when the bundle has none.
        spark.playUrl(source.getUrl(), data.getInt(BundleKeys.POSITION, 0));
    }

    public String getNextTitle(int index) {
        // There is no next title for live playback, for an unloaded list or for the last video:
        // with 5 videos, index 4 gives 5 >= 5 and returns null.
        if (isLivePlayback() || ChannelCache.videos == null || index + 1 >= ChannelCache.videos.size()) {
            return null;
        }
        return ChannelCache.videos.get(index + 1).getName();
    }

    public void playNext(boolean auto) {
        // At the end of the list the controls show instead. Otherwise the next video is sent as
        // message 85.
        if (getNextTitle(currentIndex) == null) {
            showControls(true);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(BundleKeys.CHANNEL, ChannelCache.videos.get(currentIndex + 1));
        Message message = handler.obtainMessage(85);
        message.setData(bundle);
        message.sendToTarget();
    }

    long position() {
        // Reads from whichever player playerType selects.
        return playerType == 0 ? videoView.getCurrentPosition() : player.getCurrentPosition();
    }

    public void stopPlayer() {
        // Saves how far playback got before stopping, for restartPlayback.
        if (playRecord != null) {
            playRecord.time = position();
        }
        // Both players are stopped, whichever one was in use.
        videoView.stopPlayback();
        player.stop(false);
        playState = Constants.PlayState.STOPPED;
        showLoading(false);
    }

    public void stopCurrent() {
        // The engine is stopped only if it exists; the player is always stopped.
        if (tvCore != null) {
            tvCore.stop();
        }
        stopPlayer();
    }

    public void resetPlayer() {
        // Stops, releases and replaces the HlsPlayer, then clears the state, position and
        // duration.
        stopPlayer();
        player.release();
        player = newPlayer();
        playState = Constants.PlayState.IDLE;
        currentPosition = duration = 0;
    }

    public void restartPlayback(boolean fromStart) {
        if (playRecord != null) {
            // Resumes from the saved time, or from 0 when fromStart is set. Nothing happens before
            // the first playUrl.
            playUrl(playRecord.url, fromStart ? 0 : (int) playRecord.time);
        }
    }

    public static void replay(Spark spark, int position) {
        // A live channel restarts in the engine and ignores the position. On-demand playback
        // replays the last address from the given position.
        if (spark.isLivePlayback()) {
            spark.reconnect();
        } else if (spark.playRecord != null) {
            spark.playUrl(spark.playRecord.url, position);
        }
    }

    public void onVideoStarted() {
        playState = Constants.PlayState.PLAYING;
        retrying = false;
        // The duration is always read from the HlsPlayer.
        duration = player.getDuration();
        showLoading(false);
        refreshUi();
    }

    public void onPlaybackFinished() {
        playState = Constants.PlayState.STOPPED;
        if (playRecord != null) {
            // Resetting the time makes a later restartPlayback begin from the start.
            playRecord.time = 0;
        }
    }

    public void setPlaybackEnded(boolean ended) {
        playbackEnded = ended;
    }

    public boolean isPaused() {
        return playState == Constants.PlayState.PAUSED;
    }

    public void refreshState() {
        // Once rendering has started, a BUFFERING state becomes PLAYING.
        if (renderStarted && playState == Constants.PlayState.BUFFERING) {
            playState = Constants.PlayState.PLAYING;
        }
        // Positions are kept in ms and shown in seconds.
        positionText.setText(Prefs.formatTime(position() / 1000));
        if (duration > 0) {
            // Progress is a percentage: a position of 90000 in a duration of 600000 gives 15. It
            // is skipped while the duration is 0, so there is no division by zero.
            seekBar.setProgress((int) (position() * 100 / duration));
        }
        durationText.setText(Prefs.formatTime(duration / 1000));
    }

    // ---- retrying

    /** A play error: retry in a moment (99), counting the attempts for a live channel. */
    public void onPlayError() {
        playState = Constants.PlayState.RETRYING;
        retrying = true;
        showLoading(true);
        // RetryManager gets the live channel to count attempts, or null for on-demand playback.
        RetryManager.getInstance().begin(isLivePlayback() ? ChannelCache.getInstance().channel : null);
        // Message 99 is sent 2 s later, carrying the current position in arg1.
        handler.sendMessageDelayed(handler.obtainMessage(99, (int) position(), 0), 2000);
    }

    public boolean isRetryEnabled() {
        return Config.autoRetry;
    }

    public boolean hasPendingRetry() {
        // True while a message 99 is waiting.
        return handler.hasMessages(99);
    }

    public void cancelRetry() {
        // Removes any waiting retry and clears the retry flag.
        handler.removeMessages(99);
        retrying = false;
    }

    // ---- what shows

    public void refreshUi() {
        channelTitle.setText(title);
        if (epgVisible) {
            // Progress is measured as the ms elapsed since epgStart.
            epgProgress.setProgress((int) (System.currentTimeMillis() - epgStart));
        }
    }

    public void refreshSubtitles() {
        // Rebuilt from scratch, with one entry per subtitle code.
        subtitleAdapter.clear();
        for (ChannelBean.SourcesBean.SubtitlesBean subtitle : subtitles) {
            subtitleAdapter.add(subtitle.getCode());
        }
    }

    public void setSpeedText(String text) {
        speedText.setText(text);
    }

    public void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showControls(boolean show) {
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows the controls for a while (ms). */
    public void showOverlay(int ms) {
        showControls(true);
        hideOverlayDelayed(ms);
    }

    public void hideOverlayDelayed(int ms) {
        hideAt = System.currentTimeMillis() + ms;
        // Stores the deadline and reschedules, so a later call replaces an earlier one.
        scheduleHide(this);
    }

    public static void scheduleHide(Spark spark) {
        handler.removeCallbacks(spark.hideTask);
        // The delay is the time left until hideAt, never negative: a hideAt 5000 ms ahead posts
        // with a 5000 ms delay, and a past hideAt runs at once.
        handler.postDelayed(spark.hideTask, Math.max(0, spark.hideAt - System.currentTimeMillis()));
    }

    public void hideOverlays() {
        // Hides the controls and the programme detail together.
        showControls(false);
        epgDetail.setVisibility(View.GONE);
    }

    public static void showSeekBar(Spark spark) {
        // Shows the controls for 5 s.
        spark.showOverlay(5000);
    }

    public void showMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showToast(int text) {
        // Uses the static instance, so onCreate must have run first.
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text, int length) {
        Toast.makeText(instance, text, length).show();
    }

    public void applyScale(float scale) {
        // Scales both video views alike, so switching players keeps the same scale.
        for (View view : new View[]{videoView, exoSurface}) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    public void resetScale() {
        // A scale of 1 restores the normal size.
        applyScale(1f);
    }
}
