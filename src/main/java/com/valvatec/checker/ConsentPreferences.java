/*
 * Persists two flags in one private preferences file: consent to data collection, false by
 * default, and the user-plan setting, true by default. Every accessor goes through one lazily
 * cached SharedPreferences instance.
 */
package com.valvatec.checker;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentPreferences {

  private static final String SHARED_PREFERENCES_KEY = "consent_config";
  private static final String KEY_USER_ALLOW = "uap";
  private static final String KEY_USER_ALLOW_EDIT = "uauep";

  /**
   * Created on the first getPrefs call and reused for every later call, whatever context is passed
   * then.
   */
  private static SharedPreferences prefs = null;

  public static void setConsentGiven(Context context, boolean consentGiven) {
    getPrefs(context).edit().putBoolean(KEY_USER_ALLOW, consentGiven).apply();
  }

  public static boolean isConsentGiven(Context context) {
    return getPrefs(context).getBoolean(KEY_USER_ALLOW, false);
  }

  public static void setUserPlanEnabled(Context context, boolean enabled) {
    getPrefs(context).edit().putBoolean(KEY_USER_ALLOW_EDIT, enabled).apply();
  }

  public static boolean isUserPlanEnabled(Context context) {
    return getPrefs(context).getBoolean(KEY_USER_ALLOW_EDIT, true);
  }

  private static SharedPreferences getPrefs(Context context) {
    if (prefs == null) {
      synchronized (ConsentPreferences.class) {
        if (prefs == null) {
          // Taking the application context lets the cached instance outlive the Activity that
          // first asked for it.
          prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
      }
    }
    return prefs;
  }
}
