package io.presage.formats;

import android.Manifest;
import android.content.Context;

import io.presage.ads.AdContainer;
import io.presage.helper.Permissions;
import io.presage.helper.AdSessionListener;
import io.presage.jsonutil.JsonList;

public class FormatFactory {

    private static FormatFactory instance = null;

    private FormatFactory() {
    }

    public static FormatFactory getInstance() {
        if (instance == null) {
            instance = new FormatFactory();
        }
        return instance;
    }

    public Format createFormat(Context context, Permissions permissions, String defaultFormatPath, String format, AdContainer adContainer, JsonList content) throws FormatException {
        if (format.equals("webviews")) {
            if (AdSessionListener.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                return new WebViewFormat(context, defaultFormatPath, format, adContainer, content);
            } else {
                throw new FormatException(1);
            }
        } else if (format.equals("launch_activity")) {
            return new LaunchActivityFormat(context, defaultFormatPath, format, adContainer, content);
        } else if (format.equals("hidden")) {
            return new HiddenFormat(context, defaultFormatPath, format, adContainer, content);
        } else {
            throw new FormatException(0);
        }
    }
}
