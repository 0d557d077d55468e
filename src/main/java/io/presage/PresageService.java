package io.presage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared with the action io.presage.PresageService.PIVOT, by which the SDKs of several apps find
 * each other's providers. Nothing binds to it.
 */
public class PresageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
