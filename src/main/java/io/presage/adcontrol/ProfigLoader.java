package io.presage.adcontrol;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import io.presage.adcontrol.model.ConfigData;
import io.presage.cache.PresageSyncHelper;
import io.presage.helper.ConfigHelper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config's key block is a list of ConfigData, one per api key. Each app exposing the pivot
 * service gets the one of its own api key, and the whole config as its raw profig.
 */
public class ProfigLoader extends ConfigHandler {

    private final ConfigHelper helper;

    public ProfigLoader(String key, ConfigHelper helper) {
        super(key);
        this.helper = helper;
    }

    @Override
    public void handle(JSONObject config) {
        JSONArray block = config.optJSONArray(getKey());
        if (block == null) {
            return;
        }
        ConfigData[] configDatas = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(block.toString(), ConfigData[].class);
        PresageSyncHelper.updateCacheProfile(helper.getContext(), Arrays.asList(configDatas), config.toString());
    }
}
