/*
 * Starts the built-in MediaPlayer once it is prepared. It then keeps the position labels, seek bar
 * and next-item hint current on every buffering update. All of this runs only when
 * Spark.playerType is 0.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.media.MediaPlayer;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;

import util.Prefs;

public class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final Spark spark;

    public PreparedListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (Spark.playerType == 0) {
            Log.i(decode(""), decode("") + spark.playState + decode("") + Spark.videoView.getDuration());
            mediaPlayer.start();
            // Registered after start(), so each later buffering update refreshes the UI only while
            // the state is playing, paused or buffering.
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    final String TAG = decode("");
                    Log.i(TAG, decode("") + spark.playState + decode("") + Spark.videoView.getDuration());
                    if (spark.playState == Constants.PlayState.PLAYING || spark.playState == Constants.PlayState.PAUSED || spark.playState == Constants.PlayState.BUFFERING) {
                        spark.currentPosition = Spark.videoView.getCurrentPosition();
                        spark.duration = Spark.videoView.getDuration();
                        Log.i(TAG, decode("") + spark.currentPosition + "" + spark.duration + decode("") + percent);
                        // This guard prevents division by zero. A position of 30000 ms in a
                        // duration of 120000 ms gives progress 25, and the times are shown in
                        // seconds.
                        if (spark.duration > 0) {
                            long pos = (spark.currentPosition * 100) / spark.duration;
                            spark.positionText.setText(Prefs.formatTime(spark.currentPosition / 1000));
                            spark.durationText.setText(Prefs.formatTime(spark.duration / 1000));
                            // The thumb is not moved while the user drags it, but buffered
                            // progress still updates.
                            if (!spark.seekTracker.isTracking()) {
                                spark.seekBar.setProgress((int) pos);
                            }
                            spark.seekBar.setSecondaryProgress(percent);
                            Log.i(TAG, decode("") + percent);

                            String nextTitle = spark.getNextTitle(spark.currentIndex);
                            // With under 20 seconds left and a next item available, it shows the
                            // auto-next hint and keeps the overlay up for 2000 ms. It repeats on
                            // each buffering update.
                            if (spark.duration - spark.currentPosition < 20000 && nextTitle != null) {
                                String label = spark.getString(R.string.video_playback_auto_start_next);
                                spark.hintText.setText(String.format(decode(""), label, nextTitle));
                                spark.showOverlay(2000);
                            }
                        }
                    }
                }
            });
            // The overlay is shown for 5000 ms when playback first starts.
            spark.showOverlay(5000);
            spark.loadingView.setVisibility(android.view.View.GONE);
            Log.i(decode(""), decode(""));
        }
    }
}
