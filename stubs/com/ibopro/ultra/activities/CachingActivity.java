// Stand-in for the loading app's caching screen: it shows the caching views and starts the
// add-on's indicator. The app's loader, which stores the models and calls
// CachingProgress.finish, is played by the caller.
package com.ibopro.ultra.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ibopro.ultra.R;
import com.renvavo.niceibo.ui.CachingProgress;

public class CachingActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_caching);
        CachingProgress.start(this);
    }
}
