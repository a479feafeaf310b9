package org.welbenix.android;

import com.tencent.mars.xlog.Log;

import io.binstream.libtvcar.Listener;

import logging.LogConfig;
import strings.StringDecoder;

public class TvCarEventListener implements Listener {
    @Override
    public void onInited(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.InitedEvent(s));
    }

    @Override
    public void onStart(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.StartEvent(s));
    }

    @Override
    public void onStop(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.StopEvent(s));
    }

    @Override
    public void onPrepared(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.PreparedEvent(s));
    }

    @Override
    public void onQuit(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.QuitEvent(s));
    }

    @Override
    public void onInfo(String s) {
        boolean debug = LogConfig.debug;
        Log.i(StringDecoder.decode(""), "" + s);
        d7.c_2.c().f(new Events.InfoEvent(s));
    }
}
