/*
 * Shows the privacy policy in a WebView, loading the URL passed as the pri_url extra or a bundled
 * default page.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.valvatec.checker.ResourceIds;

/**
 * 隐私条约详情显示 Activity
 */
public class PrivacyDetailActivity extends Activity {

  public void onClickBack(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutIds.gdpr_activity_privacy_details);

    String privacyUrl = getIntent().getStringExtra("pri_url");
    // Both a missing extra and an empty string fall back, so setPrivacyUrl("") still shows the
    // bundled page.
    if (TextUtils.isEmpty(privacyUrl)) {
      privacyUrl = "file:///android_asset/default_privacy_content.html";
    }
    ((WebView) findViewById(ResourceIds.ViewIds.wv_content)).loadUrl(privacyUrl);
  }
}
