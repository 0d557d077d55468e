package com.lemon.sweetcandy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 电池监听：有监听者时注册电池广播，在主线程回调
 */
public class BatteryMonitor {

    private static BatteryMonitor instance;

    private final Context context;
    private final List<BatteryListener> listeners = new ArrayList<BatteryListener>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryInfo info = BatteryInfo.from(intent);
            for (BatteryListener listener : new ArrayList<BatteryListener>(listeners)) {
                listener.updateBattery(info);
            }
        }
    };

    private BatteryMonitor(Context context) {
        this.context = context;
    }

    public static synchronized BatteryMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private static IntentFilter filter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    /**
     * The state of the sticky battery broadcast; null before the system has sent one.
     */
    public BatteryInfo getBatteryInfo() {
        Intent battery = context.registerReceiver(null, filter());
        return battery == null ? null : BatteryInfo.from(battery);
    }

    /**
     * The first listener registers the receiver, which hands it the current state at once.
     */
    public void addListener(BatteryListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            context.registerReceiver(receiver, filter());
        }
    }

    public void removeListener(BatteryListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
        }
    }
}
