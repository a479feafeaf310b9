package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.os.Handler;
import android.view.View;

import com.tencent.mars.xlog.Log;

import player.PlaybackListener;
import util.Prefs;

public class PlaybackCallback implements PlaybackListener {
    public final Spark spark;

    public PlaybackCallback(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onStart() {
        long currentPosition = spark.playRecord != null ? spark.playRecord.time : 0;
        boolean logEnabled = Prefs.logEnabled;
        Log.i(decode(""), "" + currentPosition);
        spark.renderStarted = true;
        spark.lastEventTime = System.currentTimeMillis();
        long currentTimeMillis = System.currentTimeMillis();
        Handler handler = Spark.handler;
        Spark.renderStartTime = currentTimeMillis - 0L;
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
