// Stand-in for the TVCar engine's callback interface io.binstream.libtvcar.Listener, which no registry serves.
package io.binstream.libtvcar;

public interface Listener {
    void onInited(String s);
    void onStart(String s);
    void onStop(String s);
    void onPrepared(String s);
    void onQuit(String s);
    void onInfo(String s);
}
