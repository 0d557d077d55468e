/*
 * Turns string parameter maps into widget settings. parseParamsJson fills a map from a JSON object
 * string. applyConfig reads the known keys from the map, applies them to the widget and removes
 * them, so the remainder can be passed on as extra parameters. Both mediation adapters call
 * applyConfig before setExtraParameters for that reason.
 */
package com.cyratra.android.utils;

import com.cyratra.android.TaboolaWidget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetHelper
{
    private static final String PUBLISHER = "publisher";
    private static final String MODE = "mode";
    private static final String PLACEMENT = "placement";
    private static final String PAGE_TYPE = "page_type";
    private static final String TARGET_TYPE = "target_type";
    private static final String URL = "url";
    private static final String SCROLL_ENABLED = "scroll_enabled";
    private static final String AUTO_RESIZE_HEIGHT = "auto_resize_height";
    private static final String ITEM_CLICK_ENABLED = "item_click_enabled";

    public static void applyConfig(TaboolaWidget taboolaWidget, Map<String, String> taboolaParameters)
    {
        // These core settings are always applied; a missing key passes null to its setter.
        taboolaWidget.setPublisher(taboolaParameters.get(PUBLISHER))
                .setMode(taboolaParameters.get(MODE))
                .setPlacement(taboolaParameters.get(PLACEMENT))
                .setPageType(taboolaParameters.get(PAGE_TYPE))
                .setTargetType(taboolaParameters.get(TARGET_TYPE))
                .setPageUrl(taboolaParameters.get(URL));

        String scrollEnabled = taboolaParameters.get(SCROLL_ENABLED);
        String autoResizeHeight = taboolaParameters.get(AUTO_RESIZE_HEIGHT);
        String itemClickEnabled = taboolaParameters.get(ITEM_CLICK_ENABLED);

        // The flags are set only when present; Boolean.parseBoolean treats only "true", in any
        // case, as true, so "TRUE" enables and "yes" or "1" disables.
        if (scrollEnabled != null)
        {
            taboolaWidget.setScrollEnabled(Boolean.parseBoolean(scrollEnabled));
        }

        if (autoResizeHeight != null)
        {
            taboolaWidget.setAutoResizeHeight(Boolean.parseBoolean(autoResizeHeight));
        }

        if (itemClickEnabled != null)
        {
            taboolaWidget.setItemClickEnabled(Boolean.parseBoolean(itemClickEnabled));
        }


        // Removal changes the caller's map, so it must be a mutable Map.
        taboolaParameters.remove(PUBLISHER);
        taboolaParameters.remove(MODE);
        taboolaParameters.remove(PLACEMENT);
        taboolaParameters.remove(PAGE_TYPE);
        taboolaParameters.remove(TARGET_TYPE);
        taboolaParameters.remove(URL);
        taboolaParameters.remove(SCROLL_ENABLED);
        taboolaParameters.remove(AUTO_RESIZE_HEIGHT);
        taboolaParameters.remove(ITEM_CLICK_ENABLED);
    }

    /**
     * Adds each top-level JSON entry as a string and overwrites existing keys, so a number 3 is
     * stored as "3". Input that does not parse as a JSON object is only logged and adds nothing.
     */
    public static void parseParamsJson(String jsonParameters, HashMap<String, String> taboolaParameters)
    {
        try
        {
            JSONObject json = new JSONObject(jsonParameters);
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String value = json.getString(key);
                taboolaParameters.put(key, value);
            }
        }
        catch (JSONException e)
        {
            TaboolaLogger.error("ContentValues", "invalid JSON passed in the \"serverParameter\"");
        }
    }

}
