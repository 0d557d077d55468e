/*
 * Keeps shared state in step across every installed app that declares a service for the action
 * "io.presage.PresageService.PIVOT". Each such app carries a PresageProvider, and this class
 * reaches it through a common path: queryServices lists the apps, getPackageInfo with
 * GET_PROVIDERS loads each app's providers, findPresageProvider picks the matching one, and
 * PresageProvider.buildUri with a UriType and that provider's authority addresses a table for
 * SafeContentResolver to query, update or delete. findBestPresageService ranks the apps by sdk
 * build and data opt-in, and findRunningServiceInfo relies on that ranking to keep a single
 * running service. syncApiKey merges api keys from all providers and writes them back, while
 * updateCacheProfile, saveAaid and clearCache push values to, or remove them from, every provider.
 * Failures for one app are caught and logged inside each loop, so the remaining apps are still
 * processed.
 */
package io.presage.cache;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.presage.adcontrol.model.ConfigData;
import io.presage.provider.PresageProvider;
import io.presage.provider.PresageProvider.UriType;
import io.presage.provider.SafeContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state: every member is static, and TAG, the simple class name, is only used to
 * tag log output.
 */
public class PresageSyncHelper {
    public static final String TAG = PresageSyncHelper.class.getSimpleName();

    /**
     * Scans the providers declared by the package and returns the first one whose class name
     * equals PresageProvider's canonical name, or null when none matches or the providers array is
     * null. The array is only filled when the PackageInfo was loaded with GET_PROVIDERS, which
     * every caller here requests. Callers read providerInfo.authority straight away, so a null
     * result surfaces as an exception caught by the caller's per-app catch block.
     */
    public static ProviderInfo findPresageProvider(PackageInfo packageInfo) {
        if (packageInfo.providers != null) {
            for (ProviderInfo providerInfo : packageInfo.providers) {
                if (providerInfo.name.equals(PresageProvider.class
                        .getCanonicalName())) {
                    return providerInfo;
                }
            }
        }
        return null;
    }

    // Picks the service of the app with the highest sdk build, preferring apps with data opt-in.
    public static ServiceInfo findBestPresageService(Context context) {
        if (context == null) {
            return null;
        }
        if (context.getContentResolver() == null) {
            return null;
        }
        List<ResolveInfo> resolveInfos = queryServices(context,
                "io.presage.PresageService.PIVOT");

        if (resolveInfos == null) {
            return null;
        }
        // sdks groups only opted-in apps by build number, while hadSdks groups every app that
        // passed the build and key checks and serves as the fallback when no app is opted in.
        Map<Integer, List<ServiceInfo>> sdks = new HashMap<Integer, List<ServiceInfo>>();
        Map<Integer, List<ServiceInfo>> hadSdks = new HashMap<Integer, List<ServiceInfo>>();

        SafeContentResolver contentResolver = new SafeContentResolver(
                context.getContentResolver());
        for (ResolveInfo resolveInfo : resolveInfos) {
            Cursor cursor = null;
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_PROVIDERS);

                ProviderInfo providerInfo = findPresageProvider(packageInfo);

                // The value -1 marks that no build could be read, either because no cursor came
                // back or because the cursor held no rows.
                int sdkBuild = -1;
                // When the first query yields a null cursor, the same SDK_BUILD uri is queried
                // once more before giving up.
                cursor = contentResolver.query(
                        PresageProvider.buildUri(
                                UriType.SDK_BUILD,
                                providerInfo.authority), null, null, null,
                        null);
                if (cursor == null) {
                    cursor = contentResolver.query(PresageProvider
                            .buildUri(UriType.SDK_BUILD,
                                    providerInfo.authority), null, null,
                            null, null);
                }
                if (cursor != null) {
                    // Only the last row is read, so if the table holds several rows, the one
                    // stored last decides the build.
                    if (cursor.moveToLast()) {
                        sdkBuild = cursor.getInt(cursor
                                .getColumnIndex("sdkbuild"));
                    }
                    cursor.close();
                }
                if (sdkBuild == -1) {
                    Logger.warn(TAG, "can not get sdk build version");
                    continue;
                }
                // Apps below build 100 are left out of the ranking entirely, because the api key
                // check below reads the provider's APIKEY table, which updateCacheProfile only
                // uses for builds of 100 and above.
                if (sdkBuild < 100) {
                    continue;
                }
                String apiKey = null;
                // Limits the APIKEY rows to the provider's own package. The package name is placed
                // between double quotes inside the selection string instead of being passed as a
                // selection argument.
                String selection = "package = \"" + providerInfo.packageName + "\"";
                cursor = contentResolver.query(
                        PresageProvider.buildUri(
                                UriType.APIKEY,
                                providerInfo.authority),
                        new String[]{"apikey"},
                        selection, null, null);
                if (cursor == null) {
                    cursor = contentResolver.query(
                            PresageProvider
                                    .buildUri(UriType.APIKEY,
                                            providerInfo.authority),
                            new String[]{"apikey"},
                            selection, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        apiKey = cursor.getString(cursor
                                .getColumnIndex("apikey"));
                    }
                    cursor.close();
                }
                if (apiKey == null || apiKey.isEmpty()) {
                    continue;
                }
                try {
                    // The key must parse as an int and be nonzero. For example "0" is skipped with
                    // a warning, and "abc" throws NumberFormatException, which is caught and
                    // skipped. A key longer than int range also fails parsing and is skipped.
                    int keyInt = Integer.parseInt(apiKey);
                    if (keyInt == 0) {
                        Logger.warn(TAG, "api key is 0");
                        continue;
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "invalid api key");
                    continue;
                }
                // The opt-in flag defaults to 0, and only a stored value of exactly 1 in column
                // "v" counts as opted in. A missing table, an empty cursor or any other value
                // therefore leaves the app out of sdks.
                int rawOptin = 0;
                cursor = contentResolver.query(
                        PresageProvider
                                .buildUri(
                                        UriType.DATA_OPTIN_ABOVE_V_2_1,
                                        providerInfo.authority), null, null,
                        null, null);
                if (cursor == null) {
                    cursor = contentResolver.query(
                            PresageProvider
                                    .buildUri(
                                            UriType.DATA_OPTIN_ABOVE_V_2_1,
                                            providerInfo.authority), null, null, null, null);
                }
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        rawOptin = cursor.getInt(
                                cursor.getColumnIndex("v")
                        );
                    }
                    cursor.close();
                }
                if (rawOptin == 1) {
                    if (!sdks.containsKey(sdkBuild)) {
                        sdks.put(sdkBuild, new ArrayList<ServiceInfo>());
                    }
                    sdks.get(sdkBuild).add(resolveInfo.serviceInfo);
                }
                // Every app that reached this point is recorded in hadSdks whatever its opt-in
                // value, so the fallback ranking sees opted-in and non-opted-in apps alike.
                if (!hadSdks.containsKey(sdkBuild)) {
                    hadSdks.put(sdkBuild, new ArrayList<ServiceInfo>());
                }
                hadSdks.get(sdkBuild).add(resolveInfo.serviceInfo);
            } catch (Exception e) {
                // An exception can be thrown while a cursor is still open, for example from a null
                // provider or a missing column. It is closed here before the app is logged as
                // unavailable and skipped.
                if (cursor != null) {
                    cursor.close();
                }
                Logger.error(TAG,
                        "the package name (" + resolveInfo.serviceInfo.packageName
                                + ") is not found or is dead", e);
            }
        }
        // With no opted-in app, the highest build among all checked apps wins, and null is
        // returned only when no app passed the checks at all.
        if (sdks.isEmpty()) {
            if (hadSdks.isEmpty()) {
                Logger.debug(TAG, "no app is with apikey :(");
                return null;
            }
            Logger.debug(TAG, "none data optin");
            // Collections.max over the Integer keys gives the highest build number. The key set is
            // non-empty here because of the isEmpty check above.
            int maxVersion = Collections.max(hadSdks.keySet());
            return firstSortedService(hadSdks.get(maxVersion));
        }
        int maxVersion = Collections.max(sdks.keySet());
        return firstSortedService(sdks.get(maxVersion));
    }

    /**
     * Sorts the given list in place by package name using String.compareTo and returns its first
     * element, so ties on build number are broken by lexical package order. For example "com.b"
     * comes before "com.c". A null list gives null. The lists passed by findBestPresageService
     * always hold at least one element, because a list is only created together with its first
     * add, and get(0) relies on that.
     */
    public static ServiceInfo firstSortedService(List<ServiceInfo> serviceInfos) {
        if (serviceInfos == null) {
            return null;
        }
        Collections.sort(serviceInfos, new Comparator<ServiceInfo>() {
            @Override
            public int compare(ServiceInfo left, ServiceInfo right) {
                return left.packageName.compareTo(right.packageName);
            }
        });
        return serviceInfos.get(0);
    }

    /**
     * Lists every app that declares a service matching the action with no extra flags. A
     * RuntimeException from the package manager is logged and turned into null, and each caller
     * treats null as nothing to process.
     */
    public static List<ResolveInfo> queryServices(Context context, String action) {
        try {
            return context.getPackageManager().queryIntentServices(
                    new Intent(action), 0);
        } catch (RuntimeException e) {
            Logger.error(TAG, "can not query presage service", e);
            return null;
        }
    }

    /**
     * For each app, finds its api key, then writes the first ConfigData whose api key equals it
     * into that app's provider as key/value rows with columns "k" and "v". The fields written are
     * the key, the data opt-in, the positive ads timeout, the raw profile string, and the launch
     * and ads opt-ins. Apps whose key matches no ConfigData get no writes, and a null context
     * returns at once.
     */
    public static void updateCacheProfile(Context context, List<ConfigData> configDatas, String rawString) {

        if (context == null) {
            return;
        }
        final SafeContentResolver cr = new SafeContentResolver(context.getContentResolver());
        List<ResolveInfo> resolveInfos = queryServices(context, "io.presage.PresageService.PIVOT");

        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                try {
                    // GET_META_DATA is requested together with GET_PROVIDERS alongside the
                    // provider lookup.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            resolveInfo.serviceInfo.packageName,
                            PackageManager.GET_PROVIDERS
                                    | PackageManager.GET_META_DATA);

                    ProviderInfo providerInfo = findPresageProvider(packageInfo);

                    int sdkBuild = -1;
                    Cursor cursor = null;
                    try {
                        cursor = cr.query(PresageProvider.buildUri(
                                UriType.SDK_BUILD,
                                providerInfo.authority), null, null, null, null);
                        if (cursor == null) {
                            cursor = cr.query(PresageProvider
                                    .buildUri(UriType.SDK_BUILD,
                                            providerInfo.authority), null, null,
                                    null, null);
                        }
                        // Reads the build from the last row, like findBestPresageService does. A
                        // cursor with no rows leaves sdkBuild at -1, so the app is skipped below.
                        if (cursor != null && cursor.moveToLast()) {
                            sdkBuild = cursor.getInt(
                                    cursor.getColumnIndex("sdkbuild"));
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,
                                "can not get sdk build version", e);
                    } finally {
                        // Closing happens in finally, and a failure while closing is only logged.
                        // Neither a read error nor a close error ends the loop over apps.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                Logger.error(TAG, "cursor close error", e);
                            }
                        }
                    }

                    if (sdkBuild == -1) {
                        Logger.warn(TAG, "can not get sdk build version");
                        continue;
                    }

                    String apiKey = null;
                    // Newer sdks keep the api key in their provider, older ones in the manifest meta-data.
                    if (sdkBuild >= 100) {
                        try {
                            // Same package-limited selection as in findBestPresageService, reading
                            // only the provider's own APIKEY row.
                            String selection = "package = \"" + providerInfo.packageName + "\"";
                            cursor = cr.query(PresageProvider.buildUri(UriType.APIKEY,
                                    providerInfo.authority), new String[]{
                                    "apikey"},
                                    selection, null, null);
                            if (cursor == null) {
                                cursor = cr.query(PresageProvider.buildUri(UriType.APIKEY,
                                        providerInfo.authority), new String[]{
                                        "apikey"},
                                        selection, null, null);
                            }
                            if (cursor != null && cursor.moveToLast()) {
                                apiKey = cursor.getString(
                                        cursor.getColumnIndex("apikey"));
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "can not get api key ", e);
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    Logger.error(TAG, "cursor close error", e);
                                }
                            }
                        }

                    } else {
                        // getAppMetaData never returns null, and bundle.get returns the value in
                        // whatever type it was declared. toString turns, for example, an integer
                        // meta-data value 12345 into "12345", so it can be compared with the
                        // string keys in configDatas.
                        Bundle bundle = getAppMetaData(context, resolveInfo.serviceInfo.packageName);
                        if (bundle != null) {
                            Object presageKey = bundle.get("presage_key");
                            if (presageKey != null) {
                                apiKey = presageKey.toString();
                            } else {
                                apiKey = null;
                            }
                        }
                    }
                    // An absent or empty key means this app gets no writes. Otherwise the first
                    // ConfigData with an exactly equal key string is used.
                    if (apiKey != null && !apiKey.isEmpty()) {
                        for (ConfigData configData : configDatas) {
                            if (configData.getApiKey().equals(apiKey)) {
                                ContentValues apiKeyEntryContentValues = new ContentValues();
                                apiKeyEntryContentValues.put("k", "apikey");
                                apiKeyEntryContentValues.put("v", configData.getApiKey());
                                // Each update targets a table chosen by UriType and passes no
                                // selection, so which rows change is decided by the provider's
                                // update handling.
                                cr.update(PresageProvider.buildUri(UriType.MY_PROFIG_APIKEY,
                                        providerInfo.authority), apiKeyEntryContentValues,
                                        null, null);
                                ContentValues dataOptinValues = new ContentValues();
                                dataOptinValues.put("k",
                                        "data_optin_v21");
                                // Stores the boolean from isDataOptin. The "v" column read back by
                                // findBestPresageService is compared with 1.
                                dataOptinValues.put("v",
                                        configData.isDataOptin());
                                cr.update(
                                        PresageProvider.buildUri(
                                                UriType.DATA_OPTIN_ABOVE_V_2_1,
                                                providerInfo.authority), dataOptinValues,
                                        null, null);
                                // The timeout is written only when a timeout config exists and its
                                // value is above zero, so a zero or negative timeout leaves the
                                // provider's earlier value untouched.
                                if (configData.getTimeoutConfig() != null && configData
                                        .getTimeoutConfig().getAdsTimeout() > 0) {
                                    ContentValues adsTimeOutValues = new ContentValues();
                                    adsTimeOutValues.put(
                                            "k",
                                            "ads_timeout");
                                    adsTimeOutValues.put(
                                            "v",
                                            configData.getTimeoutConfig()
                                                    .getAdsTimeout());
                                    cr.update(
                                            PresageProvider
                                                    .buildUri(
                                                            UriType.ADS_TIMEOUT,
                                                            providerInfo.authority),
                                            adsTimeOutValues, null, null);
                                }
                                // The raw profile string passed by the caller is stored unchanged
                                // under the PROFIG_JSON table, for the same matching app.
                                ContentValues json = new ContentValues();
                                json.put("k",
                                        "raw_string");
                                json.put("v", rawString);
                                cr.update(
                                        PresageProvider.buildUri(
                                                UriType.PROFIG_JSON,
                                                providerInfo.authority), json,
                                        null, null);
                                // The launch opt-in is true only when the ConfigData's optins
                                // collection contains the exact string "launch".
                                final boolean launchOptin = configData
                                        .getOptins().contains("launch");
                                ContentValues launchOptinValues = new ContentValues();
                                launchOptinValues.put(
                                        "k",
                                        "launch_optin");
                                launchOptinValues.put(
                                        "v",
                                        launchOptin);
                                cr.update(
                                        PresageProvider
                                                .buildUri(
                                                        UriType.LAUNCH_OPTIN,
                                                        providerInfo.authority),
                                        launchOptinValues, null, null);

                                // The ads opt-in follows the same rule, using the string "ads".
                                final boolean adsOptin = configData
                                        .getOptins().contains("ads");
                                ContentValues adsOptinValues = new ContentValues();
                                adsOptinValues.put(
                                        "k", "ads_optin");
                                adsOptinValues.put(
                                        "v",
                                        adsOptin);
                                cr.update(PresageProvider
                                                .buildUri(
                                                        UriType.ADS_OPTIN,
                                                        providerInfo.authority),
                                        adsOptinValues, null,
                                        null);
                                // Stops at the first matching ConfigData, so a later entry with
                                // the same api key is never written to this app.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure for this app, such as a missing package, a null provider or a
                    // failing update, is logged, and the loop moves on to the next app.
                    Logger.error(TAG, "error in updateCacheProfig",
                            e);
                }
            }
        }
    }

    /**
     * Returns the application's manifest meta-data, and an empty Bundle when the app declares none
     * or when the lookup throws, for example NameNotFoundException for an uninstalled package.
     * Callers therefore always get a non-null bundle.
     */
    public static Bundle getAppMetaData(Context context, String packageName) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA).metaData;
            if (bundle == null) {
                bundle = new Bundle();
            }
            return bundle;
        } catch (Exception e) {
            return new Bundle();
        }
    }

    /**
     * Reads every row of this app's own APIKEY table, addressed through
     * PresageProvider.getAuthority(context), and returns the keys with the current app's key first
     * and the others in row order. Example: rows (other,"1"), (self,"2"), (third,"3") give
     * ["2","1","3"]. Rows with a null package are dropped, and a null cursor after the single
     * retry gives an empty array; a null context gives null.
     */
    public static String[] getApiKeys(Context context) {
        if (context == null) {
            return null;
        }

        final SafeContentResolver cr = new SafeContentResolver(
                context.getContentResolver());
        List<String> apiKeys = new ArrayList<String>();
        Cursor cursor = cr.query(
                PresageProvider.buildUri(UriType.APIKEY,
                        PresageProvider.getAuthority(context)), null, null,
                null, null);
        if (cursor == null) {
            cursor = cr.query(PresageProvider.buildUri(UriType.APIKEY,
                    PresageProvider.getAuthority(context)), null, null, null,
                    null);
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String packageName = cursor.getString(
                            cursor.getColumnIndex("package"));
                    final String apiKey = cursor.getString(
                            cursor.getColumnIndex("apikey"));
                    // Rows are kept only when both the row's package and this app's package name
                    // are non-null, because the comparison below needs both.
                    if (packageName != null
                            && context.getPackageName() != null) {
                        // The key of the current app goes first.
                        if (context.getPackageName().equals(packageName)) {
                            apiKeys.add(0, apiKey);
                        } else {
                            apiKeys.add(apiKey);
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even when reading a column
                // throws.
                cursor.close();
            }
        }
        return apiKeys.toArray(new String[apiKeys.size()]);
    }

    /**
     * Scans every running service on the device whose class name equals className, whatever
     * package it belongs to. With no match it returns null, and with one match it returns that
     * match. With several, it picks the best app through findBestPresageService, stops each
     * running copy whose component differs from the best app's service, and returns the best app's
     * entry. That result is null when the best app's service is not among the running ones,
     * although the others are still stopped.
     */
    public static ActivityManager.RunningServiceInfo findRunningServiceInfo(Context context, String className) {
        if (className == null) {
            return null;
        }
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceInfos = new ArrayList<ActivityManager.RunningServiceInfo>();
        try {
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                if (className.equals(serviceInfo.service.getClassName())) {
                    serviceInfos.add(serviceInfo);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            return null;
        }

        if (serviceInfos.size() == 0) {
            return null;
        } else if (serviceInfos.size() == 1) {
            return serviceInfos.get(0);
        } else {
            Logger.debug(TAG, "there are more than one running service -> not good");
            ServiceInfo bestServiceInfo = findBestPresageService(context);
            if (bestServiceInfo == null) {
                return null;
            } else {
                // The best app's package and service name form the component that each running
                // service's own component is compared with.
                ComponentName componentName = new ComponentName(
                        bestServiceInfo.packageName, bestServiceInfo.name);
                ActivityManager.RunningServiceInfo result = null;
                // Stop every running copy except the one of the best app.
                for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
                    if (!serviceInfo.service.equals(componentName)) {
                        // Each surplus copy is stopped with an explicit component intent, so only
                        // that exact service in that package is targeted.
                        Intent intent = new Intent();
                        intent.setComponent(serviceInfo.service);
                        context.stopService(intent);
                    } else {
                        result = serviceInfo;
                    }
                }
                return result;
            }
        }
    }

    /**
     * Returns one sdk version string per app found by queryServices, with the current app's
     * version placed at index 0. Example: apps X, Y (this app) and Z with versions "a", "b", "c"
     * give ["b","a","c"], because Y's "b" swaps places with X's "a". An app that fails leaves null
     * in its slot, and a null context or a failed query returns null.
     */
    public static String[] getSdkVersions(Context context) {
        if (context == null) {
            return null;
        }
        final SafeContentResolver contentResolver = new SafeContentResolver(
                context.getContentResolver());
        List<ResolveInfo> resolveInfos = queryServices(context,
                "io.presage.PresageService.PIVOT");
        if (resolveInfos == null) {
            return null;
        }
        // The array is sized to the number of apps before any of them is read, so its length
        // always equals the service count.
        String[] result = new String[resolveInfos.size()];

        int index = 0;
        for (ResolveInfo resolveInfo : resolveInfos) {
            String sdkVersion = null;
            Cursor cursor = null;
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_PROVIDERS);

                ProviderInfo providerInfo = findPresageProvider(packageInfo);

                cursor = contentResolver.query(
                        PresageProvider.buildUri(
                                UriType.SDK_VERSION,
                                providerInfo.authority), null, null, null,
                        null);

                if (cursor == null) {
                    cursor = contentResolver.query(PresageProvider
                            .buildUri(UriType.SDK_VERSION,
                                    providerInfo.authority), null, null,
                            null, null);
                }
                // The version is read from column "sdkversion" of the last row. A null or empty
                // cursor leaves sdkVersion null.
                if (cursor != null && cursor.moveToLast()) {
                    sdkVersion = cursor.getString(
                            cursor.getColumnIndex("sdkversion"));
                }
                // The version of the current app goes first.
                if (packageInfo.packageName
                        .equals(context.getPackageName())) {
                    // When this app is not first in the list, the value already at index 0 is
                    // moved into this app's slot and this app's version takes index 0. When it is
                    // already first, no swap is needed.
                    if (index != 0) {
                        String temp = result[0];
                        result[0] = sdkVersion;
                        sdkVersion = temp;
                    }
                }
                result[index] = sdkVersion;
            } catch (Exception e) {
                Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                        + ") is not found or is dead", e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "cursor close error",
                                e);
                    }
                }
            }
            // index advances after the finally block, even when an app failed, so later apps keep
            // their own slots.
            index++;
        }
        return result;
    }

    /**
     * Deletes the PROFIG table in every app's provider, then removes from this app's "presage"
     * shared preferences every key that starts with "CS" or "timing". All other preference keys
     * are left in place. A null context returns without touching anything.
     */
    public static void clearCache(Context context) {
        if (context == null) {
            return;
        }
        final SafeContentResolver contentResolver = new SafeContentResolver(
                context.getContentResolver());
        List<ResolveInfo> resolveInfos = queryServices(context,
                "io.presage.PresageService.PIVOT");

        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                    PackageManager.GET_PROVIDERS
                                            | PackageManager.GET_META_DATA);

                    ProviderInfo providerInfo = findPresageProvider(packageInfo);
                    // Apps without a matching provider are skipped here without raising an
                    // exception, unlike the other loops.
                    if (providerInfo != null) {
                        final Uri profigUri = PresageProvider
                                .buildUri(UriType.PROFIG,
                                        providerInfo.authority);
                        if (profigUri != null) {
                            contentResolver.delete(profigUri, null, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG,
                            "the package name (" + resolveInfo.serviceInfo.packageName
                                    + ") is not found or is dead", e);
                }
            }
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("presage", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The keys to remove are collected from a snapshot of all entries, and edits go
            // through a single editor, so the map being iterated is not changed during the loop.
            Map all = sharedPreferences.getAll();
            if (all != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Set<Map.Entry<String, ?>> entries = all.entrySet();
                for (Map.Entry<String, ?> entry : entries) {
                    String key = entry.getKey();
                    if (key != null
                            && (key.startsWith("CS")
                            || key.startsWith("timing"))) {
                        editor.remove(key);
                    }
                }
                // commit writes all removals at once and synchronously. Its boolean result is not
                // checked.
                editor.commit();
            }
        }
    }


    /**
     * Writes the given aaid as a "k"/"v" row with key "aaid" into the AAID table of every app's
     * provider. Apps that throw, for example through a null provider, are logged and skipped, and
     * a null context does nothing.
     */
    public static void saveAaid(Context context, String aaid) {
        if (context == null) {
            return;
        }
        final SafeContentResolver contentResolver = new SafeContentResolver(
                context.getContentResolver());
        List<ResolveInfo> resolveInfos = queryServices(context,
                "io.presage.PresageService.PIVOT");

        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                    PackageManager.GET_PROVIDERS
                                            | PackageManager.GET_META_DATA);
                    ProviderInfo providerInfo = findPresageProvider(packageInfo);
                    ContentValues aaidContentValue = new ContentValues();
                    aaidContentValue.put("k", "aaid");
                    aaidContentValue.put("v", aaid);
                    contentResolver.update(PresageProvider.buildUri(UriType.AAID, providerInfo.authority),
                            aaidContentValue, null, null);
                } catch (Exception e) {
                    Logger.error(TAG, "the package name (" + resolveInfo.serviceInfo.packageName
                            + ") is not found or is dead", e);
                }
            }
        }
    }

    /**
     * Works in two phases. First it gathers one api key per package: builds below 100 contribute
     * their manifest "presage_key" stamped with the current time, while builds of 100 and above
     * contribute every row of their APIKEY table, keeping per package the row with the largest
     * update_time. Then, for each app of build 100 or above, it deletes rows for packages absent
     * from the merged map, writes every merged entry, and deletes the app's PROFIG when its stored
     * key differs from the merged one. Example: provider A holds (P,"5",100) and provider B holds
     * (P,"6",200), so "6" is written to both, and P's profig is dropped if P had stored "5".
     */
    public static void syncApiKey(Context context) {
        if (context == null) {
            return;
        }
        final SafeContentResolver cr = new SafeContentResolver(context.getContentResolver());
        PackageManager packageManager;
        // A failing package manager lookup is logged and ends the sync before any provider is read
        // or written.
        try {
            packageManager = context.getPackageManager();
        } catch (Exception e) {
            Logger.error(TAG,
                    "the PackageManager is not found or is dead", e);
            return;
        }
        if (packageManager == null) {
            return;
        }
        Logger.debug(TAG, "sync api key");
        List<ResolveInfo> resolveInfos = queryServices(context,
                "io.presage.PresageService.PIVOT");
        if (resolveInfos == null) {
            return;
        }
        // newSdks collects only apps of build 100 or above, because only their providers have an
        // APIKEY table to write back to. apiKeysByPackage maps package name to the merged entry.
        List<ResolveInfo> newSdks = new ArrayList<ResolveInfo>();
        Map<String, ApiKeyEntry> apiKeysByPackage = new HashMap<String, ApiKeyEntry>();
        // Collect the newest api key of every package.
        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        resolveInfo.serviceInfo.packageName,
                        PackageManager.GET_PROVIDERS);
                ProviderInfo providerInfo = findPresageProvider(packageInfo);

                int sdkBuild = -1;
                Cursor cursor = null;
                try {
                    cursor = cr.query(
                            PresageProvider.buildUri(UriType.SDK_BUILD,
                                    providerInfo.authority), null, null, null,
                            null);
                    if (cursor == null) {
                        cursor = cr.query(
                                PresageProvider.buildUri(
                                        UriType.SDK_BUILD,
                                        providerInfo.authority), null, null,
                                null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            sdkBuild = cursor.getInt(cursor
                                    .getColumnIndex("sdkbuild"));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "can not get sdk build version", e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Logger.error(TAG, "cursor close error", e);
                        }
                    }
                }
                // An app whose build can't be read contributes no key and is never written to.
                if (sdkBuild == -1) {
                    Logger.warn(TAG, "can not get sdk build version");
                } else if (sdkBuild < 100) {
                    try {
                        String key = null;
                        String packageName = resolveInfo.serviceInfo
                                .packageName;
                        Bundle bundle = getAppMetaData(context, packageName);
                        if (bundle != null) {
                            Object presageKey = bundle.get("presage_key");
                            if (presageKey != null) {
                                key = presageKey.toString();
                            } else {
                                key = null;
                            }
                        }
                        // A meta-data entry replaces any entry already gathered for that package
                        // without comparing times. Being stamped with the current time, it also
                        // usually outranks provider rows read later for the same package.
                        if (key != null && !key.isEmpty()) {
                            ApiKeyEntry entry = new ApiKeyEntry();
                            entry.apiKey = key;
                            entry.updateTime = System.currentTimeMillis();
                            apiKeysByPackage.put(packageName, entry);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,
                                "the package name (" + resolveInfo.serviceInfo.packageName
                                        + ") is not found or is dead", e);
                    }
                } else {
                    // The app is queued for write-back before its keys are read, so it still
                    // receives the merged keys even if reading its own table fails.
                    newSdks.add(resolveInfo);
                    Cursor apiKeyCursor = null;
                    try {
                        apiKeyCursor = cr.query(
                                PresageProvider.buildUri(UriType.APIKEY,
                                        providerInfo.authority), null, null,
                                null, null);
                        if (apiKeyCursor == null) {
                            apiKeyCursor = cr.query(
                                    PresageProvider.buildUri(
                                            UriType.APIKEY,
                                            providerInfo.authority), null, null,
                                    null, null);
                        }
                        if (apiKeyCursor != null) {
                            // Every row is read, not just the provider's own package, because each
                            // provider keeps keys for other apps too.
                            while (apiKeyCursor.moveToNext()) {
                                ApiKeyEntry apiKeyEntry = new ApiKeyEntry();
                                String packageName = apiKeyCursor.getString(apiKeyCursor
                                        .getColumnIndex("package"));
                                apiKeyEntry.apiKey = apiKeyCursor
                                        .getString(apiKeyCursor
                                                .getColumnIndex("apikey"));
                                apiKeyEntry.updateTime = apiKeyCursor
                                        .getLong(apiKeyCursor
                                                .getColumnIndex("update_time"));
                                if (!apiKeysByPackage.containsKey(packageName)) {
                                    apiKeysByPackage.put(packageName, apiKeyEntry);
                                } else {
                                    // A row replaces the stored entry only when its update_time is
                                    // strictly larger, so on equal times the entry seen first is
                                    // kept.
                                    if (apiKeyEntry.updateTime > apiKeysByPackage.get(
                                            packageName).updateTime) {
                                        apiKeysByPackage.put(packageName, apiKeyEntry);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,
                                "the package name (" + resolveInfo.serviceInfo.packageName
                                        + ") is not found or is dead", e);
                    } finally {
                        if (apiKeyCursor != null) {
                            try {
                                apiKeyCursor.close();
                            } catch (Exception e) {
                                Logger.error(TAG, "cursor close error",
                                        e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG,
                        "the package name (" + resolveInfo.serviceInfo.packageName
                                + ") is not found or is dead", e);
            }
        }

        // An empty map means no key was found anywhere, and the sync stops before any provider row
        // is deleted or written.
        if (apiKeysByPackage == null || apiKeysByPackage.isEmpty()) {
            return;
        }
        // Drop packages that are no longer installed.
        Iterator<Map.Entry<String, ApiKeyEntry>> iterator = apiKeysByPackage.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ApiKeyEntry> entry = iterator.next();
            boolean installed = false;
            for (ResolveInfo resolveInfo : resolveInfos) {
                // Entries without service info are ignored in the installed check instead of being
                // compared.
                if (resolveInfo.serviceInfo == null) {
                    continue;
                }
                if (entry.getKey().equals(resolveInfo.serviceInfo.packageName)) {
                    installed = true;
                    break;
                }
            }
            if (!installed) {
                Logger.debug(TAG, entry.getKey() + " already uninstalled");
                // Removal goes through the iterator, so the map can shrink while it is being
                // traversed without a ConcurrentModificationException.
                iterator.remove();
            }
        }

        // Write the merged keys back to every provider.
        for (ResolveInfo resolveInfo : newSdks) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        resolveInfo.serviceInfo.packageName,
                        PackageManager.GET_PROVIDERS);
                ProviderInfo providerInfo = findPresageProvider(packageInfo);
                // The APIKEY uri is built from the same arguments a second time when the first
                // result is null, and the app is skipped if it is still null.
                Uri table = PresageProvider.buildUri(UriType.APIKEY,
                        providerInfo.authority);
                if (table == null) {
                    table = PresageProvider.buildUri(UriType.APIKEY,
                            providerInfo.authority);
                }

                if (table == null) {
                    continue;
                }

                // Rows whose package is not in the merged map are deleted. That covers uninstalled
                // apps removed above as well as packages for which no key was gathered.
                Cursor cursor = cr.query(table, new String[]{
                        "package"}, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String packageName = cursor.getString(cursor
                                    .getColumnIndex("package"));
                            if (!apiKeysByPackage.containsKey(packageName)) {
                                Logger.error(TAG, packageName + " is already uninstalled");
                                // The package name is passed as a selection argument, bound to the
                                // "?" placeholder.
                                cr.delete(table, "package = ?",
                                        new String[]{packageName});
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Each merged entry is sent through update with its package, key and timestamp and
                // no selection. How existing rows are matched or added is left to the provider.
                for (Map.Entry<String, ApiKeyEntry> entry : apiKeysByPackage.entrySet()) {
                    ContentValues apiKeyContentValues = new ContentValues();
                    apiKeyContentValues.put("package", entry.getKey());
                    apiKeyContentValues.put("apikey",
                            entry.getValue().apiKey);
                    apiKeyContentValues.put("update_time",
                            entry.getValue().updateTime);
                    cr.update(table, apiKeyContentValues, null,
                            null);
                }

                // The app's own merged key is the one compared with its stored profile key, and
                // apps with no merged entry or a null key stop here.
                ApiKeyEntry entry = apiKeysByPackage.get(resolveInfo.serviceInfo.packageName);
                if (entry == null) {
                    continue;
                }
                String newApiKey = entry.apiKey;
                if (newApiKey == null) {
                    continue;
                }
                Uri myKeyUri = PresageProvider.buildUri(
                        UriType.MY_PROFIG_APIKEY,
                        providerInfo.authority);
                if (myKeyUri == null) {
                    myKeyUri = PresageProvider
                            .buildUri(UriType.MY_PROFIG_APIKEY,
                                    providerInfo.authority);
                }
                if (myKeyUri == null) {
                    continue;
                }

                // oldKey stays null when no key was stored or the read failed. In that case the
                // check below does not fire and the profig is kept.
                Cursor profigKeyCursor = null;
                String oldKey = null;
                try {
                    profigKeyCursor = cr.query(myKeyUri, null, null, null,
                            null);
                    if (profigKeyCursor != null
                            && profigKeyCursor.moveToLast()) {
                        oldKey = profigKeyCursor.getString(profigKeyCursor
                                .getColumnIndex("v"));
                    }
                } catch (Exception e) {
                    Logger.error(TAG,
                            "the package name (" + resolveInfo.serviceInfo.packageName
                                    + ") is not found or is dead", e);
                } finally {
                    if (profigKeyCursor != null) {
                        try {
                            profigKeyCursor.close();
                        } catch (Exception e) {
                            Logger.warn(TAG, "cursor close error");
                        }
                    }
                }
                // A changed api key invalidates the cached profig.
                if (oldKey != null && !newApiKey.equals(oldKey)) {
                    Logger.info(TAG, "api key is changed");
                    cr.delete(PresageProvider.buildUri(
                            UriType.PROFIG,
                            providerInfo.authority), null, null);
                }
            } catch (Exception e) {
                Logger.error(TAG,
                        "the package name (" + resolveInfo.serviceInfo.packageName
                                + ") is not found or is dead", e);
            }
        }
    }

    /**
     * Value type of the merge map in syncApiKey. updateTime is in milliseconds, taken either from
     * System.currentTimeMillis or from a provider's "update_time" column, and it decides which key
     * wins for a package.
     */
    private static class ApiKeyEntry {
        public String apiKey;
        public long updateTime;
    }
}
