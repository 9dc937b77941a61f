/*
 * Shows a screen for choosing which Vulkan driver the game loads. It has one radio row for the
 * system driver, one for each driver GpuDrivers finds on disk, and buttons to download a driver,
 * install a local zip, or open the game. Every selection is written through GpuDrivers at once,
 * and refresh() rebuilds the list from disk each time, so the screen keeps no copy of driver
 * state. Network lookups and installs run on plain threads and post their results back through the
 * main-looper Handler. initialSelection is captured at creation and later shows whether a running
 * game must restart to pick up a change.
 */
package org.quarimex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elige que driver Vulkan usa el juego, y descarga o instala alguno desde aqui.
 *
 * El juego usa el de Qualcomm si no hay ninguno elegido.
 */
public class GpuDriverActivity extends Activity {

    /**
     * Request code that onActivityResult matches, so that only the zip picker's result starts an
     * install.
     */
    private static final int REQUEST_ZIP = 1;

    /** Releases que se piden a cada fuente. */
    private static final int RELEASES_PER_SOURCE = 6;

    /**
     * Fuentes conocidas de builds de Turnip para Adreno. Ademas se puede instalar un zip propio.
     */
    private static final String[][] SOURCES = {
        {"KIMCHI Turnip", "K11MCH1/AdrenoToolsDrivers"},
        {"Mr. Purple Turnip", "MrPurple666/purple-turnip"},
        {"Weab-Chan Freedreno", "Weab-chan/freedreno_turnip-CI"},
        {"Whitebelyash Turnip", "whitebelyash/AdrenoToolsDrivers"},
    };

    /**
     * Worker threads post every view and dialog change through this main-looper Handler, because
     * UI objects may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the radio rows. refresh() empties it and refills it.
     */
    private LinearLayout list;
    private TextView status;
    /**
     * Driver id that was selected when the screen opened, or "" for the system driver. It is
     * compared with the current selection to decide whether a running game must be killed and
     * relaunched.
     */
    private String initialSelection;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // A stored id whose folder no longer reads comes back as null here, so it counts as the
        // system driver.
        GpuDrivers.Driver chosen = GpuDrivers.selected(this);
        initialSelection = chosen == null ? "" : chosen.id;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        root.addView(text(
                "Turnip (Mesa) es un driver Vulkan libre para Adreno. Suele ir más rápido que el de "
                        + "Qualcomm en juegos recompilados, pero cada versión es distinta: prueba una y "
                        + "compara. Si un driver no llega a arrancar el juego, la siguiente vez se "
                        + "vuelve solo al del sistema.",
                14));

        // Starts empty; refresh() fills in the text.
        status = text("", 14);
        status.setPadding(0, dp(8), 0, dp(8));
        root.addView(status);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(12), 0, 0);
        row.addView(button("Descargar…", v -> showSources()));
        row.addView(button("Instalar zip…", v -> pickZip()));
        row.addView(button("Abrir el juego", v -> launchGame()));
        root.addView(row);

        // The ScrollView keeps the buttons reachable below a long list of installed drivers.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // First fill of the list. It runs again after every select, delete and install.
        refresh();
    }

    /**
     * The radios are not in a RadioGroup, so checked state only comes from rebuilding every row
     * against the stored selection. This rebuild is what leaves exactly one radio checked.
     */
    private void refresh() {
        list.removeAllViews();

        GpuDrivers.Driver chosen = GpuDrivers.selected(this);
        String selected = chosen == null ? "" : chosen.id;

        // The system row uses id "", so clicking it stores an empty id, which selected() reads
        // back as null.
        list.addView(choice("Driver del sistema (Qualcomm)", "", selected.isEmpty(), null));
        for (GpuDrivers.Driver driver : GpuDrivers.installed(this)) {
            list.addView(choice(driver.label(), driver.id, driver.id.equals(selected), driver));
        }

        // The restart hint appears only when the selection differs from initialSelection and a
        // process named after this package is running.
        boolean changed = !selected.equals(initialSelection);
        status.setText(changed && gameRunning()
                ? "El juego está abierto: \"Abrir el juego\" lo cierra y lo vuelve a abrir con este driver."
                : "Se usa al abrir el juego.");
    }

    /**
     * Builds one row with a radio and, only for installed drivers (driver not null), a delete
     * button behind a confirmation. The weight of 1 lets the radio take the spare width, so the
     * delete button sits at the right edge.
     */
    private View choice(String label, String id, boolean checked, GpuDrivers.Driver driver) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton radio = new RadioButton(this);
        radio.setText(label);
        radio.setChecked(checked);
        radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        radio.setOnClickListener(v -> {
            GpuDrivers.select(this, id);
            refresh();
        });
        row.addView(radio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (driver != null) {
            Button delete = new Button(this);
            delete.setText("Borrar");
            delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setMessage("¿Borrar " + driver.label() + "?")
                    .setPositiveButton("Borrar", (d, w) -> {
                        // If the removed driver was the selection, GpuDrivers.delete reverts to
                        // the system driver, so the refresh that follows checks the system row.
                        GpuDrivers.delete(this, driver);
                        refresh();
                    })
                    .setNegativeButton("Cancelar", null)
                    .show());
            row.addView(delete);
        }
        return row;
    }

    private void pickZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/octet-stream"});
        startActivityForResult(intent, REQUEST_ZIP);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker, and results that carry no URI.
        if (request != REQUEST_ZIP || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The stream is opened and consumed on the worker thread. try-with-resources closes it
        // whether install returns or throws. "driver" is the folder name used only when the zip's
        // label is empty.
        runInBackground("Instalando…", () -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("no se pudo abrir el archivo");
                }
                return GpuDrivers.install(this, in, "driver");
            }
        });
    }

    /**
     * Index i of labels matches row i of SOURCES, so the picked entry passes its own repo path to
     * loadReleases.
     */
    private void showSources() {
        String[] labels = new String[SOURCES.length];
        for (int i = 0; i < SOURCES.length; i++) {
            labels[i] = SOURCES[i][0];
        }
        new AlertDialog.Builder(this)
                .setTitle("¿De dónde?")
                .setItems(labels, (d, which) -> loadReleases(labels[which], SOURCES[which][1]))
                .show();
    }

    /** Muestra los paquetes de las últimas versiones de un repo, para elegir cuál bajar. */
    private void loadReleases(String source, String repo) {
        // The dialog is shown before the thread starts. The posted callback dismisses it on both
        // the error path and the success path.
        ProgressDialog dialog = new ProgressDialog("Buscando versiones de " + source + "…");
        new Thread(() -> {
            List<Asset> candidates = new ArrayList<>();
            String error = null;
            try {
                // Asks the GitHub releases API for the newest RELEASES_PER_SOURCE releases, e.g.
                // repos/K11MCH1/AdrenoToolsDrivers/releases?per_page=6, and decodes the body as
                // UTF-8.
                String json = new String(
                        get("https://api.github.com/repos/" + repo + "/releases?per_page="
                                + RELEASES_PER_SOURCE,
                                "application/vnd.github+json"),
                        StandardCharsets.UTF_8);
                JSONArray releases = new JSONArray(json);
                for (int i = 0; i < releases.length(); i++) {
                    JSONObject release = releases.getJSONObject(i);
                    // The release title is preferred. When the title is blank the tag name is
                    // used, which may itself be empty.
                    String version = release.optString("name", "");
                    if (version.isEmpty()) {
                        version = release.optString("tag_name", "");
                    }
                    // Releases without an assets array add no candidates.
                    JSONArray assets = release.optJSONArray("assets");
                    if (assets == null) {
                        continue;
                    }
                    for (int a = 0; a < assets.length(); a++) {
                        JSONObject asset = assets.getJSONObject(a);
                        String name = asset.optString("name", "");
                        String url = asset.optString("browser_download_url", "");
                        String lower = name.toLowerCase(Locale.ROOT);
                        // Solo zips servidos por https, sin los paquetes del emulador.
                        if (!lower.endsWith(".zip") || lower.contains("emulator") || !url.startsWith("https://")) {
                            continue;
                        }
                        // Size in MiB with one decimal. For example, 5242880 bytes / 1048576 gives
                        // "5.0 MB", and an absent size gives "0.0 MB".
                        String mb = String.format(
                                Locale.ROOT, "%.1f MB", asset.optLong("size", 0) / (1024.0 * 1024.0));
                        candidates.add(new Asset(name + "  ·  " + version + "  ·  " + mb, url));
                    }
                }
            } catch (Exception e) {
                // Any failure (network, non-200 status, bad JSON) is reduced to its message. A
                // non-null message wins over candidates gathered before the failure, so those
                // candidates are never offered.
                error = e.getMessage();
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            String message = error;
            main.post(() -> {
                dialog.dismiss();
                // alert() already skips a finishing or destroyed activity, so only the picker
                // branch below needs its own lifecycle check.
                if (message != null || candidates.isEmpty()) {
                    alert(message != null ? describe(message)
                            : "No hay paquetes .zip en " + source + ".");
                    return;
                }
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                String[] labels = new String[candidates.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = candidates.get(i).label;
                }
                new AlertDialog.Builder(this)
                        .setTitle(source)
                        .setItems(labels, (d, which) -> download(candidates.get(which)))
                        .show();
            });
        }).start();
    }

    /**
     * get() holds the whole asset in memory. It is written to a fixed-name cache file and read
     * back as a stream for install. The finally block removes the file whether install returns or
     * throws.
     */
    private void download(Asset asset) {
        runInBackground("Descargando…", () -> {
            File temp = new File(getCacheDir(), "gpu_driver_download.zip");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(get(asset.url, "application/octet-stream"));
            }
            try (InputStream in = new FileInputStream(temp)) {
                return GpuDrivers.install(this, in, "driver");
            } finally {
                temp.delete();
            }
        });
    }

    /** Baja una URL siguiendo hasta 5 redirecciones, solo a https. */
    private static byte[] get(String url, String accept) throws IOException {
        for (int hops = 0; hops < 5; hops++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", accept);
            conn.setRequestProperty("User-Agent", "quarimex-android");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            // Integer division groups the whole 3xx class, e.g. 302 / 100 == 3.
            if (code / 100 == 3) {
                String next = conn.getHeaderField("Location");
                conn.disconnect();
                if (next == null || !next.startsWith("https://")) {
                    throw new IOException("redirección inválida");
                }
                url = next;
                continue;
            }
            // Only 200 counts as success. Other codes, including 204 or 206, fail with "HTTP
            // <code>".
            if (code != 200) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            // Reads the whole body into memory. The loop ends when read returns 0 or -1, and the
            // connection is closed in finally.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int read;
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            } finally {
                conn.disconnect();
            }
        }
        // Reached only after five consecutive redirects.
        throw new IOException("demasiadas redirecciones");
    }

    // ---- El juego -------------------------------------------------------------------------

    private boolean gameRunning() {
        return gamePid() > 0;
    }

    /**
     * Returns the pid of the process whose name equals this package name, or 0 when no such
     * process is listed or the list is null.
     */
    private int gamePid() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return 0;
        }
        String pkg = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (pkg.equals(process.processName)) {
                return process.pid;
            }
        }
        return 0;
    }

    private void launchGame() {
        GpuDrivers.Driver chosen = GpuDrivers.selected(this);
        String current = chosen == null ? "" : chosen.id;
        int runningPid = gamePid();

        // A restart is offered only when the game is running and the selection has changed since
        // this screen opened. Otherwise control falls through to a normal launch.
        if (runningPid > 0 && !current.equals(initialSelection)) {
            // Hay que reiniciarlo para que tome el driver nuevo.
            new AlertDialog.Builder(this)
                    .setMessage("El juego está abierto. Se cerrará sin guardar para abrirlo con el driver nuevo.")
                    .setPositiveButton("Cerrar y abrir", (d, w) -> {
                        // runningPid was looked up when launchGame ran, not when the button is
                        // pressed. That pid is killed and passed to RestartActivity through
                        // EXTRA_PID. NEW_TASK is needed because the restart is started just before
                        // this activity finishes.
                        android.os.Process.killProcess(runningPid);
                        Intent restart = new Intent(this, RestartActivity.class);
                        restart.putExtra(RestartActivity.EXTRA_PID, runningPid);
                        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(restart);
                        finish();
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }

        // Normal path: start QuarimexActivity in a new task and close this screen.
        Intent launch = new Intent(this, QuarimexActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launch);
        finish();
    }

    // ---- Helpers --------------------------------------------------------------------------

    private void runInBackground(String title, Work work) {
        // Shared by zip and download installs. work runs on a new thread. A thrown exception or a
        // null result is reported as an install failure. Success selects the new driver, shows a
        // toast and rebuilds the list, so every install becomes the active choice at once.
        ProgressDialog dialog = new ProgressDialog(title);
        new Thread(() -> {
            String error = null;
            GpuDrivers.Driver driver = null;
            try {
                driver = work.run();
            } catch (Exception e) {
                error = e.getMessage();
            }
            GpuDrivers.Driver done = driver;
            String message = error;
            main.post(() -> {
                dialog.dismiss();
                // If work returned null without throwing, message is null and describe() turns it
                // into "error desconocido".
                if (done == null) {
                    alert("No se pudo instalar: " + describe(message));
                    return;
                }
                // GpuDrivers.select also deletes the boot marker, so the new driver does not
                // inherit a pending-failure state from an earlier choice.
                GpuDrivers.select(this, done.id);
                toast("Instalado y elegido: " + done.label());
                refresh();
            });
        }).start();
    }

    /**
     * Body run off the main thread. It may throw, and returning null also counts as failure.
     */
    private interface Work {
        GpuDrivers.Driver run() throws Exception;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Skipped when the activity is finishing or destroyed, because a dialog cannot be shown on a
     * window that is going away.
     */
    private void alert(String message) {
        if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Vale", null).show();
        }
    }

    /** Mensaje de error entendible: los errores de red se explican en vez de mostrarse en crudo. */
    private static String describe(String error) {
        // A null message comes from an exception without a message or from a null result.
        if (error == null) {
            return "error desconocido";
        }
        // Matches substrings of common network failure messages. Any other message is returned
        // unchanged.
        if (error.contains("Unable to resolve host")
                || error.contains("No address associated")
                || error.contains("failed to connect")
                || error.contains("timeout")) {
            return "Sin conexión a Internet. Conecta la consola al Wi-Fi o instala un zip que "
                    + "ya tengas con \"Instalar zip…\".";
        }
        return error;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Diálogo de progreso que no se puede cancelar. */
    private final class ProgressDialog {
        /**
         * Shown right away in the constructor, so a ProgressDialog must be created on the main
         * thread.
         */
        private final AlertDialog dialog;

        /**
         * setCancelable(false) stops back presses and outside taps from closing it, so only
         * dismiss() removes it.
         */
        ProgressDialog(String message) {
            LinearLayout row = new LinearLayout(GpuDriverActivity.this);
            int pad = dp(24);
            row.setPadding(pad, pad, pad, pad);
            row.addView(new ProgressBar(GpuDriverActivity.this));
            TextView label = text(message, 16);
            label.setPadding(dp(16), 0, 0, 0);
            row.addView(label);

            dialog = new AlertDialog.Builder(GpuDriverActivity.this)
                    .setView(row)
                    .setCancelable(false)
                    .show();
        }

        /**
         * Does nothing once the activity is finishing or destroyed. Callers dismiss before showing
         * any alert.
         */
        void dismiss() {
            if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    /** Un paquete descargable: su nombre para mostrar y de dónde bajarlo. */
    private static final class Asset {
        /**
         * Display line built in loadReleases as "name · version · size". url is the https download
         * address.
         */
        final String label;
        final String url;

        Asset(String label, String url) {
            this.label = label;
            this.url = url;
        }
    }
}
