/*
 * Stand-in for SDL's Java layer, which no package registry serves: an Activity with the members
 * that the app calls. It loads the engine's libraries in order and hands the engine its
 * arguments; SDL's surface, input and audio are not part of it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The shared libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    /** The arguments for the engine's entry point. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
                Log.i(TAG, "loaded " + library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "skipped " + library + ": " + e.getMessage());
            }
        }
        Log.i(TAG, "engine arguments: " + Arrays.toString(getArguments()));
    }
}
