/*
 * Bridges the libtvcar Listener callbacks onto the default EventBus. Each callback logs its raw
 * string, then wraps it in the matching Events class and posts it. The JSON is parsed inside the
 * event constructor on the calling thread before posting, so subscribers receive an already-parsed
 * status and data.
 */
package org.welbenix.android;

import com.tencent.mars.xlog.Log;

import io.binstream.libtvcar.Listener;
import org.greenrobot.eventbus.EventBus;

import strings.StringDecoder;

public class TvCarEventListener implements Listener {
    @Override
    public void onInited(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        EventBus.getDefault().post(new Events.InitedEvent(s));
    }

    @Override
    public void onStart(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        EventBus.getDefault().post(new Events.StartEvent(s));
    }

    @Override
    public void onStop(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        EventBus.getDefault().post(new Events.StopEvent(s));
    }

    @Override
    public void onPrepared(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        EventBus.getDefault().post(new Events.PreparedEvent(s));
    }

    @Override
    public void onQuit(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        EventBus.getDefault().post(new Events.QuitEvent(s));
    }

    @Override
    public void onInfo(String s) {
        Log.i(StringDecoder.decode(""), "" + s);
        // InfoEvent reports status 0 even for unparseable input, so subscribers cannot tell that
        // case apart from SUCCESS by status alone.
        EventBus.getDefault().post(new Events.InfoEvent(s));
    }
}
