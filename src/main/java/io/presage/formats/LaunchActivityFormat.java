package io.presage.formats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.presage.activities.PresageActivity;
import io.presage.activities.handlers.LaunchActivity;
import io.presage.activities.helpers.ActivityListener;
import io.presage.adapter.GsonFactory;
import io.presage.ads.Ad;
import io.presage.ads.AdContainer;
import io.presage.ads.AdFactory;
import io.presage.ads.AdInstance;
import io.presage.ads.BaseAdFormat;
import io.presage.helper.Permissions;
import io.presage.jsonutil.JsonList;

/**
 * Shows the ad on a page of PresageActivity. An AdInstance's ad goes to the launch page with the
 * instance's controller key and flags, and the instance the page builds tells when it shows. An
 * AdContainer's ad goes to the advert page by its advert id; that page makes itself this format's
 * listener, and hiding or closing the format finishes it.
 */
public class LaunchActivityFormat extends BaseAdFormat implements Format, AdListener {

    private final int flags;
    private AdContainer adContainer;
    private ActivityListener listener;

    public LaunchActivityFormat(AdInstance container, Ad ad, Permissions permissions, int flags) {
        super(container, ad, permissions, flags);
        this.flags = flags;
    }

    public LaunchActivityFormat(Context context, String defaultFormatPath, String format, AdContainer adContainer, JsonList content) {
        super(null, null, null, 0);
        this.context = context;
        this.flags = 0;
        this.adContainer = adContainer;
    }

    @Override
    public void show() {
        Intent intent = new Intent(context, PresageActivity.class);
        if (adContainer != null) {
            intent.putExtra(PresageActivity.EXTRA_PAGE, "io.presage.activities.handlers.AdvertActivity")
                    .putExtra("io.presage.extras.ADVERT_ID", adContainer.getAdvertId());
        } else {
            intent.putExtra(PresageActivity.EXTRA_PAGE, LaunchActivity.class.getName())
                    .putExtra("ad", GsonFactory.createGson(context, permissions).toJson(ad))
                    .putExtra("controller", AdFactory.getInstance().getFormatName(container))
                    .putExtra("flags", flags);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void hide() {
        if (listener != null) {
            ((PresageActivity.BasePage) listener).finish();
            listener = null;
        }
    }

    @Override
    public void close() {
        hide();
    }

    @Override
    public void setListener(ActivityListener listener) {
        this.listener = listener;
    }
}
