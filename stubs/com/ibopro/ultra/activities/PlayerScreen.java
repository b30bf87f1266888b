// Stand-in for what the loading app's player screens share: the stream's url from the intent's
// "url" extra, and the player, created in onCreate.
package com.ibopro.ultra.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ibopro.ultra.StandInPlayer;

public class PlayerScreen extends Activity {

    public String cont_url;
    public StandInPlayer player;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        cont_url = getIntent().getStringExtra("url");
        player = new StandInPlayer();
    }
}
