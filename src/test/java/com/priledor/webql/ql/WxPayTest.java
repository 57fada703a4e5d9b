/*
 * Tests the WeChat payment round trip. The page's wxAppPay call must lead to a start of
 * WXPayEntryActivity. The test then plays WeChat's answer by building that activity from the
 * started intent. The outcome must reach the page as a call to its wxPaySateToJs handler, carrying
 * a JSON return_code and return_msg. A plain "pay" broadcast must not reach the page, and an order
 * carrying retcode must be logged instead of sent.
 */
package com.priledor.webql.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.priledor.webql.ql.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WxPayTest {

    /**
     * The fields of a WeChat PayReq, in the form the page sends them; the timestamp is a string,
     * just as PayReq.timeStamp is.
     */
    private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}";

    /** Asks for payment from the page, lets WeChat's answer reach WXPayEntryActivity, returns what the page got. */
    private static JSONObject pay(Activity page, boolean paid) throws Exception {
        // No callbackId is given, so the result reaches the page as a separate handler call, not
        // as a reply.
        Page.call(page, "wxAppPay", ORDER, null);
        Intent answer = Page.nextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Without wxapi_resp_errcode the page receives return_code -2, meaning cancelled, as the
        // first test checks; 0 means paid.
        if (paid) {
            answer.putExtra("wxapi_resp_errcode", 0); // only test code answers paid
        }
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        // WXPayEntryActivity must finish itself during setup, after passing the answer on.
        assertTrue(entry.get().isFinishing());
        // Idling lets the answer, posted to the main thread, reach the page before the last
        // message is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = Page.lastMessage(page);
        assertEquals("wxPaySateToJs", message.getString("handlerName"));
        return new JSONObject(message.getString("data"));
    }

    @Test
    public void anUnpaidOrderReachesThePageAsCancelledInMainActivityAndWeb2() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity web2 = Robolectric.buildActivity(Web2.class, new Intent().putExtra("url", "http://app.webapp.example/pay"))
                .setup().get();

        // The result is compared as a whole string, so both the key order and return_code being a
        // number matter.
        assertEquals("{\"return_code\":-2,\"return_msg\":\"取消支付\"}", pay(main, false).toString());
        assertEquals("{\"return_code\":-2,\"return_msg\":\"取消支付\"}", pay(web2, false).toString());
    }

    @Test
    public void aPaidAnswerReachesThePageAsPaid() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        JSONObject result = pay(main, true);

        assertEquals(0, result.getInt("return_code"));
        assertEquals("支付成功", result.getString("return_msg"));
    }

    @Test
    public void onlyWeChatsAnswerReachesAnOpenPage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // A broadcast with action "pay" sent from outside the payment path must leave the page
        // without any message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("pay").putExtra("code", 0).putExtra("msg", "支付成功"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Page.lastMessage(main.get()));

        main.destroy();
        // Destroying the activity must unregister every receiver it registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void anOrderWithRetcodeIsLoggedAndNotSent() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Page.call(main, "wxAppPay", "{\"retcode\":-1,\"retmsg\":\"签名错误\"}", null);

        // The error may be logged off the main thread, so the test polls for up to 5 s for "返回错误"
        // followed by retmsg.
        assertTrue(Page.eventually(() -> ShadowLog.getLogsForTag("LogUtils").stream()
                .anyMatch(log -> log.msg.equals("返回错误签名错误"))));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is idled, no activity has been started, which shows that an order with
        // retcode never reaches WeChat.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
