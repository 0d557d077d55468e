/*
 * Lets the user view and flip the user-plan setting. onCreate loads the stored flag into the
 * toggle, and each tap inverts it and refreshes the toggle's selected state and text. onPause
 * writes the current value back. The layout comes from a static field that start sets before
 * sending the Intent.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.checker.ConsentPreferences;
import com.valvatec.checker.ResourceIds;

/**
 * 用户允许数据收集状态展示以及修改界面
 */
public class UserPlanActivity extends Activity {

  /**
   * Static because start sets it before any instance exists; each start call replaces it for every
   * later creation of this screen.
   */
  private static int layoutRes = ResourceIds.LayoutIds.gdpr_activity_user_plan;

  private boolean planEnabled = true;

  private ImageView toggleView;
  private TextView contentView;

  public static void start(Context context, int layoutRes) {
    UserPlanActivity.layoutRes = layoutRes;
    Intent intent = new Intent(context, UserPlanActivity.class);
    context.startActivity(intent);
  }

  /**
   * Needs toggleView and contentView, so it may only run after onCreate has looked them up.
   */
  private void updateToggle(boolean isEnabled) {
    planEnabled = isEnabled;
    toggleView.setSelected(planEnabled);
    contentView.setText(planEnabled ? ResourceIds.StringIds.gdpr_user_plan_content :
        ResourceIds.StringIds.gdpr_user_plan_content_deny);
  }

  /**
   * 返回按钮
   */
  public void onClickBack(View view) {
    finish();
  }

  /**
   * 切换按钮事件
   */
  public void onClickToggle(View view) {
    // For example, true becomes false, and updateToggle then unselects the toggle and shows the
    // deny text.
    planEnabled = !planEnabled;
    updateToggle(planEnabled);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(layoutRes);

    toggleView = findViewById(ResourceIds.ViewIds.iv_toggle);
    contentView = findViewById(ResourceIds.ViewIds.tv_content);

    updateToggle(ConsentPreferences.isUserPlanEnabled(this));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here stores the choice whenever the screen leaves the foreground, including via back,
    // with no separate confirm step.
    ConsentPreferences.setUserPlanEnabled(this, planEnabled);
  }
}
