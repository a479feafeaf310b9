package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.view.View;

import com.tencent.mars.xlog.Log;

import player.PlaybackListener;

public class PlaybackCallback implements PlaybackListener {
    public final Spark spark;

    public PlaybackCallback(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onStart() {
        long currentPosition = spark.playRecord != null ? spark.playRecord.time : 0;
        Log.i(decode(""), "" + currentPosition);
        spark.renderStarted = true;
        spark.lastEventTime = System.currentTimeMillis();
        Spark.renderStartTime = System.currentTimeMillis();
        spark.loadingView.setVisibility(View.GONE);
        spark.onVideoStarted();

        Log.i(decode(""), decode(""));
    }

    @Override
    public void onProgress(int first, int second, int third, float factor) {

    }

    @Override
    public void onSeek(int from, int to) {

    }
}
