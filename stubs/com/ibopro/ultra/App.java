// Stand-in for the loading app's Application (that app is not here): it registers the add-on's
// watchdog, as the app does.
package com.ibopro.ultra;

import android.app.Application;

import com.renvavo.niceibo.player.VlcWatchdog;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VlcWatchdog.register(this);
    }
}
