/*
 * Turns integer-coded messages posted to this Handler into actions on one shared Spark activity:
 * startup and authentication steps, tab and focus changes, playback start, stop, seek and retry,
 * buffer and EPG display updates, and exit. State lives in the Spark instance fields and in static
 * flags such as Spark.initialized and Spark.detailShown, which later cases read to decide what to
 * show. Several cases post follow-up messages to Spark.handler to chain steps: 20 posts 19, 30
 * posts 110, and 15 and 140 post 140 every 100 ms until the player surface exists. Each case ends
 * by reaching super.handleMessage after the switch.
 */
package org.welbenix.android;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;
import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVService;

import app.login.LoginSuccessFragment;
import model.AuthHolder;
import model.ChannelCache;
import model.ChannelLoader;
import model.RequestTask;
import org.welbenix.android.beans.AuthInfo;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;
import playback.RetryManager;
import strings.StringDecoder;
import ui.LiveController;
import ui.LiveFragment;
import ui.PlayerFragment;
import util.ConfigLoader;
import util.Prefs;
import view.adapter.ChannelAdapter;

/**
 * Dispatches UI messages for the {@link Spark} activity.
 */
public class SparkHandler extends Handler {
    /**
     * Activity whose views, fields and playback methods every case acts on; it is set once in the
     * constructor and never replaced.
     */
    public final Spark spark;

    /**
     * The looper decides which thread handleMessage runs on; most cases change views, so this must
     * be the UI thread's looper for those calls to be valid.
     */
    public SparkHandler(Spark spark, Looper looper) {
        super(looper);
        this.spark = spark;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what selects the action, and codes that are not listed reach default and do nothing.
        // arg1, arg2 and the Bundle from getData carry per-case parameters, such as a seek offset,
        // a speed, a category index or a URL.
        switch (msg.what) {
            case 7:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.resetPlayer();
                break;
            case 8: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Spark.prepare(spark);
                // The service name comes from StringDecoder, and the cast throws
                // ClassCastException if the returned service is not an ActivityManager.
                ActivityManager activityManager = (ActivityManager) spark.getSystemService(StringDecoder.decode(""));
                int largeMemoryClass = activityManager.getLargeMemoryClass();
                int memoryClass = activityManager.getMemoryClass();
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // total memory in MB
                Log.i(spark.tag, StringDecoder.decode("") + memoryInfo.totalMem / 1048576L);
                Log.i(spark.tag, StringDecoder.decode("") + largeMemoryClass);
                Log.i(spark.tag, StringDecoder.decode("") + memoryClass);
                // The progress indicator is hidden only after preparation and the memory logging
                // have finished.
                spark.hideProgress();
                break;
            }
            case 9:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // AuthHolder is created lazily and kept on the activity, so repeated code 9
                // messages reuse one instance and just issue another request.
                if (spark.authHolder == null) {
                    spark.authHolder = new AuthHolder(spark);
                }
                spark.authHolder.request();
                break;
            case 10: {
                // Marks startup as done before the account tab is shown; cases 30 and 83 read this
                // flag to choose what to do next.
                Spark.initialized = true;
                spark.contentLayout.setVisibility(View.VISIBLE);
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.navigator.switchTab(Constants.TAB_ACCOUNT, false);
                RadioButton button = spark.accountTab;
                if (button != null) {
                    button.setChecked(true);
                }
                Log.i(StringDecoder.decode(""), new StringBuilder()
                        .append(StringDecoder.decode(""))
                        .append(spark.accountPanel.pager != null).toString());
                if (spark.accountPanel.pager != null) {
                    // The stored login error code picks the pager page. -12 opens page 1 and skips
                    // the rest of this case. Any other non-zero value, including the default
                    // -65535 returned when nothing is stored, opens page 0 with a cleared and
                    // focused login form. 0 leaves the pager as it is.
                    if (Prefs.getInt(Constants.loginErrorKey, -65535).intValue() == -12) {
                        spark.accountPanel.pager.setCurrentItem(1);
                        // This break leaves the whole switch, so the page-0 branch below never
                        // runs after page 1 is chosen.
                        break;
                    }
                    if (Prefs.getInt(Constants.loginErrorKey, -65535).intValue() != 0) {
                        spark.accountPanel.pager.setCurrentItem(0);
                        spark.accountPanel.loginFragment.clear();
                        spark.accountPanel.loginFragment.focusInput();
                    }
                }
                break;
            }
            case 11:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Codes 11 and 13 only call Spark.prepare, the same step case 8 takes before its
                // memory logging.
                Spark.prepare(spark);
                break;
            case 12:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 13:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Spark.prepare(spark);
                break;
            case 15: {
                // Cleared at the start of setup; cases 10 and 110 set it again later.
                Spark.initialized = false;
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                AuthInfo ai = AuthHolder.authInfo;
                // The assignment inside the condition stores TVCore.getInstance() into the static
                // Spark.tvCore. Engine setup runs only when auth info with a service exists and
                // that instance is non-null; otherwise the engine block is skipped, but the UI
                // steps below still run.
                if (ai != null && ai.service != null
                        && (Spark.tvCore = TVCore.getInstance()) != null) {
                    spark.refreshUi();
                    // Only login type 3 passes the SDK auth URL and the saved username and
                    // password to the engine, and only when auth_url_sdk is non-null; missing
                    // preferences are passed as empty strings.
                    if (Config.loginType == 3) {
                        AuthInfo authInfo = AuthHolder.authInfo;
                        if (authInfo != null) {
                            AuthInfo.ServiceBean serviceBean = authInfo.service;
                            if (serviceBean != null && serviceBean.auth_url_sdk != null) {
                                Log.i(spark.tag, StringDecoder.decode("") + AuthHolder.authInfo.service.auth_url_sdk);
                                Spark.tvCore.setAuthUrl(AuthHolder.authInfo.service.auth_url_sdk);
                                Log.i(spark.tag, StringDecoder.decode("") + Prefs.getString(Constants.usernameKey, ""));
                                Spark.tvCore.setUsername(Prefs.getString(Constants.usernameKey, ""));
                                Log.i(spark.tag, StringDecoder.decode(""));
                                Spark.tvCore.setPassword(Prefs.getString(Constants.passwordKey, ""));
                            }
                        }
                    }
                    // A null device id leaves the option unset rather than passing null to
                    // setOption.
                    String deviceUniqueId = SpkApplication.getDeviceId();
                    Log.i(spark.tag, StringDecoder.decode("") + deviceUniqueId);
                    if (deviceUniqueId != null) {
                        Spark.tvCore.setOption(StringDecoder.decode(""), deviceUniqueId);
                    }
                    // The listener is attached to the engine before TVService is started with the
                    // Intent.
                    Spark.tvCore.setTVListener(new TvEventListener(spark));
                    spark.startService(new Intent(spark, TVService.class));
                }
                if (Config.startWithVod) {
                    spark.prepareVod();
                }
                spark.menuBar.setVisibility(View.VISIBLE);
                spark.statusView.setVisibility(View.VISIBLE);
                Log.i(StringDecoder.decode(""), new StringBuilder("")
                        .append(Config.accountMode).append(" ")
                        .append(spark.accountPanel.pager != null).toString());
                // accountMode is checked first, so with both modes set only the account tab is
                // shown and the player does not start.
                if (Config.accountMode) {
                    spark.contentLayout.setVisibility(View.VISIBLE);
                    spark.navigator.switchTab(Constants.TAB_ACCOUNT, false);
                    if (spark.accountPanel.pager != null) {
                        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                        spark.accountPanel.pager.setCurrentItem(1);
                        spark.accountPanel.loginSuccessFragment.refreshUserInfo();
                    }
                } else if (Config.playerMode) {
                    spark.contentLayout.setVisibility(View.VISIBLE);
                    spark.navigator.switchTab(Constants.TAB_PLAYER, false);
                    spark.playerTab.requestFocus();
                    PlayerFragment playerFragment = spark.playerFragment;
                    // While surface is null, code 140 is posted in 100 ms, and that case keeps
                    // re-posting itself until the surface exists and play() runs.
                    if (playerFragment.surface != null) {
                        playerFragment.play();
                    } else {
                        // fragment not ready yet, try again shortly
                        Spark.handler.sendEmptyMessageDelayed(140, 100L);
                    }
                }
                // The live and VoD tabs are hidden according to the service flags, and nothing in
                // this handler makes them visible again. The third tab, the logo and the user
                // badge also change only when authInfo and its service are present.
                AuthInfo authInfo = AuthHolder.authInfo;
                if (authInfo != null) {
                    AuthInfo.ServiceBean serviceBean = authInfo.service;
                    if (serviceBean != null) {
                        if (!serviceBean.enabledLive) {
                            spark.liveTab.setVisibility(View.GONE);
                        }
                        if (!AuthHolder.authInfo.service.enabledVoD) {
                            spark.vodTab.setVisibility(View.GONE);
                        }
                        if (Config.hideThirdTab) {
                            spark.thirdTab.setVisibility(View.GONE);
                        }
                        Spark.loadLogo(spark, AuthHolder.authInfo.service.logo);
                        if (Config.accountMode) {
                            spark.userBadge.setVisibility(View.VISIBLE);
                        }
                    }
                }
                Spark.refreshMenu(spark);
                ConfigLoader.load();
                // refreshUi runs again here, after the menu refresh and the config load, so it
                // sees any state they changed.
                spark.refreshUi();
                break;
            }
            case 18:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Spark.refreshMenu(spark);
                spark.refreshUi();
                break;
            case 19: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // With startWithVod set and a VoD-enabled service, VoD opens and the break leaves
                // the switch. In every other case live opens, unless a detail view is currently
                // shown.
                if (Config.startWithVod) {
                    AuthInfo authInfo = AuthHolder.authInfo;
                    if (authInfo != null) {
                        AuthInfo.ServiceBean serviceBean = authInfo.service;
                        if (serviceBean != null && serviceBean.enabledVoD) {
                            Spark.openVod(spark, "");
                            break;
                        }
                    }
                }
                if (!Spark.detailShown) {
                    Spark.openLive(spark);
                }
                break;
            }
            case 20:
                // The channel loader is created once and kept in a static field for later
                // messages.
                if (Spark.channelLoader == null) {
                    Spark.channelLoader = new ChannelLoader(spark);
                }
                spark.sidePanel.refresh();
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Clears detail mode and applies it, then posts 19 after 10 ms, so the choice
                // between VoD and live runs on a later pass of the message loop, after this case
                // has also hidden the progress indicator.
                Spark.detailShown = false;
                Spark.applyDetailMode(spark);
                Spark.handler.sendEmptyMessageDelayed(19, 10L);
                spark.hideProgress();
                break;
            case 21:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.playUrl(StringDecoder.decode(""), 0);
                break;
            case 22:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.hideProgress();
                spark.liveController.resetList();
                // The list is reset and the list mode set to DEFAULT before openLive, so live
                // opens with the default list.
                LiveController.listMode = Constants.ListMode.DEFAULT;
                Spark.openLive(spark);
                break;
            case 30:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.hideProgress();
                spark.contentLayout.setVisibility(View.VISIBLE);
                spark.liveFragment.showChannelList();
                // If startup has not finished, showing the channel list schedules code 110 in 10
                // ms, which sets initialized, hides the badge and overlays, and stops the player
                // fragment.
                if (!Spark.initialized) {
                    Spark.handler.sendEmptyMessageDelayed(110, 10L);
                }
                break;
            case 32:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Spark.detailShown = true;
                Spark.applyDetailMode(spark);
                break;
            case 50:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Code 651 starts a RequestTask in the same way.
                new RequestTask().execute(StringDecoder.decode(""));
                break;
            case 60: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // After onLogin the logout control is shown if the success fragment exists; case
                // 61 does only this visibility step.
                Spark.onLogin(spark);
                LoginSuccessFragment successFragment = spark.accountPanel.loginSuccessFragment;
                if (successFragment != null) {
                    successFragment.setLogoutVisible(true);
                }
                break;
            }
            case 61: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                LoginSuccessFragment successFragment = spark.accountPanel.loginSuccessFragment;
                if (successFragment != null) {
                    successFragment.setLogoutVisible(true);
                }
                break;
            }
            case 71:
                // The message carries no data: it shows the bufferPercent and speed already stored
                // on the activity, so whoever sends 71 must update those fields first.
                spark.bufferBar.setProgress(spark.bufferPercent);
                spark.bufferBarSmall.setProgress(spark.bufferPercent);
                spark.bufferText.setText(spark.bufferPercent + StringDecoder.decode(""));
                spark.setSpeedText(Prefs.formatSpeed(spark.speed));
                break;
            case 72: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Unlike 71, the speed comes from msg.arg1, and it is shown only while the play
                // state is BUFFERING; in any other state the message has no effect.
                if (spark.playState == Constants.PlayState.BUFFERING) {
                    spark.setSpeedText(Prefs.formatSpeed(msg.arg1));
                }
                break;
            }
            case 75:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Stops the player, shows the controls, clears initialized and resets the player,
                // in that order.
                spark.stopPlayer();
                spark.showControls(true);
                Spark.initialized = false;
                spark.resetPlayer();
                break;
            case 80:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Clearing lastBundle and retrying marks this as a fresh channel play, unlike code
                // 85, which keeps its bundle in lastBundle.
                spark.lastBundle = null;
                spark.retrying = false;
                spark.stopCurrent();
                spark.playChannel(msg.getData());
                spark.refreshUi();
                break;
            case 81:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // The text is kept in lastMessage as well as being shown.
                spark.lastMessage = msg.getData().getString(StringDecoder.decode(""));
                Log.i(StringDecoder.decode(""), StringDecoder.decode("") + spark.lastMessage);
                spark.showMessage(spark.lastMessage);
                break;
            case 83:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.stopPlayer();
                // After a stop, the controls come back only once startup is complete.
                if (Spark.initialized) {
                    spark.showControls(true);
                }
                break;
            case 84:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Sets the hide deadline 4000 ms ahead, so at a current time of 10000 ms hideAt
                // becomes 14000, and then scheduleHide acts on that value.
                spark.hideAt = System.currentTimeMillis() + 4000L;
                Spark.scheduleHide(spark);
                break;
            case 85:
                // Current playback is stopped before the new bundle is stored and played;
                // lastBundle keeps this bundle until code 80 clears it.
                spark.stopCurrent();
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.lastBundle = msg.getData();
                Spark.playBundle(spark, spark.lastBundle);
                break;
            case 93: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // arg1 is a seek offset in seconds, negative for backward. At position 5000 ms
                // with arg1 -10 the sum is -5000, which is clamped to 0; at position 60000 with
                // arg1 30 the target is 90000.
                long position = spark.player.getCurrentPosition() + msg.arg1 * 1000;
                long target = position < 0L ? 0L : position;
                spark.player.seekTo(target);
                // pendingSeek is cleared once the seek has been issued.
                spark.pendingSeek = 0;
                break;
            }
            case 94:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Spark.showSeekBar(spark);
                break;
            case 96:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.cancelRetry();
                break;
            // Codes 97 and 98 share this branch and only log.
            case 97:
            case 98:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 99:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // With retry enabled, an active RetryManager and no switch in progress, any
                // pending retry is cancelled first. If attempts are exhausted, the stream replays
                // with arg1 and the current channel's entry, keyed by its chid as a string, is
                // removed from attempts; otherwise tryNext moves on. Every other path simply
                // replays with arg1.
                if (spark.isRetryEnabled()) {
                    if (RetryManager.getInstance().isActive() && !Spark.switching) {
                        spark.cancelRetry();
                        if (RetryManager.getInstance().isExhausted()) {
                            Spark.replay(spark, msg.arg1);
                            RetryManager manager = RetryManager.getInstance();
                            ChannelBean current = manager.currentChannel;
                            if (current != null) {
                                manager.attempts.remove(String.valueOf(current.getChid()));
                            }
                            break;
                        }
                        RetryManager.getInstance().tryNext();
                        break;
                    }
                    Spark.replay(spark, msg.arg1);
                    break;
                }
                Spark.replay(spark, msg.arg1);
                break;
            case 100:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // A pending retry is cancelled before the controls are hidden.
                if (spark.hasPendingRetry()) {
                    spark.cancelRetry();
                }
                spark.showControls(false);
                break;
            case 101:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.showControls(true);
                break;
            case 105:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Focuses, then checks, the VoD tab; cases 106, 111, 112 and 113 do the same for
                // the history, live, third and settings tabs.
                spark.vodTab.requestFocus();
                spark.vodTab.setChecked(true);
                break;
            case 106:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.historyTab.requestFocus();
                spark.historyTab.setChecked(true);
                break;
            case 107: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                LiveController controller = spark.liveController;
                // Focus moves to the list only when the pager exists and the static focusable flag
                // is set. The second call also leaves touch mode, where a plain requestFocus can
                // fail.
                if (controller.pager != null && LiveController.focusable) {
                    controller.listView.requestFocus();
                    spark.liveController.listView.requestFocusFromTouch();
                }
                break;
            }
            case 108:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.openMenu();
                break;
            case 110: {
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // Target of the delayed post from case 30: marks startup done, hides the badge and
                // overlays, and stops the player fragment when one exists, before refreshing the
                // UI.
                Spark.initialized = true;
                spark.userBadge.setVisibility(View.GONE);
                spark.hideOverlays();
                PlayerFragment playerFragment = spark.playerFragment;
                if (playerFragment != null) {
                    playerFragment.stop();
                }
                spark.refreshUi();
                break;
            }
            case 111:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.liveTab.requestFocus();
                spark.liveTab.setChecked(true);
                break;
            case 112:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.thirdTab.requestFocus();
                spark.thirdTab.setChecked(true);
                break;
            case 113:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.settingsTab.requestFocus();
                spark.settingsTab.setChecked(true);
                break;
            case 114:
                // On TV devices, pressing right from the third tab moves to the history tab;
                // elsewhere NO_ID leaves the next focus to Android's default focus search.
                if (!spark.isTvDevice()) {
                    spark.thirdTab.setNextFocusRightId(View.NO_ID);
                } else {
                    spark.thirdTab.setNextFocusRightId(R.id.rb_history);
                }
                break;
            case 120:
                spark.liveController.showPrevious();
                break;
            case 121:
                spark.liveController.showNext();
                break;
            case 122:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.reconnect();
                break;
            case 130: {
                // arg1 is the category index for the live fragment. The live tab is selected only
                // when the fragment exists, but refreshUi runs either way.
                LiveFragment liveFragment = spark.liveFragment;
                if (liveFragment != null) {
                    liveFragment.selectCategory(msg.arg1);
                    spark.selectTab(spark.liveTab);
                }
                spark.refreshUi();
                break;
            }
            case 131: {
                // Same pattern as 130, but the category goes to the live controller and the VoD
                // tab is selected.
                LiveController controller = spark.liveController;
                if (controller != null) {
                    controller.selectCategory(msg.arg1);
                    spark.selectTab(spark.vodTab);
                }
                spark.refreshUi();
                break;
            }
            case 140: {
                PlayerFragment playerFragment = spark.playerFragment;
                // Polls every 100 ms with no attempt count, so the loop ends only once the surface
                // becomes non-null and play() is called.
                if (playerFragment.surface != null) {
                    playerFragment.play();
                    break;
                }
                Spark.handler.sendEmptyMessageDelayed(140, 100L);
                break;
            }
            case 141:
                android.util.Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
                // Loads category arg1, empties the adapter's items and then sends 1 to
                // LiveController.handler; the cast requires the static adapter to be a
                // ChannelAdapter.
                spark.liveController.loadCategory(msg.arg1);
                ((ChannelAdapter) LiveController.adapter).items.clear();
                LiveController.handler.sendEmptyMessage(1);
                break;
            case 142: {
                // A null current programme hides the EPG panel and its detail view and marks the
                // EPG as not visible; otherwise the panel shows the current programme and, if
                // present, the next one.
                EpgBeans.EpgBean current = (EpgBeans.EpgBean) msg.getData().getSerializable(BundleKeys.EPG_CURRENT);
                if (current != null) {
                    spark.epgPanel.setVisibility(View.VISIBLE);
                    spark.epgVisible = true;
                    if (!spark.epgFocusView.hasFocus()) {
                        spark.updateEpgFocus();
                    }
                    String name = current.getName();
                    String start = Prefs.formatTime(current.getTime());
                    String end = StringDecoder.decode("") + Prefs.formatTime(current.getEndTime());
                    // Each period is the formatted start time followed by the decoded string and
                    // the formatted end time.
                    String period = start + end;
                    spark.epgCurrentTitle.setText(name);
                    spark.epgCurrentTime.setText(period);
                    long currentTimeMillis = System.currentTimeMillis();
                    // The bar's maximum is the programme length and its progress is the time
                    // elapsed since the start by System.currentTimeMillis, so the bean's times
                    // need to be epoch milliseconds. For example, start 1000000, end 4600000 and
                    // now 2800000 give max 3600000 and progress 1800000, half full.
                    long length = current.getEndTime() - current.getTime();
                    spark.epgProgress.setMax((int) length);
                    spark.epgProgress.setProgress((int) (currentTimeMillis - current.getTime()));
                    Spark.setEpgStart(spark, current.getTime());
                    EpgBeans.EpgBean next = (EpgBeans.EpgBean) msg.getData().getSerializable(BundleKeys.EPG_NEXT);
                    if (next != null) {
                        String nextName = next.getName();
                        spark.epgNextTitle.setText(nextName);
                        String nextStart = Prefs.formatTime(next.getTime());
                        String nextEnd = StringDecoder.decode("") + Prefs.formatTime(next.getEndTime());
                        String nextPeriod = nextStart + nextEnd;
                        spark.epgNextTime.setText(nextPeriod);
                    }
                } else {
                    spark.epgVisible = false;
                    spark.epgPanel.setVisibility(View.GONE);
                    if (spark.epgFocusView.hasFocus()) {
                        spark.updateEpgFocus();
                    }
                    spark.epgDetail.setVisibility(View.GONE);
                }
                // This call runs after either branch, so updateEpgFocus runs twice whenever one of
                // the focus checks above also calls it.
                spark.updateEpgFocus();
                break;
            }
            case 143: {
                ChannelBean channel = (ChannelBean) msg.getData().getSerializable(BundleKeys.CHANNEL);
                // The large and small icons load the same URL with the same placeholder drawable.
                spark.loadImage(spark.channelIconUrl(),
                        R.drawable.home_live_channel_not_uploaded_2x, spark.channelIcon);
                spark.loadImage(spark.channelIconUrl(),
                        R.drawable.home_live_channel_not_uploaded_2x, spark.channelIconSmall);
                int chid = channel.getChid();
                // Channels with level 18 or higher get no favourite toggle. Other channels show
                // it, checked when their chid, as a string, is in ChannelCache.favorites.
                if (channel.getLevel() >= 18) {
                    spark.favoriteToggle.setVisibility(View.GONE);
                    break;
                }
                spark.favoriteToggle.setVisibility(View.VISIBLE);
                if (ChannelCache.favorites.contains("" + chid)) {
                    spark.favoriteToggle.setChecked(true);
                    break;
                }
                spark.favoriteToggle.setChecked(false);
                break;
            }
            case 201:
                Spark.restart(spark);
                break;
            case 202:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                Log.i(StringDecoder.decode(""), StringDecoder.decode("") + spark.pendingChannel);
                // pendingChannel is looked up in ChannelCache.channels. It is reset to 0 only when
                // that cache exists, whether or not a channel was found.
                if (ChannelCache.channels != null) {
                    ChannelBean channel = ChannelCache.channels.get(spark.pendingChannel);
                    if (channel != null) {
                        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + spark.pendingChannel
                                + StringDecoder.decode("") + channel.getChid());
                        spark.liveFragment.selectChannel(channel);
                    }
                    spark.pendingChannel = 0;
                }
                break;
            case 250:
                // Plays only when the bundle holds a non-empty URL string, passing arg2 as the
                // second argument to playUrl.
                if (msg.getData() != null && !msg.getData().getString(StringDecoder.decode("")).equals("")) {
                    spark.playUrl(msg.getData().getString(StringDecoder.decode("")), msg.arg2);
                    Log.i(StringDecoder.decode(""), StringDecoder.decode("") + msg.getData().getString(StringDecoder.decode("")));
                }
                break;
            case 260:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 270:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.showProgram(msg.getData());
                break;
            case 271:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                spark.onPlayError();
                break;
            case 300:
                // Code 300 is accepted but does nothing.
                break;
            case 651:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                new RequestTask().execute(StringDecoder.decode(""));
                break;
            case 1000:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                // 1000 asks for exit confirmation, 9990 exits without asking, and 9999 releases
                // the RetryManager before shutting down.
                Spark.confirmExit(spark);
                break;
            case 9990:
                Spark.exitNow(spark);
                break;
            case 9999:
                Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
                RetryManager.getInstance().release();
                spark.shutdown();
                break;
            default:
                break;
        }
        // Runs for every code, including default; the base Handler implementation does nothing, so
        // all the work happens in the cases above.
        super.handleMessage(msg);
    }
}
