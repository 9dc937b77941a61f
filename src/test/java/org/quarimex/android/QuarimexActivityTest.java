/*
 * Tests QuarimexActivity startup, with the activity's progress read from messages logged under the
 * SDL tag. It covers the launch intent and the engine arguments, battery broadcasts reaching the
 * engine state that DualScreenCompanion.nativeState reports, the marker file that rolls back a
 * driver whose start never finished, and scheduleRestart handing its arguments and pid to
 * RestartActivity.
 */
package org.quarimex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuarimexActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the SDL log messages in the order they were logged.
     */
    private static List<String> sdlLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) lines.add(item.msg);
        return lines;
    }

    /** The game, started as the launcher starts it: the README's start command runs this test. */
    @Test
    public void launcherStartsTheGame() {
        // The launch intent is the package's main activity; the engine arguments are added to it
        // as an extra before starting.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(QuarimexActivity.class.getName(), launch.getComponent().getClassName());
        launch.putExtra(QuarimexActivity.EXTRA_ARGS, new String[] {"--profile", "p2"});
        QuarimexActivity game = Robolectric.buildActivity(QuarimexActivity.class, launch).setup().get();

        List<String> log = sdlLog();
        // The first two log lines must be the skipped libraries, and the line right after the
        // engine load lists the arguments it was given.
        int engine = log.indexOf("loaded quarimex");
        assertTrue(log.toString(), engine >= 0);
        assertTrue(log.get(0).startsWith("skipped c++_shared"));
        assertTrue(log.get(1).startsWith("skipped rexruntime"));
        assertEquals("engine arguments: [--profile, p2]", log.get(engine + 1));
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void noArgumentsExtraGivesTheEngineAnEmptyList() {
        // Without the extra the engine still gets an empty argument list.
        Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertTrue(sdlLog().contains("engine arguments: []"));
    }

    /**
     * The broadcast is sticky, so a receiver registered later still gets this latest value when it
     * registers; the temperature is always 312.
     */
    private void battery(int level, int scale, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    }

    /** The sticky battery state reaches the engine at start, and nothing after stop. */
    @Test
    public void batteryReachesTheEngineOnlyWhileStarted() {
        // Level 45 of scale 50 gives 45 * 100 / 50 = 90 percent, delivered at start from the
        // sticky broadcast.
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        ActivityController<QuarimexActivity> game = Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertTrue(DualScreenCompanion.nativeState(),
                DualScreenCompanion.nativeState().contains("\"battery\":90,\"charging\":true,\"temperature\":312"));

        // A scale of 0 gives no percentage, so the engine gets -1, and a discharging status gives
        // charging false.
        battery(10, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DualScreenCompanion.nativeState().contains("\"battery\":-1,\"charging\":false"));

        // After stop a full battery at 20 of 100 is no longer delivered, so the state still shows
        // -1.
        game.pause().stop();
        battery(20, 100, BatteryManager.BATTERY_STATUS_FULL);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DualScreenCompanion.nativeState().contains("\"battery\":-1,\"charging\":false"));
    }

    /** A start with a driver leaves the marker; the next process finding it rolls back. */
    @Test
    public void driverThatDidNotFinishItsStartIsRolledBack() throws Exception {
        GpuDriverActivityTest.driverFolder(app, "turnip", "Turnip", "v24");
        GpuDrivers.select(app, "turnip");
        // The marker file that a start with a selected driver leaves in the files folder.
        File marker = new File(app.getFilesDir(), "gpu_driver_boot_pending");

        // A new process with a driver selected writes the marker at start and keeps the selection,
        // with no warning.
        GpuDriverActivityTest.newProcess();
        Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertTrue(marker.exists());
        assertEquals("turnip", GpuDrivers.selected(app).id);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The same process does not look again.
        Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertEquals("turnip", GpuDrivers.selected(app).id);

        // The next process finds the marker left by the previous start, so it drops the selection,
        // deletes the marker and warns with a toast naming the driver.
        GpuDriverActivityTest.newProcess();
        Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertNull(GpuDrivers.selected(app));
        assertFalse(marker.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El driver Turnip (v24) no llegó"));

        // After the marker is written again by a new process, selecting a driver removes it.
        GpuDrivers.select(app, "turnip");
        GpuDriverActivityTest.newProcess();
        Robolectric.buildActivity(QuarimexActivity.class).setup();
        assertTrue(marker.exists());
        GpuDrivers.select(app, "turnip");
        assertFalse(marker.exists());
    }

    /** The engine asks for a relaunch through RestartActivity. */
    @Test
    public void scheduleRestartHandsTheGateItsArgumentsAndThisPid() {
        // A profile other than default becomes --profile p2, and true adds --repair; the gate also
        // gets this process's pid and the new-task flag.
        QuarimexActivity game = Robolectric.buildActivity(QuarimexActivity.class).setup().get();

        assertTrue(game.scheduleRestart("p2", true));
        Intent gate = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), gate.getComponent().getClassName());
        assertArrayEquals(new String[] {"--profile", "p2", "--repair"},
                gate.getStringArrayExtra(QuarimexActivity.EXTRA_ARGS));
        assertEquals(android.os.Process.myPid(), gate.getIntExtra(RestartActivity.EXTRA_PID, -1));
        assertTrue((gate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Profile default with no repair yields an empty argument array rather than no extra.
        assertTrue(game.scheduleRestart("default", false));
        assertArrayEquals(new String[0],
                shadowOf(game).getNextStartedActivity().getStringArrayExtra(QuarimexActivity.EXTRA_ARGS));
    }
}
