/*
 * Tests the companion Presentation that QuarimexActivity shows on a second display. Displays are
 * added, resized and removed through ShadowDisplayManager, the main looper is idled so the display
 * callbacks run, and the latest showing Presentation is inspected. Other tests call the WebView
 * client's request interception directly to check which paths are served and with which headers,
 * and call the page's JavaScript interface by reflection to read engine state and switch the page
 * off. Every test starts the game itself, since the companion is shown only while the game is
 * started, as the first test checks.
 */
package org.quarimex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DualScreenCompanionTest {

    /**
     * Robolectric display qualifier for the added displays: 400 by 240 dp.
     */
    private static final String SCREEN = "w400dp-h240dp";
    /**
     * Origin the page is loaded from; requests to any other origin are not answered by the client,
     * as the last check of the resource test shows.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the game through create, start and resume, then idles the main looper so that display
     * work posted during startup has run before the test looks.
     */
    private static ActivityController<QuarimexActivity> startGame() {
        ActivityController<QuarimexActivity> game = Robolectric.buildActivity(QuarimexActivity.class).setup();
        idle();
        return game;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The companion on show, or null. */
    private static Presentation shown() {
        // Only the latest dialog is checked; a dismissed Presentation can still be the latest one,
        // so isShowing is what turns it into null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof Presentation && dialog.isShowing() ? (Presentation) dialog : null;
    }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Expects a companion on show; with none, shown() is null and this throws
     * NullPointerException.
     */
    private static WebView page() {
        return web(shown().getWindow().getDecorView());
    }

    // ---- Which display, and when ------------------------------------------------------

    @Test
    public void companionFollowsTheSecondDisplay() {
        ActivityController<QuarimexActivity> game = startGame();
        assertNull(shown());

        // addDisplay returns the new display's id, which the Presentation must be placed on.
        int second = ShadowDisplayManager.addDisplay(SCREEN);
        idle();
        assertEquals(second, shown().getDisplay().getDisplayId());
        assertEquals(ORIGIN + "/companion/index.html", shadowOf(page()).getLastLoadedUrl());

        Presentation first = shown();
        // Resizing the display keeps the same Presentation object rather than building a new one;
        // identity is checked with ==.
        ShadowDisplayManager.changeDisplay(second, "w480dp-h320dp");
        idle();
        assertTrue(first == shown());

        ShadowDisplayManager.removeDisplay(second);
        idle();
        assertNull(shown());

        // A display added later gets a new id and the companion follows it; pausing and stopping
        // the game then hides it at once, with no idle needed.
        int third = ShadowDisplayManager.addDisplay(SCREEN);
        idle();
        assertEquals(third, shown().getDisplay().getDisplayId());
        game.pause().stop();
        assertNull(shown());
    }

    @Test
    public void companionStaysOffWhenItsPreferenceIsOff() {
        // The preference belongs to the application, so it is set before the game starts and read
        // at startup.
        DualScreenCompanion.setEnabled(app, false);
        ShadowDisplayManager.addDisplay(SCREEN);
        startGame();
        assertNull(shown());
    }

    @Test
    public void builtInPanelIsPreferredToAnExternalDisplay() {
        // The external display is added first, so a choice by order alone would take it; only the
        // names tell the built-in panel apart, and the panel must win.
        ShadowDisplayManager.addDisplay(SCREEN, "HDMI virtual display");
        int panel = ShadowDisplayManager.addDisplay(SCREEN, "Built-in screen 2");
        startGame();
        assertEquals(panel, shown().getDisplay().getDisplayId());
    }

    // ---- What the page may load -------------------------------------------------------

    private static WebResourceResponse get(WebView web, String url) {
        // Builds a minimal GET request for the URL and hands it to the page's WebViewClient as the
        // WebView would; a null result means the client leaves the request to the WebView.
        Uri uri = Uri.parse(url);
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Reads the whole response stream and closes it.
     */
    private static byte[] body(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    /**
     * Bytes 1 to 3 of any PNG file read PNG after the first signature byte, so this checks real
     * image data without decoding it.
     */
    private static void assertPng(WebResourceResponse response, String cacheControl) throws IOException {
        assertEquals("image/png", response.getMimeType());
        assertEquals(cacheControl, response.getResponseHeaders().get("Cache-Control"));
        assertEquals("PNG", new String(body(response), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void pageResourcesComeFromAssetsAndTheEngine() throws IOException {
        ShadowDisplayManager.addDisplay(SCREEN);
        startGame();
        WebView web = page();

        WebResourceResponse index = get(web, ORIGIN + "/companion/index.html");
        assertEquals("text/html", index.getMimeType());
        assertEquals("utf-8", index.getEncoding());
        assertTrue(new String(body(index), StandardCharsets.UTF_8).contains("BD.state()"));

        // The live minimap is marked no-store, so the page never shows a cached copy; the query
        // string does not stop the path from matching.
        assertPng(get(web, ORIGIN + "/companion/live/minimap.png?t=1"), "no-store");
        // Shared game images may be cached for 86400 seconds, one day; the repeated request checks
        // that a second serve gives the same answer.
        assertPng(get(web, ORIGIN + "/companion/game/shared/HUD.png"), "max-age=86400");
        assertPng(get(web, ORIGIN + "/companion/game/shared/HUD.png"), "max-age=86400");

        // Each path must get a 404 response rather than null: unknown images, other extensions,
        // extra folder levels, a trailing segment, other live images, dot-dot steps, an encoded
        // slash, a missing asset and a path outside /companion/ are all refused while the origin
        // matches.
        for (String path : new String[] {
                "/companion/game/shared/Unknown.png", "/companion/game/shared/HUD.dds",
                "/companion/game/a/b/c/d/HUD.png", "/companion/live/minimap.png/x",
                "/companion/live/other.png", "/companion/../index.html",
                "/companion/game/shared%2FHUD.png", "/companion/missing.css", "/other/index.html"}) {
            // The path is the assertion message, so a failure names the path that got through.
            assertEquals(path, 404, get(web, ORIGIN + path).getStatusCode());
        }
        // A request to another origin returns null, which leaves the load to the WebView instead
        // of answering it from assets.
        assertNull(get(web, "https://example.com/companion/index.html"));
    }

    // ---- The page's bridge to the engine ----------------------------------------------

    private static Object call(Object bridge, String name, Object... args) throws ReflectiveOperationException {
        // Invokes the first public method with the given name, whatever its parameters, so
        // overloads are not told apart; boxed arguments are unboxed by reflection, so setPower
        // receives the int 1 or 0. Throws NoSuchMethodException when no public method has the
        // name.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void bridgeReachesTheEngineAndCanSwitchThePageOff() throws Exception {
        int second = ShadowDisplayManager.addDisplay(SCREEN);
        startGame();
        // The interface object registered on the page's WebView under the name the page uses.
        Object bridge = shadowOf(page()).getJavascriptInterface("BD");
        assertNotNull(bridge);

        call(bridge, "setPower", 1);
        // state returns JSON text whose powerSaving field follows the last setPower call, 1 and
        // then 0.
        assertTrue(((String) call(bridge, "state")).contains("\"powerSaving\":1"));
        call(bridge, "setPower", 0);
        assertTrue(((String) call(bridge, "state")).contains("\"powerSaving\":0"));
        assertTrue(((String) call(bridge, "pos")).startsWith("{"));
        assertTrue(((String) call(bridge, "perf")).startsWith("{"));
        assertFalse(((String) call(bridge, "language")).isEmpty());

        // disable closes the companion for the rest of this run: a later display change does not
        // bring it back, yet the stored preference stays on.
        call(bridge, "disable");
        idle();
        assertNull(shown());
        ShadowDisplayManager.changeDisplay(second, "w480dp-h320dp");
        idle();
        assertNull(shown());
        assertTrue(DualScreenCompanion.isEnabled(app));
    }
}
