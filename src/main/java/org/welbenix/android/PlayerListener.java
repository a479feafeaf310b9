/*
 * Listens to ExoPlayer events for one Spark instance, logs them, and drives Spark's shared
 * playback state: playState, checkTime, player and subtitles. When the stream ends while playing,
 * buffering or retrying, it stops and resets the player and tries switching source before
 * restarting playback. On an error it calls retry and moves checkTime ahead, unless Spark is
 * already retrying; in that case it shows a shortened error toast instead. On a track change it
 * merges embedded subtitle languages into Spark's subtitle list.
 */
package org.welbenix.android;

import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.welbenix.android.beans.ChannelBean;
import strings.StringDecoder;

public class PlayerListener implements Player.EventListener {
    public final Spark spark;

    public PlayerListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + isPlaying);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + playWhenReady + StringDecoder.decode("") + playbackState);

        if (playbackState == Player.STATE_ENDED) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
            // checkTime is stamped on every ENDED event. The paused branch below only stamps it
            // again and does not restart anything.
            spark.checkTime = System.currentTimeMillis();
            if (spark.isPaused()) {

                spark.checkTime = System.currentTimeMillis();
            } else if (spark.playState == Constants.PlayState.PLAYING || spark.playState == Constants.PlayState.BUFFERING || spark.playState == Constants.PlayState.RETRYING) {
                Log.i(StringDecoder.decode(""), StringDecoder.decode("") + spark.playState);
                spark.showLoading(true);
                // stop(true) resets the player and drops its media, so refreshState below sees the
                // stopped player before a source switch or restart.
                spark.player.stop(true);
                spark.refreshState();
                // A true result means switchSource took over playback, so the restart below is
                // skipped.
                if (Spark.switchSource(spark, spark.currentSource)) {
                    return;
                }
                spark.restartPlayback(true);
            }
        }
        // This also runs after the ENDED branch when switchSource returned false, so state can be
        // refreshed twice in one callback.
        if (spark.playState == Constants.PlayState.PLAYING || spark.playState == Constants.PlayState.BUFFERING || spark.playState == Constants.PlayState.RETRYING) {
            spark.refreshState();
        }
        if (playWhenReady) {
            // Any callback with playWhenReady set schedules the overlay to hide after 5000 ms.
            spark.hideOverlayDelayed(5000);
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        Log.i(StringDecoder.decode(""), "" + reason);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.i(StringDecoder.decode(""), "" + repeatMode);
    }

    @Override
    public void onSeekProcessed() {
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + error);
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + Arrays.toString(error.getStackTrace()));

        Spark.PlayRecord record = spark.playRecord;
        // A missing playRecord is logged as time 0.
        long time = record != null ? record.time : 0L;
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + time);

        String errorMessage = error.toString();
        // While already retrying, no further retry is started; the user only sees a toast.
        // Example: "X: Source: io fail" has the short tail " io fail" (under 20 characters), so
        // the text from the second-last colon is kept, giving "Source: io fail".
        if (spark.playState == Constants.PlayState.RETRYING) {
            // Keep only the tail of the error text for the toast
            int lastColonIndex = errorMessage.lastIndexOf(':');
            if (lastColonIndex != -1) {
                String lastPart = errorMessage.substring(lastColonIndex + 1);
                if (lastPart.length() < 20) {
                    int secondLastColonIndex = errorMessage.substring(0, lastColonIndex).lastIndexOf(':');
                    if (secondLastColonIndex != -1) {
                        // Only this branch trims. The tail taken in the other branches keeps the
                        // space that follows its colon.
                        errorMessage = errorMessage.substring(secondLastColonIndex + 1).trim();
                    } else {
                        errorMessage = lastPart;
                    }
                } else {
                    errorMessage = lastPart;
                }
            }

            // Long text keeps only its last 20 characters; a 35-character message keeps characters
            // 15 to 34.
            if (errorMessage.length() > 20) {
                errorMessage = errorMessage.substring(errorMessage.length() - 20);
            }
            Spark.showToast(StringDecoder.decode("") + errorMessage, Toast.LENGTH_SHORT);
            return;
        }
        // Outside RETRYING the player retries at once, and checkTime is set 4000 ms past now
        // rather than to now as in the ENDED branch.
        spark.player.retry();
        spark.checkTime = System.currentTimeMillis() + 4000;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Log.i(StringDecoder.decode(""), "" + reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray trackSelections) {
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + trackSelections.length + "" + tracks.length);

        // Keyed by language, so several matching tracks in one language collapse into a single
        // entry.
        HashMap<String, Boolean> subtitleMap = new HashMap<>();
        for (int i = 0; i < tracks.length; i++) {
            // Only the first format of each track group is inspected. ExoPlayer track groups
            // always hold at least one format, so index 0 exists.
            String mimeType = tracks.get(i).getFormat(0).sampleMimeType;
            String language = tracks.get(i).getFormat(0).language;
            String id = tracks.get(i).getFormat(0).id;
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + i + StringDecoder.decode("") + mimeType + StringDecoder.decode("") + language + StringDecoder.decode("") + id);
            // Tracks missing an id, a language or a MIME type are skipped.
            if (id!=null&&language!=null&&mimeType!=null){
                if (mimeType.contains(StringDecoder.decode(""))) {
                    subtitleMap.put(language,true);
                }
            }
        }
        // The list changes only when two or more languages match; a single embedded language adds
        // nothing.
        if (subtitleMap.size() > 1) {
            for (String language : subtitleMap.keySet()) {
                // The list is created on first use.
                if (spark.subtitles == null) {
                    spark.subtitles = new ArrayList<>();
                }
                boolean exist = false;
                // A language counts as present only if an entry has both the same decoded type and
                // the same code. Repeated track changes therefore do not add duplicates.
                for (ChannelBean.SourcesBean.SubtitlesBean subtitlesBean : spark.subtitles) {
                    if (subtitlesBean.getType().equals(StringDecoder.decode("")) && subtitlesBean.getCode().equals(language)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    Log.i(StringDecoder.decode(""), StringDecoder.decode("") + language);
                    ChannelBean.SourcesBean.SubtitlesBean internal = new ChannelBean.SourcesBean.SubtitlesBean();
                    internal.setCode(language);
                    // New entries get the same decoded type that the check above compares against,
                    // and an empty URL.
                    internal.setType(StringDecoder.decode(""));
                    internal.setUrl("");
                    spark.subtitles.add(internal);
                }
            }
            // Spark's subtitle state is refreshed before the adapter is told to redraw.
            spark.refreshSubtitles();
            spark.subtitleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters params) {

    }
}
