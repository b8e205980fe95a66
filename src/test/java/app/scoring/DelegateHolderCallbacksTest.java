/*
 * Checks that DelegateHolder, built around one of many kinds of object, passes each call on to the
 * object it holds and returns that object's answer. Each test builds a holder over a small object,
 * calls the holder's methods, and then inspects the wrapped object, the shared told log, or the
 * Android logs and looper. Work posted to the main looper runs only when idle advances its clock.
 * That lets the tests check both that nothing has run yet and what has run after a given delay.
 */
package app.scoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import audio.AudioRenderer;
import bytes.ByteSequence;
import common.Descriptor;
import common.NamedValue;
import common.Uuids;
import drm.Settings;
import drm.State;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import keys.DefaultSerialization;
import manifest.SeekMap;
import menu.MenuBuilder;
import menu.MenuEntry;
import menu.MenuPopup;
import menu.MenuPopupHelper;
import menu.MenuPresenterCallback;
import menu.SubMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import period.TaskGroup;
import period.TaskRunner;
import printing.Channel;
import printing.Job;
import printing.Session;
import request.Observables;
import request.Request;
import source.KeysetMaterial;
import support.EventDispatcher;
import support.WindowHolder;
import widget.ActionMenuPresenter;

@RunWith(RobolectricTestRunner.class)
public class DelegateHolderCallbacksTest {
    /**
     * Log of callback and listener calls, in the order they happen. JUnit makes a new instance of
     * this class for each test, so every test starts with it empty.
     */
    private final List<String> told = new ArrayList<>();

    /**
     * Presenter callback that logs every call and always allows selection. A false from a holder
     * therefore shows that the holder decided without asking it.
     */
    private final MenuPresenterCallback callback = new MenuPresenterCallback() {
        @Override
        public boolean canSelect(MenuBuilder subMenu) {
            told.add("canSelect");
            return true;
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu, boolean allMenusClosing) {
            told.add("modeChange " + allMenusClosing);
        }
    };

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then. idle(0) runs
     * only what was posted with no delay.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rebuildTrackGroupsMergesOnLastPendingCallAndChunkLoadTellsListener() {
        NamedValue a = new NamedValue(), b = new NamedValue(), c = new NamedValue();
        TaskGroup group = new TaskGroup(new TaskGroup.Listener() {
            @Override
            public void onLoaded(TaskGroup g) {
                told.add("loaded");
            }

            @Override
            public void onComplete(TaskGroup g) {
                told.add("complete " + g.trackGroups.length);
            }
        }, new TaskRunner(new KeysetMaterial(a, b)), new TaskRunner(new KeysetMaterial(c)));
        DelegateHolder holder = new DelegateHolder(group);

        // With two runners the group waits for two rebuild calls. The first only counts down,
        // leaving trackGroups null and the listener untold.
        holder.rebuildTrackGroups();
        assertNull(group.trackGroups);
        assertEquals(Collections.emptyList(), told);

        // The second call is the last pending one. The groups of both runners are joined in runner
        // order (a and b from the first, c from the second), and onComplete fires once, seeing 3.
        holder.rebuildTrackGroups();
        KeysetMaterial merged = group.trackGroups;
        assertArrayEquals(new Object[] {a, b, c}, new Object[] {merged.get(0), merged.get(1), merged.get(2)});
        assertEquals(Arrays.asList("complete 3"), told);

        // The chunk-load call reaches onLoaded even with a null argument and does not repeat
        // onComplete.
        holder.onChunkLoaded(null);
        assertEquals(Arrays.asList("complete 3", "loaded"), told);
    }

    @Test
    public void canSelectAndModeChangeActOnRealMenus() {
        MenuBuilder root = new MenuBuilder();
        root.open = true;
        // A sub-menu nested two levels under root, so the mode change below has to reach root
        // through two parents.
        SubMenuBuilder sub = new SubMenuBuilder(new SubMenuBuilder(root, new RoboMenuItem()), new RoboMenuItem());
        DelegateHolder holder = new DelegateHolder(new ActionMenuPresenter(root, callback));

        // The root menu itself is refused without asking the callback, which is why told stays
        // empty. Only the sub-menu goes to the callback, and with no callback the answer is false.
        assertFalse(holder.canSelect(root));
        assertEquals(Collections.emptyList(), told);
        assertTrue(holder.canSelect(sub));
        assertFalse(new DelegateHolder(new ActionMenuPresenter(root, null)).canSelect(sub));

        // Passing root with true leaves root open, while passing the nested sub-menu with false
        // closes root. The callback hears both calls with their flags.
        holder.onMenuModeChange(root, true);
        assertTrue(root.open);
        holder.onMenuModeChange(sub, false);
        assertFalse(root.open);
        assertEquals(Arrays.asList("canSelect", "modeChange true", "modeChange false"), told);
        // With no callback this call must still finish without throwing.
        new DelegateHolder(new ActionMenuPresenter(root, null)).onMenuModeChange(sub, true);
    }

    @Test
    public void scheduleOpenOpensNextEntry200msLaterAndCancelOpenRemovesIt() {
        MenuBuilder first = new MenuBuilder(), next = new MenuBuilder(), other = new MenuBuilder();
        MenuPopup popup = new MenuPopup();
        DelegateHolder holder = new DelegateHolder(new MenuPopupHelper(new Handler(Looper.getMainLooper()),
                Arrays.asList(new MenuEntry(first), new MenuEntry(next))));

        // Scheduling for first opens the entry after it in the list, next, once 200 ms have
        // passed; at 199 ms it is still closed.
        holder.scheduleOpen(first, popup);
        idle(199);
        assertFalse(next.open);
        idle(1);
        assertTrue(next.open);

        // Reset so the next block can tell whether next is opened again.
        next.open = false;
        holder.scheduleOpen(first, popup);
        // Cancelling before the delay runs out removes the pending open, so next stays closed
        // after a full 200 ms.
        holder.cancelOpen(first, popup);
        idle(200);
        assertFalse(next.open);

        // next stays closed even though first was scheduled, so a later schedule replaces the
        // earlier one. Scheduling other, which is not in the list, and next, the last entry, opens
        // nothing within 200 ms.
        holder.scheduleOpen(first, popup);
        holder.scheduleOpen(other, popup);
        holder.scheduleOpen(next, popup);
        idle(200);
        assertFalse(next.open);
        assertFalse(first.open);
    }

    @Test
    public void lightBarsSetAndClearDecorFlagsAndAppearance() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        WindowInsetsController controller = window.getInsetsController();
        View decor = window.getDecorView();
        DelegateHolder holder = new DelegateHolder(new WindowHolder(window, controller));

        // The masks pick each bar's bits. setLightStatusBars owns 0x2000 in the decor flags and 8
        // in the controller's appearance; setLightNavigationBars owns 0x10 and 16. Each call sets
        // both places for its bar.
        holder.setLightStatusBars(true);
        assertEquals(0x2000, decor.getSystemUiVisibility() & 0x2010);
        assertEquals(8, controller.getSystemBarsAppearance() & 24);
        holder.setLightNavigationBars(true);
        assertEquals(0x2010, decor.getSystemUiVisibility() & 0x2010);
        assertEquals(24, controller.getSystemBarsAppearance() & 24);

        // Clearing one bar removes only its own bits: after the status call, the navigation bar's
        // 0x10 and 16 remain.
        holder.setLightStatusBars(false);
        assertEquals(0x10, decor.getSystemUiVisibility() & 0x2010);
        assertEquals(16, controller.getSystemBarsAppearance() & 24);
        holder.setLightNavigationBars(false);
        assertEquals(0, decor.getSystemUiVisibility() & 0x2010);
        assertEquals(0, controller.getSystemBarsAppearance() & 24);

        // With a null window the holder still sets the controller's appearance, to 24. The decor
        // flags, cleared to 0 above, stay untouched.
        DelegateHolder noWindow = new DelegateHolder(new WindowHolder(null, controller));
        noWindow.setLightStatusBars(true);
        noWindow.setLightNavigationBars(true);
        assertEquals(24, controller.getSystemBarsAppearance() & 24);
        assertEquals(0, decor.getSystemUiVisibility() & 0x2010);
    }

    @Test
    public void addSampleKeepsFirstSampleForATimestamp() {
        DelegateHolder holder = new DelegateHolder(0);
        Sample first = new Sample(5L, 9L);
        // Samples are keyed by their first argument. The second sample at 5 does not replace the
        // first, and the no-argument Sample adds no entry, leaving the map {5 -> first}.
        holder.addSample(first);
        holder.addSample(new Sample(5L));
        holder.addSample(new Sample());
        Map<?, ?> samples = (Map<?, ?>) holder.delegate;
        assertEquals(Collections.singletonMap(5L, first), samples);
    }

    @Test
    public void onSinkErrorLogsAndPostsOnlyWithAHandler() {
        Exception error = new Exception("sink");
        EventDispatcher.Listener listener = (type, e) -> told.add(type + " " + e.getMessage());
        // The first renderer's dispatcher has no handler, so the error is logged but nothing is
        // posted. The second both logs the error and posts the listener call to the main looper.
        new DelegateHolder(new AudioRenderer(new EventDispatcher(null, listener))).onSinkError(error);
        new DelegateHolder(new AudioRenderer(new EventDispatcher(new Handler(Looper.getMainLooper()), listener))).onSinkError(error);
        // The listener call is posted, not made inline: the listener hears nothing until the
        // looper runs, then hears event type 8 with the error once.
        assertEquals(Collections.emptyList(), told);
        idle(0);
        assertEquals(Arrays.asList("8 sink"), told);
        // Both holders log under this tag, two entries in all, and the log keeps the exception
        // object itself.
        assertEquals(2, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").size());
        assertSame(error, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").get(0).throwable);
    }

    @Test
    public void reportHtmlErrorSendsMessageAndJobId() {
        BinaryMessenger messenger = new BinaryMessenger();
        Job job = new Job(new Channel(new MethodChannel(messenger, "printing")), "job-7");
        // The job id comes from the Job, so the session is given only the error text.
        new DelegateHolder(new Session(job)).reportHtmlError("bad html");
        assertEquals(1, messenger.sent.size());
        String sent = messenger.sent.get(0);
        // Only the prefix and the two entries are checked, so the order of entries in the argument
        // map does not matter.
        assertTrue(sent, sent.startsWith("printing onHtmlError {"));
        assertTrue(sent, sent.contains("error=bad html") && sent.contains("job=job-7"));
    }

    @Test
    public void timingMethodsAndGettersGiveWrittenValues() {
        DelegateHolder holder = new DelegateHolder();
        // These answers ignore the arguments, except getDuration, which returns its second
        // argument, 9000.
        assertEquals(0L, holder.getAdjustment(4));
        assertEquals(1L, holder.getCount(4, 9));
        assertEquals(0L, holder.getOffset(4, 9));
        assertEquals(1L, holder.getSize(4));
        assertEquals(9000L, holder.getDuration(4, 9000));
        assertEquals(0L, holder.getFirstIndex());
        // This value is Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, holder.getUnsetTime(4, 9));
        assertEquals(0L, holder.getStartOffset(4, 9));
        assertTrue(holder.isReady());
        assertEquals(1, holder.getVersion());
        assertNull(holder.getEmpty());
        assertFalse(holder.isEnabled("any"));
        assertSame(Uuids.DEFAULT, holder.getUuid());
        // Both calls accept null and must not throw.
        holder.onCues(null);
        holder.onLoadStarted(null);

        // A descriptor with a payload maps to the shared default state; a null payload makes the
        // call throw NullPointerException.
        assertSame(State.defaultState, holder.getDefaultState(new Descriptor("payload")));
        assertThrows(NullPointerException.class, () -> holder.getDefaultState(new Descriptor(null)));

        // The request takes the holder's parameter map and gets a non-null body.
        Request request = new DelegateHolder(new Observables(Collections.singletonMap("k", "v"))).createRequest();
        assertEquals(Collections.singletonMap("k", "v"), request.params);
        assertNotNull(request.body);

        SeekMap seekMap = new SeekMap();
        // Both getters return the very object the holder was built on, and getSeekMap ignores its
        // argument.
        assertSame(seekMap, new DelegateHolder(seekMap).getSeekMap(3));
        Settings settings = new Settings();
        assertSame(settings, new DelegateHolder(settings).getInner());

        // The view's item-click listener is itself a holder, built on a Toolbar. Selecting an item
        // through it answers false, and a view with no listener also answers false instead of
        // throwing.
        DelegateHolder view = new DelegateHolder(new ActionMenuView(new DelegateHolder(new Toolbar())));
        view.onMenuClosed(null);
        assertFalse(view.onMenuItemSelected(null, new RoboMenuItem()));
        assertFalse(new DelegateHolder(new ActionMenuView(null)).onMenuItemSelected(null, null));

        // wrapSecret must copy the array: changing bytes[0] afterwards leaves the wrapped sequence
        // at {1, 2}. A null serialization makes it throw NullPointerException.
        byte[] bytes = {1, 2};
        DelegateHolder secret = DelegateHolder.wrapSecret(bytes, new DefaultSerialization());
        bytes[0] = 9;
        assertArrayEquals(new byte[] {1, 2}, ((ByteSequence) secret.delegate).toByteArray());
        assertThrows(NullPointerException.class, () -> DelegateHolder.wrapSecret(bytes, null));
    }
}
