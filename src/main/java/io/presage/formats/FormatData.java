package io.presage.formats;

import io.presage.ads.FormatDescriptor;
import io.presage.geometry.AdParam;

import java.util.List;

/**
 * An ad's format name with the ad's params, which are looked up by name.
 */
public class FormatData extends FormatDescriptor {

    public FormatData(String name, List<AdParam> params) {
        super(name, params);
    }

    /**
     * The first param with that name, or null.
     */
    public AdParam findParam(String name) {
        for (AdParam param : getParams()) {
            if (name.equals(param.getName())) {
                return param;
            }
        }
        return null;
    }

    public AdParam getParameter(String name) {
        return findParam(name);
    }

    /**
     * The value of the param with that name converted to the type, or null without that param.
     */
    public Object get(String name, Class<?> type) {
        AdParam param = findParam(name);
        return param == null ? null : param.getValue(type);
    }

    public Object getParam(String name, Class<?> type) {
        return get(name, type);
    }
}
