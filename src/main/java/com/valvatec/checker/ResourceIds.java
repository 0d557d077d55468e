/*
 * Mirrors generated R resource values as public constants grouped into layout, string and view
 * holders. The UI classes use these names for setContentView, findViewById and setText instead of
 * referring to R directly, so a resource renamed in R only needs updating here.
 */
package com.valvatec.checker;

/**
 * 用于存储 GDPR 中 layout、ID 以及 String 资源
 */
public final class ResourceIds {

  /**
   * Passed to setContentView by ConsentActivity, PrivacyDetailActivity and UserPlanActivity;
   * ConsentActivity and UserPlanActivity use the first and third only as defaults.
   */
  public static final class LayoutIds {

    // 用户允许与否界面, 可通过 ConsentBuilder.setLayoutRes(int) 替换
    public static final int gdpr_activity_consent = R.layout.gdpr_activity_consent;

    // 用户允许与否详情界面，展示 WebView
    public static final int gdpr_activity_privacy_details = R.layout.gdpr_activity_privacy_details;

    // 用户允许与否修改界面
    public static final int gdpr_activity_user_plan = R.layout.gdpr_activity_user_plan;
  }

  /**
   * UserPlanActivity switches tv_content between the two user-plan content strings depending on
   * whether the toggle is on.
   */
  public static final class StringIds {

    // 同意界面的同意按钮描述文本
    public static final int gdpr_btn_agree_description = R.string.gdpr_btn_agree_description;

    // 同意按钮文本
    public static final int gdpr_btn_agree_text = R.string.gdpr_btn_agree_text;

    // 隐私协议文本
    public static final int gdpr_privacy_policy_title = R.string.gdpr_privacy_policy_title;

    // 用户允许状态界面状态文本
    public static final int gdpr_user_plan_content = R.string.gdpr_user_plan_content;

    // 用户拒绝状态界面状态文本
    public static final int gdpr_user_plan_content_deny = R.string.gdpr_user_plan_content_deny;

    // 用户允许状态界面标题
    public static final int gdpr_user_plan_title = R.string.gdpr_user_plan_title;
  }

  /**
   * ConsentActivity looks up the icon and app-name views only when the default consent layout is
   * in use, so a custom layout may leave them out.
   */
  public static final class ViewIds {
    // 同意界面的应用程序 icon
    public static final int iv_app_icon = R.id.iv_app_icon;
    // 用于展示 WebView
    public static final int wv_content = R.id.wv_content;

    public static final int bottom_separator = R.id.bottom_separator;
    public static final int btn_agree = R.id.btn_agree;
    public static final int tv_btn_desp = R.id.tv_btn_desp;
    public static final int tv_terms = R.id.tv_terms;

    // 同意界面展示应用程序名
    public static final int tv_app_name = R.id.tv_app_name;
    // 用户允许状态界面显示用户允许状态的文本信息
    public static final int tv_content = R.id.tv_content;

    // 用户允许状态界面的切换按钮
    public static final int iv_toggle = R.id.iv_toggle;
  }
}
