/*
 * Starts SpeechServerStub on the port taken from the asr.ws.url property, then builds whichever
 * activity the package manager names as launcher and prints its view tree. start() resolves the
 * launcher class by name from the launch intent, so the test follows the manifest rather than a
 * fixed class. print() walks the decor view depth-first, showing each WebView's last loaded URL
 * and each Button's text.
 */
package cn.taldelia.pokercounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the speech stand-in on the port that asr.ws.url names, then the launcher
 * activity under Robolectric, its screen printed. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String asr = System.getProperty("asr.ws.url");
        // The property must be set, since URI.create throws on null; a URL with no port gives -1
        // here.
        new speech.SpeechServerStub(java.net.URI.create(asr).getPort()).start();
        System.out.println("speech stand-in: " + asr);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views and first page load exist before printing.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A WebView is itself a ViewGroup, so its children are still walked after its line is
        // printed.
        if (v instanceof WebView) System.out.println("WebView: " + shadowOf((WebView) v).getLastLoadedUrl());
        else if (v instanceof Button) System.out.println("Button: " + ((Button) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
