/*
 * Starts UserPlanActivity with the default user-plan layout; nothing here changes layoutRes, so
 * launch always passes that default.
 */
package com.valvatec.checker.ui;

import android.content.Context;

import com.valvatec.checker.ResourceIds;

/**
 * 用户状态状态展示以及修改界面的构造类
 */
public class UserPlanLauncher {

  private int layoutRes = ResourceIds.LayoutIds.gdpr_activity_user_plan;
  private Context context;

  public UserPlanLauncher(Context context) {
    this.context = context;
  }

  public void launch() {
    UserPlanActivity.start(context, layoutRes);
  }
}
