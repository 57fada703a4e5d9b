package com.priledor.webql.ql;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone would (mvn -q test -Dtest=StartApp): launches the manifest's launcher activity, lets
 * its timer fire, starts the activity it asked for, and prints which activity is on screen and the URL it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent next = Page.nextStartedActivity();
        if (next != null) {
            activity = launch(next);
        }
        WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("On screen: " + activity.getClass().getSimpleName()
                + (webView == null ? "" : ", loading " + shadowOf(webView).getLastLoadedUrl()));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
