/*
 * Collects the layout, privacy URL and forceShow option through chainable setters. show hands all
 * of them, plus the callback, to ConsentActivity.start.
 */
package com.valvatec.checker.ui;

import android.content.Context;

import com.valvatec.checker.ConsentManager;
import com.valvatec.checker.ResourceIds;

/**
 * 同意界面构造类
 */
public class ConsentBuilder {

  private int layoutRes = ResourceIds.LayoutIds.gdpr_activity_consent;
  /**
   * The default points at a bundled asset, the same page PrivacyDetailActivity falls back to when
   * it gets no URL.
   */
  private String privacyUrl = "file:///android_asset/default_privacy_content.html";
  private boolean forceShow = false;
  private Context context;

  public ConsentBuilder(Context context) {
    this.context = context;
  }

  public ConsentBuilder setLayoutRes(int layoutRes) {
    this.layoutRes = layoutRes;
    return this;
  }

  public ConsentBuilder setPrivacyUrl(String url) {
    this.privacyUrl = url;
    return this;
  }

  /**
   * 为 true 时，若 ConsentStatus.isConsentGiven 返回 false，则直接回调 true，不显示界面
   */
  public ConsentBuilder setForceShow(boolean forceShow){
    this.forceShow = forceShow;
    return this;
  }

  public void show(ConsentManager.ConsentCallback callback) {
    ConsentActivity.start(context, forceShow, layoutRes, privacyUrl, callback);
  }
}
