package io.presage.formats;

import io.presage.ads.FormatDescriptor;
import io.presage.geometry.AdParam;

import java.util.List;

/**
 * The helper an ad's page is shown with (its "helper" param), with the ad's params.
 */
public class HelperParams extends FormatDescriptor {

    public HelperParams(String helperName, List<AdParam> params) {
        super(helperName, params);
    }
}
