/*
 * Drives FloatingService under Robolectric at xxhdpi and checks the overlay WebView that it adds
 * to the window manager on create. overlay() finds that view, and call() invokes a bridge method
 * by name and then runs the main looper, so posted window updates land before the asserts. The
 * tests cover the foreground notification, the docked layout, the load-error fallback, the
 * branding script, and the bridge methods that collapse, move, resize, refocus, hand off and close
 * the window. VoiceTest and DeviceIdTest reuse both helpers.
 */
package cn.taldelia.pokercounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class FloatingServiceTest {

    /**
     * Service pages are this URL with further query parameters, and the error fallback loads it
     * bare.
     */
    static final String FLOAT_URL = "file:///android_asset/poker.html?float=1";

    /** The overlay's WebView, once FloatingService is created. */
    static WebView overlay(FloatingService s) {
        WindowManager wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        // Assumes the WebView is the most recently added window; with no views, get(-1) throws
        // IndexOutOfBoundsException.
        return (WebView) views.get(views.size() - 1);
    }

    /** Calls a method of the bridge that the Java registers as "Android", then runs the main looper. */
    static Object call(WebView wv, String name, Object... args) throws Exception {
        Object bridge = shadowOf(wv).getJavascriptInterface("Android");
        // getMethods() lists only public methods, inherited ones included. The first one whose
        // name matches is invoked, so overloads are not told apart and args must fit that one.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object r = m.invoke(bridge, args);
                // Work the bridge posts to the main looper, such as applying new layout params,
                // runs here; without idling, the asserts would see the old values.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return r;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void createdPostsNotificationAndDocksOverlay() {
        // Only create() runs, with no start command, so the notification and the overlay both come
        // from onCreate.
        FloatingService s = Robolectric.buildService(FloatingService.class).create().get();
        assertEquals("记牌器运行中", shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
        WebView wv = overlay(s);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) wv.getLayoutParams();
        assertEquals(Gravity.BOTTOM, p.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type);
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(FLOAT_URL + "&type=poker&_v="));

        // a load error falls back to the plain float URL, once
        List<String> loads = new ArrayList<>();
        // A WebView that records loadUrl calls and reports the last one from getUrl, so the
        // client's reaction to an error can be seen without a real load.
        WebView rec = new WebView(s) {
            String at = "x";
            @Override public String getUrl() { return at; }
            @Override public void loadUrl(String u) { loads.add(u); at = u; }
        };
        // The first error arrives while the view is on "x" and leads to FLOAT_URL being loaded.
        // The second arrives once the view already shows FLOAT_URL and loads nothing, so the list
        // holds a single entry.
        shadowOf(wv).getWebViewClient().onReceivedError(rec, -2, "offline", "x");
        shadowOf(wv).getWebViewClient().onReceivedError(rec, -2, "offline", FLOAT_URL);
        assertEquals(List.of(FLOAT_URL), loads);

        shadowOf(wv).getWebViewClient().onPageFinished(wv, FLOAT_URL);
        // On page finish the overlay runs the same branding script as MainActivity's WebView.
        assertEquals(MainActivityTest.BRANDING, shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void pageControlsTheWindow() throws Exception {
        FloatingService s = Robolectric.buildService(FloatingService.class).create().get();
        WebView wv = overlay(s);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) wv.getLayoutParams();
        Point screen = new Point();
        ((WindowManager) s.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        // Density 3 comes from the xxhdpi qualifier, and the pixel values below are dp times 3:
        // 168 px is 56 dp.
        assertEquals(3f, s.getResources().getDisplayMetrics().density, 0f);

        // Collapsing turns the overlay into a 168 px square anchored top-left at the screen's
        // bottom-right corner.
        call(wv, "collapseFloat", true);
        assertEquals(Gravity.TOP | Gravity.LEFT, p.gravity);
        assertEquals(168, p.width);
        assertEquals(168, p.height);
        assertEquals(screen.x - 168, p.x);
        assertEquals(screen.y - 168, p.y);

        // A move of (+10, +10) from the corner leaves x and y at screen size minus 168, so the
        // square is kept inside the screen.
        call(wv, "moveFloat", 10, 10);
        assertEquals(screen.x - 168, p.x);
        assertEquals(screen.y - 168, p.y);
        // Moves are relative and in dp. Here (-20, -30) times 3 is (-60, -90) px, taking x from
        // screen.x-168 to screen.x-228 and y from screen.y-168 to screen.y-258.
        call(wv, "moveFloat", -20, -30);
        assertEquals(screen.x - 228, p.x);
        assertEquals(screen.y - 258, p.y);
        // The new position is saved in the poker_float_pos preferences as pos_x and pos_y.
        SharedPreferences pos = s.getSharedPreferences("poker_float_pos", 0);
        assertEquals(screen.x - 228, pos.getInt("pos_x", -1));
        assertEquals(screen.y - 258, pos.getInt("pos_y", -1));

        // Expanding restores the docked bottom layout at the origin and tells the page through a
        // script that calls syncFloatExpand().
        call(wv, "collapseFloat", false);
        assertEquals(Gravity.BOTTOM, p.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, p.width);
        assertEquals(0, p.x);
        assertEquals(0, p.y);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("syncFloatExpand()"));

        // Heights are also in dp: 100 gives 300 px, while 100000 is capped at 45% of the real
        // screen height, truncated to an int.
        call(wv, "setFloatHeight", 100);
        assertEquals(300, p.height);
        call(wv, "setFloatHeight", 100_000);
        assertEquals((int) (screen.y * 0.45), p.height);

        // Only the FLAG_ALT_FOCUSABLE_IM bit is checked: true clears it and false sets it, and
        // other flag bits are not asserted.
        call(wv, "setImeTarget", true);
        assertEquals(0, p.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        call(wv, "setImeTarget", false);
        assertTrue((p.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        // openMain starts MainActivity with fromFloat set and then stops the service itself.
        call(wv, "openMain");
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromFloat", false));
        assertTrue(shadowOf(s).isStoppedBySelf());

        // A fresh service is needed because s has already stopped itself.
        FloatingService t = Robolectric.buildService(FloatingService.class).create().get();
        call(overlay(t), "closeFloat");
        assertTrue(shadowOf(t).isStoppedBySelf());
    }
}
