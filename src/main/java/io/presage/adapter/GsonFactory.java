package io.presage.adapter;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import io.presage.ads.Ad;
import io.presage.helper.Permissions;

import java.lang.reflect.Type;

/**
 * The Gson that reads ads and their params: JSON keys in snake case (campaign_id, background_color),
 * and each Ad it builds bound to the given context, which sends the ad's events.
 */
public class GsonFactory {

    public static Gson createGson(final Context context, Permissions permissions) {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Ad.class, new InstanceCreator<Ad>() {
                    @Override
                    public Ad createInstance(Type type) {
                        return new Ad(context);
                    }
                })
                .create();
    }
}
