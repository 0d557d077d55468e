/*
 * Forwards SDK events to a separate monitor service over Android Messenger IPC. Each sender builds
 * a Bundle for dispatchMessage, which adds the app name, wraps the Bundle in a Message, and either
 * sends it or queues it while not connected. bindMonitorService leads to onServiceConnected, which
 * creates the Messenger and flushes the queue in arrival order, so sends may come before or after
 * binding.
 */
package com.cyratra.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyratra.android.utils.TaboolaLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

public class MonitorServiceClient {
    /**
     * Created by the first getInstance call. The appName given then is kept, and names passed to
     * later calls are ignored.
     */
    private static MonitorServiceClient instance = null;
    private final static String LOG_TAG = MonitorServiceClient.class.getSimpleName();
    private Messenger messenger = null;
    private String appName;
    /**
     * Holds messages built while not connected. It has no size limit and only flushPendingMessages
     * drains it.
     */
    private Queue<Message> pendingMessages = new LinkedList<>();
    private boolean connected = false;

    private MonitorServiceClient(String appName) {
        this.appName = appName;
    }

    static MonitorServiceClient getInstance(String appName) {
        if (instance == null) {
            instance = new MonitorServiceClient(appName);
        }
        return instance;
    }

    /**
     * The Messenger must be assigned before flushing, since flushPendingMessages sends through it.
     * connected turns true only after the queue is drained.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            messenger = new Messenger(binder);
            TaboolaLogger.debug(LOG_TAG, "onServiceConnected");
            flushPendingMessages();
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            TaboolaLogger.debug(LOG_TAG, "onServiceDisconnected");
            // Clearing connected makes dispatchMessage queue messages again until the next
            // onServiceConnected.
            messenger = null;
            connected = false;
        }
    };

    private void sendMessage(int messageId, Bundle data) {
        dispatchMessage(messageId, data, null);
    }

    /**
     * Writes the app name into the caller's Bundle itself. The pooled Message has no target
     * Handler and both int arguments are 0. A RemoteException is only printed, and that message is
     * lost.
     */
    private void dispatchMessage(int messageId, Bundle data, Messenger replyTo) {
        data.putString("APPLICATION_NAME_BUNDLE_KEY", appName);
        Message message = Message.obtain(null, messageId, 0, 0);
        message.replyTo = replyTo;
        message.setData(data);
        if (!connected) {
            pendingMessages.add(message);
        } else {
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each chunk goes out as its own message 111 carrying its 0-based position, so the receiver
     * can tell the chunks apart and put them in order.
     */
    private void sendHtmlChunks(String widgetId, List<String> chunks) {
        for (int i = 0; i < chunks.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
            bundle.putString("HTML_CONTENT_BUNDLE_KEY", chunks.get(i));
            bundle.putInt("HTML_CHUNK_ID_BUNDLE_KEY", i);
            sendMessage(111, bundle);
        }
    }

    /**
     * Drains in FIFO order. A send that throws is printed and skipped, and the loop moves on to
     * the next message.
     */
    private void flushPendingMessages() {
        while (pendingMessages.size() > 0) {
            try {
                messenger.send(pendingMessages.poll());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped once connected. The intent names the package explicitly, since Android requires an
     * explicit intent for bindService. BIND_AUTO_CREATE starts the service if it is not already
     * running.
     */
    void bindMonitorService(Context context) {
        if (!connected) {
            Intent intent = new Intent("com.cyratra.taboolasdkmonitor.ACTION_BIND");
            intent.setPackage("com.cyratra.taboolasdkmonitor");
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    void sendWidgetPlacement(String widgetId, String placementName) {
        Bundle data = new Bundle();
        data.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
        data.putString("PLACEMENT_NAME_BUNDLE_KEY", placementName);
        sendMessage(119, data);
    }

    /**
     * Same payload as sendWidgetPlacement, but sent as message 112 with replyTo set, so the
     * service can answer through the given Messenger.
     */
    void sendWidgetPlacementWithReply(String widgetId, String placementName, Messenger replyTo) {
        Bundle data = new Bundle();
        data.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
        data.putString("PLACEMENT_NAME_BUNDLE_KEY", placementName);
        dispatchMessage(112, data, replyTo);
    }

    void sendWidgetProperties(String widgetId, TreeMap<String, String> properties) {
        Bundle data = new Bundle();
        data.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
        data.putSerializable("WIDGET_PROPERTIES_BUNDLE_KEY", properties);
        sendMessage(118, data);
    }

    public void sendLog(String message) {
        Bundle data = new Bundle();
        data.putString("LOG_MESSAGE_BUNDLE_KEY", message);
        sendMessage(100, data);
    }

    // splits the html into ten chunks and sends them one by one
    void sendHtmlInChunks(String widgetId, String html) {
        List<String> splitList = new ArrayList<>(10);
        int currentOffset = 0;
        // Always yields exactly ten pieces, because chunkSize*10 exceeds the length. The start is
        // capped with Math.min so later substrings stay in range and come out empty. For a 25-char
        // string chunkSize is 3: the first eight chunks take three chars each, the ninth takes
        // [24,25), and the tenth is empty. An empty string gives ten empty chunks.
        int chunkSize = html.length() / 10 + 1;
        for (int i = 0; i < 9; i++) {
            currentOffset = Math.min(chunkSize * (i + 1), html.length());
            splitList.add(html.substring(Math.min(chunkSize * i, html.length()), currentOffset));
        }
        // The tenth chunk takes whatever follows the ninth chunk's end. For example, length 100
        // gives chunkSize 11, so nine chunks cover 99 chars and the tenth holds one.
        splitList.add(html.substring(currentOffset));
        sendHtmlChunks(widgetId, splitList);
    }

    void sendWidgetStart(String widgetId) {
        Bundle data = new Bundle();
        data.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
        sendMessage(113, data);
    }

    void sendWidgetStop(String widgetId) {
        Bundle data = new Bundle();
        data.putString("WIDGET_ID_BUNDLE_KEY", widgetId);
        sendMessage(114, data);
    }
}
