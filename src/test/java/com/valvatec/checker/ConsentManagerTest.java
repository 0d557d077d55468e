/*
 * Exercises the consent flow under Robolectric: a bare host activity asks ConsentManager for
 * consent, the test catches the ConsentActivity intent that request starts and builds that screen
 * itself, then clicks its views and checks the callback values, the stored consent, the recorded
 * events, the privacy page and the user-plan screen. setUp clears a static preference cache and
 * makes a fresh host before each test, so stored consent from one test does not carry into the
 * next.
 */
package com.valvatec.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianxinos.dxservice.core.b;
import com.valvatec.checker.ui.ConsentActivity;
import com.valvatec.checker.ui.PrivacyDetailActivity;
import com.valvatec.checker.ui.UserPlanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

  /**
   * A fresh, fully resumed Activity per test; it issues every consent request and records the
   * activities those requests start.
   */
  private Activity host;
  /**
   * Collects every callback value in order; tests compare the whole list, so a missing or repeated
   * callback fails the assertion.
   */
  private final List<Boolean> results = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // ConsentPreferences caches the first test's preferences in a static field.
    Field prefs = ConsentPreferences.class.getDeclaredField("prefs");
    // The field is private, so reflection needs access switched on before writing it.
    prefs.setAccessible(true);
    // The field is static, so the instance argument is null; clearing it keeps the next
    // ConsentPreferences call from reusing the previous test's cached object.
    prefs.set(null, null);
    // setup() drives create, start and resume, so the host is running before it starts other
    // activities.
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Robolectric records started activities instead of launching them, so this takes the recorded
   * intent, checks that it targets ConsentActivity, and builds that screen from it by hand.
   */
  private ConsentActivity openConsentScreen() {
    ConsentManager.newConsentBuilder(host).show(results::add);
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(ConsentActivity.class, started).setup().get();
  }

  @Test
  public void agreeStoresConsentAndReportsTrueOnce() {
    // Guards the precondition: nothing is stored yet, so the request below must open the screen.
    assertFalse(ConsentManager.hasConsent(host));
    ConsentActivity screen = openConsentScreen();
    assertEquals("Valvatec", ((TextView) screen.findViewById(R.id.tv_app_name)).getText().toString());
    assertTrue(((ImageView) screen.findViewById(R.id.iv_app_icon)).getDrawable() != null);

    // The second click checks that a double tap still produces a single callback.
    screen.findViewById(R.id.btn_agree).performClick();
    screen.findViewById(R.id.btn_agree).performClick();

    assertTrue(screen.isFinishing());
    assertEquals(List.of(true), results);
    assertTrue(ConsentManager.hasConsent(host));
    // The first two recorded events are expected in this order: the screen being shown, then the
    // click on its main button.
    assertEquals(List.of("gdpr_csrc {\"pgt\":\"main\",\"act\":\"sh\"}",
        "gdpr_csrc {\"pgt\":\"main\",\"vt\":\"main_btn\",\"act\":\"cl\"}"),
        b.a(host.getApplicationContext()).events.subList(0, 2));
  }

  @Test
  public void rotatedScreenWithALiteralAppLabelStillReportsAgree() {
    // With labelRes 0 the app name has to come from nonLocalizedLabel, so the screen must show the
    // literal text rather than a resource string.
    host.getApplicationInfo().labelRes = 0;
    host.getApplicationInfo().nonLocalizedLabel = "Literal";
    ConsentManager.newConsentBuilder(host).show(results::add);
    ActivityController<ConsentActivity> screen =
        Robolectric.buildActivity(ConsentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    assertEquals("Literal", ((TextView) screen.get().findViewById(R.id.tv_app_name)).getText().toString());
    // recreate() destroys the screen and builds a new instance, as a rotation does; the click on
    // that new instance must still reach the callback registered before it.
    screen.recreate();
    screen.get().findViewById(R.id.btn_agree).performClick();
    assertEquals(List.of(true), results);
  }

  @Test
  public void backReportsFalseAndStoresNothing() {
    // Leaving with back counts as a refusal: one false, and nothing written.
    openConsentScreen().onBackPressed();
    assertEquals(List.of(false), results);
    assertFalse(ConsentManager.hasConsent(host));
  }

  @Test
  public void storedConsentReportsTrueWithoutScreen() {
    // With consent already stored, show() answers at once with true and starts no screen.
    ConsentPreferences.setConsentGiven(host, true);
    ConsentManager.newConsentBuilder(host).show(results::add);
    assertEquals(List.of(true), results);
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test
  public void forceShowWithoutConsentReportsTrueAndStoresNothing() {
    // The assertions pin force-show without stored consent to one true callback, no started screen
    // and no stored consent.
    ConsentManager.newConsentBuilder(host).setForceShow(true).show(results::add);
    assertEquals(List.of(true), results);
    assertNull(shadowOf(host).getNextStartedActivity());
    assertFalse(ConsentManager.hasConsent(host));
  }

  @Test
  public void termsLinkOpensPrivacyPageWithBundledFallback() {
    ConsentActivity screen = openConsentScreen();
    screen.findViewById(R.id.tv_terms).performClick();
    Intent details = shadowOf(screen).getNextStartedActivity();
    assertEquals("file:///android_asset/default_privacy_content.html", details.getStringExtra("pri_url"));

    // An empty pri_url exercises the fallback: the page must still load the bundled asset.
    details.putExtra("pri_url", "");
    PrivacyDetailActivity page = Robolectric.buildActivity(PrivacyDetailActivity.class, details).setup().get();
    WebView web = page.findViewById(R.id.wv_content);
    assertEquals("file:///android_asset/default_privacy_content.html", shadowOf(web).getLastLoadedUrl());
    // The back text view closes the page.
    page.findViewById(R.id.tv_back).performClick();
    assertTrue(page.isFinishing());
  }

  @Test
  public void privacyPageLoadsGivenUrl() {
    // A non-empty pri_url is loaded exactly as given.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyDetailActivity.class)
        .putExtra("pri_url", "https://example.org/privacy");
    PrivacyDetailActivity page = Robolectric.buildActivity(PrivacyDetailActivity.class, intent).setup().get();
    assertEquals("https://example.org/privacy",
        shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
  }

  @Test
  public void userPlanToggleIsStoredOnPauseAndShownAgain() {
    ConsentManager.newUserPlanLauncher(host).launch();
    Intent started = shadowOf(host).getNextStartedActivity();
    ActivityController<UserPlanActivity> controller = Robolectric.buildActivity(UserPlanActivity.class, started).setup();
    ImageView toggle = controller.get().findViewById(R.id.iv_toggle);
    TextView content = controller.get().findViewById(R.id.tv_content);
    // The toggle starts selected and shows the enabled text.
    assertTrue(toggle.isSelected());
    assertEquals(host.getString(R.string.gdpr_user_plan_content), content.getText().toString());

    toggle.performClick();
    assertFalse(toggle.isSelected());
    assertEquals(host.getString(R.string.gdpr_user_plan_content_deny), content.getText().toString());
    // The choice is written on pause; checking only after pause() ties the stored value to that
    // lifecycle step.
    controller.pause();
    assertFalse(ConsentPreferences.isUserPlanEnabled(host));

    // A new instance built from the same intent can only show the toggle off by reading the stored
    // value.
    UserPlanActivity again = Robolectric.buildActivity(UserPlanActivity.class, started).setup().get();
    assertFalse(((ImageView) again.findViewById(R.id.iv_toggle)).isSelected());
  }
}
