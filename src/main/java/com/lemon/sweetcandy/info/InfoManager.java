/*
 * Builds, once per process, the three items of the info area, each an anonymous InfoItem whose
 * readProgress samples the battery level, the memory in use or the storage in use as a percentage.
 * The constructor reads every value once, then registers the items with MakingManager so that
 * later lock-screen starts refresh them.
 */
package com.lemon.sweetcandy.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.util.BatteryInfo;
import com.lemon.sweetcandy.util.BatteryMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The info area's items, in this order: the battery level, the memory in use and the storage in
 * use, each in percent.
 */
public class InfoManager {

    private static InfoManager instance;

    private final List<InfoItem> infoItems = new ArrayList<InfoItem>();

    private InfoManager(final Context context) {
        infoItems.add(new InfoItem(context, R.string.lock_screen_info_battery) {
            @Override
            protected int readProgress() {
                // The sticky battery broadcast; no receiver is registered.
                BatteryInfo battery = BatteryMonitor.getInstance(context).getBatteryInfo();
                // With no battery reading the ring shows 0%.
                return battery == null ? 0 : battery.level;
            }
        });
        infoItems.add(new InfoItem(context, R.string.lock_screen_info_memory) {
            @Override
            protected int readProgress() {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
                // Memory in use is total minus available, as a share of total.
                return percentUsed(memory.totalMem, memory.availMem);
            }
        });
        infoItems.add(new InfoItem(context, R.string.lock_screen_info_storage) {
            @Override
            protected int readProgress() {
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                // Counts blocks of the data partition; the block size cancels out in the ratio.
                return percentUsed(stat.getBlockCountLong(), stat.getAvailableBlocksLong());
            }
        });
        // The first read fills each item's progress, so getProgress has a value before any view
        // binds the item.
        for (InfoItem item : infoItems) {
            item.refresh();
        }
        // CardRefresher refreshes them on each lock-screen start.
        MakingManager.getInstance(context).getRefreshables().addAll(infoItems);
    }

    public static synchronized InfoManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the items never hold an activity.
            instance = new InfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Example: total 8000, available 2000 gives (6000 × 100) / 8000 = 75. The long multiply holds
     * byte-sized totals, and a total of 0 or less returns 0 instead of dividing by zero.
     */
    private static int percentUsed(long total, long available) {
        return total <= 0 ? 0 : (int) ((total - available) * 100 / total);
    }

    public List<InfoItem> getInfoItems() {
        // The live list in order battery, memory, storage; callers see any change to it.
        return infoItems;
    }
}
