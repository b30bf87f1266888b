// Stand-in for the loading app's movie player screen, which VlcWatchdog watches; the title comes
// from the intent's "title" extra.
package com.ibopro.ultra.activities;

import android.os.Bundle;

public class MoviePlayerActivity extends PlayerScreen {

    public String movie_name;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        movie_name = getIntent().getStringExtra("title");
    }
}
