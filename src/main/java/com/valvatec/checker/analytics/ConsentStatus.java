package com.valvatec.checker.analytics;

import android.content.Context;

import com.valvatec.checker.ConsentPreferences;

/**
 * 返回用户是否已给予数据收集授权
 */
public class ConsentStatus {

  public static boolean isConsentGiven(Context context) {
    return ConsentPreferences.isConsentGiven(context);
  }
}
