/*
 * Robolectric tests that act as the web page, calling each bridge handler through Page.call and
 * reading the reply from Page.lastMessage. Page.call hands a JSON message to the view's JsBridge
 * interface and then idles the main looper, so the handler's work and any reply have run before
 * the test asserts. A reply is read back from the last javascript: URL the view loaded. Started
 * activities are taken from the application shadow's queue, and intents and dialogs show what
 * happened on screen.
 */
package com.priledor.webql.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.igexin.sdk.PushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * A ShareSDK app key and two platform entries, Weibo with its key, secret and redirect URL and
     * WeChat with an app id, in the shape the page sends to initSharesdkConfig.
     */
    private static final String SHARESDK_CONFIG = "{\"shareSDK\":{\"andorid\":{\"appkey\":\"k1\"}},\"platform\":["
            + "{\"name\":\"SinaWeibo\",\"AppKey\":\"wb\",\"AppSecret\":\"s\",\"RedirectUrl\":\"http://app.webapp.example/cb\"},"
            + "{\"name\":\"Wechat\",\"AppId\":\"wx\"}]}";

    private static MainActivity main() {
        // setup() takes the activity through create, start, resume and visible, so it is fully on
        // screen before any bridge call.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Web2 web2() {
        return Robolectric.buildActivity(Web2.class, new Intent().putExtra("url", "http://app.webapp.example/a")).setup().get();
    }

    /**
     * Takes the oldest started intent not yet read and returns null once none are left, so a given
     * start is seen only once.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void initSharesdkConfigAnswersOnceAndIgnoresASecondCall() throws Exception {
        MainActivity main = main();

        Page.call(main, "initSharesdkConfig", SHARESDK_CONFIG, "cb_1");
        JSONObject answer = Page.lastMessage(main);
        assertEquals("cb_1", answer.getString("responseId"));
        // The reply is compared as plain text because its keys are not quoted, so it cannot be
        // parsed as JSON.
        assertEquals("{code:111111,msg:成功}", answer.getString("responseData"));

        // A second config gets no reply, which is why the last loaded message still carries cb_1
        // instead of cb_2.
        Page.call(main, "initSharesdkConfig", SHARESDK_CONFIG, "cb_2");
        assertEquals("cb_1", Page.lastMessage(main).getString("responseId"));
    }

    @Test
    public void shareMsgOpensTheShareSheetAndAnswers() throws Exception {
        Web2 page = web2();

        Page.call(page, "shareMsg", "{\"title\":\"齐料\",\"text\":\"好货\",\"titleurl\":\"http://app.webapp.example/g\","
                + "\"imageurl\":\"http://app.webapp.example/g.png\",\"site\":\"齐料\"}", "cb_1");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("齐料", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The OnekeyShare stub joins the text and its URL with a newline and ignores the title
        // link setter. The titleurl value therefore shows up here only if the handler passed it to
        // setUrl. Image and site never appear in this plain-text share.
        assertEquals("好货\nhttp://app.webapp.example/g", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("{code:111111,msg:成功}", Page.lastMessage(page).getString("responseData"));
    }

    @Test
    public void getClientIdAnswersThePushClientId() throws Exception {
        MainActivity main = main();

        Page.call(main, "getClientId", "", "cb_9");

        // responseData is itself a JSON string, so it is parsed a second time to reach clientid,
        // code and plant.
        JSONObject answer = new JSONObject(Page.lastMessage(main).getString("responseData"));
        String clientId = PushManager.getInstance().getClientid(main);
        // The push stub returns null until initialize runs, so a non-null id shows that push was
        // initialized by the time the activity was set up.
        assertNotNull(clientId);
        assertEquals(clientId, answer.getString("clientid"));
        assertEquals(111111, answer.getInt("code"));
        assertEquals("android", answer.getString("plant"));
    }

    @Test
    public void pageCloseClosesThePageOrAsksBeforeExiting() throws Exception {
        MainActivity closed = main();
        // Passing a null callbackId to JSONObject.put removes the key, so the message asks for no
        // reply.
        Page.call(closed, "pageClose", "{\"type\":\"close_webview\"}", null);
        assertTrue(closed.isFinishing());

        MainActivity later = main();
        Page.call(later, "pageClose", "{\"type\":\"close_app\"}", null);
        // close_app shows no dialog at once. Instead, the next back press asks before exiting and
        // leaves the activity open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        later.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(later.isFinishing());

        Web2 now = web2();
        Page.call(now, "pageClose", "{\"type\":\"close_app_now\"}", null);
        // In Web2, close_app_now asks straight away, with the same exit question that MainActivity
        // shows.
        assertEquals("你将退出齐料,是否确认退出?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refreshPageReloadsThePage() throws Exception {
        MainActivity main = main();

        // Even with type close_webview, refreshPage only reloads the view once and leaves the
        // activity open.
        Page.call(main, "refreshPage", "{\"type\":\"close_webview\"}", null);

        assertEquals(1, shadowOf(Page.webView(main)).getReloadInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void web2ExitFinishesEveryOpenActivity() throws Exception {
        // This Web2 is created and destroyed before the others, so it must already be gone from
        // the application's list. After exit, exactly two BaseApplication log entries are
        // expected, matching the two activities still open.
        Robolectric.buildActivity(Web2.class, new Intent().putExtra("url", "http://app.webapp.example/a")).setup().destroy();
        MainActivity main = main();
        Web2 page = web2();

        Page.call(page, "pageClose", "{\"type\":\"close_app_now\"}", null);
        // Clicking the positive button and then idling the main looper runs whatever the exit
        // posts, before the finishing checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
        assertEquals(2, ShadowLog.getLogsForTag("BaseApplication").size());
        // The registry the activities use must be the running application object itself, not a
        // separate copy.
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
    }

    @Test
    public void loadPageOpensBlankTargetsAndTheirLinksInANewWeb2() throws Exception {
        MainActivity main = main();
        WebView webView = Page.webView(main);

        // With target none, the view keeps following its links itself (the override returns false)
        // and no activity is started.
        Page.call(main, "loadPage", "{\"target\":\"none\",\"url\":\"http://app.webapp.example/b\"}", null);
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.webapp.example/c"));
        assertNull(started());

        Page.call(main, "loadPage", "{\"target\":\"blank\",\"url\":\"http://app.webapp.example/d\"}", null);
        Intent blank = started();
        assertEquals(Web2.class.getName(), blank.getComponent().getClassName());
        assertEquals("http://app.webapp.example/d", blank.getStringExtra("url"));

        // In the bridge view, true means goState is 3, so the URL went to the activity's handler
        // as message 2. Idling lets that message run and open a new Web2 for the link.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.webapp.example/e"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = started();
        assertEquals(Web2.class.getName(), link.getComponent().getClassName());
        assertEquals("http://app.webapp.example/e", link.getStringExtra("url"));
    }

    @Test
    public void aCallToAnUnknownHandlerIsDropped() throws Exception {
        MainActivity main = main();

        Page.call(main, "noSuchHandler", "{}", "cb_1");

        // The last loaded URL is still the home page, so no reply was written back for the unknown
        // name.
        assertEquals("https://app.webapp.example", shadowOf(Page.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void malformedDataChangesNothing() throws Exception {
        MainActivity main = main();

        // Text that is not JSON, and a blank target without a url, must each be dropped: no
        // finish, no dialog and no started activity.
        Page.call(main, "pageClose", "not json", null);
        Page.call(main, "loadPage", "{\"target\":\"blank\"}", null);

        assertFalse(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started());
    }
}
