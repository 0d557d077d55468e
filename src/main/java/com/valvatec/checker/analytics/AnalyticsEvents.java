/*
 * Builds small JSON payloads for show and click events on the consent pages and passes them to an
 * external reporting call under a single tag. JSON errors and any exception from the reporting
 * call are swallowed, so logging never throws back into the calling screen.
 */
package com.valvatec.checker.analytics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟踪展示与用户行为
 */
public class AnalyticsEvents {

  /**
   * 记录展示事件
   */
  public static void logShow(Context context, String pageType) {
    try {
      JSONObject contentValue = new JSONObject();
      contentValue.put("pgt", pageType);
      // The act field tells the event types apart: sh for a page shown, cl for a click.
      contentValue.put("act", "sh");
      sendEvent(context, "gdpr_csrc", contentValue);
    } catch (JSONException ignored) {
    }
  }

  /**
   * 记录用户点击事件
   */
  public static void logClick(Context context, String pageType, String location) {
    try {
      JSONObject contentValue = new JSONObject();
      contentValue.put("pgt", pageType);
      contentValue.put("vt", location);
      contentValue.put("act", "cl");
      sendEvent(context, "gdpr_csrc", contentValue);
    } catch (JSONException ignored) {
    }
  }

  /**
   * 发送日志
   */
  private static void sendEvent(Context context, String tag, JSONObject contentValues) {
    try {
      // Any exception thrown by this reporting call is caught and ignored.
      com.dianxinos.dxservice.core.b.a(context.getApplicationContext()).a(tag, 0, 1, 4, contentValues);
    } catch (Exception e) {
    }
  }
}
