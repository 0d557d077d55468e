package io.presage.ads;

import android.content.Context;
import android.content.Intent;

import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;

/**
 * An ad being shown: it builds the ad's format from its descriptor, shows and hides it, and tells
 * the app through the broadcasts io.presage.ad.SHOW and io.presage.ad.HIDE (extra "id", the ad's
 * id) when its format has shown or hidden. It owns its Ad, which hides it when it closes.
 */
public abstract class AdInstance implements Ad.Owner {

    protected final Context context;
    protected final ChoiBounge config;
    protected final Permissions permissions;
    protected final Ad ad;
    protected final FormatDescriptor descriptor;
    protected final int flags;
    private AdFormat adFormat;
    private boolean showing;

    public AdInstance(Context context, ChoiBounge config, Permissions permissions, Ad ad,
                      FormatDescriptor descriptor, int flags) {
        this.context = context;
        this.config = config;
        this.permissions = permissions;
        this.ad = ad;
        this.descriptor = descriptor;
        this.flags = flags;
        ad.setOwner(this);
    }

    /**
     * The key AdFactory registers this class under.
     */
    public abstract String getFormat();

    @Override
    public Context getContext() {
        return context;
    }

    public boolean isShowing() {
        return showing;
    }

    public void render() {
        show();
    }

    /**
     * Shows the ad in the format its descriptor names; with no such format the ad hides at once.
     */
    public void show() {
        FormatFactory.FormatBuilder builder = FormatFactory.getInstance().create(descriptor);
        adFormat = builder == null ? null : builder.build(this, permissions, ad, flags);
        if (adFormat == null) {
            hide();
            return;
        }
        adFormat.show();
    }

    @Override
    public void hide() {
        if (adFormat != null) {
            adFormat.hide();
        } else {
            notifyHidden();
        }
    }

    /**
     * Called once the ad has shown.
     */
    public void onShown() {
    }

    void notifyShown() {
        showing = true;
        onShown();
        broadcast("io.presage.ad.SHOW");
    }

    void notifyHidden() {
        showing = false;
        broadcast("io.presage.ad.HIDE");
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra("id", ad.getId()).setPackage(context.getPackageName()));
    }
}
