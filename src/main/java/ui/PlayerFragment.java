/*
 * Plays the activity's last play record into this fragment's own SurfaceView, and stops playback
 * only if it started it. play stops any playback or buffering first, points spark.player at the
 * surface, and posts message 250 with the record's url and time.
 */
package ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.welbenix.android.Constants;
import org.welbenix.android.Spark;

/** The player tab: plays the last record again, into its own surface. */
public class PlayerFragment extends BaseFragment {
    public SurfaceView surface;
    /**
     * Set by play and cleared by stop, so stop leaves playback started elsewhere alone.
     */
    boolean playing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new SurfaceView(getActivity());
        surface.setFocusable(true);
        return surface;
    }

    /** Resumes the last played address where it stopped (250). */
    public void play() {
        Spark spark = (Spark) getActivity();
        Spark.PlayRecord record = spark.playRecord;
        if (record == null) {
            return;
        }
        if (spark.playState == Constants.PlayState.PLAYING || spark.playState == Constants.PlayState.BUFFERING) {
            // goes on from where it is
            spark.stopPlayer();
        }
        playing = true;
        surface.requestFocus();
        spark.player.setVideoSurface(surface.getHolder().getSurface());
        // The record's time goes in arg2 as an int; arg1 is 0.
        Message message = Spark.handler.obtainMessage(250, 0, (int) record.time);
        message.getData().putString("", record.url);
        message.sendToTarget();
    }

    public void stop() {
        if (playing) {
            playing = false;
            ((Spark) getActivity()).stopPlayer();
        }
    }
}
