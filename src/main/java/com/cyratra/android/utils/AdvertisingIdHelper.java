/*
 * Reads the device advertising ID and limit-ad-tracking flag by binding directly to the Google
 * Play services identifier service and calling it through raw Binder transactions, then caches the
 * result in private SharedPreferences. getAdvertisingInfo does the blocking work: it binds, waits
 * for the binder through AdServiceConnection, queries it through AdvertisingIdServiceProxy and
 * unbinds. The two async methods run that lookup on a new thread and store either the ID or, when
 * tracking is limited, an empty value. One of them also reports the result to a callback on the
 * main thread. getCachedAdvertisingId only reads the stored value and never contacts the service.
 */
package com.cyratra.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Helper class for retrieving the advertising ID and Limit ad tracking data.
 */
public final class AdvertisingIdHelper
{
    private static final String TAG = AdvertisingIdHelper.class.getSimpleName();

    /**
     * Name of the preferences file used by the read path and both write paths.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.cyratra.android.SHARED_PREFERENCES_KEY";
    private static final String ADVERTISING_ID_SHARED_PREFERENCES_KEY =
            "com.cyratra.android.ADVERTISING_ID_SHARED_PREFERENCES_KEY";

    /**
     * Immutable pair returned by getAdvertisingInfo; it carries the ID even when tracking is
     * limited, and the callers decide what to store.
     */
    public static final class AdvertisingIdInfo
    {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdvertisingIdInfo(String pId, boolean pLimitAdTrackingEnabled)
        {
            advertisingId = pId;
            limitAdTrackingEnabled = pLimitAdTrackingEnabled;
        }

        public String getAdvertisingId()
        {
            return this.advertisingId;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return this.limitAdTrackingEnabled;
        }
    }

    /**
     * Turns the asynchronous bind callback into a one-time blocking handoff: onServiceConnected
     * puts the binder into a one-slot queue and takeBinder waits on it.
     */
    private static final class AdServiceConnection implements ServiceConnection
    {
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        /**
         * Set by the first takeBinder call, so a second call throws IllegalStateException instead
         * of waiting on a queue that is already empty.
         */
        boolean connected = false;

        public IBinder takeBinder() throws InterruptedException
        {
            if (connected)
            {
                throw new IllegalStateException();
            }
            connected = true;
            // Blocks the calling thread, with no timeout, until onServiceConnected supplies the
            // binder.
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            try
            {
                binderQueue.put(iBinder);
            }
            catch (InterruptedException e)
            {
                // If interrupted while waiting for queue space, the binder is not stored and only
                // the stack trace is printed.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) { }
    }

    /**
     * Callback that notifies whether the Advertising Id was retrieved
     */
    public interface AdvertisingIdCallback
    {
        void onSuccess(String adid);

        void onFailure();
    }

    /**
     * Client for the identifier service. Each call writes the interface token, transacts with a
     * fixed code, rethrows through readException any exception the service wrote back, and then
     * reads the result.
     */
    private static final class AdvertisingIdServiceProxy implements IInterface
    {
        private IBinder binder;

        public AdvertisingIdServiceProxy(IBinder pBinder)
        {
            binder = pBinder;
        }

        public IBinder asBinder()
        {
            return binder;
        }

        public String fetchAdvertisingId() throws RemoteException
        {
            // Parcels come from a shared pool and are recycled in finally, so a failed transaction
            // still returns them.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        /**
         * The boolean argument is sent as the int 1 or 0, and a nonzero reply means limit ad
         * tracking is on; getAdvertisingInfo always passes true.
         */
        public boolean fetchLimitAdTracking(boolean isLimitAdTracking) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (isLimitAdTracking)
                {
                    data.writeInt(1);
                }
                else
                {
                    data.writeInt(0);
                }
                binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Returns null if no update has ever stored a value; after a limited-tracking result it
     * returns the empty value written then.
     */
    public static String getCachedAdvertisingId(Context context)
    {
        TaboolaLogger.debug(TAG, "getCachedAdvertisingId :: called");

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final String adid = sharedPreferences.getString(ADVERTISING_ID_SHARED_PREFERENCES_KEY, null);

        TaboolaLogger.debug(TAG, "getCachedAdvertisingId :: id = " + adid);
        return adid;
    }

    /**
     * Each call starts a new thread, so getAdvertisingInfo runs off the main thread. The
     * preference write and the callback are posted to the main looper, so callback methods run on
     * the main thread. A failed lookup leaves the cached value unchanged and reports onFailure;
     * callback may be null.
     */
    public static void updateAdvertisingIdAsync(final Context context, final AdvertisingIdCallback callback)
    {
        TaboolaLogger.debug(TAG, "updateAdvertisingIdAsync :: called");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Created on the worker thread but bound to the main looper, so every post lands
                // on the main thread.
                final Handler mainThreadHandler = new Handler(context.getMainLooper());
                final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

                try
                {
                    AdvertisingIdInfo adIdInfo = getAdvertisingInfo(context);

                    if (adIdInfo.isLimitAdTrackingEnabled()) {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TaboolaLogger.debug(TAG, "updateAdvertisingIdAsync :: sLimitAdTrackingEnabled() == true. AdvertisingId is not available");

                                // Overwrites any earlier ID, so a stale one is not served once
                                // tracking is limited.
                                sharedPreferences.edit().putString(ADVERTISING_ID_SHARED_PREFERENCES_KEY, "").apply();

                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        });
                    } else {
                        final String adid = adIdInfo.getAdvertisingId();

                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TaboolaLogger.debug(TAG, "updateAdvertisingIdAsync :: advertisingId = " + adid);

                                sharedPreferences.edit().putString(ADVERTISING_ID_SHARED_PREFERENCES_KEY, adid).apply();

                                if (callback != null) {
                                    callback.onSuccess(adid);
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    TaboolaLogger.debug(TAG, "updateAdvertisingIdAsync :: failed");
                    e.printStackTrace();
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same lookup and cache write as updateAdvertisingIdAsync but without a callback; the
     * preferences are written straight from the worker thread, and failures are only logged.
     */
    public static void updateCachedAdvertisingIdAsync(final Context context)
    {
        TaboolaLogger.debug(TAG, "updateCachedAdvertisingIdAsync :: called");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                try {
                    AdvertisingIdInfo adIdInfo = getAdvertisingInfo(context);

                    if (adIdInfo.isLimitAdTrackingEnabled()) {
                        TaboolaLogger.debug(TAG, "updateCachedAdvertisingIdAsync :: sLimitAdTrackingEnabled() == true. AdvertisingId is not available");
                        sharedPreferences.edit().putString(ADVERTISING_ID_SHARED_PREFERENCES_KEY, "").apply();
                    } else {
                        final String adid = adIdInfo.getAdvertisingId();
                        TaboolaLogger.debug(TAG, "updateCachedAdvertisingIdAsync :: advertisingId = " + adid);
                        sharedPreferences.edit().putString(ADVERTISING_ID_SHARED_PREFERENCES_KEY, adid).apply();
                    }
                } catch (Exception e) {
                    TaboolaLogger.debug(TAG, "updateCachedAdvertisingIdAsync :: failed");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Refuses the main thread because takeBinder waits for onServiceConnected, which the platform
     * delivers on the main thread; blocking there would wait forever.
     */
    public static AdvertisingIdInfo getAdvertisingInfo(Context context) throws Exception
    {
        // This should not be run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try
        {
            // Fails early with the package manager's exception when the named package is not
            // installed, before any bind is attempted.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        AdServiceConnection adServiceConnection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        // setPackage makes the intent explicit, so it can only bind the service in that package.
        intent.setPackage("com.google.android.gms");
        if (context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE))
        {
            try
            {
                AdvertisingIdServiceProxy adServiceProxy =
                        new AdvertisingIdServiceProxy(adServiceConnection.takeBinder());

                // Both queries use the same binder before it is unbound; the ID is fetched first.
                return new AdvertisingIdInfo(adServiceProxy.fetchAdvertisingId(),
                        adServiceProxy.fetchLimitAdTracking(true));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // Runs on both success and failure, so the binding never outlives this call.
                context.unbindService(adServiceConnection);
            }
        }
        // This point is reached only when bindService returns false; the connection is still
        // released.
        context.unbindService(adServiceConnection);
        TaboolaLogger.error(TAG, "bindService fail");
        throw new IOException("Google Play connection failed");
    }
}
