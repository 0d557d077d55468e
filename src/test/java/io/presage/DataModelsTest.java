/*
 * Checks the SDK's data models through what they produce. Finder results are written to a Parcel
 * and read back, and the JSON must match. FlatBuffer tables are built by hand and read through the
 * GroupList and ItemList accessors. The preference store and the app-label loader run against the
 * Robolectric application, and TouchClickListener is fed synthetic motion events. The binary
 * helpers share one builder field, which the binary test replaces midway so that its second buffer
 * starts empty.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import io.presage.binaryreader.GroupList;
import io.presage.binaryreader.ItemList;
import io.presage.binaryreader.NamedRecord;
import io.presage.cache.AppLabelLoader;
import io.presage.cache.TouchClickListener;
import io.presage.finder.IFinderResult;
import io.presage.finder.model.Account;
import io.presage.finder.model.App;
import io.presage.finder.model.AppUsage;
import io.presage.finder.model.CollectionFinderResult;
import io.presage.finder.model.DnsResult;
import io.presage.finder.model.DnsResults;
import io.presage.finder.model.Ip;
import io.presage.finder.model.IpTracker;
import io.presage.finder.model.Profig;
import io.presage.flatbuffers.FlatBufferBuilder;
import io.presage.storage.PreferenceDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The SDK's data pieces: finder results, binary tables, the preference store and the shared views' parts. */
@RunWith(RobolectricTestRunner.class)
public class DataModelsTest {

  /** Writes the value to a Parcel, reads it back, checks both give the same JSON and returns it. */
  private static <T extends IFinderResult> String roundTrip(T value, Parcelable.Creator<T> creator) {
    Parcel parcel = Parcel.obtain();
    value.writeToParcel(parcel, 0);
    // Writing leaves the parcel's position at its end, so it must be rewound before the creator
    // reads, or the read would start past the data.
    parcel.setDataPosition(0);
    String back = creator.createFromParcel(parcel).toJson();
    // The parcel is recycled before the comparison, so it goes back to the pool even when the
    // assertion then fails.
    parcel.recycle();
    assertEquals(value.toJson(), back);
    return back;
  }

  @Test
  public void finderCollectionsKeepTheItemsOfTheirType() {
    App app = new App();
    app.setPackageName("com.a");
    app.setVersionCode("3");
    app.setLauncher(true);
    CollectionFinderResult apps = new CollectionFinderResult("apps");
    apps.addItem(app);
    // The expected JSON shows the keys the model writes ("package", "version_code"), and "system"
    // appears as false although it was never set.
    assertEquals("{\"content\":[{\"package\":\"com.a\",\"version_code\":\"3\",\"system\":false,\"launcher\":true}]}",
        roundTrip(apps, CollectionFinderResult.CREATOR));
    CollectionFinderResult accounts = new CollectionFinderResult("android_accounts");
    accounts.addItem(new Account("ann", "com.google"));
    // Accounts and IPs are checked only for an equal round trip, so each collection must read its
    // items back as the same type it wrote.
    roundTrip(accounts, CollectionFinderResult.CREATOR);
    CollectionFinderResult ips = new CollectionFinderResult("ips");
    ips.addItem(new Ip(9L, "192.0.2.7"));
    roundTrip(ips, CollectionFinderResult.CREATOR);
  }

  @Test
  public void nestedFinderResultsSurviveTheParcel() {
    DnsResult.Output output = new DnsResult.Output(Arrays.asList(
        new DnsResult.Ip("a.test", "192.0.2.1", 0, null), new DnsResult.Ip("b.test", null, 3, "timeout")));
    assertEquals("{\"tasks\":[{\"id\":\"t1\",\"output\":{\"ips\":[{\"host\":\"a.test\",\"ip\":\"192.0.2.1\"},"
            + "{\"host\":\"b.test\",\"code\":3,\"error\":\"timeout\"}]}}]}",
        roundTrip(new DnsResults(Arrays.asList(new DnsResult("t1", output))), DnsResults.CREATOR));
    Profig profig = new Profig();
    Profig.Device device = new Profig.Device();
    device.setScreen(new Profig.Screen(1080, 1920, 2.5f));
    profig.setDevice(device);
    profig.setRooted(true);
    roundTrip(profig, Profig.CREATOR);
    roundTrip(new AppUsage("com.a", 1, 2), AppUsage.CREATOR);
    roundTrip(new IpTracker(4L, "Wifi"), IpTracker.CREATOR);
    // An IpTracker with nothing set serialises to "{}", which confirms that unset fields are
    // omitted.
    assertEquals("{}", roundTrip(new IpTracker(), IpTracker.CREATOR));
  }

  /**
   * Shared by string, finishList and record, and replaced with a new builder before the second
   * buffer is built.
   */
  private FlatBufferBuilder builder = new FlatBufferBuilder(16);

  /**
   * Builds a FlatBuffers string by hand. The buffer grows back to front, so the terminating zero
   * byte is added first and the bytes are prepended from last to first. For "ab", the order is 0,
   * 'b', 'a', and then endVector writes the length 2, so a reader sees length 2, 'a', 'b', 0.
   */
  private int string(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    builder.addByte((byte) 0);
    builder.startVector(1, bytes.length, 1);
    for (int i = bytes.length - 1; i >= 0; i--) {
      builder.prependByte(bytes[i]);
    }
    return builder.endVector();
  }

  /** Ends the buffer with a root table whose field 0 is the vector of the given tables. */
  private ByteBuffer finishList(int... tables) {
    // Each element is a 4-byte offset with 4-byte alignment. The reverse loop leaves tables[0] at
    // index 0.
    builder.startVector(4, tables.length, 4);
    for (int i = tables.length - 1; i >= 0; i--) {
      builder.addOffset(tables[i]);
    }
    int vector = builder.endVector();
    // In this builder a value is added first and then slot assigns it to a field, so the call to
    // slot must come after addOffset.
    builder.startObject(1);
    builder.addOffset(vector);
    builder.slot(0);
    builder.finish(builder.endObject());
    return ByteBuffer.wrap(builder.toByteArray());
  }

  /**
   * Writes a table with 12 slots and sets only fields 0 (name), 1 (tag), 3 (value) and 11
   * (timestamp), so the unused slots in between must read as absent. Both strings are created
   * before startObject, because a table cannot contain objects built while it is open. The long is
   * written by hand: prep aligns to 8, then the high 32 bits are prepended before the low 32 bits,
   * so the low word ends at the lower address, as a little-endian long needs.
   */
  private int record(String name, String tag, int value, long timestamp) {
    int nameAt = string(name);
    int tagAt = string(tag);
    builder.startObject(12);
    builder.prep(8, 0);
    builder.prependInt((int) (timestamp >>> 32));
    builder.prependInt((int) timestamp);
    builder.slot(11);
    builder.addInt(value);
    builder.slot(3);
    builder.addOffset(tagAt);
    builder.slot(1);
    builder.addOffset(nameAt);
    builder.slot(0);
    return builder.endObject();
  }

  @Test
  public void groupAndItemListsReadBackTheirRecordsAndAbsentFieldsAsDefaults() {
    // 1_700_000_000_123 exceeds 2^32, so both halves of the long are checked. The second record's
    // -2 checks that a negative int keeps its sign.
    int first = record("alpha", "a", 7, 1_700_000_000_123L);
    GroupList groups = GroupList.getRootAs(finishList(first, record("beta", "b", -2, 5L)));
    assertEquals(2, groups.getCount());
    for (int i = 0; i < 2; i++) {
      NamedRecord record = groups.getGroup(i);
      assertEquals(i == 0 ? "alpha a 7 1700000000123" : "beta b -2 5",
          record.getName() + " " + record.getTag() + " " + record.getValue() + " " + record.getTimestamp());
    }

    // A fresh builder keeps the group tables out of the item buffer.
    builder = new FlatBufferBuilder(16);
    int label = string("news");
    // Weight 40 goes in slot 6 and the label in slot 4. The second table, started at the next
    // startObject, is closed with no fields.
    builder.startObject(7);
    builder.addInt(40);
    builder.slot(6);
    builder.addOffset(label);
    builder.slot(4);
    int item = builder.endObject();
    builder.startObject(7);
    ItemList items = ItemList.getRootAs(finishList(item, builder.endObject()));
    assertEquals(2, items.getCount());
    assertEquals("news 40", items.getItem(0).getLabel() + " " + items.getItem(0).getWeight());
    // The empty table reads as a null label and a weight of 0, which are the defaults for absent
    // fields.
    assertEquals("null 0", items.getItem(1).getLabel() + " " + items.getItem(1).getWeight());
  }

  private static ContentValues preference(String id, String value) {
    ContentValues values = new ContentValues();
    values.put("id", id);
    values.put("value", value);
    return values;
  }

  @Test
  public void preferenceStoreKeepsOneValuePerIdAndAppLabelsAreKeptOnceQueued() {
    PreferenceDatabase db = PreferenceDatabase.getInstance(RuntimeEnvironment.getApplication());
    // Inserting an id a second time returns -1, so ids are unique. A value can then change only
    // through updatePreference.
    assertTrue(db.insertPreference(preference("theme", "dark")) != -1);
    assertEquals(-1, db.insertPreference(preference("theme", "light")));
    // No row has the id "font", so the update matches nothing and returns 0; it does not insert.
    assertEquals(0, db.updatePreference(preference("font", "big"), "id = ?", new String[] {"font"}));
    assertEquals(1, db.updatePreference(preference("theme", "light"), "id = ?", new String[] {"theme"}));
    try (Cursor rows = db.queryPreferences(new String[] {"value"}, null, null, null)) {
      assertTrue(rows.moveToFirst());
      // One row holds "light", which confirms the second insert added nothing and the update
      // replaced the value.
      assertEquals("light 1", rows.getString(0) + " " + rows.getCount());
    }

    AppLabelLoader labels = AppLabelLoader.getInstance(RuntimeEnvironment.getApplication());
    assertFalse(labels.hasLabel("com.example.queued"));
    // The label counts as present as soon as the package is queued, before any loading happens.
    // The arguments are a uid, a process name with a ":remote" suffix, and the package name.
    labels.enqueue(10001, "com.example.queued:remote", "com.example.queued");
    assertTrue(labels.hasLabel("com.example.queued"));
  }

  /** Counts the clicks a touch listener of the mode gives for the actions. */
  private static int clicks(int mode, int... actions) {
    // The counter is a one-element array so the lambda can increment it while capturing an
    // effectively final variable.
    int[] count = {0};
    TouchClickListener listener = new TouchClickListener(v -> count[0]++, mode);
    View view = new View(RuntimeEnvironment.getApplication());
    for (int action : actions) {
      // Every call returns false, so the listener never consumes the touch, whatever its mode.
      assertFalse(listener.onTouch(view, MotionEvent.obtain(0, 0, action, 0, 0, 0)));
    }
    return count[0];
  }

  @Test
  public void touchListenerClicksAtTheActionItsModeNames() {
    int down = MotionEvent.ACTION_DOWN;
    int move = MotionEvent.ACTION_MOVE;
    int up = MotionEvent.ACTION_UP;
    // Mode 0 clicks on down then up, but a move in between cancels the click.
    assertEquals(1, clicks(0, down, up));
    assertEquals(0, clicks(0, down, move, up));
    // Mode 1 still clicks after a move. Mode 2 clicks once for down then move with no up, so its
    // click does not wait for the up.
    assertEquals(1, clicks(1, down, move, up));
    assertEquals(1, clicks(2, down, move));
  }
}
