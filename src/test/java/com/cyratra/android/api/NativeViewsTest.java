/*
 * Checks through Robolectric that an item's bound image and title views make PlacementNotifier
 * send one available and one visible event, each as a form POST to a local MockWebServer and as a
 * call on the registered listener. setUp points the notifier singleton at this test's server and
 * binds both views to item r1. Each test then lays the two views out in some container, advances
 * the main looper, and checks what the server received or what the listener recorded in heard. The
 * tests drive visibility through layout size, scroll position and looper time.
 */
package com.cyratra.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NativeViewsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in setUp and
     * shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Listener events in the order they arrived; the failure test relies on this list staying
     * empty of visible.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity host;
    private TBImageView image;
    private TBTextView title;

    @Before
    public void setUp() throws Exception {
        // With fail-fast set, a request that finds the queue empty gets this default response, a
        // 200 with an empty body, at once instead of waiting; only the failure test enqueues
        // anything.
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start();
        // The notifier is a singleton, so it is re-initialised with this test's server URL before
        // any view is bound.
        PlacementNotifier.getInstance().init("key1", server.url("/").toString());
        PlacementNotifier.getInstance().setEventListener(new TaboolaEvents.EventListener() {
            public void onPlacementAvailable() { heard.add("available"); }
            public void onPlacementVisible() { heard.add("visible"); }
        });
        host = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendationItem item = new RecommendationItem("r1");
        image = new TBImageView(host);
        title = new TBTextView(host);
        // Both views belong to item r1, which is why every posted body carries response.id=r1.
        item.bind(image);
        item.bind(title);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Stacks the shared image above the title, each 100 px wide. A view can have only one parent,
     * so a test may call this once.
     */
    private LinearLayout column(int imageHeight, int titleHeight) {
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(image, 100, imageHeight);
        column.addView(title, 100, titleHeight);
        return column;
    }

    /**
     * Advances the paused main looper's clock by ms, running every task due in that span, so
     * delayed main-thread checks can run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits up to 5 s for the next request; on timeout takeRequest returns null and the test fails
     * there. Requests come in arrival order, so calls must follow the order the notifier posts.
     */
    private String body(String path) throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /" + path, request.getMethod() + " " + request.getPath());
        return request.getBody().readUtf8();
    }

    @Test
    public void shownViewsPostAvailableThenVisibleOncePerItem() throws Exception {
        LinearLayout views = column(100, 50);
        // Attaching the column is enough for the available POST, before any looper time passes.
        host.setContentView(views);
        // Both events send these same url-encoded form fields.
        String fields = "response.session=init&response.id=r1&app.apikey=key1&app.type=mobile";
        assertEquals(fields, body("available"));
        // Half a second of looper time with both views fully on screen brings the visible POST.
        idle(500);
        assertEquals(fields, body("visible"));
        // Detaching and reattaching the same views must not give a second pair: the listener still
        // holds one event of each kind.
        host.setContentView(new View(host));
        host.setContentView(views);
        idle(500);
        assertEquals(List.of("available", "visible"), heard);
    }

    @Test
    public void belowThresholdNothingIsVisibleUntilScrolledIn() throws Exception {
        // In a 100 px window at most 47 % of the image (210 px) shows, and the title below it not at all.
        ScrollView scroll = new ScrollView(host);
        scroll.addView(column(210, 90));
        host.setContentView(scroll, new ViewGroup.LayoutParams(100, 100));
        // A second of looper time passes without visible, so a partly shown image does not count.
        idle(1000);
        assertEquals(List.of("available"), heard);
        // Scrolling to 210 puts the image out of the window and the whole 90 px title inside it
        // (210 to 300), so visible can follow.
        scroll.scrollTo(0, 210);
        // Robolectric draws no frame, so the tree's scroll event that a frame sends is sent here.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // The method is not public, so reflection must open it before the call.
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        idle(1000);
        assertEquals(List.of("available", "visible"), heard);
    }

    @Test
    public void pollingReportsViewsThatGrowAfterTheFirstCheck() throws Exception {
        // Zero-height views are attached but show no pixels, so only available is heard.
        LinearLayout views = column(0, 0);
        host.setContentView(views);
        idle(1000);
        assertEquals(List.of("available"), heard);
        // No scroll event is dispatched here, so visible can only come from a later check after
        // the relayout gives the image 100 px.
        image.getLayoutParams().height = 100;
        views.requestLayout();
        idle(1000);
        assertEquals(List.of("available", "visible"), heard);
    }

    private static boolean logged(String msg) {
        // True when the PlacementNotifier log tag holds a line exactly equal to msg.
        return ShadowLog.getLogsForTag("PlacementNotifier").stream().anyMatch(log -> msg.equals(log.msg));
    }

    @Test
    public void failedPostIsLoggedAndListenerStillHears() throws Exception {
        // Only the first request gets this 500; any later one falls back to the fail-fast 200.
        server.enqueue(new MockResponse().setResponseCode(500));
        host.setContentView(column(100, 50));
        body("available");
        String failure = "onPlacementAvailable notification failed 500";
        // The failure is logged asynchronously, so this polls up to 100 times 50 ms, about 5 s,
        // instead of idling the looper.
        for (int i = 0; i < 100 && !logged(failure); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged(failure));
        // The failed POST does not stop the listener call: it still hears available, and nothing
        // else.
        assertEquals(List.of("available"), heard);
    }
}
