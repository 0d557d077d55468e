/*
 * Hosts a loaded ad inside an activity: onCreate looks up the ad by the id in the intent extras,
 * registers this page as the listener on the ad's format, and gets a helper whose view becomes the
 * content view. A missing id, ad or helper finishes the activity at once. On resume, the helper's
 * state decides whether a cancel or close event is tracked and the activity ends. Pause and stop
 * only tell the helper whether the activity is finishing.
 */
package io.presage.activities.handlers;

import android.os.Bundle;

import io.presage.activities.PresageActivity;
import io.presage.activities.helpers.ActivityHelper;
import io.presage.activities.helpers.ActivityHelperFactory;
import io.presage.activities.helpers.ActivityListener;
import io.presage.ads.AdContainer;
import io.presage.ads.AdLoader;
import io.presage.formats.AdListener;

public class AdvertActivity extends PresageActivity.BasePage implements ActivityListener {
    /**
     * Null until onCreate succeeds, so every lifecycle method checks it first.
     */
    private ActivityHelper controller;
    private AdContainer ad;

    public void finish() {
        this.activity.finish();
    }

    @Override
    public void onStop() {
        if (this.controller != null) {
            this.controller.onActivityFinishing(this.activity.isFinishing());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String advertId = null;
        Bundle extras = this.activity.getIntent().getExtras();
        if (extras != null) {
            advertId = extras.getString("io.presage.extras.ADVERT_ID");
        }

        if (advertId == null) {
            this.activity.finish();
            return;
        }

        // Set before the helper is created, so a non-null helper means the ad was found.
        this.ad = AdLoader.getInstance(this.activity).getAd(advertId);

        if (this.ad == null) {
            this.activity.finish();
            return;
        }

        ((AdListener) this.ad.getFormat()).setListener(this);
        this.controller = ActivityHelperFactory.getInstance().createHelper((PresageActivity) this.activity, this, this.ad);
        if (this.controller == null) {
            this.activity.finish();
            return;
        }
        this.controller.start();
        this.activity.setContentView(this.controller.getView(), this.controller.getLayoutParams());
    }

    @Override
    public void onResume() {
        if (this.controller != null) {
            this.controller.resume();
            // A canceled ad tracks "cancel" and drops the ad reference, a closed one tracks
            // "close" and keeps it, and both finish the activity.
            switch (this.controller.getState()) {
                case STATE_CANCELED:
                    this.ad.trackEvent("cancel");
                    this.ad = null;
                    this.activity.finish();
                    break;
                case STATE_CLOSED:
                    this.ad.trackEvent("close");
                    this.activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        if (this.controller != null) {
            this.controller.onActivityFinishing(this.activity.isFinishing());
        }
    }
}
