package org.quarimex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The launch gate: starts the game once the previous process is gone.
 *
 * It polls the old pid and, after a timeout, kills it; then it brings up QuarimexActivity in a
 * fresh task with the forwarded arguments.
 */
public class RestartActivity extends Activity {

    static final String EXTRA_PID = "org.quarimex.android.PID";
    private static final long POLL_MS = 50L;
    private static final long TIMEOUT_MS = 10000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing pid is -1, which skips the wait and launches at once.
        final int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        final String[] args = getIntent().getStringArrayExtra(QuarimexActivity.EXTRA_ARGS);
        final Handler handler = new Handler(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        handler.post(new Runnable() {
            @Override public void run() {
                // A /proc entry for the pid means the old process still exists. The first check
                // runs right away, then every 50 ms.
                if (pid > 0 && new File("/proc/" + pid).exists()) {
                    // Still dying. Past the deadline, finish it off.
                    if (System.currentTimeMillis() >= deadline) android.os.Process.killProcess(pid);
                    handler.postDelayed(this, POLL_MS);
                    return;
                }
                Intent intent = new Intent(RestartActivity.this,
                        QuarimexActivity.class);
                if (args != null) intent.putExtra(QuarimexActivity.EXTRA_ARGS, args);
                // CLEAR_TASK together with NEW_TASK starts the game as the only activity of its
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                // End this process too so the gate does not linger.
                Runtime.getRuntime().exit(0);
            }
        });
    }
}
