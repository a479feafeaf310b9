/*
 * Handles MediaPlayer completion for the built-in player, which is Spark.playerType 0. For live
 * streams it only refreshes the activity timestamp. During VOD play it ends the item and advances
 * to the next one; otherwise, if the stop came early, it saves the position and pauses.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.media.MediaPlayer;

import com.tencent.mars.xlog.Log;


public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final Spark spark;

    public CompletionListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        long pos = Spark.videoView.getCurrentPosition();
        if (Spark.playerType == 0) {
            Log.i(decode(""), decode(""));
            Log.i(decode(""), decode("") + pos + decode("") + spark.duration);
            spark.lastEventTime = System.currentTimeMillis();
            if (spark.isLivePlayback()) {
                spark.lastEventTime = System.currentTimeMillis();
            } else if (spark.playState == Constants.PlayState.PLAYING || spark.playState == Constants.PlayState.PAUSED || spark.playState == Constants.PlayState.BUFFERING) {
                Log.i(decode(""), decode("") + spark.playState);
                spark.setPlaybackEnded(true);
                Spark.videoView.stopPlayback();
                spark.onPlaybackFinished();
                spark.playNext(true);
            } else if (pos != 0 && spark.duration != pos) {
                spark.lastEventTime = System.currentTimeMillis();
                spark.currentPosition = pos;
                Spark.videoView.pause();
            }
        }
    }

}
