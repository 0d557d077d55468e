/*
 * Builds AdInstance objects by format name: create maps "format" or "icon" to a registered class
 * and returns a builder, or null for any other name. The builder ORs flags together, then build
 * reflects on a public constructor taking context, config, permissions, ad, descriptor and flags.
 * If that fails, it prints the stack trace and returns null. getFormatName reads the same table in
 * reverse, and the single factory instance is created on first use.
 */
package io.presage.ads;

import android.content.Context;

import io.presage.ads.format.FormatAdController;
import io.presage.ads.format.IconAdController;
import io.presage.config.ChoiBounge;
import io.presage.helper.Permissions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class AdFactory {
    private static AdFactory instance;

    private static final Map<String, Class<? extends AdInstance>> adClasses = new HashMap<String, Class<? extends AdInstance>>() {{
        put("format", FormatAdController.class);
        put("icon", IconAdController.class);
    }};

    private AdFactory() {

    }

    public static AdFactory getInstance() {
        if (instance == null) {
            instance = new AdFactory();
        }
        return instance;
    }

    public AdBuilder create(String format) {
        if (!adClasses.containsKey(format)) {
            return null;
        }
        return new AdBuilder(adClasses.get(format));
    }

    /**
     * Returns the key under which the class of the given ad is registered.
     */
    public String getFormatName(AdInstance adInstance) {
        String formatName = null;
        // Matches the exact runtime class, so an IconAdController gives "icon" while a subclass of
        // a registered class gives null.
        for (String key : adClasses.keySet()) {
            if (adInstance.getClass().equals(adClasses.get(key))) {
                formatName = key;
                break;
            }

        }

        return formatName;
    }

    public static class AdBuilder {
        private Class<? extends AdInstance> adClass;
        private int flags;

        private AdBuilder(Class<? extends AdInstance> adClass) {
            this.adClass = adClass;
        }

        public AdBuilder addFlags(int flag) {
            // Flags add up bit by bit: addFlags(16) then addFlags(1) gives 17, and repeating a
            // flag changes nothing.
            this.flags |= flag;
            return this;
        }

        public AdInstance build(Context context,
                                ChoiBounge config,
                                Permissions permissions,
                                Ad ad,
                                FormatDescriptor descriptor) {
            try {
                // getConstructor finds only a public constructor with exactly these parameter
                // types, int.class meaning the primitive int; otherwise NoSuchMethodException is
                // caught below.
                Constructor<? extends AdInstance> constructor =
                        adClass.getConstructor(Context.class,
                                               ChoiBounge.class,
                                               Permissions.class,
                                               Ad.class,
                                               FormatDescriptor.class,
                                               int.class);
                return constructor.newInstance(
                        context,
                        config,
                        permissions,
                        ad,
                        descriptor,
                        flags);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Wraps any exception thrown inside the ad's own constructor.
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
