/*
 * Launch-path tests. The splash screen's timer must start MainActivity and then finish the splash.
 * MainActivity loads its url extra, or the home URL when there is none. Its back key goes home
 * while a network is connected and asks to exit when none is. Web2's back key simply finishes.
 * Because the splash acts from a timer thread, its checks poll for up to 5 s through Page helpers
 * instead of asserting at once.
 */
package com.priledor.webql.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The URL MainActivity loads when no url extra is given, and also where back takes it while a
     * network is connected.
     */
    private static final String HOME = "https://app.webapp.example";

    @Test
    public void splashOpensMainActivityAfterItsTimerAndFinishes() throws Exception {
        SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
        // Straight after setup nothing has started yet, because the start waits for the splash
        // timer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Idles the main looper and polls every 50 ms for up to 5 s, since the start comes from
        // the timer rather than from setup.
        Intent next = Page.nextStartedActivity();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Page.eventually(splash::isFinishing)); // the timer thread finishes it just after starting MainActivity
    }

    @Test
    public void mainActivityLoadsTheUrlExtraElseItsHomeUrl() {
        MainActivity given = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "http://app.webapp.example/goods?id=7")).setup().get();
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("http://app.webapp.example/goods?id=7", shadowOf(Page.webView(given)).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(Page.webView(plain)).getLastLoadedUrl());
    }

    @Test
    public void mainActivityBackKeyGoesHomeWithANetworkAndAsksToExitWithout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "http://app.webapp.example/cart")).setup().get();

        // Keys other than back are not consumed (the call returns false) and leave the loaded page
        // as it was.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("http://app.webapp.example/cart", shadowOf(Page.webView(main)).getLastLoadedUrl());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric reports a connected network by default, so back reloads the home page
        // instead of asking to exit.
        assertEquals(HOME, shadowOf(Page.webView(main)).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isNetworkAvailable false, and the same back press now brings
        // up the exit dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("你将退出齐料,是否确认退出?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void web2BackKeyFinishes() {
        Web2 page = Robolectric.buildActivity(Web2.class,
                new Intent().putExtra("url", "http://app.webapp.example/detail")).setup().get();

        assertFalse(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(page.isFinishing());

        // Unlike MainActivity, Web2 finishes on back without checking the network or asking first.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(page.isFinishing());
    }
}
