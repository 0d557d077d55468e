package io.presage.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import io.presage.helper.Permissions;

/**
 * The "sdk" object of the ad's web views: the page asks whether the app declares a permission.
 */
public class SdkBridge {

    private final Permissions permissions;

    public SdkBridge(Context context, Permissions permissions) {
        this.permissions = permissions;
    }

    @JavascriptInterface
    public boolean hasPermission(String permission) {
        return permissions.has(permission);
    }
}
