package cn.taldelia.pokercounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsPageAndCloseButton() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView wv = a.findViewById(R.id.loginWebView);
        assertEquals("file:///android_asset/poker.html?type=poker", shadowOf(wv).getLastLoadedUrl());
        Button close = a.findViewById(R.id.btnClose);
        assertEquals("关闭悬浮窗", close.getText().toString());
    }
}
