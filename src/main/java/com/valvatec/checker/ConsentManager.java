/*
 * Static entry point that hands out builders for the consent and user-plan screens and answers
 * whether consent to data collection is stored.
 */
package com.valvatec.checker;

import android.content.Context;

import com.valvatec.checker.ui.ConsentBuilder;
import com.valvatec.checker.ui.UserPlanLauncher;

/**
 * <p>统一入口类</p>
 */
public class ConsentManager {

  // 新建一个 ConsentBuilder 实例，用于设置 GDPR 同意界面
  public static ConsentBuilder newConsentBuilder(Context context) {
    return new ConsentBuilder(context);
  }

  // 新建一个 UserPlanLauncher 实例，用于展示用户允许状态何修改的界面
  public static UserPlanLauncher newUserPlanLauncher(Context context) {
    return new UserPlanLauncher(context);
  }

  /**
   * 返回是否允许收集数据
   */
  public static boolean hasConsent(Context context) {
    // Reads the saved flag, which stays false until the consent screen's agree button has stored
    // true.
    return ConsentPreferences.isConsentGiven(context);
  }

  /**
   * 回调接口，回调参数为是否给予收集数据授权
   */
  public interface ConsentCallback {
    void onResult(boolean granted);
  }
}
