/*
 * Checks the download flow end to end: release files are laid out in a temporary folder in the
 * owner/repository/tag shape that GithubStandIn serves, a GpuDriverActivity is opened, a source is
 * picked from its download menu, and the listed packages, the install toast and the checked radio
 * button are asserted. The shared helpers of GpuDriverActivityTest build the zip and its
 * meta.json, wait on the main looper while background work runs, and find views by their exact
 * text. The GithubStandIn is opened with try-with-resources around every step, so it is closed
 * even when an assertion fails.
 */
package org.quarimex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.quarimex.android.GpuDriverActivityTest.LIB;
import static org.quarimex.android.GpuDriverActivityTest.alertMessage;
import static org.quarimex.android.GpuDriverActivityTest.await;
import static org.quarimex.android.GpuDriverActivityTest.find;
import static org.quarimex.android.GpuDriverActivityTest.meta;
import static org.quarimex.android.GpuDriverActivityTest.zip;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.quarimex.stubs.GithubStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Driver downloads, against the GitHub stand-in that the build's hosts file and trust store lead to. */
@RunWith(RobolectricTestRunner.class)
public class DriverDownloadTest {

    /**
     * Root folder that GithubStandIn serves; JUnit creates it fresh before each test and deletes
     * it afterward, so release files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one file under the served root, creating its parent folders first, because paths such
     * as owner/repository/tag/name.zip nest several levels that do not exist yet.
     */
    private void put(String path, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * Opens the download menu and clicks the source at the given index, then waits until a dialog
     * with the expected title shows or a message starting with "No" does, so both a listing and an
     * empty source end the wait; anything else times out in await after 20 seconds. Returns
     * whichever dialog is latest.
     */
    private static AlertDialog pickSource(GpuDriverActivity screen, int source, String title) throws Exception {
        find(screen, Button.class, "Descargar…").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        await(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                || (alertMessage() != null && alertMessage().startsWith("No")));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void driverIsDownloadedFromASourceAndChosen() throws Exception {
        // Release folder of one repository and tag; the files put below are its assets.
        String release = "K11MCH1/AdrenoToolsDrivers/v25.1/";
        put(release + "turnip-v25.1.zip", zip("meta.json", meta("Turnip", "v25.1", LIB), LIB, "ELF"));
        // An all-zero file of 300000 bytes, which the list labels 0.3 MB, while the real driver
        // zip of a few hundred bytes rounds down to 0.0 MB.
        put(release + "turnip-a8xx.zip", new byte[300000]);
        // Neither this 10-byte zip nor the text file below appears in the expected list, which
        // holds only two entries.
        put(release + "turnip-emulator.zip", new byte[10]);
        put(release + "notes.txt", "x".getBytes(StandardCharsets.UTF_8));
        // The second source's release holds only a text file, so it has no .zip to list.
        put("MrPurple666/purple-turnip/v1/notes.txt", "x".getBytes(StandardCharsets.UTF_8));

        // Started before any screen exists so the download requests find a server, and closed when
        // the block ends.
        try (GithubStandIn github = new GithubStandIn(folder.getRoot(),
                new File(System.getProperty("stand-in.keystore")), "changeit")) {
            GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class).setup().get();

            // Index 0 of the source menu is the first source; its list puts turnip-a8xx.zip before
            // turnip-v25.1.zip, each label joining file name, tag and size.
            AlertDialog list = pickSource(screen, 0, "KIMCHI Turnip");
            assertArrayEquals(new CharSequence[] {
                    "turnip-a8xx.zip  ·  v25.1  ·  0.3 MB", "turnip-v25.1.zip  ·  v25.1  ·  0.0 MB"},
                    shadowOf(list).getItems());
            // Item 1 is the real driver zip; the download and install run off the main thread, so
            // the test waits for the toast instead of checking at once.
            shadowOf(list).clickOnItem(1);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Instalado y elegido: Turnip (v25.1)", ShadowToast.getTextOfLatestToast());
            assertTrue(find(screen, RadioButton.class, "Turnip (v25.1)").isChecked());

            // Index 1 is the second source; with no zip to offer, the wait ends on the "No"
            // message rather than on a list title.
            pickSource(screen, 1, "Mr. Purple Turnip");
            assertEquals("No hay paquetes .zip en Mr. Purple Turnip.", alertMessage());

            // A screen that is gone before the list arrives shows no dialog.
            ActivityController<GpuDriverActivity> gone = Robolectric.buildActivity(GpuDriverActivity.class).setup();
            find(gone.get(), Button.class, "Descargar…").performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            gone.pause().stop().destroy();
            // Spins while the main looper has nothing queued, that is until the background listing
            // posts its result; without this the idle below could run before that result exists.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            }
            // Runs the posted result; the latest dialog must still be the source menu, not a
            // package list titled after the first source.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals("KIMCHI Turnip", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        }
    }
}
