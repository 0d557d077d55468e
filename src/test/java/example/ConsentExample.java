/*
 * Walks the consent flow the way a host app would and prints each step: consent before the
 * request, the screen that gets started, the app name it shows, and consent plus recorded events
 * after Agree is clicked.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dianxinos.dxservice.core.b;
import com.valvatec.checker.ConsentManager;
import com.valvatec.checker.R;
import com.valvatec.checker.ui.ConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent flow as a host app starts it: ask, show the screen, press Agree. */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {

  @Test
  public void run() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    System.out.println("hasConsent before: " + ConsentManager.hasConsent(host));

    ConsentManager.newConsentBuilder(host)
        .show(granted -> System.out.println("callback: granted=" + granted));
    // Robolectric only records the start, so the screen is built from this intent below.
    Intent started = shadowOf(host).getNextStartedActivity();
    System.out.println("started: " + started.getComponent().getShortClassName());

    ConsentActivity screen = Robolectric.buildActivity(ConsentActivity.class, started).setup().get();
    TextView name = screen.findViewById(R.id.tv_app_name);
    System.out.println("screen shows app name: " + name.getText());
    System.out.println("pressing Agree");
    screen.findViewById(R.id.btn_agree).performClick();

    System.out.println("hasConsent after: " + ConsentManager.hasConsent(host));
    // The same event list ConsentManagerTest checks, printed in full.
    System.out.println("analytics events: " + b.a(host.getApplicationContext()).events);
  }
}
