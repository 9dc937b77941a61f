/*
 * Keeps installed Vulkan drivers as folders under files/gpu_drivers, and stores the chosen folder
 * name in SharedPreferences. A folder only counts as a driver when its meta.json names a library
 * file that exists beside it. The activity lists, selects, deletes and installs through these
 * static methods, and prepareLaunch turns the selection into process environment variables for the
 * game. A marker file ties these together: prepareLaunch creates it before handing over a driver,
 * select deletes it, and finding it on the next launch reverts to the system driver. Installs
 * unpack into a staging folder and move it into place only after meta.json checks out.
 */
package org.quarimex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Los drivers Vulkan que se pueden instalar, y cómo se pasan al juego.
 *
 * Cada driver es una carpeta con el .so y un meta.json que cuenta cómo se llama. Viven en
 * files/gpu_drivers/.
 *
 * El driver del sistema nunca se toca: sin driver elegido el juego sigue como siempre.
 */
final class GpuDrivers {

    private static final String PREFS = "gpu";
    /**
     * Preference key holding the selected folder name. An empty or absent value means the system
     * driver.
     */
    private static final String KEY_SELECTED = "driver";
    private static final String META = "meta.json";

    private GpuDrivers() {
    }

    /** Un driver instalado: de dónde lo leemos y cómo se llama. */
    static final class Driver {
        /**
         * The folder name, used both as the stored selection and as the path under root().
         */
        final String id;
        final File dir;
        final String name;
        final String version;
        final String description;
        /**
         * File name of the library inside dir, taken from meta.json. read() checks that it existed
         * when the Driver was built.
         */
        final String libraryName;

        Driver(String id, File dir, String name, String version, String description, String libraryName) {
            this.id = id;
            this.dir = dir;
            this.name = name;
            this.version = version;
            this.description = description;
            this.libraryName = libraryName;
        }

        /**
         * Example: name "Turnip" with version "v24" gives "Turnip (v24)". An empty version gives
         * just the name.
         */
        String label() {
            return version.isEmpty() ? name : name + " (" + version + ")";
        }
    }

    // ---- Estado --------------------------------------------------------------------------

    static File root(Context context) {
        // Not created here. listFiles on a missing folder returns null, which installed() handles.
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    private static File bootMarker(Context context) {
        return new File(context.getFilesDir(), "gpu_driver_boot_pending");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Drivers instalados, por nombre. No incluye el del sistema. */
    static List<Driver> installed(Context context) {
        // Folders that read() rejects are left out. The rest are sorted by label, ignoring case.
        List<Driver> result = new ArrayList<>();
        File[] children = root(context).listFiles(File::isDirectory);
        if (children == null) {
            return result;
        }
        for (File dir : children) {
            Driver driver = read(dir);
            if (driver != null) {
                result.add(driver);
            }
        }
        Collections.sort(result, (a, b) -> a.label().compareToIgnoreCase(b.label()));
        return result;
    }

    /**
     * Returns null rather than throwing when meta.json is missing, unreadable or not JSON, or when
     * libraryName is empty or names no file. name falls back to the folder name.
     */
    private static Driver read(File dir) {
        try {
            JSONObject meta = new JSONObject(readText(new File(dir, META)));
            String library = meta.optString("libraryName", "");
            if (library.isEmpty() || !new File(dir, library).isFile()) {
                return null;
            }
            return new Driver(
                    dir.getName(), dir,
                    meta.optString("name", dir.getName()),
                    meta.optString("driverVersion", ""),
                    meta.optString("description", ""),
                    library);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** El driver elegido, o null si se usa el del sistema. */
    static Driver selected(Context context) {
        // Rereads the folder on every call. A removed or broken folder gives null, the same as the
        // system driver, while the stored id stays in place.
        String id = prefs(context).getString(KEY_SELECTED, "");
        if (id.isEmpty()) {
            return null;
        }
        return read(new File(root(context), id));
    }

    /** Elige driver (id "" = el del sistema). */
    static void select(Context context, String id) {
        // commit() writes synchronously, so a read or launch that follows sees the new value. A
        // null id is stored as "". Deleting the marker ties any pending-failure state to the
        // previous choice only.
        prefs(context).edit().putString(KEY_SELECTED, id == null ? "" : id).commit();
        bootMarker(context).delete();
    }

    /** Borra un driver, y si era el elegido se vuelve al del sistema. */
    static void delete(Context context, Driver driver) {
        // Reverts to the system driver before deleting, so the stored id does not stay pointing at
        // the removed folder.
        if (selected(context) != null && driver.id.equals(selected(context).id)) {
            select(context, null);
        }
        deleteTree(driver.dir);
    }

    // ---- Instalación ---------------------------------------------------------------------

    /** Instala un zip. Los archivos se aplanan, así que pueden venir sueltos o dentro de carpetas. */
    static Driver install(Context context, InputStream zip, String fallbackName) throws IOException {
        // Any leftover staging folder is wiped first. Each file entry is written under its leaf
        // name only, so a/b/lib.so becomes lib.so; a later entry with the same leaf overwrites an
        // earlier one, and names starting with "." are skipped.
        File base = root(context);
        File staging = new File(base, ".staging");
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new IOException("no se pudo crear " + staging);
        }

        try (ZipInputStream in = new ZipInputStream(zip)) {
            byte[] buffer = new byte[65536];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = new File(entry.getName()).getName(); // aplana: nos quedamos con la hoja
                if (name.isEmpty() || name.startsWith(".")) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // A read or write failure removes staging before the exception is rethrown.
            deleteTree(staging);
            throw e;
        }

        // Validation is read() on the staging folder: it needs meta.json plus the library that
        // file names.
        Driver driver = read(staging);
        if (driver == null) {
            deleteTree(staging);
            throw new IOException("el zip no tiene meta.json con un libraryName que exista");
        }

        // Example: label "Turnip (v24.1)" sanitizes to "Turnip_v24.1_".
        String safe = sanitize(!driver.label().isEmpty() ? driver.label() : fallbackName);
        File target = new File(base, safe);
        // A taken name gets "-2", "-3", and so on until one is free, so installing the same label
        // twice never overwrites.
        for (int i = 2; target.exists(); i++) {
            target = new File(base, safe + "-" + i);
        }
        // Renaming within the same parent folder moves the whole staging tree in one step.
        if (!staging.renameTo(target)) {
            deleteTree(staging);
            throw new IOException("no se pudo mover el driver a " + target);
        }
        // Reread from the final folder so the returned id and dir match where the driver now
        // lives.
        return read(target);
    }

    // ---- Lo que el juego toma del entorno al abrirse --------------------------------------

    private static boolean launchPrepared = false;

    /**
     * Deja en el entorno del proceso las variables para que el juego use el driver elegido, una
     * sola vez por proceso. Devuelve el nombre del driver que se desactivó porque el arranque
     * anterior no terminó, o null.
     */
    static String prepareLaunch(Context context) {
        // A static flag limits this to once per process. Later calls return null and leave the
        // environment as it is.
        if (launchPrepared) {
            return null;
        }
        launchPrepared = true;

        File marker = bootMarker(context);
        Driver driver = selected(context);

        // Si quedó el marcador, el arranque anterior con este driver no terminó: se vuelve al del
        // sistema.
        String warning = null;
        // The marker is always deleted here. If a driver was selected, its label becomes the
        // returned warning and the selection falls back to the system driver.
        if (marker.exists()) {
            marker.delete();
            if (driver != null) {
                warning = driver.label();
                select(context, null);
                driver = null;
            }
        }

        // An ErrnoException or IOException stops the remaining steps and is swallowed, so the game
        // starts with whatever variables were already set.
        try {
            // El cache de shaders de Mesa, en la carpeta de cache de la app.
            Os.setenv("MESA_SHADER_CACHE_DIR",
                    new File(context.getCacheDir(), "mesa_shader_cache").getAbsolutePath(), true);
            Os.setenv("MESA_SHADER_CACHE_MAX_SIZE", "256M", true);

            if (driver == null) {
                // Only the library variable is cleared for the system driver; the other
                // QUARIMEX_VK_ variables are not touched here.
                Os.unsetenv("QUARIMEX_VK_DRIVER_LIB");
            } else {
                // El marcador antes que nada: si el arranque no termina, el siguiente vuelve al
                // del sistema.
                new FileOutputStream(marker).close();

                // The directory values end with "/". The marker path is exported so the started
                // process can find the file.
                Os.setenv("QUARIMEX_VK_DRIVER_DIR", driver.dir.getAbsolutePath() + "/", true);
                Os.setenv("QUARIMEX_VK_DRIVER_LIB", driver.libraryName, true);
                Os.setenv("QUARIMEX_VK_HOOK_DIR", context.getApplicationInfo().nativeLibraryDir + "/", true);
                Os.setenv("QUARIMEX_VK_BOOT_MARKER", marker.getAbsolutePath(), true);
            }
        } catch (ErrnoException | IOException e) {
            // Si no se pudo armar el entorno, el juego arranca igual.
        }
        return warning;
    }

    // ---- Archivos ---------------------------------------------------------------------------

    private static String sanitize(String candidate) {
        // Each run of characters outside letters, digits, ".", "_" and "-" becomes one "_", and
        // the result is cut to 60 characters. An empty result or one starting with "." becomes
        // "driver", which keeps folders from taking hidden names such as .staging.
        String clean = candidate.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (clean.length() > 60) {
            clean = clean.substring(0, 60);
        }
        if (clean.isEmpty() || clean.startsWith(".")) {
            clean = "driver";
        }
        return clean;
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Depth-first. listFiles returns null for a plain file or a missing path, so the same call
     * removes a single file or does nothing. Failed deletes are ignored.
     */
    static void deleteTree(File root) {
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        root.delete();
    }
}
