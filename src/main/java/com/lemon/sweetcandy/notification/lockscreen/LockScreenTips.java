/*
 * Shows a full-screen overlay window with the app's icon and name over other apps. It removes the
 * overlay after a timeout, on a tap, or when a home screen comes to the foreground. show keeps one
 * static instance and posts showOverlay to the main looper after 500 ms. showOverlay adds the view
 * and starts both the 8-second dismiss timer and the home-screen poll. dismiss hides the overlay,
 * cancels both runnables and clears the instance, so the next show builds a new one.
 */
package com.lemon.sweetcandy.notification.lockscreen;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.util.Analytics;
import com.lemon.sweetcandy.util.DeviceUtils;

import java.util.LinkedList;
import java.util.List;

public class LockScreenTips {

    /**
     * Set by show and cleared by dismiss. The delayed show runnable checks it, so a dismiss within
     * the 500 ms delay stops the overlay from appearing.
     */
    private static LockScreenTips instance;

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;
    /**
     * True while no view is attached. showOverlay only adds when it is true and hideOverlay only
     * removes when it is false, so each addView pairs with one removeView and repeated calls do
     * nothing.
     */
    private boolean shouldShow = true;
    private LayoutInflater inflater;

    /**
     * Main-thread handler; the window changes and both runnables run here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    // Polls the foreground task and dismisses the tips once a home screen is on top
    private Runnable watchRunnable = new Runnable() {
        // Loaded on the first run and then reused across polls.
        private ActivityManager activityManager;
        private List<String> homeActivities;

        // Builds "package/class" strings for every activity that answers the HOME intent, in the
        // same form isHomeForeground builds for the top activity.
        private List<String> loadHomeActivities() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfos == null) {
                return null;
            }
            List<String> homeActivities = new LinkedList<>();

            for (ResolveInfo resolveInfo : resolveInfos) {
                homeActivities.add(resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name);
            }
            return homeActivities;
        }

        private boolean isHomeForeground() {
            String topActivity = null;
            List<ActivityManager.RunningTaskInfo> taskList = null;
            try {
                // Asks only for the top task. If the call throws, the answer is false and the poll
                // keeps going.
                taskList = activityManager.getRunningTasks(1);
            } catch (Exception e) {
                return false;
            }
            if (taskList != null && taskList.size() > 0) {
                ComponentName component = taskList.get(0).topActivity;
                topActivity = component.getPackageName() + "/" + component.getClassName();
            }

            if (topActivity != null && homeActivities.contains(topActivity)) {
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            if (homeActivities == null) {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                homeActivities = loadHomeActivities();
            }

            // With no home activities known, polling stops, and only the 8-second timer or a tap
            // dismisses the overlay.
            if (homeActivities == null || homeActivities.size() == 0) {
                return;
            }

            if (isHomeForeground()) {
                LockScreenTips.dismiss();
            } else {
                // Checks again every 500 ms until a home screen is on top or hideOverlay removes
                // this callback.
                handler.postDelayed(this, 500);
            }
        }
    };

    public LockScreenTips(Context context) {
        // The application context is kept because the instance is static and outlives the caller.
        this.context = context.getApplicationContext();

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        if (DeviceUtils.canUseToastWindow(this.context)) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE leaves key input with the window behind. Because the window is full
        // screen, touches still land on the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public static void dismiss() {
        // The instance is cleared even when no overlay is shown, so a pending delayed show does
        // nothing.
        if (instance != null) {
            instance.hideOverlay();
        }
        instance = null;
    }

    public static void show(final Context context) {
        // An existing instance is reused. If its overlay is already shown, the later showOverlay
        // sees shouldShow false and returns.
        if (instance == null) {
            instance = new LockScreenTips(context);
        }

        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.showOverlay();
                }
            }
        }, 500);


    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public void showOverlay() {
        if (shouldShow) {
            // Inflated with no parent, since addView gives the view its window.
            view = inflater.inflate(R.layout.lock_screen_tips_notification_access, null);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenTips.dismiss();
                }
            };

            view.findViewById(R.id.iv_close).setOnClickListener(onClickListener);
            // A tap anywhere on the overlay, or on the close icon, dismisses it.
            view.setOnClickListener(onClickListener);

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // If the package lookup fails, the overlay is still added, with the icon and texts
            // left as the layout sets them.
            try {
                Drawable icon = packageManager.getApplicationIcon(packageName);
                CharSequence appName = packageManager.getApplicationLabel(context.getApplicationInfo());

                ((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(icon);
                ((TextView) view.findViewById(R.id.tv_app_name)).setText(appName);

                ((TextView) view.findViewById(R.id.tv_title)).setText(context.getString(R.string.lock_screen_notif_access_title, appName));
            } catch (PackageManager.NameNotFoundException e) {
            }

            windowManager.addView(view, layoutParams);
            shouldShow = false;

            // Dismisses after 8 seconds at the latest; the poll started next can dismiss earlier.
            handler.postDelayed(dismissRunnable, 8000);
            handler.post(watchRunnable);

            Analytics.recordEvent(context,"ls_nfk","ls_ngws");
        }
    }

    public void hideOverlay() {
        if (!shouldShow) {
            handler.removeCallbacks(dismissRunnable);
            handler.removeCallbacks(watchRunnable);

            // Reached only after showOverlay set view and cleared shouldShow, so the view removed
            // is the one that was added.
            windowManager.removeView(view);
            shouldShow = true;
        }
    }
}
