/*
 * Bridges the streaming engine's callbacks to Spark: each event is passed to Spark.handleTvEvent.
 * Follow-up work is queued as Spark.handler messages 71, 201 and 81 or as posted tasks. onQuit
 * only logs.
 */
package org.welbenix.android;

import static strings.StringDecoder.decode;

import android.os.Bundle;
import android.os.Message;

import com.tencent.mars.xlog.Log;
import com.tvbus.engine.TVListener;

import model.ChannelCache;

public class TvEventListener implements TVListener {
    public final Spark spark;

    public TvEventListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onInited(String msg) {
        Log.i(decode(""), "" + msg);
        Spark.handleTvEvent(spark, decode(""), msg);
    }

    @Override
    public void onInfo(String msg) {
        // Message 201 is sent on every info event. Message 71 is added first, only when
        // handleTvEvent reports a match.
        boolean matched = Spark.handleTvEvent(spark, decode(""), msg);
        if (matched) {
            Spark.handler.sendEmptyMessage(71);
        }

        Spark.handler.sendEmptyMessage(201);
    }

    @Override
    public void onPrepared(String msg) {
        Log.i(decode(""), "" + msg);
        boolean auto = Spark.handleTvEvent(spark, decode(""), msg);
        // When handleTvEvent returns true, it queues message 81 carrying the sequential or random
        // data for the current play mode, then clears the ended flag.
        if (auto) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            if (AppInfo.playMode == Constants.PlayMode.SEQUENTIAL) {
                bundle.putString(decode(""), Spark.sequentialData);
            } else {
                bundle.putString(decode(""), Spark.randomData);
            }
            message.what = 81;
            message.setData(bundle);
            Spark.handler.sendMessage(message);

            spark.setPlaybackEnded(false);
        }
        if (spark.isLivePlayback()) {
            // Runs on the handler's thread. The index check skips the update when currentSource is
            // past the end of the channel's source list.
            Spark.handler.post(() -> {
                ChannelCache cache = ChannelCache.getInstance();
                if (cache.isReady() && cache.currentSource < cache.channel.getSources().size()) {
                    String subTitle = cache.channel.getSources().get(cache.currentSource).getSubTitle();
                    cache.titleMap.put(String.valueOf(cache.channel.getChid()), subTitle);
                }
            });
        }
    }

    @Override
    public void onStart(String msg) {
        Log.i(decode(""), "" + msg);
        Spark.handleTvEvent(spark, decode(""), msg);
        // In scaled mode the view is scaled to 0.9; otherwise the scale is reset.
        if (Spark.scaledMode) {
            spark.applyScale(0.9f);
        } else {
            spark.resetScale();
        }
    }

    @Override
    public void onStop(String msg) {
        Log.i(decode(""), "" + msg);
        Spark.handleTvEvent(spark, decode(""), msg);
    }

    @Override
    public void onQuit(String msg) {
        Log.i(decode(""), "" + msg);
    }
}
