/*
 * Tests RestartActivity: given the old game's pid and the engine arguments, it waits for that
 * process to end, kills it if it is still alive after about ten seconds, and once it is gone
 * starts the game in a fresh task and exits its own process with status 0. A real sleeping child
 * process serves as the old game, and a SecurityManager turns the exit into an exception the test
 * catches.
 */
package org.quarimex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The launch gate. */
@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {

    /** Runtime.exit would end the test JVM: this stops the gate there instead. */
    private static final class NoExit extends SecurityManager {
        /**
         * Allows every other permission, so installing this manager changes nothing but exit.
         */
        @Override public void checkPermission(Permission permission) { }

        @Override public void checkExit(int status) {
            // The message carries the status so the test can check that it was 0.
            throw new SecurityException("exit " + status);
        }
    }

    private static void poll() {
        // Advances the main looper's clock by 50 ms and runs what falls due, which drives the
        // gate's timed checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void gateWaitsForTheOldProcessKillsItLateThenStartsTheGameAlone() throws Exception {
        // A real child that stays alive for 60 seconds, so its pid is live while the gate watches
        // it.
        Process old = new ProcessBuilder("sleep", "60").start();
        int pid = (int) old.pid();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestartActivity.class)
                .putExtra(QuarimexActivity.EXTRA_ARGS, new String[] {"--profile", "p2"})
                .putExtra(RestartActivity.EXTRA_PID, pid);
        SecurityManager previous = System.getSecurityManager();
        // Restored in the finally block, so later tests can exit normally.
        System.setSecurityManager(new NoExit());
        try {
            RestartActivity gate = Robolectric.buildActivity(RestartActivity.class, intent).create().get();
            long started = System.currentTimeMillis();
            // killProcess is only recorded here, so the process lives on until the test ends it.
            while (!ShadowProcess.wasKilled(pid)) {
                assertNull(shadowOf(gate).getNextStartedActivity());
                // Fails if the kill takes 15 seconds of wall time or more.
                assertTrue(System.currentTimeMillis() - started < 15000);
                Thread.sleep(50);
                poll();
            }
            // The kill comes no earlier than about ten seconds after start; 9900 ms allows for
            // timer slack.
            assertTrue(System.currentTimeMillis() - started >= 9900);
            assertNull(shadowOf(gate).getNextStartedActivity());
            assertFalse(gate.isFinishing());

            // Ends the child for real; waitFor makes sure its pid is gone before the next poll.
            old.destroy();
            old.waitFor();
            try {
                poll();
                fail("the gate did not end its process");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
            Intent game = shadowOf(gate).getNextStartedActivity();
            assertEquals(QuarimexActivity.class.getName(), game.getComponent().getClassName());
            assertArrayEquals(new String[] {"--profile", "p2"}, game.getStringArrayExtra(QuarimexActivity.EXTRA_ARGS));
            // The flags must be exactly new task plus clear task, so the game starts alone in its
            // task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
            assertTrue(gate.isFinishing());
        } finally {
            System.setSecurityManager(previous);
            // Destroys the child again for a test that failed before it ended; the call does
            // nothing once the process is gone.
            old.destroy();
        }
    }
}
