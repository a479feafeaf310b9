/*
 * Listens to ExoPlayer video events. When the first frame is drawn, it marks rendering as started,
 * stamps the times, hides the loading view and tells Spark that video has started. The size
 * callbacks do nothing.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.view.View;

import com.google.android.exoplayer2.video.VideoListener;
import com.tencent.mars.xlog.Log;

public class PlaybackCallback implements VideoListener {
    public final Spark spark;

    public PlaybackCallback(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onRenderedFirstFrame() {
        // Used only for logging; it is 0 when no play record exists.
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
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }
}
