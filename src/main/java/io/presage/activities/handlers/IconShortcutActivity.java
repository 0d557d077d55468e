/*
 * Shows an icon ad described by the "ad" intent extra. The string is parsed into an Ad, built
 * through the "icon" entry of AdFactory with flag 16 and the application context, and shown. The
 * activity then finishes after either branch.
 */
package io.presage.activities.handlers;

import android.os.Bundle;

import io.presage.activities.PresageActivity;
import io.presage.ads.Ad;
import io.presage.ads.AdFactory;
import io.presage.ads.AdInstance;
import io.presage.cache.Logger;

public class IconShortcutActivity extends PresageActivity.BasePage {

    private AdInstance ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An ad that is already built returns without finishing.
        if (this.ad != null) {
            return;
        }

        Bundle parameters = this.activity.getIntent().getExtras();

        if (!parameters.containsKey("ad")) {
            Logger.error(
                "AddShortcutActionHandle",
                "Unable to display an ad. The ad is not provided in the extras in the tag 'ad'."
            );
        } else {
            Ad ad = Ad.parse(parameters.getString("ad"));
            this.ad = AdFactory.getInstance().create("icon").addFlags(16).build(this.activity.getApplicationContext(), client, this.permissions, ad, ad.getFormatData());
            this.ad.show();
        }
        this.activity.finish();
    }


}
