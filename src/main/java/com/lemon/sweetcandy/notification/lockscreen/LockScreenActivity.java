package com.lemon.sweetcandy.notification.lockscreen;

import android.app.Activity;
import android.os.Bundle;

import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.notification.card.CardCountTracker;
import com.lemon.sweetcandy.ui.HealthMakeSlideView;

/**
 * The lock screen: shows the panel and drives the card tracker through its own lifecycle.
 */
public class LockScreenActivity extends Activity {

    private HealthMakeSlideView panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the panel, whose card list takes the tracker, and the cards take its context.
        MakingManager.getInstance(this);
        setContentView(R.layout.lock_screen_activity);
        panel = (HealthMakeSlideView) findViewById(R.id.lock_screen_panel);
        CardCountTracker.getInstance().attachActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CardCountTracker.getInstance().onStart();
        panel.startShowing();
    }

    @Override
    protected void onStop() {
        panel.stopShowing();
        CardCountTracker.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        panel.release();
        CardCountTracker.getInstance().onDetach();
        super.onDestroy();
    }
}
