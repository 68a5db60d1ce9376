/*
 * Returns an identifier for this install, worked out once per process and then cached. It reads
 * the system ANDROID_ID. If that read throws or gives an unusable value, it uses a random UUID
 * kept in private SharedPreferences, so the same value comes back on later launches. The prefix
 * "a_" or "u_" shows which source produced the id.
 */
package cn.taldelia.pokercounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备 ID：优先系统 SSAID，不可用时回退到 App 私有 UUID（持久化）。
 */
final class DeviceId {

    private static final String PREFS = "poker_device_id";
    private static final String KEY_FALLBACK = "fallback_uuid";
    /** 常见无效 SSAID */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * Volatile so that the unlocked read in get sees the value written inside the synchronized
     * block.
     */
    private static volatile String cached;

    private DeviceId() {}

    static String get(Context ctx) {
        if (cached != null) return cached;
        synchronized (DeviceId.class) {
            // Second check under the lock, so two threads racing past the first check don't both
            // run resolve.
            if (cached != null) return cached;
            cached = resolve(ctx);
            return cached;
        }
    }

    private static String resolve(Context ctx) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        if (isUsable(androidId)) return "a_" + androidId;
        return "u_" + fallbackUuid(ctx);
    }

    private static boolean isUsable(String id) {
        if (TextUtils.isEmpty(id)) return false;
        if ("null".equalsIgnoreCase(id)) return false;
        if (BAD_ANDROID_ID.equalsIgnoreCase(id)) return false;
        // Rejects ids made only of zeros: "0000" becomes "" once the zeros are removed.
        return !id.replace("0", "").isEmpty();
    }

    private static String fallbackUuid(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_FALLBACK, null);
        // A missing or empty stored value leads to a new UUID. apply() writes in the background,
        // so the new value is returned straight away.
        if (!TextUtils.isEmpty(uuid)) return uuid;
        uuid = UUID.randomUUID().toString();
        sp.edit().putString(KEY_FALLBACK, uuid).apply();
        return uuid;
    }
}
