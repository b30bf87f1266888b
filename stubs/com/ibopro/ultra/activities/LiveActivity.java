// Stand-in for the loading app's live screen, which VlcWatchdog only measures; the title comes
// from the intent's "title" extra.
package com.ibopro.ultra.activities;

import android.os.Bundle;

public class LiveActivity extends PlayerScreen {

    public String name;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        name = getIntent().getStringExtra("title");
    }
}
