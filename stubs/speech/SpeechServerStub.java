package speech;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the speech server (/ws/asr) on a loopback port. It is not a recogniser: no speech
 * model can be had here. It takes 16 kHz 16-bit mono PCM frames and {"type":"stop"}, and answers
 * from what it received: a status per second of audio, and per stretch of loud audio (ended by
 * silence or the stop) a final with one card per 0.25 s, its rank picked by how loud it was.
 * A stop with no audio before it gets an error.
 */
public class SpeechServerStub extends WebSocketServer {

    private static final String[] RANKS = { "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2" };
    private static final int LOUD = 500;

    /** Bytes of audio and stops received, over all connections. */
    public volatile long received;
    public volatile int stops;

    private static class Session { long samples, loudSamples; double loudSquares; }

    public SpeechServerStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
        if (!"/ws/asr".equals(hs.getResourceDescriptor())) conn.close(1008, "unknown path");
        else conn.setAttachment(new Session());
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer frame) {
        Session s = conn.getAttachment();
        received += frame.remaining();
        frame.order(ByteOrder.LITTLE_ENDIAN);
        int n = frame.remaining() / 2;
        double squares = 0;
        for (int i = 0; i < n; i++) { int v = frame.getShort(); squares += (double) v * v; }
        boolean loud = n > 0 && Math.sqrt(squares / n) >= LOUD;
        if (loud) { s.loudSamples += n; s.loudSquares += squares; }
        else if (s.loudSamples > 0) sendFinal(conn, s);
        long before = s.samples / 16000;
        s.samples += n;
        if (s.samples / 16000 > before) conn.send(json("status", "text", "已收到 " + s.samples / 16000 + " 秒音频"));
    }

    @Override public void onMessage(WebSocket conn, String message) {
        if (!message.contains("\"stop\"")) return;
        stops++;
        Session s = conn.getAttachment();
        if (s.samples == 0) conn.send(json("error", "msg", "没有收到音频"));
        else sendFinal(conn, s);
    }

    private static void sendFinal(WebSocket conn, Session s) {
        StringBuilder text = new StringBuilder();
        if (s.loudSamples > 0) {
            double rms = Math.sqrt(s.loudSquares / s.loudSamples);
            String rank = RANKS[(int) Math.min(RANKS.length - 1, rms * RANKS.length / 32768)];
            for (long i = 0; i < Math.max(1, s.loudSamples / 4000); i++) text.append(i > 0 ? " " : "").append(rank);
        }
        s.loudSamples = 0;
        s.loudSquares = 0;
        conn.send(json("final", "text", text.toString()));
    }

    private static String json(String type, String key, String value) {
        return "{\"type\":\"" + type + "\",\"" + key + "\":\"" + value + "\"}";
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override public void onError(WebSocket conn, Exception ex) {}

    @Override public void onStart() {}
}
