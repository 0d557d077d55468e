/*
 * Resolves readable application labels for package names on one background thread. enqueue adds a
 * request to a queue shared with the worker and at once stores a placeholder whose label is the
 * package name itself. The run loop calls processNext, which pops one request, looks up package
 * info by name or by uid, and replaces the placeholder. The queue is guarded by a one-permit
 * semaphore, and labels are kept in a concurrent map that hasLabel reads. getInstance creates and
 * starts the worker on its first call.
 */
package io.presage.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.DeadObjectException;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class AppLabelLoader extends Thread
{

    private static AppLabelLoader instance = null;

    /**
     * The first call reads the package manager, resources and activity manager from the given
     * context and starts the thread. Later calls return the same instance and ignore their
     * context.
     */
    public static AppLabelLoader getInstance(Context context)
    {
        if (null != AppLabelLoader.instance) {
            return AppLabelLoader.instance;
        }
        AppLabelLoader.instance = new AppLabelLoader();

        AppLabelLoader.instance.packageManager = context.getPackageManager();
        AppLabelLoader.instance.resources = context.getResources();
        AppLabelLoader.instance.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);

        AppLabelLoader.instance.start();
        return AppLabelLoader.instance;
    }

    /**
     * One queued lookup. The uid is the fallback when the name resolves to no package, and
     * processName is only used for the "system" test.
     */
    private class PendingEntry
    {

        public int uid;
        public String processName;
        public String packageName;

        public PendingEntry(int uid, String processName, String packageName)
        {
            this.uid = uid;
            this.processName = processName;
            this.packageName = packageName;
        }

    }

    private class LabelEntry
    {

        public String label;
        public Drawable icon;

    }

    private PackageManager packageManager = null;
    private Resources resources = null;
    private ActivityManager activityManager = null;
    private Drawable defaultIcon = null;
    private boolean running = true;
    /**
     * Keyed by the package name exactly as passed to enqueue, including any ":" suffix.
     */
    private final ConcurrentHashMap<String, LabelEntry> labels;
    /**
     * Fair one-permit semaphore used as a mutex around pending, because a LinkedList is not
     * thread-safe.
     */
    private final Semaphore queueLock;
    private final LinkedList<PendingEntry> pending;

    public AppLabelLoader()
    {
        this.labels = new ConcurrentHashMap<String, LabelEntry>();
        this.queueLock = new Semaphore(1, true);
        this.pending = new LinkedList<PendingEntry>();
    }

    /**
     * If interrupted while waiting for the lock, it returns with nothing queued and no
     * placeholder. Enqueuing the same package again resets its entry to the placeholder and queues
     * a second lookup.
     */
    public void enqueue(int uid, String processName, String packageName)
    {
        try {
            this.queueLock.acquire();
        }
        catch (InterruptedException e) {
            return;
        }
        this.pending.add(new PendingEntry(uid, processName, packageName));
        this.queueLock.release();
        LabelEntry entry = new LabelEntry();
        entry.label = packageName;
        entry.icon = this.defaultIcon;
        this.labels.put(packageName, entry);
    }

    /**
     * Returns true when one request was handled. It returns false when the queue is empty or the
     * wait is interrupted, and then the request stays queued. It also returns false when a lookup
     * throws DeadObjectException or the label load fails; the popped request is then dropped and
     * the placeholder remains.
     */
    public boolean processNext()
    {
        if (!this.pending.isEmpty()) {
            try {
                this.queueLock.acquire();
            }
            catch (InterruptedException e) {
                return false;
            }

            PendingEntry pendingEntry = this.pending.remove();
            this.queueLock.release();

            PackageInfo packageInfo = null;
            String pkg = pendingEntry.packageName;
            // Strips a process suffix, so "com.example.app:remote" is looked up as
            // "com.example.app".
            if (pendingEntry.packageName.contains(":")) {
                pkg = pendingEntry.packageName.substring(0, pendingEntry.packageName.indexOf(":"));
            }

            String packageName;
            // A process and package that both contain "system", where the package has no dot and
            // no "osmcore" (for example both just "system"), is looked up as the "android"
            // package.
            if (pendingEntry.processName.contains("system") && pendingEntry.packageName.contains("system") && (!pendingEntry.packageName.contains(".") && !pendingEntry.packageName.contains("osmcore"))) {
                packageName = "android";
            } else {
                packageName = pkg;
            }
            // Any other exception, such as NameNotFoundException, leaves packageInfo null so the
            // uid fallback runs.
            try {
                packageInfo = this.packageManager.getPackageInfo(packageName, 0);
            }
            catch (Exception e) {
                if (e instanceof DeadObjectException) {
                    return false;
                }
            }

            // The uid fallback runs only for positive uids. The first package of that uid that
            // resolves wins, and setting i to the array length ends the loop.
            if (packageInfo == null && pendingEntry.uid > 0) {
                String[] pkgs = null;
                try {
                    pkgs = this.packageManager.getPackagesForUid(pendingEntry.uid);
                }
                catch (Exception e) {
                    if (e instanceof DeadObjectException) {
                        return false;
                    }
                }
                if (pkgs != null) {
                    for (int i = 0; i < pkgs.length; i++) {
                        if (null == pkgs[i]) {
                            continue;
                        }
                        try {
                            packageInfo = this.packageManager.getPackageInfo(pkgs[i], 0);
                            i = pkgs.length;
                        }
                        catch (NameNotFoundException e) {
                        }
                    }
                }
            }

            LabelEntry entry = new LabelEntry();
            if (packageInfo != null) {
                try {
                    entry.label = packageInfo.applicationInfo.loadLabel(this.packageManager).toString();
                }
                catch (Exception e) {
                    return false;
                }
            } else {
                // When nothing resolved, the name that was looked up (the trimmed name or
                // "android") becomes the label.
                entry.label = packageName;
                entry.icon = this.defaultIcon;
            }

            // Stored under the original name so it overwrites the placeholder that enqueue put
            // there.
            this.labels.put(pendingEntry.packageName, entry);

            return true;
        }

        return false;
    }

    /**
     * Also true for placeholders, so this means "queued or resolved", not "resolved".
     */
    public boolean hasLabel(String pkg)
    {
        LabelEntry entry = this.labels.get(pkg);
        if (null == entry) {
            return false;
        }
        return true;
    }

    /**
     * Loops forever and sleeps 500 ms only when processNext returns false, so a full queue drains
     * back to back. Interrupts during the sleep are ignored.
     */
    @Override
    public void run()
    {
        while (true) {
            if (!processNext()) {
                try {
                    sleep(500);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

}
