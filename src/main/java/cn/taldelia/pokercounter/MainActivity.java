/*
 * Loads a login page from the app's assets into a WebView, passing any unexpired saved session to
 * it as a Base64 JSON query parameter, and exposes this activity to the page's JavaScript as
 * "Android". When the page reports a login, passLogin keeps the code and expiry in fields and
 * SharedPreferences. onLoginSuccess then checks the overlay permission and the microphone
 * permission in turn. The activity-result and permission callbacks resume that chain until
 * startFloatService starts FloatingService in the foreground and finishes the activity. A static
 * field on FloatingService hands it the WebView for voice recognition.
 */
package cn.taldelia.pokercounter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.example.pokerfloat.R;

/**
 * 记牌器主界面：加载 poker.html 登录页，登录成功后启动悬浮窗。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell which step of
     * the launch chain is returning.
     */
    private static final int REQUEST_OVERLAY = 1001;
    private static final int REQUEST_RECORD_AUDIO = 1002;

    private WebView loginWebView;
    /**
     * Read only from the launching intent in onCreate; onNewIntent does not refresh it.
     */
    private boolean fromFloat = false;

    /**
     * Set only by passLogin and read by startFloatService; while null, no session extras are
     * forwarded to the service.
     */
    private String pendingCode = null;
    private long   pendingExpire = 0;

    /**
     * Holds two keys: "code" and "until", the expiry in epoch milliseconds.
     */
    private static final String PREFS_NAME = "poker_auth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fromFloat = getIntent().getBooleanExtra("fromFloat", false);
        // 带 requestAudio 启动时申请麦克风权限
        if (getIntent().getBooleanExtra("requestAudio", false)) {
            // The result goes to onRequestPermissionsResult, which starts the floating service and
            // finishes whether or not the permission is granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.RECORD_AUDIO },
                        REQUEST_RECORD_AUDIO);
            }
        }

        loginWebView = findViewById(R.id.loginWebView);
        View btnPanel = findViewById(R.id.btnPanel);

        try {
            android.webkit.WebSettings ws = loginWebView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);

            // 已保存的授权通过 URL 参数传给页面
            String url = "file:///android_asset/poker.html";
            // Null when the stored expiry has passed or the code is empty, so the page then gets
            // only type=poker.
            Auth sa = getSavedAuth();
            if (sa != null) {
                String b64 = buildAuthBase64(sa.code, sa.until, "basic");
                // An empty string means encoding threw, and the URL falls back to no auth
                // parameter.
                if (!b64.isEmpty()) {
                    // URL-encoding keeps Base64's '+', '/' and '=' from being read as query-string
                    // separators or spaces.
                    url += "?auth=" + URLEncoder.encode(b64, "UTF-8") + "&type=poker";
                } else {
                    url += "?type=poker";
                }
            } else {
                url += "?type=poker";
            }
            loginWebView.loadUrl(url);
        } catch (Exception e) {
            Toast.makeText(this, "页面加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        loginWebView.addJavascriptInterface(this, "Android");
        loginWebView.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once. The _androidHooked flag stops showApp and
            // showAdmin from being wrapped twice, which would call onLoginSuccess twice per login.
            @Override public void onPageFinished(WebView view, String url) {
                // 包装 showApp/showAdmin，登录成功后回调原生 onLoginSuccess
                view.evaluateJavascript(
                    "(function(){" +
                    "  if (window._androidHooked) return; window._androidHooked=true;" +
                    "  var origShowApp = window.showApp;" +
                    "  window.showApp = function(){" +
                    "    if (origShowApp) origShowApp();" +
                    "    try { window.Android.onLoginSuccess(); } catch(e) {}" +
                    "  };" +
                    "  var origShowAdmin = window.showAdmin;" +
                    "  window.showAdmin = function(){" +
                    "    if (origShowAdmin) origShowAdmin();" +
                    "    try { window.Android.onLoginSuccess(); } catch(e) {}" +
                    "  };" +
                    "})()", null);
                // 向页面传入应用类型和版本号
                String v = "";
                try {
                    android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // v stays empty if the lookup fails; it is placed inside single quotes in the
                    // script below.
                    v = pi.versionName;
                } catch (Exception ignored) {}
                view.evaluateJavascript(
                    "window.__APP_TYPE='poker';" +
                    "if(window.__setDiag)window.__setDiag('" + v + "','记牌器');" +
                    "if(window.applyAppBranding)window.applyAppBranding();",
                    null);
            }
        });

        // 关闭悬浮窗按钮
        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // Shows the toast whether or not the service was running.
            stopService(new Intent(this, FloatingService.class));
            Toast.makeText(this, "已关闭悬浮记牌器", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a requestAudio extra when this activity already exists and receives the intent
        // here instead of in onCreate.
        if (intent.getBooleanExtra("requestAudio", false)
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.RECORD_AUDIO },
                    REQUEST_RECORD_AUDIO);
        }
    }

    // ── JavascriptInterface ──

    /** 原生设备 ID。 */
    @JavascriptInterface
    public String getNativeDeviceId() {
        return DeviceId.get(this);
    }

    @JavascriptInterface
    public void passLogin(String json) {
        try {
            // JavascriptInterface calls arrive on a WebView background thread. A missing "code"
            // yields null, which saveAuth stores as "". A missing "validUntil" stores 0, which
            // getSavedAuth treats as expired on the next read.
            JSONObject o = new JSONObject(json);
            pendingCode = o.optString("code", null);
            pendingExpire = o.optLong("validUntil", 0);
            saveAuth(pendingCode, pendingExpire);
        } catch (Exception e) { pendingCode = null; }
    }

    @JavascriptInterface
    public void startFloat() {
        // Starting activities and showing toasts are done on the UI thread, so the work is posted
        // there.
        runOnUiThread(() -> {
            // The overlay permission is checked only on Android M and above; older versions start
            // the service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // When the user returns, onActivityResult takes over and calls startFloatService,
                // which forwards any pending session extras.
                startActivityForResult(intent, REQUEST_OVERLAY);
                Toast.makeText(this, "请先开启「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
                return;
            }
            // Unlike startFloatService, this path passes no code, expireAt or tier extras.
            startForegroundService(new Intent(this, FloatingService.class));
            finish();
        });
    }

    /** 启动语音识别：没有麦克风权限时先申请，否则交给 FloatingService 处理。 */
    @JavascriptInterface
    public void startVoice() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission result is routed to onRequestPermissionsResult, which starts the
            // floating service and finishes; voice is not started on this path.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
            return;
        }
        // Set before the intent is sent so that FloatingService has the WebView to work with when
        // it handles "startVoice".
        FloatingService.voiceTarget = loginWebView;
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("action", "startVoice");
        startService(intent);
    }

    /** 登录成功回调：检查权限后启动悬浮窗。 */
    @JavascriptInterface
    public void onLoginSuccess() {
        // 从悬浮窗跳回来的，不重启服务
        if (fromFloat) return;
        // Only one step runs per call. Overlay permission comes first, then the microphone, and
        // each asynchronous result re-enters the chain through its callback.
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY);
                Toast.makeText(this, "请先开启「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // 申请麦克风权限；授权回调里再启悬浮窗
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.RECORD_AUDIO },
                        REQUEST_RECORD_AUDIO);
            } else {
                startFloatService();
            }
        });
    }

    /** 停止语音识别。 */
    @JavascriptInterface
    public void stopVoice() {
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("action", "stopVoice");
        startService(intent);
        FloatingService.voiceTarget = null;
    }

    private void startFloatService() {
        // The tier is always "basic"; the extras are added only after passLogin has captured a
        // non-null code.
        Intent it = new Intent(this, FloatingService.class);
        // 把当前会话的 code / validUntil / tier 透传给悬浮窗
        if (pendingCode != null) {
            it.putExtra("code", pendingCode);
            it.putExtra("expireAt", pendingExpire);
            it.putExtra("tier", "basic");
        }
        startForegroundService(it);
        // Finishing the activity leaves only the floating service on screen.
        finish();
    }

    // ── 会话持久化 ──

    private void saveAuth(String code, long until) {
        try {
            // Writes asynchronously through apply; a null code is stored as "", which getSavedAuth
            // later rejects.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("code", code == null ? "" : code)
                .putLong("until", until)
                .apply();
        } catch (Exception ignored) {}
    }

    private Auth getSavedAuth() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            long until = sp.getLong("until", 0);
            // An expiry of 0 or any past time clears every key, so a stale or half-written session
            // is dropped. For example, until=0 gives 0 <= now, so the keys are cleared and null is
            // returned.
            if (until <= System.currentTimeMillis()) { sp.edit().clear().apply(); return null; }
            String code = sp.getString("code", null);
            // An empty code returns null without clearing the stored expiry.
            if (code == null || code.isEmpty()) return null;
            Auth a = new Auth();
            a.code = code; a.until = until;
            return a;
        } catch (Exception e) { return null; }
    }

    private static class Auth { String code; long until; }

    /** 生成传给 poker.html 的授权参数：UTF-8 编码的 JSON 再做 Base64（不换行）。 */
    private String buildAuthBase64(String code, long until, String tier) {
        try {
            // Only the code is escaped by JSONObject.quote; the tier is inserted as is. With code
            // "ab", until 5000 and tier null, this gives
            // {"code":"ab","validUntil":5000,"tier":"basic"}, which is then Base64-encoded.
            String json = "{\"code\":" + JSONObject.quote(code)
                        + ",\"validUntil\":" + until
                        + ",\"tier\":\"" + (tier == null ? "basic" : tier) + "\"}";
            // NO_WRAP keeps line breaks out of the value, which must fit on a single URL line.
            return android.util.Base64.encodeToString(json.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any microphone request leads here, whether from onCreate, onNewIntent, startVoice or
        // onLoginSuccess, so each one ends by starting the service and finishing.
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // 授予/拒绝都启悬浮窗
            startFloatService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            // resultCode is ignored; the settings screen's result does not report the grant, so
            // the permission is checked again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startFloatService();
            } else {
                // The activity stays on the login page, so the user can retry through the page.
                Toast.makeText(this, "未获得悬浮窗权限，无法显示", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
