/*
 * Extends the base ad controller so that each time an ad is shown, a refresh message is queued on
 * the controller's handler after the configured delay, except for ads whose ad_type parameter is
 * video or eula.
 */
package io.presage.ads.format;

import android.content.Context;

import io.presage.ads.Ad;
import io.presage.ads.FormatDescriptor;
import io.presage.config.ChangKoehan;
import io.presage.config.ChoiBounge;
import io.presage.geometry.AdParam;
import io.presage.helper.Permissions;

public class FormatAdController extends AdController {

    public FormatAdController(Context context, ChoiBounge config, Permissions permissions, Ad ad,
                              FormatDescriptor descriptor, int flags) {
        super(context, config, permissions, ad, descriptor, flags);
    }

    @Override
    public void onShown() {
        super.onShown();
        // If the ad has no ad_type parameter, the ad is treated as refreshable.
        AdParam adType = ad.getParameters().getParameter("ad_type");
        // Video and EULA ads are not refreshed automatically.
        if (adType == null
                || (!"video".equals(adType.getValue()) && !"eula".equals(adType.getValue()))) {
            // The hasMessages(0) check keeps repeated onShown calls from queuing more than one
            // pending refresh.
            if (handler != null && !handler.hasMessages(0)) {
                // The long cast truncates the float delay, so 3.7 becomes 3, and
                // sendEmptyMessageDelayed reads that number as milliseconds.
                handler.sendEmptyMessageDelayed(0, (long) ChangKoehan.getInstance().getRefreshDelay());
            }
        }
    }

    @Override
    public String getFormat() {
        return "format";
    }

}
