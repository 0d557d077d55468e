/*
 * Drives a native-view placement against a MockWebServer. It initialises PlacementNotifier with
 * the server's root URL and installs a listener that prints placement events. It then binds an
 * image view and a title view to one RecommendationItem and lays both out in a vertical
 * LinearLayout as the activity's content. After that it prints one recorded request right after
 * layout and another after the main looper's clock moves one second, so the printed output shows
 * which posts follow layout and which follow elapsed time.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.cyratra.android.api.PlacementNotifier;
import com.cyratra.android.api.RecommendationItem;
import com.cyratra.android.api.TBImageView;
import com.cyratra.android.api.TBTextView;
import com.cyratra.android.api.TaboolaEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A host lays out the image and title of one item; a loopback server plays the recommendation server. */
@RunWith(RobolectricTestRunner.class)
public class NativeViewsExample {

  @Test
  public void run() throws Exception {
    MockWebServer server = new MockWebServer();
    // One queued response is consumed by each request the SDK makes, so two queued responses cover
    // the two requests that print takes.
    server.enqueue(new MockResponse());
    server.enqueue(new MockResponse());
    server.start();
    PlacementNotifier.getInstance().init("example-key", server.url("/").toString());
    PlacementNotifier.getInstance().setEventListener(new TaboolaEvents.EventListener() {
      public void onPlacementAvailable() { System.out.println("listener: placement available"); }
      public void onPlacementVisible() { System.out.println("listener: placement visible"); }
    });

    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    RecommendationItem item = new RecommendationItem("response-42");
    TBImageView image = new TBImageView(host);
    TBTextView title = new TBTextView(host);
    title.setText("A recommended article");
    item.bind(image);
    item.bind(title);
    LinearLayout column = new LinearLayout(host);
    column.setOrientation(LinearLayout.VERTICAL);
    // Fixed pixel sizes (200 by 120, then 200 by 60) give each view a non-zero on-screen area once
    // the content is laid out.
    column.addView(image, 200, 120);
    column.addView(title, 200, 60);
    System.out.println("laying out the image and the title");
    host.setContentView(column);
    print(server);
    System.out.println("one second passes");
    // Advances Robolectric's paused main looper by one second, running every message due by then,
    // including delayed ones posted during layout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    print(server);
    server.shutdown();
  }

  private static void print(MockWebServer server) throws InterruptedException {
    // takeRequest blocks for up to five seconds and yields null if nothing was posted in that
    // time.
    RecordedRequest posted = server.takeRequest(5, TimeUnit.SECONDS);
    System.out.println("posted: " + posted.getRequestLine() + " " + posted.getBody().readUtf8());
  }
}
