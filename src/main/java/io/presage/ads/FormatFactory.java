/*
 * Picks and builds an AdFormat class in two steps: the exact runtime class of a FormatDescriptor
 * selects a name table, and the descriptor's name selects a class in it. FormatData uses the table
 * with multi_webviews, launch_activity and execute, while HelperParams uses one with only
 * multi_webviews, so the same name yields a different class for each descriptor type. create
 * returns null for a null descriptor, an unregistered descriptor class or an unknown name. The
 * builder's reflective construction also returns null on failure.
 */
package io.presage.ads;

import io.presage.formats.ExecuteFormat;
import io.presage.formats.FormatData;
import io.presage.formats.HelperParams;
import io.presage.formats.LaunchActivityFormat;
import io.presage.formats.multiwebviews.MultiWebFormat;
import io.presage.formats.multiwebviews.MultiWebViewsFormat;
import io.presage.helper.Permissions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class FormatFactory {

    private static final Map<String, Class<? extends AdFormat>> formats = new HashMap<String, Class<? extends AdFormat>>() {{
        put("multi_webviews", MultiWebViewsFormat.class);
        put("launch_activity", LaunchActivityFormat.class);
        put("execute", ExecuteFormat.class);
    }};

    private static final Map<String, Class<? extends AdFormat>> multiWebViewFormats = new HashMap<String, Class<? extends AdFormat>>() {{
        put("multi_webviews", MultiWebFormat.class);
    }};

    /**
     * Keyed by exact class, so a subclass of FormatData or HelperParams finds no table.
     */
    private static final Map<Class<? extends FormatDescriptor>, Map<String, Class<? extends AdFormat>>>
            formatsByHelper = new HashMap<Class<? extends FormatDescriptor>, Map<String, Class<? extends AdFormat>>>() {{
        put(FormatData.class, formats);
        put(HelperParams.class, multiWebViewFormats);
    }};

    private static FormatFactory instance;

    private FormatFactory() {

    }

    public static FormatFactory getInstance() {
        if (instance == null) {
            instance = new FormatFactory();
        }

        return instance;
    }

    public FormatBuilder create(FormatDescriptor descriptor) {
        // A null descriptor is refused before getClass would be called on it.
        if (descriptor == null) {
            return null;
        }

        // Example: HelperParams named "multi_webviews" gives MultiWebFormat, whereas FormatData
        // with that name gives MultiWebViewsFormat.
        Map<String, Class<? extends AdFormat>> formatsForHelper = formatsByHelper.get(
            descriptor.getClass()
        );

        if (formatsForHelper == null) {
            return null;
        }

        if (!formatsForHelper.containsKey(descriptor.getName())) {
            return null;
        }

        return new FormatBuilder(formatsForHelper.get(descriptor.getName()));
    }


    public static class FormatBuilder {
        private Class<? extends AdFormat> formatClass;

        private FormatBuilder(Class<? extends AdFormat> formatClass) {
            this.formatClass = formatClass;
        }

        /**
         * The flags go to the format constructor unchanged as its last argument.
         */
        public AdFormat build(AdInstance instance, Permissions permissions, Ad ad, int flags) {
            try {
                // Format classes need a public constructor taking (AdInstance, Ad, Permissions,
                // int) in that order. build() takes permissions before the ad but passes them in
                // constructor order.
                Constructor<? extends AdFormat> constructor = formatClass
                    .getConstructor(
                        AdInstance.class,
                        Ad.class,
                        Permissions.class,
                        int.class
                    );

                return constructor.newInstance(instance, ad, permissions, flags);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // Reached only after one of the reflection failures above, each of which prints its
            // stack trace.
            return null;
        }
    }
}
