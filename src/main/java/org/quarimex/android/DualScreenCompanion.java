/*
 * Finds a display other than the game's own and shows a full-screen WebView presentation on it,
 * but only once the native engine reports it is running. start registers a display listener and
 * polls the engine every 500 ms on the main looper. Each display event, and the poll's success,
 * calls refresh, which keeps the current presentation, dismisses it, or tries the ranked candidate
 * displays until one accepts. The page is served from an intercepted https origin: static files
 * come from the app's assets under companion/, while the minimap and game textures come from
 * native calls. Texture PNGs are cached per name in a map shared by all requests, and the page
 * reaches the engine through a JavaScript bridge whose calls return empty values when the native
 * library is not linked.
 */
package org.quarimex.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows a companion web page on a secondary display while the game runs.
 *
 * It is UI only. Everything it shows comes from the running native engine
 * through the bridge below. When the engine is not running, or the feature is
 * switched off, it simply does not present.
 */
final class DualScreenCompanion implements DisplayManager.DisplayListener {

    private static final String TAG = "BdCompanion";
    /**
     * Name of the SharedPreferences file that holds the enabled flag; the flag counts as true
     * until it is first written.
     */
    private static final String PREFS = "dual_screen_companion";
    static final String PREF_ENABLED = "enabled";

    /** Origin the companion page and its resources are served from. */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * The page's host equals HOST, so the initial load goes through serve like every other request
     * on that origin.
     */
    private static final String PAGE = "https://" + HOST + "/companion/index.html";

    private final Activity activity;
    private final DisplayManager displays;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The current presentation, or null when none is showing; only refresh assigns it and only
     * dismiss clears it.
     */
    private CompanionPresentation presentation;
    private boolean started;
    /**
     * Set when the page calls disable. Nothing in this class clears it, so once set, refresh keeps
     * dismissing for the life of this object.
     */
    private boolean offThisSession;

    /**
     * PNG bytes per texture name (.dds), filled on first request from the
     * native decoder.
     */
    private final ConcurrentHashMap<String, byte[]> gameTextures
            = new ConcurrentHashMap<>();

    /**
     * Set once the native engine reports it is running. Nothing is presented,
     * and so nothing reaches the native bridge, before that.
     */
    private boolean engineReady;

    /** Polls until the engine is running, then presents. */
    private final Runnable waitForEngine = new Runnable() {
        @Override public void run() {
            // Returning without reposting is what ends the poll after stop, together with
            // removeCallbacks there.
            if (!started) return;
            if (isEngineRunning()) {
                // engineReady is never reset here, so later starts present at once instead of
                // polling again.
                engineReady = true;
                refresh();
            } else {
                main.postDelayed(this, 500);
            }
        }
    };

    /**
     * displays may be null if the service is unavailable, in which case start does nothing.
     */
    DualScreenCompanion(Activity activity) { this.activity = activity; this.displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE); }

    static boolean isEnabled(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ENABLED, true); }

    static void setEnabled(Context context, boolean enabled) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_ENABLED, enabled).apply(); }

    /**
     * A second start while already started is a no-op. Listener callbacks are delivered on the
     * main handler, so all state here is touched on the main thread.
     */
    void start() {
        if (started || displays == null) return;
        started = true;
		// Do NOT call the engine yet — see the note on engineReady.
		displays.registerDisplayListener(this, main);
		if (engineReady) refresh(); else main.post(waitForEngine);
    }

    /**
     * engineReady survives stop, so a later start skips the polling and refreshes immediately.
     */
    void stop() {
        if (!started) return;
        started = false;
		main.removeCallbacks(waitForEngine);
        displays.unregisterDisplayListener(this);
        dismiss();
    }

    private void refresh() {
		// Checked first so that display events arriving before the engine is up cannot create a
		// WebView that calls into native code.
		if (!engineReady) return; // engine not running yet
        if (!started || offThisSession || activity.isFinishing() || !isEnabled(activity)) {
            dismiss();
            return;
        }
        // A presentation still showing on a valid display is kept, so onDisplayChanged does not
        // rebuild the WebView and reload the page.
        if (presentation != null && presentation.isShowing() && presentation.getDisplay().isValid()) return;
        dismiss();
		// Candidates are tried in rank order, and the first whose show succeeds wins. If every one
		// refuses, presentation stays null until the next display event.
		for (Display display : candidates()) {
            CompanionPresentation next = new CompanionPresentation(activity, display);
            try {
                next.show();
                presentation = next;
                Log.i(TAG, "companion on display " + display.getDisplayId() + " (" + display.getName() + ")");
                return;
            } catch (WindowManager.InvalidDisplayException | IllegalStateException e) {
                Log.w(TAG, "display " + display.getDisplayId() + " refused the companion", e);
            }
        }
    }

    private void dismiss() {
        if (presentation != null) {
            // Any RuntimeException from dismiss is ignored and the field is still cleared, so the
            // next refresh starts from nothing.
            try { presentation.dismiss(); } catch (RuntimeException ignored) { }
            presentation = null;
        }
    }

    /**
     * Displays other than the default one and the game's own, most plausible
     * first: built-in panels by name, or ones that are neither obviously
     * external/virtual nor flagged as presentation displays. Non-external
     * presentation displays follow; obviously external ones are left out.
     */
    private List<Display> candidates() {
                // Insertion order puts presentation-category displays ahead of the rest before
                // ranking; the set also drops entries that compare equal.
                Set<Display> all = new LinkedHashSet<>();
                Display[] presentable = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                for (Display display : presentable) all.add(display);
                for (Display display : displays.getDisplays()) all.add(display);

        List<Display> builtIn = new ArrayList<>();
        List<Display> rest = new ArrayList<>();
        // The id of the display the activity's window is on, which may differ from
        // DEFAULT_DISPLAY; both are skipped.
        int gameDisplay = activity.getWindowManager().getDefaultDisplay().getDisplayId();
		for (Display display : all) {
            int id = display.getDisplayId();
            if (id == Display.DEFAULT_DISPLAY || id == gameDisplay || !display.isValid()) continue;
            // String.valueOf turns a null name into "null", and Locale.ROOT keeps the matching
            // independent of the device language.
            String name = String.valueOf(display.getName()).toLowerCase(Locale.ROOT);
            boolean obviouslyExternal = name.contains("overlay") || name.contains("virtual") || name.contains("cast");
            boolean presentationHint = (display.getFlags() & Display.FLAG_PRESENTATION) != 0;
            // A name hint overrides everything. For example, "Built-in Panel" with
            // FLAG_PRESENTATION goes to builtIn, "HDMI" with FLAG_PRESENTATION goes to rest, an
            // unflagged "Display 3" goes to builtIn, and "Virtual cast" is dropped.
            if (name.contains("screen-2") || name.contains("builtin")
                    || name.contains("built-in") || (!obviouslyExternal && !presentationHint)) builtIn.add(display);
            else if (!obviouslyExternal) rest.add(display);
        }
        // The builtIn list doubles as the result, with rest appended after it.
        builtIn.addAll(rest);
        return builtIn;
    }

    @Override public void onDisplayAdded(int displayId) { refresh(); }

    @Override public void onDisplayChanged(int displayId) { refresh(); }

    @Override public void onDisplayRemoved(int displayId) {
        // Drops the presentation whose display went away; refresh then tries the remaining
        // candidates.
        if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) dismiss();
        refresh();
    }

    /**
     * A fresh instance is created for each attempt in refresh, so each one owns its own WebView.
     */
    private final class CompanionPresentation extends Presentation {

        private WebView web;

        CompanionPresentation(Activity host, Display display) { super(host, display); }

        @SuppressWarnings("deprecation")
        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if (window != null) {
                // Fullscreen, kept on, and never taking focus from the game window.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Sticky immersive mode hides the status and navigation bars on the secondary
                // display.
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // With no window background, the black WebView background is what fills the
                // screen.
                window.setBackgroundDrawable(null);
            }
            web = new WebView(getContext());
            web.setBackgroundColor(0xFF000000);
			web.setHapticFeedbackEnabled(true);
			web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebSettings settings = web.getSettings();
            // JavaScript is required for the BD bridge. File and content URLs are switched off.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setTextZoom(100);
            web.setWebViewClient(new WebViewClient() {
                // serve returns null for any other host, which lets the WebView load that request
                // itself.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return serve(request.getUrl());
                }

                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels every navigation the page starts, so the loaded
                    // document stays in place.
                    return true;
                }
            } );
            web.setWebChromeClient(new WebChromeClient());
            // Exposed to the page as window.BD.
            web.addJavascriptInterface(new Bridge(), "BD");
            web.loadUrl(PAGE);
            setContentView(web);
        }

        /**
         * Removing the interface and destroying the WebView here releases it whenever the
         * presentation stops; web is nulled so a pending haptic post skips it.
         */
        @Override protected void onStop() {
            if (web != null) {
                web.removeJavascriptInterface("BD");
                web.destroy();
                web = null;
            }
            super.onStop();
        }

        /** Everything the page can read from or write to the engine. */
        private final class Bridge {

            /**
             * JavascriptInterface methods run on a WebView background thread, not the main thread,
             * which is why haptic and disable post their work to main.
             */
            @JavascriptInterface public String state() {
                // If the native library is not linked, each getter returns an empty value ("{}"
                // here, "" for pos and perf) instead of throwing into the page.
                try { return nativeState(); } catch (UnsatisfiedLinkError gone) { return "{}"; }
            }

            @JavascriptInterface public String pos() {
                try { return nativePos(); } catch (UnsatisfiedLinkError gone) { return ""; }
            }

            @JavascriptInterface
            public String perf() {
                try { return nativePerf(); } catch (UnsatisfiedLinkError gone) { return ""; }
            }

            @JavascriptInterface
            public void setPower(int level) {
                // The page's level is passed unchanged to the native call; if the library is not
                // linked the call is silently skipped.
                try { nativeSetPowerSaving(level); } catch (UnsatisfiedLinkError gone) { }
            }

            /** Haptic confirmation for actions taken on the companion page. */
            @JavascriptInterface public void haptic() {
                // web is checked on the main thread because onStop may have destroyed it by the
                // time the post runs.
                main.post(() -> {
                    if (web != null) {
                        web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                });
            }

            /** The device language as a BCP-47 tag, so the page can pick its translation. */
            @JavascriptInterface public String language() {
                return Locale.getDefault().toLanguageTag();
            }

            @JavascriptInterface public void disable() {
                // Runs on main, where refresh sees offThisSession set and dismisses the
                // presentation.
                main.post(() -> {
                    offThisSession = true;
                    refresh();
                });
            }
        }
    }

    // -- Engine bridge. --

    static native boolean nativeEngineReady();

    static native void nativeSetPowerSaving(int enable);

    static native String nativeState();

    static native String nativePos();

    static native String nativePerf();

    /** Live minimap as PNG, or null. */
    static native byte[] nativeMinimap();

    /** A game texture as PNG by filename, or null for anything unknown. */
    static native byte[] nativeGameTexture(String name);

    /**
     * false when the native library is not linked, so the poll keeps waiting.
     */
    private static boolean isEngineRunning() {
        try { return nativeEngineReady(); } catch (UnsatisfiedLinkError gone) { return false; }
    }

    private static byte[] safeMinimap() {
        try { return nativeMinimap(); } catch (UnsatisfiedLinkError gone) { return null; }
    }

    // -- /companion/ asset interception, so the page is ordinary HTML. --

    private WebResourceResponse serve(Uri url) {
        // null means the request is not intercepted.
        if (url == null || !HOST.equals(url.getHost())) return null;
        List<String> segments = url.getPathSegments();
        // The path must be companion/ plus at least one more segment; for example, /companion
        // alone gives 404.
        if (segments.size() < 2 || !"companion".equals(segments.get(0))) return notFound();
        for (String segment : segments) {
            // Empty, "..", and slash-containing segments are rejected before they are joined into
            // an asset path.
            if (segment.isEmpty() || segment.equals("..") || segment.contains("/")) return notFound();
        }
        // The last segment picks the MIME type and names the live resource.
        String resource = segments.get(segments.size() - 1);
        if ("game".equals(segments.get(1))) return gameTexture(segments);
        if ("live".equals(segments.get(1))) {
            // Only the exact path companion/live/minimap.png is served. It is fetched fresh on
            // each request and never cached in the map.
            if (segments.size() == 3 && "minimap.png".equals(resource)) {
                byte[] png = safeMinimap();
                return png != null ? png(png, false) : notFound();
            }
            return notFound();
        }
        try {
            // The asset path is the URL path itself; for example, /companion/index.html opens the
            // asset companion/index.html.
            InputStream in = activity.getAssets().open(TextUtils.join("/", segments));
            return new WebResourceResponse(mime(resource),
                    mime(resource).startsWith("text/") ? "utf-8" : null, in);
        } catch (IOException missing) {
            return notFound();
        }
    }

    /**
     * @param segments full URL path, e.g. companion/game/shared/HUD.png;
     * the .png name is looked up as the matching .dds texture.
     */
    private WebResourceResponse gameTexture(List<String> segments) {
        // Three to six segments means one to four path parts after companion/game.
        if (segments.size() < 3 || segments.size() > 6) return notFound();
        String rel = TextUtils.join("/", segments.subList(2, segments.size()));
        if (!rel.endsWith(".png")) return notFound();
        for (int i = 0; i < rel.length(); i++) {
            char c = rel.charAt(i);
            // Only letters, digits, '_', '/', '.' and '-' may reach the native lookup.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '.' || c == '-')) {
                return notFound();
            }
        }
        // For example, companion/game/shared/HUD.png gives rel "shared/HUD.png" and name
        // "shared/HUD.dds".
        String name = rel.substring(0, rel.length() - 4) + ".dds";
        byte[] cached = gameTextures.get(name);
        if (cached == null) {
            byte[] decoded;
            try { decoded = nativeGameTexture(name); } catch (UnsatisfiedLinkError gone) { decoded = null; }
            // Misses are not cached, so an unknown name calls the native decoder again on every
            // request.
            if (decoded == null) return notFound();
            // The map is concurrent because requests can arrive on several threads. Two
            // simultaneous misses both decode, and the last put wins.
            gameTextures.put(name, decoded);
            cached = decoded;
        }
        return png(cached, true);
    }

    private static WebResourceResponse png(byte[] png, boolean cacheable) {
        WebResourceResponse response = new WebResourceResponse("image/png", null, new ByteArrayInputStream(png));
        Map<String, String> headers = new HashMap<>();
        // Textures may be cached by the WebView for a day, while the minimap uses no-store so each
        // fetch shows the current frame.
        headers.put("Cache-Control", cacheable ? "max-age=86400" : "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        response.setResponseHeaders(headers);
        return response;
    }

    private static WebResourceResponse notFound() {
        // A null stream gives an empty body, with only the 404 status set.
        WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", null);
        response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }

    /**
     * Chosen by suffix alone; any unlisted suffix falls back to application/octet-stream.
     */
    private static String mime(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
