// Stand-in for the P2P TV engine com.tvbus.engine, which no registry serves: the engine's Android service.
package com.tvbus.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TVService extends Service {
    @Override public void onCreate() { super.onCreate(); TVCore.getInstance().init(this); }
    @Override public void onDestroy() { TVCore.getInstance().quit(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
