/*
 * Runs MainActivity from the app's launch intent under Robolectric and checks what its WebView
 * loads and how the activity reacts to login, permissions and the close button. launch() builds a
 * fully set-up activity with an optional boolean extra, page() and url() read the WebView and its
 * last URL, and lastAsked() reads the last runtime permission request. A saved login lives in
 * poker_auth as code and until and reaches the page as a Base64 JSON auth parameter until it
 * expires. Login then passes through the overlay permission and the microphone permission before
 * FloatingService starts.
 */
package cn.taldelia.pokercounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PAGE = "file:///android_asset/poker.html";
    /** What both WebViews run after a load: the app's type, version and name. */
    static final String BRANDING = "window.__APP_TYPE='poker';if(window.__setDiag)window.__setDiag('1.0','记牌器');"
            + "if(window.applyAppBranding)window.applyAppBranding();";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the activity reads at launch and writes on login; the tests seed and
     * inspect them directly.
     */
    private final SharedPreferences auth = app.getSharedPreferences("poker_auth", 0);

    private ActivityController<MainActivity> launch(String extra) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) i.putExtra(extra, true);
        // setup() runs the lifecycle through resume, so the page URL is already loaded when the
        // caller reads it.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static WebView page(Activity a) { return a.findViewById(R.id.loginWebView); }

    private static String url(Activity a) { return shadowOf(page(a)).getLastLoadedUrl(); }

    private static String[] lastAsked(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // null means the activity has requested no permission since it was built.
        return r == null ? null : r.requestedPermissions;
    }

    private static final String[] AUDIO = { Manifest.permission.RECORD_AUDIO };

    @Test
    public void launcherShowsPageAndCloseButton() {
        MainActivity a = launch(null).get();
        // Without a saved session, the page gets only the type parameter.
        assertEquals(PAGE + "?type=poker", url(a));
        Button close = a.findViewById(R.id.btnClose);
        assertEquals("关闭悬浮窗", close.getText().toString());
    }

    @Test
    public void savedSessionReachesPageUntilItExpires() throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        // until is epoch milliseconds one minute ahead; commit() writes synchronously, so the next
        // launch sees it.
        auth.edit().putString("code", "码A").putLong("until", until).commit();
        String u = url(launch(null).get());
        assertTrue(u, u.startsWith(PAGE + "?auth=") && u.endsWith("&type=poker"));
        // Takes the text between the first '=' and the first '&', which is the auth value. It
        // URL-decodes that text, Base64-decodes the result and parses it as UTF-8 JSON.
        String b64 = URLDecoder.decode(u.substring(u.indexOf('=') + 1, u.indexOf('&')), "UTF-8");
        JSONObject o = new JSONObject(new String(Base64.decode(b64, Base64.NO_WRAP), "UTF-8"));
        assertEquals("码A", o.getString("code"));
        assertEquals(until, o.getLong("validUntil"));
        // No tier was saved, yet the page receives "basic".
        assertEquals("basic", o.getString("tier"));

        // An until 1 ms in the past counts as expired: the page loads without auth and the stored
        // code is removed.
        auth.edit().putLong("until", System.currentTimeMillis() - 1).commit();
        assertEquals(PAGE + "?type=poker", url(launch(null).get()));
        assertFalse(auth.contains("code"));
    }

    @Test
    public void loginSavesHooksAndStartsFloatAfterPermissions() throws Exception {
        MainActivity a = launch(null).get();
        Object bridge = shadowOf(page(a)).getJavascriptInterface("Android");
        long until = System.currentTimeMillis() + 60_000;
        ((MainActivity) bridge).passLogin("{\"code\":\"C1\",\"validUntil\":" + until + "}");
        assertTrue(url(launch(null).get()).startsWith(PAGE + "?auth="));

        // the showApp wrapper and the branding go in after each load
        List<String> js = new ArrayList<>();
        // Records scripts in call order instead of running them.
        WebView rec = new WebView(a) {
            @Override public void evaluateJavascript(String s, ValueCallback<String> cb) { js.add(s); }
        };
        // The activity's client is handed the recorder, so its page-finished scripts land in js:
        // first the showApp wrapper that calls Android.onLoginSuccess(), then the branding.
        shadowOf(page(a)).getWebViewClient().onPageFinished(rec, url(a));
        assertTrue(js.get(0).contains("window.showApp = function(){") && js.get(0).contains("Android.onLoginSuccess()"));
        assertEquals(BRANDING, js.get(1));

        // First gate: without overlay permission, login opens the system overlay settings for a
        // result.
        ShadowSettings.setCanDrawOverlays(false);
        a.onLoginSuccess();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Second gate: the overlay is allowed but the microphone is denied, so login requests
        // RECORD_AUDIO and starts no service.
        shadowOf(app).denyPermissions(AUDIO);
        a.onLoginSuccess();
        assertArrayEquals(AUDIO, lastAsked(a));
        assertNull(shadowOf(a).getNextStartedService());
        shadowOf(app).grantPermissions(AUDIO);
        // With both permissions granted, the service starts carrying the code, validUntil as
        // expireAt and the tier, and the activity finishes.
        a.onLoginSuccess();
        Intent s = shadowOf(a).getNextStartedService();
        assertEquals(FloatingService.class.getName(), s.getComponent().getClassName());
        assertEquals("C1", s.getStringExtra("code"));
        assertEquals(until, s.getLongExtra("expireAt", 0));
        assertEquals("basic", s.getStringExtra("tier"));
        assertTrue(a.isFinishing());

        // When opened from the float, login neither starts the service again nor asks for any
        // permission.
        MainActivity f = launch("fromFloat").get();
        f.onLoginSuccess();
        assertNull(shadowOf(f).getNextStartedService());
        assertNull(lastAsked(f));
    }

    @Test
    public void startFloatAsksOverlayFirstAndHandlesTheAnswer() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = launch(null).get();
        a.startFloat();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertNull(shadowOf(a).getNextStartedService());
        // A cancelled result while the permission is still missing shows a toast and starts
        // nothing. A later OK, with the permission now present, starts the service.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("未获得悬浮窗权限，无法显示", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // With the permission held from the start, startFloat starts the service at once and
        // finishes the activity.
        MainActivity b = launch(null).get();
        b.startFloat();
        assertEquals(FloatingService.class.getName(), shadowOf(b).getNextStartedService().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void microphoneAskedOnRequestAudioAndAnyAnswerStartsFloat() {
        shadowOf(app).denyPermissions(AUDIO);
        // With the microphone denied, a plain launch asks for nothing. A launch or a new intent
        // carrying requestAudio asks for RECORD_AUDIO.
        assertNull(lastAsked(launch(null).get()));
        assertArrayEquals(AUDIO, lastAsked(launch("requestAudio").get()));
        ActivityController<MainActivity> c = launch(null);
        c.newIntent(new Intent().putExtra("requestAudio", true));
        assertArrayEquals(AUDIO, lastAsked(c.get()));

        MainActivity a = c.get();
        // -1 equals PackageManager.PERMISSION_DENIED, so even a refusal starts the float.
        a.onRequestPermissionsResult(1002, AUDIO, new int[] { -1 });
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void closeButtonStopsFloat() {
        MainActivity a = launch(null).get();
        // performClick runs the listener synchronously, so the stop request and the toast can be
        // checked straight after.
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals("已关闭悬浮记牌器", ShadowToast.getTextOfLatestToast());
    }
}
