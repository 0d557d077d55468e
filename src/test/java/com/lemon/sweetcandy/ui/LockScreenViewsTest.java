/*
 * Robolectric tests of the lock screen's custom views, each built on a plain host activity. They
 * cover InfoAreaView and its three rings fed by InfoManager's items, InfoProgressView's clamping
 * and pressed state, DxDigitalTimeDisplay, FontTextView, and FontLoader's caching by font type.
 * setUp fixes battery, memory and storage so each ring has a known value, and it empties the
 * InfoManager singleton and FontLoader's cache so each test starts over.
 */
package com.lemon.sweetcandy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.info.InfoItem;
import com.lemon.sweetcandy.info.InfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenViewsTest {

    private Activity host;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(InfoManager.class, "instance", null);
        ReflectionHelpers.<SparseArray<?>>getStaticField(FontLoader.class, "typefaces").clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Battery ring: 42%.
        battery(42);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000;
        // Memory ring: 750 of 1000 in use, so 75%.
        memory.availMem = 250;
        shadowOf((ActivityManager) host.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 100 blocks with 40 free and 40 available: the storage ring reads 60% used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 40);
    }

    /**
     * Sticky, with scale 100 so the level is a percentage.
     */
    private void battery(int level) {
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Does what the layout inflater does for a view that a host layout places. */
    private static <T extends View> T placed(T view) {
        // Runs onFinishInflate by reflection, as inflation would; the tests look up the rings only
        // after this call.
        ReflectionHelpers.callInstanceMethod(View.class, view, "onFinishInflate");
        return view;
    }

    private InfoAreaView infoArea() {
        return placed(new InfoAreaView(host, Robolectric.buildAttributeSet().build()));
    }

    /**
     * The title, then the text if visible or "image", then the ring's percent, for example
     * "Battery 42% 42".
     */
    private static String ring(View area, int id) {
        View cycle = area.findViewById(id);
        TextView text = cycle.findViewById(R.id.lock_screen_info_cycle_text);
        return ((TextView) cycle.findViewById(R.id.lock_screen_info_cycle_title)).getText() + " "
                + (text.getVisibility() == View.VISIBLE ? text.getText() : "image") + " "
                + percent(cycle.findViewById(R.id.lock_screen_info_cycle_progress));
    }

    /**
     * The percent the ring keeps after clamping.
     */
    private static int percent(View ring) {
        return ReflectionHelpers.getField(ring, "percent");
    }

    @Test
    public void infoAreaBindsItemsRebindsOnChangeAndOpensMainPageOnTap() {
        InfoAreaView area = infoArea();
        assertEquals("Battery 42% 42", ring(area, R.id.lock_screen_info_first_cycle_view));
        assertEquals("Memory 75% 75", ring(area, R.id.lock_screen_info_second_cycle_view));
        assertEquals("Storage 60% 60", ring(area, R.id.lock_screen_info_third_cycle_view));

        battery(80);
        InfoManager.getInstance(host).getInfoItems().get(0).refresh(); // as CardRefresher does
        // The rebinding is read only after main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery 80% 80", ring(area, R.id.lock_screen_info_first_cycle_view));

        // A launcher activity in the host's package, for the tap to find.
        ComponentName main = new ComponentName(host, "com.valvatec.checker.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Tapping the battery ring's progress view logs one entry and starts that launcher
        // activity in a new task.
        area.findViewById(R.id.lock_screen_info_first_cycle_view)
                .findViewById(R.id.lock_screen_info_cycle_progress).performClick();
        assertEquals("lsiacvk lsiau", ShadowLog.getLogsForTag("Analytics").get(0).msg);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** An item whose value, text, icon and clickability a test sets. */
    private InfoItem item(int progress, String text, Drawable icon, boolean clickable) {
        // Keeps the storage title string, while the overrides let the test set progress, text,
        // icon and clickability.
        return new InfoItem(host, R.string.lock_screen_info_storage) {
            @Override
            protected int readProgress() {
                return progress;
            }

            @Override
            public String getText() {
                return text;
            }

            @Override
            public Drawable getIcon() {
                return icon;
            }

            @Override
            public boolean isClickable() {
                return clickable;
            }
        };
    }

    @Test
    public void cycleViewShowsTextOrImageWithTheRing() {
        InfoAreaView area = infoArea();
        List<InfoItem> items = InfoManager.getInstance(host).getInfoItems();
        // Items 1 and 2 become test items; refresh reads their progress and refreshAll rebinds the
        // rings.
        items.set(1, item(99, "Full", null, true));
        items.set(2, item(50, "", new ColorDrawable(Color.BLUE), false));
        items.get(1).refresh();
        items.get(2).refresh();
        area.refreshAll();
        // The item reads 99 but the ring shows 97, per the clamp checked in the next test.
        assertEquals("Storage Full 97", ring(area, R.id.lock_screen_info_second_cycle_view));
        TextView text = area.findViewById(R.id.lock_screen_info_second_cycle_view)
                .findViewById(R.id.lock_screen_info_cycle_text);
        // Ring text is white and drawn fill-and-stroke.
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(Paint.Style.FILL_AND_STROKE, text.getPaint().getStyle());

        View third = area.findViewById(R.id.lock_screen_info_third_cycle_view);
        // Empty text with an icon shows the image instead of the text.
        assertEquals("Storage image 0", ring(area, R.id.lock_screen_info_third_cycle_view));
        assertEquals(View.VISIBLE, third.findViewById(R.id.lock_screen_info_cycle_img).getVisibility());
        // The ring takes the item's clickability.
        assertFalse(third.findViewById(R.id.lock_screen_info_cycle_progress).isClickable());
    }

    private static boolean touch(View view, int action, float x) {
        return view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    private static boolean pressed(View ring) {
        return ReflectionHelpers.getField(ring, "pressed");
    }

    @Test
    public void progressViewClampsProgressAndHighlightsWhilePressed() {
        InfoProgressView ring = new InfoProgressView(host);
        // Pairs of input and stored percent: below 0 gives 0, 98 and 99 give 97, 100 stays, and
        // above 100 gives 100.
        int[][] clamps = {{-5, 0}, {0, 0}, {1, 1}, {50, 50}, {97, 97}, {98, 97}, {99, 97}, {100, 100}, {150, 100}};
        for (int[] clamp : clamps) {
            ring.setProgress(clamp[0]);
            assertEquals(clamp[1], percent(ring));
        }

        // Bounds of 100 × 100 px for the touch checks.
        ring.layout(0, 0, 100, 100);
        // While not clickable, the touch is not taken and the ring is not pressed.
        assertFalse(touch(ring, MotionEvent.ACTION_DOWN, 5));
        assertFalse(pressed(ring));

        ring.setClickable(true);
        assertTrue(touch(ring, MotionEvent.ACTION_DOWN, 5));
        assertTrue(pressed(ring));
        // A move one pixel beyond the right edge plus touchSlop cancels the press.
        touch(ring, MotionEvent.ACTION_MOVE, 100 + ReflectionHelpers.<Integer>getField(ring, "touchSlop") + 1);
        assertFalse(pressed(ring));
        touch(ring, MotionEvent.ACTION_DOWN, 5);
        assertTrue(pressed(ring));
        // Lifting the touch releases the press too.
        touch(ring, MotionEvent.ACTION_UP, 5);
        assertFalse(pressed(ring));
    }

    private static String shown(View display) {
        return ((TextView) display.findViewById(R.id.digital_time_text_hours)).getText() + " "
                + ((TextView) display.findViewById(R.id.digital_time_text_minutes)).getText();
    }

    @Test
    public void digitalTimeDisplayShowsCappedHoursAndMinutesAndForwardsClicks() {
        DxDigitalTimeDisplay display = new DxDigitalTimeDisplay(host);
        // 3725 s is 1 h 2 min 5 s; the seconds are dropped.
        display.setTotalSeconds(3725);
        assertEquals("1 2", shown(display));
        display.setHoursAndMinutes(150, 30);
        // At 150 hours the minutes read 0.
        assertEquals("150 0", shown(display));
        display.setHoursAndMinutes(1200, 5);
        // Hours are capped at 999.
        assertEquals("999 0", shown(display));

        TextView label = display.findViewById(R.id.digital_time_text_minutes_lable);
        // The minutes label starts with the resource color and follows setTextColor.
        assertEquals(host.getResources().getColor(R.color.lock_screen_digital_time_text_color), label.getCurrentTextColor());
        display.setTextColor(Color.GREEN);
        assertEquals(Color.GREEN, label.getCurrentTextColor());

        View[] source = new View[1];
        // Sets the clickListener field directly; the click passes the display itself.
        display.clickListener = v -> source[0] = v;
        display.performClick();
        assertSame(display, source[0]);
    }

    private FontTextView fontTextView(String useFontEver) {
        // Font type 2, auto-resize between 10 px and 30 px, and the given lsIsUseFontEver.
        return new FontTextView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lsFontType, "2").addAttribute(R.attr.lsAutoResize, "true")
                .addAttribute(R.attr.lsFontSize1, "10px").addAttribute(R.attr.lsFontSize2, "30px")
                .addAttribute(R.attr.lsIsUseFontEver, useFontEver).build());
    }

    @Test
    public void fontTextViewTakesItsFontAndPicksFirstSizeWhenTextDoesNotFitAtTheSecond() {
        FontTextView view = fontTextView("false");
        assertEquals(2, view.getFontType());
        // Type 2 takes the clock font.
        assertSame(clockFont(), view.getTypeface());

        view.setText("12:45");
        // At 1000 px wide the text fits at 30 px; at 2 px it does not, so the first size, 10 px,
        // is taken. A height spec of 0 is UNSPECIFIED.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        assertEquals(30f, view.getTextSize(), 0f);
        view.measure(View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY), 0);
        assertEquals(10f, view.getTextSize(), 0f);
    }

    @Test
    @Config(qualifiers = "zh")
    public void fontTextViewKeepsSystemFontWhereCustomFontsAreNotAllowed() {
        // In the zh locale only lsIsUseFontEver true gets the clock font; false keeps the default
        // typeface.
        Typeface clock = clockFont();
        assertNotSame(clock, fontTextView("false").getTypeface());
        assertSame(clock, fontTextView("true").getTypeface());
    }

    /** FontLoader's clock font, after checking that each type has its own font, loaded once. */
    private Typeface clockFont() {
        // Type 1 has a font and returns the same object on a second call; type 3 has none; type
        // 2's font differs from type 1's.
        Typeface text = FontLoader.getTypeface(host, 1);
        assertNotNull(text);
        assertSame(text, FontLoader.getTypeface(host, 1));
        assertNull(FontLoader.getTypeface(host, 3));
        Typeface clock = FontLoader.getTypeface(host, 2);
        assertNotSame(text, clock);
        return clock;
    }
}
