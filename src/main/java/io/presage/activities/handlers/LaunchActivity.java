/*
 * Launches an ad whose format data names a helper: the "ad" extra is parsed, and the "helper"
 * value and format params become HelperParams. An ad of the type named by the "controller" extra,
 * with the "flags" extra, is then built and shown while the activity stays open. A missing ad
 * extra or helper name logs an error and finishes the activity. Pausing hides a showing ad, and
 * resuming hides it only if the activity is finishing.
 */
package io.presage.activities.handlers;

import android.os.Bundle;

import io.presage.activities.PresageActivity;
import io.presage.ads.Ad;
import io.presage.ads.AdFactory;
import io.presage.ads.AdInstance;
import io.presage.cache.Logger;
import io.presage.formats.FormatData;
import io.presage.formats.HelperParams;

public class LaunchActivity extends PresageActivity.BasePage {
    private AdInstance ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.activity.getIntent().getExtras();

        if (!extras.containsKey("ad")) {
            Logger.error(
                "LaunchActivityFormatHan",
                "Unable to display an ad. The ad is not provided in the extras in the tag 'ad'."
            );
        } else {
            Ad ad = Ad.parse(extras.getString("ad"));
            FormatData format = ad.getFormatData();
            String helperName = (String) format.get("helper", String.class);
            if (helperName != null) {
                HelperParams helperParams = new HelperParams(helperName, format.getParams());
                // HelperParams takes the place of the raw format data as the descriptor, and the
                // activity itself, not the application context, is passed.
                this.ad = AdFactory.getInstance().create(extras.getString("controller")).addFlags(extras.getInt("flags")).build(this.activity, client, permissions, ad, helperParams);
                this.ad.show();
                // Returning skips the finish below, keeping the activity open behind the ad.
                return;
            } else {
                Logger.error(
                    "LaunchActivityFormatHan",
                    "Unable to display an ad. The helper name is not provided in the viewer in the tag 'params/helper'."
                );
            }
        }
        this.activity.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Bundle args = savedInstanceState == null ? new Bundle() : savedInstanceState;
        args.putBoolean("isResumed", true);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.activity.isFinishing() && this.ad != null && this.ad.isShowing()) {
            this.ad.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.ad != null && this.ad.isShowing()) {
            this.ad.hide();
        }
    }

}
