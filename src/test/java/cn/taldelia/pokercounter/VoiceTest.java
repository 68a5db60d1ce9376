/*
 * Exercises voice input end to end. Each test starts SpeechServerStub on the asr.ws.url port,
 * feeds synthetic PCM through ShadowAudioRecord, and drives FloatingService or MainActivity
 * through the bridge or through start commands. The service streams microphone audio to the stub
 * over a WebSocket. The tests watch the JavaScript it evaluates, the toasts it shows, and the
 * stub's counters and open connections. Because the socket and the recorder run on other threads,
 * await() alternates idling the main looper with short sleeps until a condition holds or about
 * five seconds pass.
 */
package cn.taldelia.pokercounter;

import static cn.taldelia.pokercounter.FloatingServiceTest.call;
import static cn.taldelia.pokercounter.FloatingServiceTest.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import speech.SpeechServerStub;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private final Application app = RuntimeEnvironment.getApplication();
    private SpeechServerStub stub;
    /**
     * Set by the audio source once the service starts reading. It is volatile because the
     * recording thread writes it while the test thread polls it.
     */
    private volatile boolean reading;

    @Before
    public void startStub() throws Exception {
        // Granted before every test; voiceBranches denies it where it needs to.
        shadowOf(app).grantPermissions(AUDIO);
        int port = URI.create(System.getProperty("asr.ws.url")).getPort();
        stub = new SpeechServerStub(port);
        stub.start();
        // WebSocketServer.start() returns before the port listens, so this probes up to 100 times,
        // 20 ms apart, about 2 s in all. The probe socket closes at once, and the loop ends
        // quietly if the port never opens.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(20); }
        }
    }

    @After
    public void stopStub() throws Exception {
        // The PCM source is static in the shadow, so it is cleared to keep it from leaking into
        // other tests; stop then waits up to 1000 ms for the server to close.
        ShadowAudioRecord.clearSource();
        stub.stop(1000);
    }

    /** The microphone: loudMs of a square wave at 8000, then silentMs of silence, then nothing. */
    private void feed(int loudMs, int silentMs) {
        // At 16 kHz with 16-bit mono samples, a millisecond is 16 samples or 32 bytes, so 1000 ms
        // is 32000 bytes. The silent tail is left as the buffer's zeros.
        ByteBuffer pcm = ByteBuffer.allocate((loudMs + silentMs) * 32).order(ByteOrder.LITTLE_ENDIAN);
        // Alternating +8000 and -8000 has an RMS of 8000, far above the stub's loud threshold of
        // 500.
        for (int i = 0; i < loudMs * 16; i++) pcm.putShort((short) (i % 2 == 0 ? 8000 : -8000));
        pcm.rewind();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                reading = true;
                int n = Math.min(len, pcm.remaining());
                // Once the buffer is drained, each read sleeps 10 ms and returns 0, so the
                // recorder keeps polling without data; an interrupt also returns 0.
                if (n == 0) try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                pcm.get(b, off, n);
                return n;
            }
        });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of about 10 ms each; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * String.valueOf turns a missing script into "null", so the contains checks never throw.
     */
    private static String js(WebView wv) { return String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()); }

    @Test
    public void floatStreamsMicrophoneAndShowsStatusAndResult() throws Exception {
        feed(1000, 0);
        WebView wv = overlay(Robolectric.buildService(FloatingService.class).create().get());
        call(wv, "startVoice");
        // The page is told 'listening' as soon as startVoice runs, before any audio arrives.
        assertEquals("if(window.onVoiceStatus)window.onVoiceStatus('listening')", js(wv));
        await(() -> js(wv).contains("已收到 1 秒音频"));
        // One second of audio is 32000 bytes, and all of it reaches the stub before the stop.
        assertEquals(32000, stub.received);
        call(wv, "stopVoice");
        await(() -> js(wv).contains("onVoiceResult"));
        // 1000 ms of loud audio is 16000 samples, and the stub gives one card per 4000, so four
        // cards. The RMS of 8000 picks index 8000*13/32768 = 3, which is rank 6.
        assertEquals("if(window.onVoiceResult)window.onVoiceResult(\"6 6 6 6\")", js(wv));
        assertEquals(1, stub.stops);
        // After the final result, the service closes its connection.
        await(() -> stub.getConnections().isEmpty());

        // the next session keeps its socket after its first phrase; its stop closes after 1.2 s
        feed(500, 200);
        call(wv, "startVoice");
        await(() -> js(wv).contains("6 6"));
        call(wv, "stopVoice");
        await(() -> stub.stops == 2);
        // Advancing the main looper 1.2 s lets the delayed close run after the second stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        await(() -> stub.getConnections().isEmpty());
    }

    @Test
    public void voiceBranches() throws Exception {
        // no microphone: the main screen asks for it, the page is told, nothing connects
        shadowOf(app).denyPermissions(AUDIO);
        FloatingService s = Robolectric.buildService(FloatingService.class).create().get();
        call(overlay(s), "startVoice");
        // Without the permission, startVoice opens MainActivity with requestAudio and reports
        // need-permission to the page instead of connecting.
        Intent ask = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("requestAudio", false));
        assertTrue(js(overlay(s)).contains("need-permission"));
        assertEquals(0, stub.getConnections().size());

        // from the main page: results reach its WebView while it is shown; the end closes at once
        shadowOf(app).grantPermissions(AUDIO);
        feed(500, 500);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = a.findViewById(R.id.loginWebView);
        // MainActivity only requests a service start, and Robolectric merely records it, so the
        // recorded intent is replayed into a service controller.
        a.startVoice();
        ServiceController<FloatingService> c =
                Robolectric.buildService(FloatingService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        await(() -> js(page).contains("onVoiceResult"));
        // 500 ms of loud audio gives two cards, and the result is evaluated in the main page's
        // WebView, not an overlay.
        assertEquals("if(window.onVoiceResult)window.onVoiceResult(\"6 6\")", js(page));
        a.stopVoice();
        // No looper time is advanced here, unlike the float session, yet the connection still goes
        // away.
        c.destroy();
        await(() -> stub.getConnections().isEmpty());

        // a stop before the socket opens: the microphone is not started once it opens
        Intent cmd = new Intent(app, FloatingService.class);
        // Start ids 1 and 2 deliver startVoice and then stopVoice before the socket can open.
        ServiceController<FloatingService> early = Robolectric.buildService(FloatingService.class,
                new Intent(cmd).putExtra("action", "startVoice")).create().startCommand(0, 1);
        early.withIntent(cmd.putExtra("action", "stopVoice")).startCommand(0, 2);
        await(() -> stub.getConnections().size() == 1);
        // The stub never sends this status on its own; it is pushed by hand to prove the socket
        // opened and that messages still reach the overlay.
        stub.getConnections().iterator().next().send("{\"type\":\"status\",\"text\":\"open\"}");
        await(() -> js(overlay(early.get())).contains("'open'"));
        // asrAudio is read by reflection and stays null, showing no recorder was created when the
        // late open arrived.
        Field mic = FloatingService.class.getDeclaredField("asrAudio");
        mic.setAccessible(true);
        assertNull(mic.get(early.get()));
        early.destroy();
        await(() -> stub.getConnections().isEmpty());

        // a stop with no audio: the server's error becomes a toast
        feed(0, 0);
        reading = false;
        WebView wv = overlay(Robolectric.buildService(FloatingService.class).create().get());
        call(wv, "startVoice");
        await(() -> reading);
        call(wv, "stopVoice");
        // The stub answers a stop with zero samples by sending an error, and the service shows its
        // message as a toast after a prefix.
        await(() -> "语音: 没有收到音频".equals(ShadowToast.getTextOfLatestToast()));

        // no server
        stub.stop(1000);
        call(overlay(Robolectric.buildService(FloatingService.class).create().get()), "startVoice");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("语音连接失败"));
    }
}
