/*
 * Runs a foreground service that puts a WebView overlay window on screen, loads a local
 * card-counter page in it, and exposes native calls to that page under the name "Android". Through
 * these calls the page can resize, collapse, drag or close the window, switch keyboard focus, read
 * the device id, open the main activity, and start or stop voice input. Starting voice opens a
 * WebSocket on a background thread. Once the socket opens, a recording thread streams 16 kHz mono
 * 16-bit PCM frames to it, and the server's JSON replies reach the page as onVoiceResult and
 * onVoiceStatus calls. The window params, the voice flags and the socket are shared between the
 * main thread, the socket thread and the recording thread.
 */
package cn.taldelia.pokercounter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 悬浮窗 Service（记牌器）
 * - 悬浮窗模式：加载 poker.html?float=1&type=poker
 * - 展开/收起时动态改窗口尺寸
 * - 语音记牌：WebSocket /ws/asr 推送录音 → window.onVoiceResult(text)
 * - 可拖动悬浮窗位置
 */
public class FloatingService extends Service {

    private static final String CHANNEL_ID = "poker_float";
    private static final int NOTIFY_ID = 1;
    private static final String PREFS_NAME = "poker_float_pos";

    /**
     * FALLBACK_URL equals POKER_URL. The first load, however, adds type and a timestamp to the
     * query, so the two URLs differ until an error handler loads the bare URL.
     */
    private static final String POKER_URL = "file:///android_asset/poker.html?float=1";
    private static final String FALLBACK_URL = POKER_URL;

    /**
     * Density-independent pixels, scaled by density into expandedH in onCreate.
     */
    private static final int EXPANDED_HEIGHT_DP = 340;

    // ----- ASR 常量 -----
    private static final String ASR_WS_URL = System.getProperty("asr.ws.url", "wss://asr-relay.example/ws/asr");
    private static final int ASR_SAMPLE_RATE = 16000;
    private static final int ASR_FRAME_MS = 40;
    /**
     * 16000 samples per second × 40 ms / 1000 = 640 samples, × 2 bytes per 16-bit sample = 1280
     * bytes per frame.
     */
    private static final int ASR_FRAME_BYTES = ASR_SAMPLE_RATE * ASR_FRAME_MS / 1000 * 2; // 1280

    private WindowManager windowManager;
    private View floatView;
    private WebView webView;
    private WindowManager.LayoutParams params;
    private android.os.Handler mainHandler;

    private int screenW, screenH;
    private float density;

    // 设备像素展开高度：340dp*density
    private int expandedH;

    /**
     * Last pixel height applied by setFloatHeight. It starts at -1, so the first call can never
     * match it and skip.
     */
    private int lastFloatH = -1;

    // ----- ASR 状态 -----
    private volatile boolean voiceActive = false;

    // ASR 录音器、WebSocket 与录音推流线程
    private android.media.AudioRecord asrAudio;
    private WebSocketClient asrWs;
    private Thread asrRecordThread;
    /**
     * Set to true in onOpen on the socket thread, checked by the recording thread before each
     * send, and cleared at the end of stopVoiceRecognition.
     */
    private volatile boolean asrWsOpen = false;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // JavaScript interface methods run on a WebView background thread, so they post window and
        // voice work to this main-thread handler.
        mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        try {
            // A foreground notification is only posted on Android O and later. Older versions skip
            // this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "记牌器",
                        NotificationManager.IMPORTANCE_LOW);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.createNotificationChannel(channel);
                Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID);
                nb.setContentTitle("记牌器运行中");
                nb.setContentText("悬浮记牌条已开启");
                nb.setSmallIcon(android.R.drawable.ic_menu_view);
                startForeground(NOTIFY_ID, nb.build());
            }
        } catch (Exception e) {
            // 通知失败不阻止悬浮条运行
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, because the view is attached straight to the WindowManager
        // rather than to a layout.
        floatView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);

        // Overlay windows need TYPE_APPLICATION_OVERLAY on O and later. Older versions use
        // TYPE_PHONE.
        int layoutFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        density = getResources().getDisplayMetrics().density;
        Display display = windowManager.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        // getRealSize includes the system bars. screenW and screenH are used for collapse
        // placement, height capping and drag clamping.
        display.getRealSize(size);
        screenW = size.x;
        screenH = size.y;

        // 展开高度：340dp*density
        expandedH = (int) (density * EXPANDED_HEIGHT_DP);

        // FLAG_ALT_FOCUSABLE_IM：默认不接收输入法，由 setImeTarget 按需切换
        // FLAG_NOT_TOUCH_MODAL：窗口外的触摸交给下层应用
        int flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // Full width, height that wraps the content, and a translucent pixel format so the
        // transparent WebView background shows the app underneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                flags,
                PixelFormat.TRANSLUCENT
        );
        // 初始贴底显示
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        // With BOTTOM gravity, y is the distance up from the bottom edge.
        params.y = 0;

        try {
            // addView fails when overlay permission is missing. The service then stops and returns
            // before the WebView is set up, so webView stays null.
            windowManager.addView(floatView, params);
        } catch (Exception e) {
            android.widget.Toast.makeText(this,
                    "无法显示悬浮窗，请检查「显示在其他应用上层」权限",
                    android.widget.Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }

        webView = floatView.findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled(true);
        // Each @JavascriptInterface method below is callable from page script as
        // Android.name(...).
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void openMain() {
                // Opens MainActivity in a new task, since a service has no task of its own, then
                // drops foreground and stops. Stopping leads to onDestroy, which removes the
                // overlay.
                mainHandler.post(() -> {
                    Intent intent = new Intent(FloatingService.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fromFloat", true);
                    getApplicationContext().startActivity(intent);
                    stopForeground(true);
                    stopSelf();
                });
            }

            @JavascriptInterface
            public void startVoice() {
                // Posting keeps start and stop on the main thread, the same thread where onClose
                // ends a session.
                mainHandler.post(() -> startVoiceRecognition());
            }

            @JavascriptInterface
            public void stopVoice() {
                mainHandler.post(() -> stopVoiceRecognition());
            }

            @JavascriptInterface
            public void closeFloat() {
                // Called straight from the JavaScript thread without posting to the main handler.
                stopSelf();
            }

            // 页面输入框需要键盘时去掉 FLAG_ALT_FOCUSABLE_IM，否则恢复
            @JavascriptInterface
            public void setImeTarget(boolean ownInput) {
                mainHandler.post(() -> {
                    try {
                        if (ownInput) {
                            params.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                        } else {
                            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                        }
                        // A flag change only takes effect once the window is re-laid out with the
                        // updated params.
                        windowManager.updateViewLayout(floatView, params);
                    } catch (Exception e) {}
                });
            }

            // 向页面提供设备 ID
            @JavascriptInterface
            public String getNativeDeviceId() {
                return DeviceId.get(FloatingService.this);
            }

            @JavascriptInterface
            public void collapseFloat(boolean collapse) {
                mainHandler.post(() -> {
                    try {
                        // 收起：56dp 方块，TOP|LEFT 定位；展开：贴底铺满宽度
                        if (collapse) {
                            // 56dp square. With density 3 on a 1080×2400 screen, cs = 168, which
                            // puts the square at x = 912, y = 2232 from the top-left, in the
                            // bottom-right corner.
                            int cs = (int)(56 * density);
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.width = cs;
                            params.height = cs;
                            // 把窗口推到屏幕右下角
                            params.x = Math.max(0, screenW - cs);
                            // Math.max keeps the offset at zero or above if the screen is smaller
                            // than the square.
                            params.y = Math.max(0, screenH - cs);
                        } else {
                            // 恢复 x/y=0 的展开基准
                            params.gravity = Gravity.BOTTOM;
                            params.width = WindowManager.LayoutParams.MATCH_PARENT;
                            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            params.x = 0;
                            params.y = 0;
                        }
                        windowManager.updateViewLayout(floatView, params);

                        if (!collapse) {
                            // 展开后清掉 collapsed/补 float-mode 并触发 resize
                            webView.post(() -> {
                                try {
                                    webView.requestLayout();
                                    webView.invalidate();
                                    webView.evaluateJavascript(
                                        "(function(){"
                                        + "  document.body.classList.remove('collapsed');"
                                        + "  document.body.classList.add('float-mode');"
                                        + "  window.dispatchEvent(new Event('resize'));"
                                        + "  if (typeof syncFloatExpand === 'function') syncFloatExpand();"
                                        + "})()", null);
                                } catch (Exception e) {}
                            });
                        }
                    } catch (Exception e) {}
                });
            }

            // 窗口高度由 JS px * density 决定，上限为屏幕高度的 45%
            @JavascriptInterface
            public void setFloatHeight(int h) {
                mainHandler.post(() -> {
                    try {
                        // h is in CSS pixels. For example, h = 200 at density 2.75 gives 550 px.
                        // On a 2400 px screen the cap is 1080, so 550 is kept. Math.max keeps the
                        // height at least 1 even when h is 0 or negative.
                        int wh = Math.max(1, Math.round(h * density));
                        int hardCap = (int)(screenH * 0.45);
                        if (wh > hardCap) wh = hardCap;
                        // A repeated call with the same height returns here without another
                        // updateViewLayout.
                        if (wh == lastFloatH && params.height == wh) return;
                        lastFloatH = wh;
                        // Any height call also forces bottom-docked, full-width mode, which undoes
                        // a collapsed layout.
                        params.gravity = Gravity.BOTTOM;
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.height = wh;
                        windowManager.updateViewLayout(floatView, params);
                        // 稍后再校准一遍
                        webView.postDelayed(() -> {
                            try {
                                int wh2 = Math.max(1, Math.round(h * density));
                                int hc = (int)(screenH * 0.45);
                                if (wh2 > hc) wh2 = hc;
                                if (wh2 != lastFloatH) lastFloatH = wh2;
                                params.height = wh2;
                                windowManager.updateViewLayout(floatView, params);
                            } catch (Exception e2) {}
                        }, 80L);
                    } catch (Exception e) {}
                });
            }

            @JavascriptInterface
            public void moveFloat(int dx, int dy) {
                mainHandler.post(() -> {
                    try {
                        // MATCH_PARENT is measured as the full screen. A WRAP_CONTENT height uses
                        // the view's current laid-out height.
                        int w = params.width == WindowManager.LayoutParams.MATCH_PARENT
                                ? screenW : params.width;
                        int hh = params.height == WindowManager.LayoutParams.MATCH_PARENT
                                ? screenH : params.height == WindowManager.LayoutParams.WRAP_CONTENT
                                ? floatView.getHeight() : params.height;
                        // maxX is 0 while the window is full width, so horizontal drags have no
                        // effect in expanded mode.
                        int maxX = Math.max(0, screenW - w);
                        int maxY = Math.max(0, screenH - hh);
                        // Docked at the bottom, y counts up from the bottom edge, so dy is reversed.
                        int sy = (params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? -1 : 1;
                        // 钳住 params.x/y，避免窗口移出屏幕
                        params.x = Math.min(maxX, Math.max(0, params.x + Math.round(dx * density)));
                        // Deltas arrive in CSS pixels and are scaled by density. For example, dy =
                        // -10 at density 3 while bottom-docked gives sy = -1, so y grows by 30 and
                        // the window moves up, clamped to between 0 and maxY.
                        params.y = Math.min(maxY, Math.max(0, params.y + sy * Math.round(dy * density)));
                        windowManager.updateViewLayout(floatView, params);
                        // Position is written after every drag step.
                        savePosition();
                    } catch (Exception e) {}
                });
            }
        }, "Android");

        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // 总是读本地 poker.html：禁缓存资源，避免改版后仍显示旧版
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // ver stays empty if the package lookup fails. It is placed inside a single-quoted
                // JS string literal.
                String ver = "";
                try {
                    android.content.pm.PackageInfo pi = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                    ver = pi.versionName;
                } catch (Exception e) {}
                // Runs after every finished page load. Each page hook is called only if the page
                // defines it.
                view.evaluateJavascript(
                    "window.__APP_TYPE='poker';" +
                    "if(window.__setDiag)window.__setDiag('" + ver + "','记牌器');" +
                    "if(window.applyAppBranding)window.applyAppBranding();",
                    null);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older error callback, called for any load error. After the switch, getUrl equals
                // FALLBACK_URL, so a second error does not trigger another reload.
                if (!FALLBACK_URL.equals(view.getUrl())) view.loadUrl(FALLBACK_URL);
            }
            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                // Newer callback. Only main-frame failures cause a reload; failed subresources are
                // ignored.
                if (request.isForMainFrame() && !FALLBACK_URL.equals(view.getUrl())) view.loadUrl(FALLBACK_URL);
            }
        });

        // cache-bust：每次加载不同 URL，避免缓存改版前的 HTML/JS
        webView.loadUrl(POKER_URL + "&type=poker&_v=" + System.currentTimeMillis());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Transparent background, so areas the page leaves unpainted show what is behind the
        // translucent window.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void savePosition() {
        try {
            // Nothing is saved while gravity includes END.
            if ((params.gravity & Gravity.END) == Gravity.END) return;
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            sp.edit()
              .putInt("pos_x", params.x)
              .putInt("pos_y", params.y)
              .putBoolean("has_pos", true)
              .apply();
        } catch (Exception e) {}
    }

    // ---- 语音 ----

    private void startVoiceRecognition() {
        // Without RECORD_AUDIO, asks MainActivity through the requestAudio extra to obtain it,
        // reports "need-permission" to the page, and returns with voiceActive unchanged.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.widget.Toast.makeText(this, "请允许录音权限后重试", android.widget.Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("requestAudio", true);
            getApplicationContext().startActivity(intent);
            updateVoiceStatus("need-permission");
            return;
        }
        // A second start during an active session is ignored.
        if (voiceActive) return;
        voiceActive = true;
        // Reset so a final result in this new session does not close the socket.
        asrStopping = false;
        updateVoiceStatus("listening");
        // 网络连接放后台线程，不阻塞主线程
        new Thread(this::connectAsrWs, "asr-connect").start();
    }

    /** 连接 /ws/asr，连接打开后启动录音推流 */
    private void connectAsrWs() {
        try {
            // asrWs is assigned on the asr-connect thread. onClose compares asrWs with this, so a
            // late close from an older session's socket is ignored.
            asrWs = new WebSocketClient(new URI(ASR_WS_URL)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // This runs on the socket's own thread. Recording starts only after the socket
                    // is open, so no audio is captured before that, and not if voice was stopped.
                    asrWsOpen = true;
                    // If voice was stopped before the socket opened, recording never starts.
                    if (voiceActive) startAsrRecording();
                }
                @Override
                public void onMessage(String message) {
                    // Runs on the socket thread. handleAsrMessage posts any UI work to the main
                    // thread.
                    handleAsrMessage(message);
                }
                @Override
                public void onMessage(ByteBuffer bytes) {}
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // The session's socket closed or failed while voice was on: end the session on
                    // the main thread, where start and stop run
                    mainHandler.post(() -> { if (voiceActive && asrWs == this) stopVoiceRecognition(false); });
                }
                @Override
                public void onError(Exception ex) {
                    // The toast is shown only while a session is still active.
                    if (voiceActive) {
                        mainHandler.post(() -> android.widget.Toast.makeText(FloatingService.this,
                            "语音连接失败: " + (ex != null ? ex.getMessage() : "未知"),
                            android.widget.Toast.LENGTH_SHORT).show());
                    }
                }
            };
            // connect() returns at once; the callbacks above fire later on the socket's thread.
            asrWs.connect();
        } catch (Exception e) {
            mainHandler.post(() -> android.widget.Toast.makeText(FloatingService.this,
                "语音启动失败: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show());
            // Here building or starting the connection threw. A later socket error or close ends
            // the session in onClose.
            voiceActive = false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void startAsrRecording() {
        try {
            // The buffer is the larger of the platform minimum and four frames (5120 bytes).
            int minBuf = android.media.AudioRecord.getMinBufferSize(
                    ASR_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            asrAudio = new android.media.AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    ASR_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, ASR_FRAME_BYTES * 4));
            asrAudio.startRecording();

            // One frame buffer is reused for every read in the loop below.
            byte[] buf = new byte[ASR_FRAME_BYTES];
            asrRecordThread = new Thread(() -> {
                // The loop ends when voiceActive is cleared, asrAudio becomes null, or recording
                // stops. stopVoiceRecognition clears voiceActive before waiting on this thread.
                while (voiceActive && asrAudio != null
                        && asrAudio.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING) {
                    // Blocks until up to one 1280-byte frame is read. A zero or negative result is
                    // skipped, and the loop goes on.
                    int r = asrAudio.read(buf, 0, buf.length);
                    if (r > 0 && asrWs != null && asrWsOpen) {
                        try {
                            asrWs.send(ByteBuffer.wrap(buf, 0, r));
                        } catch (Exception e) {}
                    }
                }
            }, "asr-record");
            asrRecordThread.start();
        } catch (Exception e) {
            mainHandler.post(() -> android.widget.Toast.makeText(FloatingService.this,
                "录音启动失败: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show());
        }
    }

    /** 已请求停止：收到 final 结果后关闭连接 */
    private volatile boolean asrStopping = false;

    /** 处理服务端返回的 ASR 消息 */
    private void handleAsrMessage(String msg) {
        try {
            // type "final" sends text to the page, "status" forwards text as the status, and
            // "error" shows msg in a toast. Other types, and messages that are not JSON, are
            // dropped.
            org.json.JSONObject j = new org.json.JSONObject(msg);
            String type = j.optString("type", "");
            if ("final".equals(type)) {
                String text = j.optString("text", "");
                if (!text.isEmpty()) {
                    updateVoiceResult(text);
                    // After a graceful stop, the first non-empty final result closes the socket
                    // and clears asrWs. An empty final leaves the closing to the delayed close.
                    if (asrStopping && asrWs != null) {
                        try { asrWs.close(); } catch (Exception e) {}
                        asrWs = null;
                    }
                }
            } else if ("status".equals(type)) {
                String s = j.optString("text", "");
                if (!s.isEmpty()) updateVoiceStatus(s);
            } else if ("error".equals(type)) {
                final String em = j.optString("msg", "识别错误");
                mainHandler.post(() -> android.widget.Toast.makeText(FloatingService.this,
                    "语音: " + em, android.widget.Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {}
    }

    /** 把识别文字回传给 WebView */
    private void updateVoiceResult(String text) {
        if (webView == null) return;
        // Escapes backslashes first, then double quotes and newlines, and drops carriage returns,
        // so the text fits inside a double-quoted JS literal. For example, a"b becomes a\"b.
        String safe = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
        mainHandler.post(() -> {
            // Uses voiceTarget while it is attached to a window; otherwise uses the overlay
            // WebView.
            WebView target = (voiceTarget != null && voiceTarget.isAttachedToWindow())
                    ? voiceTarget : webView;
            if (target != null && target.isAttachedToWindow()) {
                target.evaluateJavascript("if(window.onVoiceResult)window.onVoiceResult(\"" + safe + "\")", null);
            }
        });
    }

    // 语音结果回传目标 WebView；未设置或未附着时回退到悬浮窗 WebView
    public static WebView voiceTarget;

    /**
     * The no-argument form is graceful, used by the page and by the stopVoice action.
     */
    private void stopVoiceRecognition() { stopVoiceRecognition(true); }

    /** 停止推流。graceful=true：发送 stop 让服务端返回最终结果；false：立即关闭 */
    private void stopVoiceRecognition(boolean graceful) {
        // Cleared first so the recording loop sees it and exits before the join below.
        voiceActive = false;
        updateVoiceStatus("idle");
        asrStopping = graceful;

        // 1) 停录音线程
        if (asrRecordThread != null) {
            // Waits at most 400 ms. If the thread is still inside read, shutdown goes on
            // regardless.
            try { asrRecordThread.join(400); } catch (Exception e) {}
            asrRecordThread = null;
        }
        // 2) 释放录音器
        if (asrAudio != null) {
            try { asrAudio.stop(); asrAudio.release(); } catch (Exception e) {}
            asrAudio = null;
        }
        // 3) WebSocket：graceful 时先发 stop 再延迟关闭，否则立即关
        if (asrWs != null) {
            if (graceful) {
                // Asks the server for its final result. The captured w is closed after 1200 ms
                // even if asrWs changes, and asrWs stays set so handleAsrMessage can close it
                // sooner on a final.
                try { asrWs.send("{\"type\":\"stop\"}"); } catch (Exception e) {}
                // 留时间给服务端回传 final 后再关
                final WebSocketClient w = asrWs;
                mainHandler.postDelayed(() -> { try { w.close(); } catch (Exception e) {} }, 1200);
            } else {
                try { asrWs.close(); } catch (Exception e) {}
                asrWs = null;
            }
        }
        // Cleared last, so a new session starts out marked as not open until its own onOpen.
        asrWsOpen = false;
    }

    private void updateVoiceStatus(String status) {
        // Before the WebView exists, for example after addView failed, status updates are dropped.
        if (webView == null) return;
        // 状态文本可能来自服务端，转义后再拼入 JS 字符串
        String safe = status.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
        mainHandler.post(() -> {
            WebView target = (voiceTarget != null && voiceTarget.isAttachedToWindow())
                    ? voiceTarget : webView;
            if (target != null && target.isAttachedToWindow()) {
                target.evaluateJavascript("if(window.onVoiceStatus)window.onVoiceStatus('" + safe + "')", null);
            }
        });
    }

    // ---- 生命周期 ----

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system recreates a sticky service.
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                if ("startVoice".equals(action)) startVoiceRecognition();
                else if ("stopVoice".equals(action)) stopVoiceRecognition();
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // gives the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Immediate close: no stop message is sent and no final result is awaited.
        stopVoiceRecognition(false);
        if (floatView != null && windowManager != null) {
            // removeView throws if the view was never added, as on the addView failure path; the
            // error is swallowed.
            try { windowManager.removeView(floatView); } catch (Exception e) {}
        }
        webView = null;
    }
}
