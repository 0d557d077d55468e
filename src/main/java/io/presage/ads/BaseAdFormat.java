package io.presage.ads;

import android.content.Context;

import io.presage.helper.Permissions;

/**
 * The base of the formats an AdInstance builds: its ad, permissions and context, and the calls
 * that tell the instance the ad has shown or hidden. A format made without an instance has no
 * context from it.
 */
public abstract class BaseAdFormat extends AdFormat {

    protected Ad ad;
    protected AdInstance container;
    protected Permissions permissions;
    protected Context context;

    public BaseAdFormat(AdInstance container, Ad ad, Permissions permissions, int flags) {
        this.container = container;
        this.ad = ad;
        this.permissions = permissions;
        this.context = container == null ? null : container.getContext();
    }

    protected void notifyShown() {
        container.notifyShown();
    }

    protected void notifyHidden() {
        container.notifyHidden();
    }
}
