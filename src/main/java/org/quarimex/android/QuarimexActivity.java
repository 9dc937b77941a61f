package org.quarimex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

/**
 * The SDL host for QuariMex. We declare which shared libraries to load and which arguments to pass;
 * SDL's Java layer does the rest.
 *
 * The activity is launched with its arguments in Intent extras; `getArguments()` forwards those
 * straight to the native entry point.
 */
public class QuarimexActivity extends SDLActivity {

    /** Intent extra holding the String[] of native arguments. */
    static final String EXTRA_ARGS = "org.quarimex.android.ARGS";

    /** Pushes every battery change to the native layer. */
    private final BroadcastReceiver battery = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { reportBattery(i); }
    };

    private static void reportBattery(Intent i) {
        if (i == null) return;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The percentage is -1 when the level is missing or the scale is not positive. For
        // example, level 45 of scale 50 gives 90.
        int pct = (level >= 0 && scale > 0) ? Math.round(100.0f * level / scale) : -1;
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging. Any other or missing status reports false.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
        // The temperature is in tenths of a degree Celsius, as the platform sends it, and 0 when
        // the extra is absent.
        int temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        try { nativeBattery(pct, charging, temp); } catch (UnsatisfiedLinkError e) { /* no native yet */ }
    }

    static native void nativeBattery(int percent, boolean charging, int temperature);

    private DualScreenCompanion companion;

    @Override
    protected String[] getLibraries() {
        // Load order: the C++ shared runtime first, then our own libraries.
        return new String[] { "c++_shared", "rexruntime", "quarimex" };
    }

    @Override
    protected String[] getArguments() {
        String[] args = getIntent().getStringArrayExtra(EXTRA_ARGS);
        // Launched without the extra, native gets an empty argument list instead of null.
        return args == null ? new String[0] : args;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A GPU driver that failed to start the game last time is rolled back to the system driver
        // before this run touches the GPU; the returned name is reported once in a toast.
        String brokenDriver = GpuDrivers.prepareLaunch(this);

        super.onCreate(savedInstanceState);
        if (brokenDriver != null) {
            android.widget.Toast.makeText(this,
                "El driver " + brokenDriver + " no llegó a arrancar el juego la última vez; vuelve el driver del sistema. "
                + "Puedes cambiarlo en Driver GPU (mantén pulsado el icono).",
                android.widget.Toast.LENGTH_LONG).show();
        }
        // Keep the screen on for a handheld game.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        companion = new DualScreenCompanion(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (companion != null) companion.start();
        // The battery broadcast is sticky, so registering returns the latest state at once. Native
        // gets a value without waiting for the next change, and a null result is ignored by
        // reportBattery.
        Intent sticky = registerReceiver(battery,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        reportBattery(sticky);
    }

    @Override
    protected void onStop() {
        if (companion != null) companion.stop();
        // This pairs with the registration in onStart, so battery updates reach native only
        // between start and stop.
        try { unregisterReceiver(battery); } catch (IllegalArgumentException e) { /* not registered */ }
        super.onStop();
    }

    /**
     * When the activity is finishing, the game is over, so the whole process is ended as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish ends the process; destruction for a configuration change leaves it
        // running. super runs first so its teardown happens before the kill.
        if (isFinishing())
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Relaunches the game with a different profile and/or in repair mode, through RestartActivity.
     * Returns false if the relauncher could not be started.
     */
    public boolean scheduleRestart(String profile, boolean repair) {
        java.util.ArrayList<String> args = new java.util.ArrayList<>();
        // Null, empty and "default" all mean the default profile and pass no --profile flag.
        if (profile != null && !profile.isEmpty() && !profile.equals("default")) {
            args.add("--profile");
            args.add(profile);
        }
        if (repair) args.add("--repair");
        // The relauncher waits for this exact process to die before starting the next one.
        Intent intent = new Intent(this, RestartActivity.class);
        intent.putExtra(EXTRA_ARGS, args.toArray(new String[0]));
        intent.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
