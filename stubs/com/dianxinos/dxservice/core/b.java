// Stand-in for the dianxinos analytics service (com.dianxinos.dxservice.core.b), which can't be had.
// It keeps the two members AnalyticsEvents calls: one instance per application context, and an
// event call that logs each event and keeps it so that a run can read it back.
package com.dianxinos.dxservice.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class b {

  private static b instance;
  private static Context instanceContext;

  /** Every event sent, as "tag json", oldest first. */
  public final List<String> events = new ArrayList<>();

  public static synchronized b a(Context context) {
    if (instance == null || instanceContext != context) {
      instance = new b();
      instanceContext = context;
    }
    return instance;
  }

  public void a(String tag, int priority, int policy, int type, JSONObject content) {
    Log.d("dxservice", tag + " " + content);
    events.add(tag + " " + content);
  }
}
