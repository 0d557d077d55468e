/*
 * Turns on notification take-over and prints what the lock screen shows. It registers a settings
 * activity and lists the monitor service as an enabled notification listener before enabling
 * take-over, then fakes a charging battery and opens LockScreenActivity. Four notifications from
 * three packages go to the service directly, the main looper runs 2 s of posted work, and a
 * depth-first walk collects the visible texts from the lock screen's window.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.sweetcandy.notification.NotificationTakeOver;
import com.lemon.sweetcandy.notification.SweetCandyNotificationMonitorService;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenActivity;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenActivityTest;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTipsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Notification take-over as a device runs it: access granted, switch on, the lock screen shows on a charging
 * device, apps post notifications, and the lock screen's panel shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenExample {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    // Registers an activity for the listener-settings intent so that the guide opened while
    // take-over is enabled has something to resolve to.
    LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");
    // Lists the monitor service among the enabled notification listeners, the access the device
    // would grant.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        app.getPackageName() + "/" + SweetCandyNotificationMonitorService.class.getName());
    System.out.println("guide opened: " + NotificationTakeOver.setTakeOverEnabled(app, true));
    NotificationTakeOver.getInstance(app).addListener(list -> System.out.println("listener got: " + list));

    // 80% charge on AC power, so the lock screen opens in its charging state.
    LockScreenActivityTest.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
    // 4,500,000 ms of charge time remaining, that is 75 minutes.
    shadowOf(app.getSystemService(BatteryManager.class)).setChargeTimeRemaining(4_500_000);
    // The decor view is kept now and read after the posts, so later panel updates show up in it.
    View panel = Robolectric.buildActivity(LockScreenActivity.class).setup().get().getWindow().getDecorView();
    SweetCandyNotificationMonitorService service =
        Robolectric.setupService(SweetCandyNotificationMonitorService.class);
    String[][] posts = {
        {"com.whatsapp", "Ann", "Lunch at noon?"},
        {"com.example.game", "Game", "Your energy is full"},
        {"org.telegram.messenger", "Bob", "Sent you a file"},
        {"com.whatsapp", "Ann", "Or one o'clock"},
    };
    for (int i = 0; i < posts.length; i++) {
      System.out.println("posting: " + String.join(" | ", posts[i]));
      Notification n = new Notification.Builder(app, "chat")
          .setContentTitle(posts[i][1]).setContentText(posts[i][2]).build();
      // Each post gets its own id i; the first and last come from the same package and sender.
      service.onNotificationPosted(new StatusBarNotification(posts[i][0], posts[i][0], i, null, 0, 0, n,
          UserHandle.CURRENT, null, System.currentTimeMillis()));
    }
    // Runs main-looper work due within 2 s, including delayed posts, before the panel is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    StringBuilder shown = new StringBuilder();
    texts(panel, shown);
    System.out.println("lock screen shows:" + shown);
  }

  /** The texts of the visible text views, in layout order. */
  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).length() > 0) {
      out.append(" | ").append(((TextView) view).getText());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), out);
    }
  }
}
