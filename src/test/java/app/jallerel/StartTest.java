/*
 * Starts MainActivity through Host and checks that the sensor and shortcut channels answer and
 * that the board service is bound. It also checks that a recreated activity releases the old
 * controller's binding, and that addShortcut answers whether pinning is supported.
 */
package app.jallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutManager;

import com.efsi.kinometric.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersBothChannelsAndBindsTheBoardService() {
        Host host = new Host(true, true);
        assertNotNull(host.controller.binder);
        // A registered channel answers an unknown method with notImplemented.
        assertEquals("notImplemented", host.call(MainActivity.SENSOR_CHANNEL, "noSuchMethod", null));
        assertEquals("notImplemented", host.call(MainActivity.SHORTCUT_CHANNEL, "noSuchMethod", null));
        // A recreated screen builds a new controller; the old one's binding is released.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        JalleRelController before = screen.get().controller;
        screen.recreate();
        // The old controller is the connection that gets unbound, so the controller itself serves
        // as the service connection.
        assertEquals(Arrays.asList(before), shadowOf(host.app).getUnboundServiceConnections());
        assertNotNull(screen.get().controller.binder);
    }

    @Test
    public void addShortcutAnswersWhetherTheLauncherPins() {
        Host host = new Host(true, true);
        ShortcutManager shortcuts = host.app.getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        // Answers false when the launcher cannot pin. When it can, it answers true, a shortcut
        // with id kinometric_main is pinned, and asking again still answers true.
        assertEquals(false, host.call(MainActivity.SHORTCUT_CHANNEL, "addShortcut", null));
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        assertEquals(true, host.call(MainActivity.SHORTCUT_CHANNEL, "addShortcut", null));
        assertEquals("kinometric_main", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals(true, host.call(MainActivity.SHORTCUT_CHANNEL, "addShortcut", null));
    }
}
