/*
 * Checks the device id that both the main screen's bridge and the overlay's bridge return through
 * the JavaScript interface named "Android". A usable ANDROID_ID becomes "a_" plus that id, while
 * the listed values and a missing id give a "u_" id that stays the same across new service
 * instances. Before each case, DeviceId's static cached field is cleared by reflection so the
 * setting is read afresh.
 */
package cn.taldelia.pokercounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedId() throws Exception {
        // Without this reset, an id cached by an earlier test or loop pass would be returned and
        // the system id written below would never be read.
        java.lang.reflect.Field f = DeviceId.class.getDeclaredField("cached");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void systemId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void bothBridgesGiveSystemIdOrStoredUuid() throws Exception {
        systemId("1f2e3d4c5b6a7988");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity bridge = (MainActivity) shadowOf((WebView) a.findViewById(R.id.loginWebView)).getJavascriptInterface("Android");
        assertEquals("a_1f2e3d4c5b6a7988", bridge.getNativeDeviceId());

        String first = null;
        for (String bad : new String[] { "9774d56d682e549c", "0000000000000000", null }) {
            // The cache is cleared on every pass, so matching ids across passes show the u_ id
            // survives outside the static field.
            forgetCachedId();
            systemId(bad);
            FloatingService s = Robolectric.buildService(FloatingService.class).create().get();
            String id = (String) FloatingServiceTest.call(FloatingServiceTest.overlay(s), "getNativeDeviceId");
            // 38 characters is the two-character prefix plus 36 more.
            assertTrue(id, id.startsWith("u_") && id.length() == 38);
            if (first == null) first = id;
            assertEquals(first, id);
        }
    }
}
