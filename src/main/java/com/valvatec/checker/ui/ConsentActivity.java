/*
 * Shows the consent screen and reports the user's choice through a callback kept in static fields,
 * because the Activity is started by an Intent that carries no arguments. start stores the
 * callback, layout and privacy URL, then either answers at once or opens the screen. Agreeing
 * saves consent and answers true, and pressing back answers false. notifyCallback clears the
 * callback after its first call, so each start produces at most one answer.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.checker.ConsentManager;
import com.valvatec.checker.ConsentPreferences;
import com.valvatec.checker.ResourceIds;
import com.valvatec.checker.analytics.AnalyticsEvents;
import com.valvatec.checker.analytics.ConsentStatus;

/**
 * <p>GDPR 同意界面</p>
 */
public class ConsentActivity extends Activity {

  /**
   * Static so the values set in start reach the Activity instance created later; each start call
   * overwrites what the previous call stored.
   */
  private static ConsentManager.ConsentCallback callback;
  private static int layoutResId = ResourceIds.LayoutIds.gdpr_activity_consent;
  private static String privacyUrl = null;

  public static void start(Context context, boolean forceShow, int layoutId, String privacyUrl,
                           ConsentManager.ConsentCallback callback) {
    ConsentActivity.callback = callback;
    ConsentActivity.layoutResId = layoutId;
    ConsentActivity.privacyUrl = privacyUrl;

    // With forceShow set and ConsentStatus reporting no consent, the callback receives true at
    // once and no screen opens.
    if (forceShow && !ConsentStatus.isConsentGiven(context)) {
      notifyCallback(true);
      return;
    }

    // 若用户已同意，不再显示
    if (ConsentPreferences.isConsentGiven(context)) {
      notifyCallback(true);
    } else {
      Intent intent = new Intent(context, ConsentActivity.class);
      context.startActivity(intent);
    }
  }

  private static void notifyCallback(boolean agree) {
    if (callback != null) {
      callback.onResult(agree);
      callback = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the screen and answers false without saving anything, so the next start shows
    // the screen again.
    super.onBackPressed();
    notifyCallback(false);
  }

  /**
   * 同意按钮点击事件
   */
  public void onClickAgree(View view) {
    // Consent is written before the callback runs, so hasConsent already returns true inside
    // onResult.
    ConsentPreferences.setConsentGiven(this, true);
    finish();
    notifyCallback(true);
    AnalyticsEvents.logClick(this, "main", "main_btn");
  }

  public void onClickTermsService(View view) {
    // 打开隐私协议确认
    Intent intent = new Intent(this, PrivacyDetailActivity.class);
    intent.putExtra("pri_url", privacyUrl);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(layoutResId);

    // Only the default layout is known to contain the icon and name views, so custom layouts skip
    // this step.
    if (layoutResId == ResourceIds.LayoutIds.gdpr_activity_consent) {
      //设置 App icon
      ApplicationInfo info = getApplicationInfo();
      ImageView appIcon = findViewById(ResourceIds.ViewIds.iv_app_icon);
      Drawable drawable = getResources().getDrawable(info.icon);
      appIcon.setImageDrawable(drawable);

      //设置 App 名称
      TextView appName = findViewById(ResourceIds.ViewIds.tv_app_name);
      appName.setText(info.loadLabel(getPackageManager()));
    }
    AnalyticsEvents.logShow(this, "main");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A screen recreated for a configuration change keeps the callback.
    if (callback != null && !isChangingConfigurations()) {
      callback = null;
    }
  }
}
