/*
 * Exercises library pieces directly, outside any screen: 4- and 8-bit finite-field arithmetic, QR
 * finder-pattern detection and ranking, list auto-scroll speed math, a request value compared by
 * content, a factory whose last argument picks what it builds, a thread-aware switch singleton,
 * and a list view that grows to fit all its rows. Each test builds its inputs by hand and reads
 * results back through public fields and calls. Robolectric supplies the context, views and SQLite
 * that the Android-backed pieces need. The switch test clears the provider's static instance at
 * its end so later tests do not see its replaced delegate.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.galois.GaloisField;
import app.switches.SwitchBase;
import app.switches.SwitchProvider;
import app.ui.autoscroll.AutoScrollListener;
import app.ui.autoscroll.ListViewAutoScroller;
import backends.AutoValue_BackendRequest;
import backends.ComponentFactory;
import backends.ContextHolder;
import barcode.detector.FinderPattern;
import barcode.detector.FinderPatternFinder;
import persistence.DatabaseHelper;
import prirenia.amulya_mica.Class.ScrollableListView;

/** The library pieces, each through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void galoisFieldWorksInGf16() {
        // Field elements are ints whose bits are polynomial coefficients, so in this 16-element
        // field 2 stands for x and 8 for x^3.
        GaloisField gf = GaloisField.FIELD_19; // x^4 + x + 1
        assertEquals(3, gf.multiply(2, 8)); // x * x^3 = x^4 = x + 1
        assertEquals(1, gf.multiply(7, 6)); // (x^2+x+1)(x^2+x) = x^4+x = 1
        assertEquals(0, gf.multiply(0, 9));
        assertEquals(9, gf.inverse(2)); // x * (x^3 + 1) = 1
        // All 15 nonzero elements are checked, so a wrong entry anywhere in the multiply or
        // inverse results fails here.
        for (int a = 1; a < 16; a++) assertEquals(1, gf.multiply(a, gf.inverse(a)));
        // Coefficients are held highest degree first, so degree 2 with coefficient 5 (5x^2) reads
        // [5, 0, 0].
        assertArrayEquals(new int[]{5, 0, 0}, gf.buildMonomial(2, 5).coefficients);
        // A zero coefficient yields the field's shared zero polynomial itself, not a new degree-3
        // one, which is why identity is checked.
        assertSame(gf.zeroPoly, gf.buildMonomial(3, 0));
        assertThrows(ArithmeticException.class, () -> gf.inverse(0));
        assertThrows(IllegalArgumentException.class, () -> gf.buildMonomial(-1, 1));
        // Doubling 0x80 overflows past bit 7, so the result shows which reducing polynomial each
        // 8-bit field folds the overflow back with.
        assertEquals(0x1d, GaloisField.QR_CODE_FIELD.multiply(0x80, 2)); // x^8 = x^4 + x^3 + x^2 + 1
        assertEquals(0x2d, GaloisField.DATA_MATRIX_FIELD.multiply(0x80, 2)); // x^8 = x^5 + x^3 + x^2 + 1
    }

    @Test
    public void finderPatternFinderFindsAndRanksCenters() {
        // The five runs are 3,3,9,3,3 pixels: 21 pixels for 7 modules of 3, matching 1:1:3:1:1.
        assertTrue(FinderPatternFinder.isCrossCheckValid(new int[]{3, 3, 9, 3, 3}));
        assertFalse(FinderPatternFinder.isCrossCheckValid(new int[]{3, 3, 3, 3, 3}));
        // An empty run is rejected, and so is a center only twice as wide as the side runs.
        assertFalse(FinderPatternFinder.isCrossCheckValid(new int[]{1, 0, 3, 1, 1}));
        assertFalse(FinderPatternFinder.isCrossCheckValid(new int[]{1, 1, 2, 1, 1}));

        // A finder pattern with 3-pixel modules: 7x7 modules at (3, 3).
        BitMatrix image = new BitMatrix(30, 30);
        // Across any row through the core, the pixels from column 3 read black 3, white 3, black
        // 9, white 3, black 3, ending at column 24.
        image.setRegion(3, 3, 21, 21); // then a hollow 15x15 ring and a 9x9 core
        for (int y = 6; y < 21; y++) for (int x = 6; x < 21; x++) image.unset(x, y);
        image.setRegion(9, 9, 9, 9);
        List<Object> found = new ArrayList<>();
        FinderPatternFinder finder = new FinderPatternFinder(image, found::add);
        int[] row = {3, 3, 9, 3, 3};
        // The run ends at column 24, so the center column is 24 minus the last two runs minus half
        // the core: 24 - 3 - 3 - 4.5 = 13.5. Row 13 lies inside the core, and a line down column
        // 13.5 sees the same 3,3,9,3,3 runs.
        assertTrue(finder.handlePossibleCenter(row, 13, 24));
        // Row 14 gives the same column and a nearby row, so it is merged into the existing center
        // instead of being added: one entry, count 2.
        assertTrue(finder.handlePossibleCenter(row, 14, 24));
        assertEquals(1, finder.possibleCenters.size());
        FinderPattern center = finder.possibleCenters.get(0);
        assertEquals(13.5f, center.posX, 0.01f);
        assertEquals(2, center.count);
        assertEquals(1, found.size()); // the merge does not call back again
        // Row 1 is above the pattern, which starts at row 3, so nothing there matches.
        assertFalse(finder.handlePossibleCenter(row, 1, 24)); // off the pattern
        // A single center, even one seen twice, does not count as confirmed.
        assertFalse(finder.hasConfirmedCenters());

        finder.possibleCenters.clear();
        // Three centers with equal third constructor values (4) and counts of 2 or more are
        // accepted as confirmed.
        finder.possibleCenters.addAll(Arrays.asList(new FinderPattern(1, 1, 4, 2), new FinderPattern(9, 1, 4, 3),
                new FinderPattern(1, 9, 4, 2)));
        assertTrue(finder.hasConfirmedCenters());
        // Changing one third value from 4 to 6 breaks the confirmation, so those values must also
        // agree closely.
        finder.possibleCenters.set(2, new FinderPattern(1, 9, 6, 2));
        assertFalse(finder.hasConfirmedCenters());

        FinderPattern a = new FinderPattern(0, 0, 4, 1), b = new FinderPattern(0, 0, 5, 1), c = new FinderPattern(0, 0, 9, 3);
        List<FinderPattern> list = new ArrayList<>(Arrays.asList(a, b, c));
        // Higher count sorts first (c with 3). Between a and b, which have equal counts, the one
        // nearer 5 comes first: b at 0 before a at 1.
        Collections.sort(list, new FinderPatternFinder.CountDeviationComparator(5));
        assertEquals(Arrays.asList(c, b, a), list);
        // This comparator puts the value farthest from 5 first: c at 4, then a at 1, then b at 0.
        Collections.sort(list, new FinderPatternFinder.DeviationComparator(5));
        assertEquals(Arrays.asList(c, a, b), list);
    }

    @Test
    public void autoScrollComputesSpeedsFromTheEdges() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        AutoScrollListener scroller = new ListViewAutoScroller(list);
        // The scroller's ramp state is driven by setting its times directly instead of waiting on
        // a clock.
        AutoScrollListener.ScrollState state = scroller.scroller;
        state.startTime = 1000;
        // Before startTime the value is 0. It is 0.25 at 250 ms after the start, and long after
        // the start it holds at 0.5.
        assertEquals(0f, state.computeValue(999), 0f);
        assertEquals(0.25f, state.computeValue(1250), 1e-4f);
        assertEquals(0.5f, state.computeValue(5000), 1e-4f);
        // Setting stopTime moves the value onto the ramp-down, which also reads elapsedMillis and
        // steadyFactor. 250 ms after the stop it reads 0.85.
        state.stopTime = 2000;
        state.elapsedMillis = 500;
        state.steadyFactor = 0.3f;
        assertEquals(0.85f, state.computeValue(2250), 1e-4f);

        // A position 50 px into a 200 px edge zone gives 1 - 50/200 = 0.75. A zone of size 0
        // always gives 0.
        assertEquals(0.75f, scroller.computeEdgeValue(50, 200), 1e-4f);
        assertEquals(0f, scroller.computeEdgeValue(50, 0), 0f);
        assertEquals(0f, scroller.computeEdgeValue(-10, 200), 0f);
        // A negative position (outside the view) gives 0 unless animating. While animating, edge
        // mode 1 gives full strength and mode 2 scales by the distance outside: 10/200 = 0.05.
        scroller.animating = true;
        assertEquals(1f, scroller.computeEdgeValue(-10, 200), 0f);
        scroller.edgeMode = 2;
        assertEquals(0.05f, scroller.computeEdgeValue(-10, 200), 1e-4f);
        // Puts the scroller back to mode 1 and not animating, so the delta checks below run in
        // that state.
        scroller.edgeMode = 1;
        scroller.animating = false;

        scroller.minVelocity[1] = 0.1f;
        scroller.maxVelocity[1] = 10f;
        // A position 100 of 1000 lies in the top edge zone, so the delta is negative (up). The 0.1
        // floor is below the 0.25 magnitude and does not bind.
        assertEquals(-0.25f, scroller.computeScrollDelta(1, 100, 1000, 1000), 1e-4f); // near the top: up
        assertEquals(0.25f, scroller.computeScrollDelta(1, 900, 1000, 1000), 1e-4f); // near the bottom: down
        // In the middle no edge applies, and the velocity floor does not lift a zero delta.
        assertEquals(0f, scroller.computeScrollDelta(1, 500, 1000, 1000), 0f);
        // Raising the floor to 0.63 lifts the magnitude to the floor and keeps the sign.
        scroller.minVelocity[1] = 0.63f;
        assertEquals(-0.63f, scroller.computeScrollDelta(1, 100, 1000, 1000), 1e-4f);
    }

    @Test
    public void backendRequestsWithEqualContentsAreEqual() {
        List<EventInternal> events = Collections.singletonList(EventInternal.builder().setTransportName("t")
                .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[0])).setEventMillis(1).setUptimeMillis(2).build());
        // The two requests share no array or list object, so equality and hash must come from the
        // list contents and the bytes.
        AutoValue_BackendRequest one = new AutoValue_BackendRequest(events, new byte[]{1, 2});
        AutoValue_BackendRequest two = new AutoValue_BackendRequest(new ArrayList<>(events), new byte[]{1, 2});
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        // One differing byte, or a different event list, makes the requests unequal.
        assertNotEquals(one, new AutoValue_BackendRequest(events, new byte[]{1, 3}));
        assertNotEquals(one, new AutoValue_BackendRequest(Collections.emptyList(), new byte[]{1, 2}));
    }

    @Test
    public void componentFactoryBuildsBothKinds() {
        Context context = RuntimeEnvironment.getApplication();
        Clock wall = () -> 1, monotonic = () -> 2;
        // A last argument of 0 makes get() build a holder of the three supplied values, kept as
        // the very same objects.
        ContextHolder holder = (ContextHolder) new ComponentFactory(() -> context, () -> wall, () -> monotonic, 0).get();
        assertSame(context, holder.context);
        assertSame(wall, holder.wallClock);
        assertSame(monotonic, holder.monotonicClock);
        // With 7, the same three supplier slots are read as the context, the database name and the
        // version.
        DatabaseHelper helper = (DatabaseHelper) new ComponentFactory(() -> context, () -> "events.db", () -> 4, 7).get();
        assertEquals("events.db", helper.getDatabaseName());
        // Opening the database creates it, so it reports the version 4 given to the factory.
        assertEquals(4, helper.getReadableDatabase().getVersion());
    }

    @Test
    public void switchProviderIsOneInstanceAskingItsDelegate() throws Exception {
        SwitchProvider provider = SwitchProvider.getInstance();
        assertSame(provider, SwitchProvider.getInstance());
        // With the default delegate, the answer depends on the calling thread: true on the main
        // thread, false on a plain worker thread.
        assertTrue(provider.isActive()); // the test runs on the main thread
        boolean[] offMain = new boolean[1];
        Thread thread = new Thread(() -> offMain[0] = provider.isActive());
        thread.start();
        // join makes the worker's write to offMain visible before it is read.
        thread.join();
        assertFalse(offMain[0]);
        provider.delegate = new SwitchBase() {
            @Override
            public boolean isActive() {
                return false;
            }
        };
        // Once a delegate is set, isActive follows it even on the main thread.
        assertFalse(provider.isActive());
        SwitchProvider.instance = null;
    }

    @Test
    public void scrollableListViewMeasuresEveryRow() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollableListView list = new ScrollableListView(context, null);
        String[] rows = new String[40];
        Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        // AT_MOST 300 would cap an ordinary list; this one reports a height beyond the cap.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // One row is measured at the same width with no height limit, to get the natural row
        // height that the 40-row total is compared against.
        View row = list.getAdapter().getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(list.getMeasuredHeight() > 300);
        assertTrue(list.getMeasuredHeight() >= 40 * row.getMeasuredHeight());
    }

    /**
     * The expected-type check runs inside the catch. The no-exception error is thrown after the
     * try, so that catch never swallows it.
     */
    private static void assertThrows(Class<? extends Throwable> type, Runnable call) {
        try {
            call.run();
        } catch (Throwable e) {
            assertTrue(type.isInstance(e));
            return;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
