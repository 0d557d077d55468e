package io.presage.ads;

import io.presage.geometry.AdParam;

import java.util.List;

/**
 * What an ad is shown with: a format or helper name, and the ad's params.
 */
public abstract class FormatDescriptor {

    private final String name;
    private final List<AdParam> params;

    protected FormatDescriptor(String name, List<AdParam> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<AdParam> getParams() {
        return params;
    }
}
