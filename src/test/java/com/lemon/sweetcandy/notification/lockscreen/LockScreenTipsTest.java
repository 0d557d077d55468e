/*
 * Robolectric tests of LockScreenTips, the overlay window that shows the app's icon, its name and
 * a title asking the user to turn on its notification access. show adds the window between 450 and
 * 500 ms later. The tests check its content, its window type and its first Analytics entry. They
 * also check that it goes on a tap, on its close control, on a timeout and once a home activity is
 * on top, and that dismissing it before the delay keeps it from ever showing. windowsAfter and
 * addActivity are public so other tests can read overlay windows and make intents resolvable.
 */
package com.lemon.sweetcandy.notification.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.notification.NotificationTakeOverTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTipsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NotificationTakeOverTest.resetSingletons();
        // Robolectric's package manager knows an app icon only when one is set.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
    }

    /** The overlay windows after the given time; drawing moves the clock on a frame, so checks keep off deadlines. */
    public static List<View> windowsAfter(long millis) {
        // Runs main-looper work due within that time, then reads the views the window manager
        // shadow holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** Lets the package manager resolve the intent to an activity named PKG.Main. */
    public static void addActivity(Intent intent, String pkg) {
        // Registered for this intent only, so queries for it resolve to the given package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private View showTip() {
        LockScreenTips.show(app);
        // No window at 450 ms; the window is there at 500 ms.
        assertEquals(0, windowsAfter(450).size());
        List<View> windows = windowsAfter(50);
        assertEquals(1, windows.size());
        return windows.get(0);
    }

    @Test
    public void tipShowsAppIconNameAndTitleAfterItsDelay() {
        View tip = showTip();
        assertEquals("Valvatec", ((TextView) tip.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Find Valvatec in the list and turn on its notification access",
                ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((ImageView) tip.findViewById(R.id.iv_icon)).getDrawable());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) tip.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        // Showing logs this as the first Analytics entry.
        assertEquals("ls_nfk ls_ngws", ShadowLog.getLogsForTag("Analytics").get(0).msg);

        LockScreenTips.dismiss();
        assertTrue(windowsAfter(0).isEmpty());
    }

    @Test
    public void tipClosesOnTapCloseControlTimeoutAndHomeScreenAndNeverShowsIfDismissedEarly() {
        LockScreenTips.show(app);
        LockScreenTips.dismiss();
        // Dismissed before its delay, the tip never appears.
        assertTrue(windowsAfter(1000).isEmpty());

        showTip().performClick();
        assertTrue(windowsAfter(0).isEmpty());

        showTip().findViewById(R.id.iv_close).performClick();
        assertTrue(windowsAfter(0).isEmpty());

        showTip();
        // After its 500 ms to show, the tip is still there 7.9 s later and gone 0.1 s after that.
        assertEquals(1, windowsAfter(7900).size());
        assertTrue(windowsAfter(100).isEmpty());

        // Makes that package's activity resolve as the home screen.
        addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.launcher");
        showTip();
        // While the home activity is not on top, the tip stays.
        assertEquals(1, windowsAfter(1000).size());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.launcher", "com.launcher.Main");
        // Once the home activity heads the running tasks, the tip is gone within half a second.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        assertTrue(windowsAfter(500).isEmpty());
    }
}
