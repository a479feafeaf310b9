// Stand-in for the P2P TV engine com.tvbus.engine, which no registry serves: the engine's event listener.
package com.tvbus.engine;

public interface TVListener {
    void onInited(String msg);
    void onInfo(String msg);
    void onPrepared(String msg);
    void onStart(String msg);
    void onStop(String msg);
    void onQuit(String msg);
}
