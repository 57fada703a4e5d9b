/*
 * Hosts a JavaScript-bridge web view that loads the URL passed in the starting intent and offers
 * native actions to the page: ShareSDK setup, sharing, closing the page or the app, opening pages,
 * WeChat payment and returning the push client id. Each bridge handler parses the page's JSON,
 * acts on it, and sometimes answers through the callback. Payment is a round trip: wxAppPay sends
 * a PayReq to WeChat, WXPayEntryActivity broadcasts a "pay" intent with the result, and
 * WebReceiver passes that result back to the page through the wxPaySateToJs handler. goState and
 * closeState hold what the page last asked for, and they steer the handler and the back key.
 */
package com.priledor.webql.ql;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.priledor.webql.ql.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Web2 extends BaseActivity {


    private BridgeWebView webView;

    private ProgressDialog dialog;
    private Context context;

    /**
     * Registered for "pay" broadcasts in onCreate and unregistered in onDestroy, so it forwards
     * results only while this activity exists.
     */
    WebReceiver receiver = new WebReceiver();
    IWXAPI msgApi;
    /**
     * Last navigation mode set by loadPage: 2 for "none" and 3 for "blank". It starts at 4, so the
     * handler's default branch opens nothing until the page asks for "blank".
     */
    private int goState=4;
    /**
     * Set by pageClose. Only 1 ("close_app") makes the back key ask before quitting; 0 and 2 let
     * it simply finish.
     */
    private int closeState=0;
    /**
     * Lets initSharesdkConfig set up ShareSDK once per activity; later calls are ignored and the
     * page gets no callback for them.
     */
    private boolean isInitSdk = false;

    /**
     * what 3 hides the loading dialog. Any other message opens msg.obj as a URL in a new Web2, but
     * only while goState is 3.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case 3:
                    dialog.dismiss();
                    break;
                default:

                    if(goState==3){//在新的界面进行加载
                        LogUtils.e("TAG--->3");
                        Intent i=new Intent(context,Web2.class);
                        i.putExtra("url", (String) msg.obj);
                        startActivity(i);

                    }

                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        // The no-title feature has to be requested before setContentView, which is called below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);

        ViewUtils.inject(this);
        // init has to run first, because the web view setup and jsSet both use context and dialog.
        init();

        msgApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        msgApi.registerApp("WX_APP_ID_PLACEHOLDER");

        webView = findViewById(R.id.webView1);
        // Gives the web view this activity's handler, so it can post messages that reach the
        // switch above.
        webView.handler=handler;

        webView.setWebChromeClient(new WebChromeClient() {

            // Every progress step queues another dismiss 200 ms later, so the dialog shown below
            // closes soon after loading starts.
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                //通知关闭加载提示框
                handler.sendEmptyMessageDelayed(3, 200);


            }
        });


        jsSet(webView);

        String url = getIntent().getStringExtra("url");

        webView.loadUrl(url);

        // Shown after loadUrl and hidden by the first progress callback.
        dialog.show();

        // Matches the action of the broadcast that WXPayEntryActivity sends after a payment.
        IntentFilter filter=new IntentFilter("pay");
        registerReceiver(receiver, filter);
    }



    /**
     * Asks before quitting. Only the positive button acts, by calling the application's
     * onTerminate; "再看看" just closes the dialog.
     */
    void closeApp(){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("你将退出齐料,是否确认退出?")
                .setPositiveButton("退出",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        BaseApplication.getInstance()
                                .onTerminate();

                    }

                }).setNegativeButton("再看看", null).create().show();
    }

    private void jsSet(BridgeWebView webView) {

        webView.registerHandler("initSharesdkConfig", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("initSharesdkConfig");

                if(!isInitSdk) {
                    LogUtils.e("initSharesdkConfig:data received");

                    Gson gson = new Gson();
                    // Gson maps the page's JSON onto JSBean, and initSdk then reads the ShareSDK
                    // appkey and the platform list from it.
                    JSBean jsBean = gson.fromJson(data,JSBean.class);
                    initSdk(jsBean,function);
                }

            }
        });


        webView.registerHandler("shareMsg", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("shareMsg:data="+data);

                Gson gson = new Gson();
                // The page's JSON becomes a ShareBean whose fields fill the share dialog.
                ShareBean shareBean = gson.fromJson(data,ShareBean.class);

                showShare(shareBean, function);
            }
        });

        webView.registerHandler("pageClose", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("closeApp:data="+data);

                // Defaults to empty, so a missing or unreadable type matches no branch and nothing
                // happens.
                String type="";
                try {
                    type = new JSONObject(data).getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // close_webview finishes only this page, close_app only arms the back-key prompt,
                // and close_app_now shows the quit dialog right away.
                if (type.equals("close_webview")){
                    // 关闭当前页面
                    closeState=0;
                    finish();
                }else if (type.equals("close_app")){
                    // 弹窗提示
                    closeState=1;
                }else if (type.equals("close_app_now")){
                    // 关闭APP
                    closeState=2;
                    closeApp();

                }
            }
        });

        webView.registerHandler("loadPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("loadPage:data="+data);

                // If either key is missing, the JSONException skips both branches and goState
                // keeps its old value, though that value is still copied to the web view below.
                String target="";
                String url="";
                try {
                    target = new JSONObject(data).getString("target");
                    url = new JSONObject(data).getString("url");

                    if(target.equals("none")){//在当前界面进行加载
                        goState=2;
                    }else if(target.equals("blank")){//在新的界面进行加载

                        goState=3;

                        // "blank" opens the URL in a new Web2 right here. goState 3 also lets the
                        // handler's default branch open URLs that are posted to it.
                        startActivity(new Intent(context,Web2.class).putExtra("url", url));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The web view's copy is reset to 2 by onResume when this page comes back to the
                // front.
                webView.goState=goState;
            }
        });

        webView.registerHandler("wxAppPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
               LogUtils.e("wxAppPay:data="+data);

                try {
                    // Data that can't be parsed is only logged; nothing is sent to WeChat and the
                    // page gets no reply.
                    sendPayReq(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Read once, when the bridge is set up, so getClientId always returns this snapshot rather
        // than a fresh value.
        String clientId = PushManager.getInstance().getClientid(context);

        // Reply used if building the JSON below fails.
        String clientData = "{code:\"00000\"}";
        try {

            JSONObject obs=new JSONObject();
            // 111111 is the success code these replies use, as in the share and init callbacks.
            obs.put("code", 111111);
            obs.put("msg", "正常");
            obs.put("clientid", clientId);
            obs.put("plant", "android");

            clientData = obs.toString();
        } catch (Exception e) {
        }
        final String cd=clientData;


        webView.registerHandler("getClientId", new BridgeHandler() {

            @Override
            public void handler(String data,CallBackFunction function) {

                //将ClientID通过callback发回给Js
                function.onCallBack(cd);

            }
        });
    }


    /**
     * Fills OnekeyShare from the page's ShareBean and opens the share UI. The title URL serves
     * both as the title link and as the shared link.
     */
    private void showShare(ShareBean shareBean,CallBackFunction function) {

        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(shareBean.getTitle());
        // text是分享文本
        oks.setText(shareBean.getText());
        // titleUrl是标题的网络链接
        oks.setTitleUrl(shareBean.getTitleurl());
        // imageUrl是图片的网络路径
        oks.setImageUrl(shareBean.getImageurl());

        LogUtils.e("shareBean.getImageurl():"+shareBean.getImageurl());
        oks.setUrl(shareBean.getTitleurl());

        oks.setSite(shareBean.getSite());

        // 启动分享GUI
        oks.show(this);

        // Success is reported as soon as the share UI opens, not when the user finishes sharing.
        function.onCallBack("{code:111111,msg:成功}");
    }

    /**
     * Registers the ShareSDK app key, then gives each platform its settings. Sina Weibo gets
     * AppSecret and RedirectUrl; every other platform gets AppId instead.
     */
    private void initSdk(JSBean jsBean,CallBackFunction function) {

        ShareSDK.initSDK(context, jsBean.getShareSDK().getAndorid().getAppkey());
        List<JSBean.PlatformEntity> platForms = jsBean.getPlatform();
        for (int i=0;i<platForms.size();i++){

            JSBean.PlatformEntity platForm = platForms.get(i);
            if(platForm.getName().equals(SinaWeibo.NAME)){

                HashMap<String,Object> hashMap = new HashMap<>();
                hashMap.put("SortId", platForm.getSortId());
                hashMap.put("AppKey", platForm.getAppKey());
                hashMap.put("AppSecret", platForm.getAppSecret());
                hashMap.put("RedirectUrl", platForm.getRedirectUrl());
                hashMap.put("ShareByAppClient", platForm.isShareByAppClient());
                hashMap.put("Enable", platForm.isEnable());

                ShareSDK.setPlatformDevInfo(SinaWeibo.NAME,hashMap);
            } else {

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("SortId", platForm.getSortId());
                hashMap.put("AppKey", platForm.getAppKey());
                hashMap.put("AppId", platForm.getAppId());
                hashMap.put("ShareByAppClient", platForm.isShareByAppClient());
                hashMap.put("Enable", platForm.isEnable());
                ShareSDK.setPlatformDevInfo(platForm.getName(),hashMap);
            }
        }

        function.onCallBack("{code:111111,msg:成功}");
        // Set only after every platform has been registered and the page has been answered.
        isInitSdk = true;
    }

    private void init() {
        context=this;
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");

    }


    /**
     * Builds a WeChat PayReq from the order JSON on a background thread and hands it to msgApi.
     * The result comes back later through WXPayEntryActivity and WebReceiver.
     */
    private void sendPayReq(final JSONObject json) {

        new Thread(new Runnable() {
            public void run() {

                try {

                    // A retcode key marks an error reply, so only its retmsg is logged and no
                    // payment starts.
                    if (json == null || json.has("retcode")) {
                        LogUtils.e("返回错误" + json.getString("retmsg"));
                    } else {

                        PayReq req = new PayReq();
                        // Each key has to be present; a missing one throws into the catch, and
                        // then nothing is sent.
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("partnerid");
                        req.prepayId = json.getString("prepayid");
                        req.nonceStr = json.getString("noncestr");
                        req.timeStamp = json.getString("timestamp");
                        req.packageValue = json.getString("package");
                        req.sign = json.getString("sign");
                        req.extData = "app data";

                        LogUtils.e("正常调起支付");
                        msgApi.sendReq(req);
                    }
                } catch (Exception e) {
                    Log.e("PAY_GET", "异常：" + e.getMessage());
                }

            }
        }).start();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }



    @Override
    protected void onResume() {
        super.onResume();

        // This changes only the web view's copy; the activity's own goState keeps its last value.
        webView.goState=2;//设置在返回后回调时执行的状态为2

    }



    // 监听系统返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back ends this page unless the network is up and the page has set closeState 1, in which
        // case the quit dialog appears instead. Returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNetworkAvailable(context)) {
                if(closeState==1){
                    closeApp();
                }else{
                    finish();
                }
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }


    /**
     * Passes a WeChat payment result from the broadcast to the page.
     */
    class WebReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {


            if(intent.getAction().equals("pay")){
                // Drops "pay" broadcasts that don't carry the token WXPayEntryActivity adds, so
                // only its results reach the page.
                if(!WXPayEntryActivity.PAY_RESULT_TOKEN.equals(intent.getStringExtra("token"))){
                    return;
                }
                // Sent unchanged if building the JSON fails.
                String data="异常";
                try {
                    JSONObject ob=new JSONObject();
                    // For example, a cancelled payment becomes a JSON object whose return_code is
                    // WeChat's errCode and whose return_msg is "取消支付". A missing code reads as 0.
                    ob.put("return_code", intent.getIntExtra("code", 0));
                    ob.put("return_msg", intent.getStringExtra("msg"));
                    data=ob.toString();
                } catch (Exception e) {}


                // The page's reply is ignored.
                webView.callHandler("wxPaySateToJs", data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });

            }
        }
    }
}
