/*
 * Tests GpuDriverActivity, the screen that lists installed GPU drivers as radio buttons, installs
 * a zip from the file picker, deletes a driver after a confirmation and opens the game, restarting
 * it when it is already running. It also holds static helpers that DriverDownloadTest and
 * QuarimexActivityTest reuse. Installed drivers are faked as folders under GpuDrivers.root holding
 * meta.json and an empty library file, and zips are built in memory. Installs run in the
 * background, so tests wait on them with await, which idles the main looper in a loop, and they
 * find views by their exact text anywhere in the window's tree.
 */
package org.quarimex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class GpuDriverActivityTest {

    /**
     * Android XML namespace, needed to read the android: attributes of the shortcuts resource.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Library file name written into every test meta.json and created next to it, so the named
     * library exists.
     */
    static final String LIB = "libvulkan_freedreno.so";

    private final Application app = RuntimeEnvironment.getApplication();

    // ---- Helpers shared by the driver tests ----------------------------------------------

    static String meta(String name, String version, String library) {
        return "{\"name\":\"" + name + "\",\"driverVersion\":\"" + version + "\",\"libraryName\":\"" + library + "\"}";
    }

    /** An installed driver, as GpuDrivers.install leaves one. */
    static void driverFolder(Context context, String id, String name, String version) throws IOException {
        // The folder name is the driver id and is separate from the name shown; the library file
        // is left empty, which is enough for listing, selecting and deleting.
        File dir = new File(GpuDrivers.root(context), id);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "meta.json"))) {
            out.write(meta(name, version, LIB).getBytes(StandardCharsets.UTF_8));
        }
        new FileOutputStream(new File(dir, LIB)).close();
    }

    /** A zip of name/content pairs. */
    static byte[] zip(String... entries) throws IOException {
        // Entries come as name and content pairs, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException. Contents are written as UTF-8 text, such as the three
        // letters ELF for a library body.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // Closing the ZipOutputStream writes the zip's central directory, so the bytes are taken
        // only after the try block.
        return bytes.toByteArray();
    }

    /** GpuDrivers.prepareLaunch runs once a process: a new process starts with it undone. */
    static void newProcess() throws ReflectiveOperationException {
        // Clears the private static launchPrepared flag by reflection, because a static field
        // lives on across activities in the one test JVM; renaming the field makes this throw
        // NoSuchFieldException.
        Field prepared = GpuDrivers.class.getDeclaredField("launchPrepared");
        prepared.setAccessible(true);
        prepared.setBoolean(null, false);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds: each round runs the queued main-looper tasks, tests the
        // condition, then sleeps 10 ms so background threads can post more. On timeout the error
        // carries the message of the showing alert, which usually says why an install failed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out; latest message: " + alertMessage());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first search for the first view of the type whose text equals the given text
        // exactly. The cast to TextView means the type must be a TextView subclass such as Button
        // or RadioButton; any other type throws ClassCastException once it matches. Returns null
        // when nothing matches.
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    /** Presses a button of the latest dialog, whose handler runs on the main looper. */
    static void press(int which) {
        // Without the idle, the handler's posted work would not have run yet and the checks after
        // press would see the state from before the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when there is no alert or the latest one was dismissed, so a closed dialog's message is
     * never read as the current one.
     */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    // ---- The screen, from the launcher shortcut -----------------------------------

    private Intent shortcutIntent() throws Exception {
        // Reads the shortcuts XML named by QuarimexActivity's android.app.shortcuts meta-data,
        // keeping the short label of the latest shortcut tag, and builds an Intent from the first
        // intent tag, checking that it sits under the shortcut labeled Driver GPU. Later intents
        // are never read, and a file with none fails the test.
        int xml = app.getPackageManager().getActivityInfo(new ComponentName(app, QuarimexActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        XmlResourceParser parser = app.getResources().getXml(xml);
        String label = null;
        // Only start tags matter; text and end tags are skipped.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("shortcut")) {
                label = app.getString(parser.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0));
            } else if (parser.getName().equals("intent")) {
                assertEquals("Driver GPU", label);
                return new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                        parser.getAttributeValue(ANDROID, "targetPackage"),
                        parser.getAttributeValue(ANDROID, "targetClass"));
            }
        }
        throw new AssertionError("no shortcut intent");
    }

    @Test
    public void shortcutOpensTheScreenThatListsAndChoosesDrivers() throws Exception {
        driverFolder(app, "b", "Turnip", "v24");
        driverFolder(app, "a", "Zink", "");
        Intent shortcut = shortcutIntent();
        // The intent must resolve to a declared activity, so a shortcut that names a missing class
        // fails here.
        assertNotNull(app.getPackageManager().resolveActivity(shortcut, 0));
        assertEquals(GpuDriverActivity.class.getName(), shortcut.getComponent().getClassName());
        GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class, shortcut).setup().get();

        // The system driver is its own option and is checked while no driver is selected; a driver
        // with an empty version shows only its name, as Zink does.
        RadioButton system = find(screen, RadioButton.class, "Driver del sistema (Qualcomm)");
        RadioButton turnip = find(screen, RadioButton.class, "Turnip (v24)");
        assertTrue(system.isChecked());
        assertFalse(turnip.isChecked());
        assertNotNull(find(screen, RadioButton.class, "Zink"));

        // Clicking the radio button selects the driver by its folder id b, and the list is redrawn
        // with the new check.
        turnip.performClick();
        assertEquals("b", GpuDrivers.selected(app).id);
        assertTrue(find(screen, RadioButton.class, "Turnip (v24)").isChecked());
        assertFalse(find(screen, RadioButton.class, "Driver del sistema (Qualcomm)").isChecked());

        // A new screen reads the saved choice back, so the selection outlives the activity that
        // made it.
        GpuDriverActivity again = Robolectric.buildActivity(GpuDriverActivity.class, shortcut).setup().get();
        assertTrue(find(again, RadioButton.class, "Turnip (v24)").isChecked());
    }

    // ---- A zip from the file picker -----------------------------------------------

    private GpuDriverActivity installFromPicker(byte[] zip) {
        // Presses the install button and checks that it asks for an openable document, then
        // answers that request with a content URI whose stream the shadow resolver serves from the
        // zip bytes. The install runs after this returns, so callers wait for its result.
        GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class).setup().get();
        find(screen, Button.class, "Instalar zip…").performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(zip));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        return screen;
    }

    @Test
    public void zipFromThePickerIsInstalledFlattenedAndChosen() throws Exception {
        // Both entries sit inside a top-level folder, which the install must flatten into the
        // driver folder.
        GpuDriverActivity screen = installFromPicker(zip(
                "turnip-v25/meta.json", meta("Turnip", "v25", LIB),
                "turnip-v25/" + LIB, "ELF"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Instalado y elegido: Turnip (v25)", ShadowToast.getTextOfLatestToast());
        // Here the name Turnip and version v25 yield the folder id Turnip_v25_, which is also the
        // selected id.
        File dir = new File(GpuDrivers.root(app), "Turnip_v25_");
        // Only the library and meta.json remain, with no turnip-v25 subfolder.
        assertArrayEquals(new String[] {LIB, "meta.json"}, sorted(dir.list()));
        assertEquals("Turnip_v25_", GpuDrivers.selected(app).id);
        assertTrue(find(screen, RadioButton.class, "Turnip (v25)").isChecked());
    }

    @Test
    public void zipWithoutItsLibraryIsRefusedAndLeavesNothing() throws Exception {
        // meta.json names libmissing.so, but the zip holds only other.so, so the library it names
        // does not exist.
        installFromPicker(zip("meta.json", meta("Broken", "1", "libmissing.so"), "other.so", "ELF"));
        await(() -> alertMessage() != null && alertMessage().startsWith("No se pudo"));

        assertEquals("No se pudo instalar: el zip no tiene meta.json con un libraryName que exista",
                alertMessage());
        // The refusal leaves the driver root empty, without even a partial folder, and selects
        // nothing.
        assertArrayEquals(new String[0], GpuDrivers.root(app).list());
        assertNull(GpuDrivers.selected(app));
    }

    /**
     * Sorts in place and returns the same array, because File.list gives names in no fixed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    // ---- Delete, after a confirmation ----------------------------------------------

    @Test
    public void deleteAsksFirstAndFallsBackToTheSystemDriver() throws Exception {
        // The driver is selected before the screen opens, so deleting it must also clear the
        // selection.
        driverFolder(app, "turnip", "Turnip", "v24");
        GpuDrivers.select(app, "turnip");
        GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class).setup().get();

        find(screen, Button.class, "Borrar").performClick();
        assertEquals("¿Borrar Turnip (v24)?", alertMessage());
        // Cancelling must leave both the folder and the selection as they were.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(GpuDrivers.root(app), "turnip").isDirectory());
        assertEquals("turnip", GpuDrivers.selected(app).id);

        find(screen, Button.class, "Borrar").performClick();
        // Confirming deletes the folder, falls back to the system driver and drops the driver's
        // radio button.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(GpuDrivers.root(app), "turnip").exists());
        assertNull(GpuDrivers.selected(app));
        assertTrue(find(screen, RadioButton.class, "Driver del sistema (Qualcomm)").isChecked());
        assertNull(find(screen, RadioButton.class, "Turnip (v24)"));
    }

    // ---- Open the game -------------------------------------------------------------

    @Test
    public void openTheGameStartsItWhenItIsNotRunning() {
        // With no running process of this package, the button starts the game in a new task and
        // finishes this screen.
        GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class).setup().get();
        find(screen, Button.class, "Abrir el juego").performClick();

        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuarimexActivity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openTheGameRelaunchesARunningGameWithAnotherDriver() throws Exception {
        // A running process entry with this package's name and pid 4242 is what makes the screen
        // treat the game as open.
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = app.getPackageName();
        running.pid = 4242;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(running));
        driverFolder(app, "turnip", "Turnip", "v24");
        GpuDriverActivity screen = Robolectric.buildActivity(GpuDriverActivity.class).setup().get();

        // Picking another driver while the game runs shows a note that opening the game will
        // restart it.
        find(screen, RadioButton.class, "Turnip (v24)").performClick();
        assertNotNull(find(screen, TextView.class,
                "El juego está abierto: \"Abrir el juego\" lo cierra y lo vuelve a abrir con este driver."));
        find(screen, Button.class, "Abrir el juego").performClick();
        // Nothing starts yet: opening the game first asks for confirmation.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(alertMessage().startsWith("El juego está abierto."));
        press(AlertDialog.BUTTON_POSITIVE);

        // Confirming kills pid 4242 and passes that pid to RestartActivity in the started intent,
        // then finishes this screen.
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent gate = shadowOf(screen).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(4242, gate.getIntExtra(RestartActivity.EXTRA_PID, -1));
        assertTrue(screen.isFinishing());
    }
}
